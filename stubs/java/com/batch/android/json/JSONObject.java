// Stand-in for Batch: com.batch.android.json.JSONObject (Batch's own copy of org.json's JSONObject).
package com.batch.android.json;

/** The arguments of a user action; reads as org.json's JSONObject. */
public class JSONObject extends org.json.JSONObject {
    public JSONObject() {
    }

    public JSONObject(String json) throws org.json.JSONException {
        super(json);
    }
}

// Stand-in for Batch: com.batch.android.UserActionRunnable.
package com.batch.android;

import android.content.Context;

import com.batch.android.json.JSONObject;

public interface UserActionRunnable {
    void performAction(Context context, String identifier, JSONObject args, UserActionSource source);
}

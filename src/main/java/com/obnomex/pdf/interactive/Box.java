package com.obnomex.pdf.interactive;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A plain rectangle on a page, kept so later detectors can leave its area out.
 */
public class Box extends InteractiveObject {

    public Box(int pageWidth, int pageHeight, int left, int top, int right, int bottom) {
        super(TYPE.BOX, pageWidth, pageHeight, left, top, right, bottom);
    }

    public Box(JSONObject src) throws JSONException {
        super(src);
    }

    @Override
    protected JSONObject genClassSpecificJsonData() {
        return null;
    }

    @Override
    public String genHashString() {
        return "B" + mPageWidth + "x" + mPageHeight + "_" + mLeft + "_" + mTop + "_" + mRight + "_" + mBottom;
    }
}

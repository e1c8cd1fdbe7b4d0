/*
 * Turns a JSON object with a main_navigation array into a tree of OnlineMenuItem, recursing
 * through each entry's children array. parse requires that array, skips top-level entries that are
 * not objects, and fills mLastResult. mLastResult is the same list object returned on every call,
 * and it is cleared at the start of each parse.
 */
package com.obnomex.baseapp.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parse Online Menu Json from Server.
 */
public class OnlineMenuItemsParser {
    public static final String TAG = "OnlineMenuItemsParser";

    protected static final String JSON_MAIN_NAVIGATION = "main_navigation";
    protected static final String JSON_TITLE = "title";
    protected static final String JSON_URL = "url";
    protected static final String JSON_ICON = "icon";
    protected static final String JSON_CHILDREN = "children";

    protected List<OnlineMenuItem> mLastResult = new ArrayList<>();

    public List<OnlineMenuItem> getLastResult() {
        return mLastResult;
    }

    public List<OnlineMenuItem> parse(String jsonString) throws JSONException {
        mLastResult.clear();

        JSONObject mainJSON = new JSONObject(jsonString);
        JSONArray mainNavArray = mainJSON.getJSONArray(JSON_MAIN_NAVIGATION);

        for (int i = 0; i < mainNavArray.length(); i++) {
            JSONObject itemJSON = mainNavArray.optJSONObject(i);
            if (itemJSON == null) {
                continue;
            }
            OnlineMenuItem item = parseItem(itemJSON);
            mLastResult.add(item);
        }
        return mLastResult;
    }

    protected List<OnlineMenuItem> parseChildrenItems(JSONArray childrenArray)
            throws JSONException {
        // A missing children key gives an empty list rather than null, so every parsed item has a
        // non-null children list.
        if (childrenArray == null) return new ArrayList<>();

        List<OnlineMenuItem> itemsList = new ArrayList<>();
        for (int i = 0; i < childrenArray.length(); i++) {
            JSONObject childJSON = childrenArray.optJSONObject(i);
            // Unlike the top level, a child entry that is not an object still becomes an item,
            // because parseItem returns an empty OnlineMenuItem for null.
            OnlineMenuItem childItem = parseItem(childJSON);
            itemsList.add(childItem);
        }
        return itemsList;
    }

    protected OnlineMenuItem parseItem(JSONObject itemJSON) throws JSONException {
        if (itemJSON == null) return new OnlineMenuItem();

        // optString yields an empty string for a missing key. For example,
        // {"title":"News","children":[{"title":"Sport"},7]} gives News with empty url and icon and
        // two children: Sport, and an item for 7 whose fields are all null.
        String title = itemJSON.optString(JSON_TITLE);
        String url = itemJSON.optString(JSON_URL);
        String icon = itemJSON.optString(JSON_ICON);

        OnlineMenuItem item = new OnlineMenuItem(title, url, icon);
        JSONArray childrenArray = itemJSON.optJSONArray(JSON_CHILDREN);
        List<OnlineMenuItem> children = parseChildrenItems(childrenArray);
        item.setChildren(children);

        return item;
    }

}

/*
 * Reads an articles array from a JSON object and turns each entry into a WebArticle. The results
 * go into one list that every parse clears and refills, and that getWebArticleBookmarksList
 * returns directly.
 */
package com.obnomex.baseapp.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parse the web bookmarks json list. Each item will have uid, url, headline, kicker properties.
 */
public class WebBookmarksParser {
    public static final String TAG = "WebBookmarksParser";

    public static final String FIELD_ARTICLES = "articles";
    public static final String FIELD_UID = "uid";
    public static final String FIELD_URL = "url";
    public static final String FIELD_HEADLINE = "headline";
    public static final String FIELD_KICKER = "kicker";

    protected List<WebArticle> mWebArticleBookmarksList = new ArrayList<>();

    public List<WebArticle> getWebArticleBookmarksList() {
        return mWebArticleBookmarksList;
    }

    public List<WebArticle> parse(String webBookmarksJsonString) throws JSONException {

        mWebArticleBookmarksList.clear();

        JSONObject mainObject = new JSONObject(webBookmarksJsonString);
        // getJSONArray throws JSONException when the key is missing or its value is not an array.
        JSONArray articlesArray = mainObject.getJSONArray(FIELD_ARTICLES);

        if (articlesArray == null) {
            return mWebArticleBookmarksList;
        }

        for (int i = 0; i < articlesArray.length(); i++) {
            // A non-object entry throws here, leaving the entries already added in the list.
            // Missing fields become 0 for uid and an empty string for the rest, so {"uid":7} gives
            // uid 7 with empty url, headline and kicker.
            JSONObject item = articlesArray.getJSONObject(i);

            WebArticle webArticle = new WebArticle();
            webArticle.setUid(item.optLong(FIELD_UID));
            webArticle.setUrl(item.optString(FIELD_URL));
            webArticle.setHeadline(item.optString(FIELD_HEADLINE));
            webArticle.setKicker(item.optString(FIELD_KICKER));
            mWebArticleBookmarksList.add(webArticle);

        }

        return mWebArticleBookmarksList;
    }

}

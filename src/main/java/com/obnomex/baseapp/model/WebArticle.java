/*
 * Holds one web article bookmark as a mutable uid, URL, headline and kicker. It is filled either
 * by the four-argument constructor or by the setters that WebBookmarksParser calls. The uid
 * defaults to 0 and the strings to null until set.
 */
package com.obnomex.baseapp.model;

/**
 * A bookmarked web article.
 */
public class WebArticle {
    public static final String TAG = "WebArticle";

    public WebArticle() {
    }

    protected long mUid;
    protected String mUrl;
    protected String mHeadline;
    protected String mKicker;

    public String getHeadline() {
        return mHeadline;
    }

    public String getKicker() {
        return mKicker;
    }

    public long getUid() {
        return mUid;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setHeadline(String headline) {
        mHeadline = headline;
    }

    public void setKicker(String kicker) {
        mKicker = kicker;
    }

    public void setUid(long uid) {
        mUid = uid;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public WebArticle(long uid, String url, String headline, String kicker) {
        this.mUid = uid;
        this.mUrl = url;
        this.mHeadline = headline;
        this.mKicker = kicker;
    }

    @Override
    public String toString() {
        // Prints all four fields, with the strings quoted.
        return "WebArticles{" +
                "mUid=" + mUid +
                ", mUrl='" + mUrl + '\'' +
                ", mHeadline='" + mHeadline + '\'' +
                ", mKicker='" + mKicker + '\'' +
                '}';
    }
}

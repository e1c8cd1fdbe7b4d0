/*
 * Holds a URL and a title as a mutable pair, set through the two-argument constructor or the
 * setters. toString prints both fields quoted.
 */
package com.obnomex.baseapp.model;

/**
 * Share paramers of url and title
 */
public class WebShare {
    public static final String TAG = "WebShare";

    public WebShare() {
    }

    protected String mUrl;
    protected String mTitle;

    public String getTitle() {
        return mTitle;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setTitle(String mTitle) {
        this.mTitle = mTitle;
    }

    public void setUrl(String mUrl) {
        this.mUrl = mUrl;
    }

    /**
     * Takes the URL first, then the title.
     */
    public WebShare(String mUrl, String mTitle) {
        this.mUrl = mUrl;
        this.mTitle = mTitle;
    }

    @Override
    public String toString() {
        return "WebShare{" +
                "mUrl='" + mUrl + '\'' +
                ", mTitle='" + mTitle + '\'' +
                '}';
    }


}

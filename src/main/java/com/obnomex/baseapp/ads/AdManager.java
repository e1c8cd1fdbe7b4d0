package com.obnomex.baseapp.ads;

/**
 * The kinds of ad the app shows.
 */
public class AdManager {

    /** PDF_PAGE: an ad shown as a page of the reader. */
    public enum AD_TYPE {
        PDF_PAGE
    }
}

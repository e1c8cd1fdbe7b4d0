package com.obnomex.html;

/**
 * Loads one HTML issue for an HtmlReaderActivity: performLoadingHtmlIssue runs off the UI thread,
 * getMainAdapter then gives the pager adapter of its pages on the UI thread.
 */
public interface HtmlInterface {

    /** Reads the issue; false when it cannot be shown. */
    boolean performLoadingHtmlIssue();

    HtmlPagerAdapter getMainAdapter();

    /** Frees what the loading holds; called when the reader closes or loads another issue. */
    void release();
}

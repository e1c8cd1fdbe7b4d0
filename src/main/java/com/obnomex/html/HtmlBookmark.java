package com.obnomex.html;

import com.obnomex.p4p.bookmarks.Bookmark;
import com.obnomex.p4p.bookmarks.BookmarksManager;

import java.io.File;

/**
 * A bookmark of a page of an HTML issue. The app names its subclass in
 * HtmlReader.Initializer.setHtmlBookmarkClass, which registers it with the bookmarks manager for
 * the files of its kind.
 */
public class HtmlBookmark extends Bookmark {

    public HtmlBookmark(File f, BookmarksManager manager) {
        super(f, manager);
    }
}

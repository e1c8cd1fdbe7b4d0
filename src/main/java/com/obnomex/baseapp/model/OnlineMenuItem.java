/*
 * Holds one node of the online menu tree: a title, a URL, an icon tag and a list of child nodes,
 * as filled by OnlineMenuItemsParser. Children start as an empty list. getChildren returns that
 * live list and setChildren replaces the reference, so no copy is made either way.
 */
package com.obnomex.baseapp.model;

import java.util.ArrayList;
import java.util.List;

public class OnlineMenuItem {
    public final static String TAG = "OnlineMenuItem";

    protected String title;
    protected String url;
    protected String iconTag;
    protected List<OnlineMenuItem> children = new ArrayList<>();

    public OnlineMenuItem() {
    }

    public OnlineMenuItem(String title, String url, String iconTag) {
        this();
        this.title = title;
        this.url = url;
        this.iconTag = iconTag;
    }

    public List<OnlineMenuItem> getChildren() {
        return children;
    }

    public String getIconTag() {
        return iconTag;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public void setChildren(List<OnlineMenuItem> children) {
        this.children = children;
    }

    public void setIconTag(String iconTag) {
        this.iconTag = iconTag;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String toString() {
        // Prints only title, URL and icon; children are left out.
        return "OnlineMenuItem{" +
                "title='" + title + '\'' +
                ", url='" + url + '\'' +
                ", icon='" + iconTag + '\'' +
                '}';
    }

}

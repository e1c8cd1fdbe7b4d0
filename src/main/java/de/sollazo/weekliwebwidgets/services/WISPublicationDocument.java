package de.sollazo.weekliwebwidgets.services;

import java.util.ArrayList;

/**
 * A publication saved for offline use. Gson writes it to and reads it from the index.json of the
 * publication folder; html stays empty there, because the markup is kept in the document's index.html.
 */
public class WISPublicationDocument {

    private int id;
    private String title;
    private String onlineFrom;
    private String onlineTo;
    private int numberOfPages;
    private String coverImageURL;
    private String html;
    private String htmlLocation;
    private ArrayList<Pages> pages;
    private ArrayList<Resources> resources;

    public int getId() {
        return id;
    }
    public void setId(int id) {
        this.id = id;
    }
    public void setTitle(String title) {
        this.title = title;
    }
    public void setOnlineFrom(String onlineFrom) {
        this.onlineFrom = onlineFrom;
    }
    public void setOnlineTo(String onlineTo) {
        this.onlineTo = onlineTo;
    }
    public void setNumberOfPages(int numberOfPages) {
        this.numberOfPages = numberOfPages;
    }
    public void setCoverImageURL(String coverImageURL) {
        this.coverImageURL = coverImageURL;
    }
    public String getHtml() {
        return html;
    }
    public void setHtml(String html) {
        this.html = html;
    }
    public String getHtmlLocation() {
        return htmlLocation;
    }
    public void setHtmlLocation(String htmlLocation) {
        this.htmlLocation = htmlLocation;
    }
    public ArrayList<Pages> getPages() {
        return pages;
    }
    public void setPages(ArrayList<Pages> pages) {
        this.pages = pages;
    }
    public ArrayList<Resources> getResources() {
        return resources;
    }
    public void setResources(ArrayList<Resources> resources) {
        this.resources = resources;
    }

    /** A page image, as the brochure's. */
    public static class Pages extends WISBrochureDocument.Pages {
    }

    /** A resource of the page, as the brochure's. */
    public static class Resources extends WISBrochureDocument.Resources {
    }
}

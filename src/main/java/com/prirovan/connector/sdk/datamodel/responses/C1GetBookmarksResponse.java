package com.prirovan.connector.sdk.datamodel.responses;

import java.util.Date;

/**
 * One bookmark: {"document_id", "bookmark_id", "type", "created"}.
 */
public class C1GetBookmarksResponse {

    private String document_id;
    private String bookmark_id;
    private String type;
    private Date created;

    public String getDocument_id() {
        return document_id;
    }

    public String getBookmark_id() {
        return bookmark_id;
    }

    public String getType() {
        return type;
    }

    public Date getCreated() {
        return created;
    }
}

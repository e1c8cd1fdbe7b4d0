package com.prirovan.connector.sdk.datamodel.responses;

import java.util.Date;

/**
 * A document the user has read: {"document_id", "read"}.
 */
public class C1GetUserReadDocumentsResponse {

    private String document_id;
    private Date read;

    public String getDocument_id() {
        return document_id;
    }

    public Date getRead() {
        return read;
    }
}

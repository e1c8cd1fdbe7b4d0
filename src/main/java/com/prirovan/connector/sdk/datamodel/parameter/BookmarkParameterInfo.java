package com.prirovan.connector.sdk.datamodel.parameter;

/**
 * Body of a new bookmark: {"type"}.
 */
public class BookmarkParameterInfo {

    private String type;

    public BookmarkParameterInfo(String type) {
        this.type = type;
    }
}

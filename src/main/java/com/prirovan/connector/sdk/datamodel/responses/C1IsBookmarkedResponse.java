package com.prirovan.connector.sdk.datamodel.responses;

/**
 * Whether a bookmark exists; made locally from the answer's HTTP status.
 */
public class C1IsBookmarkedResponse {

    private boolean bookmarked;

    public C1IsBookmarkedResponse(boolean bookmarked) {
        this.bookmarked = bookmarked;
    }

    public boolean isBookmarked() {
        return bookmarked;
    }
}

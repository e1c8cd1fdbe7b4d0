package com.prirovan.connector.sdk.datamodel.responses;

/**
 * Answer to sent tracking events: {"status", "stream_status"}. Status "open" means access
 * to the tracked content; the stream status tells whether the tracking id's device data is
 * current (see TrackEntity.StreamStatus).
 */
public class C1ConnectorFlushEventsResponse {

    private String status;
    private String stream_status;

    public String getStatus() {
        return status;
    }

    public String getStream_status() {
        return stream_status;
    }
}

package com.prirovan.connector.sdk.datamodel.responses;

/**
 * {"tracking_id"}; also made locally from the stored tracking id.
 */
public class C1ConnectorTrackingIdResponse {

    private String tracking_id;

    public C1ConnectorTrackingIdResponse(String tracking_id) {
        this.tracking_id = tracking_id;
    }

    public String getTracking_id() {
        return tracking_id;
    }
}

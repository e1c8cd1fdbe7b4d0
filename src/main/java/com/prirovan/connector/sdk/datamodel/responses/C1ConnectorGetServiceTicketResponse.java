package com.prirovan.connector.sdk.datamodel.responses;

/**
 * {"service_ticket"}
 */
public class C1ConnectorGetServiceTicketResponse {

    private String service_ticket;

    public String getService_ticket() {
        return service_ticket;
    }
}

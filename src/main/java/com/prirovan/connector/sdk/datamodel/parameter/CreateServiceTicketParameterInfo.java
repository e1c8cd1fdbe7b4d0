package com.prirovan.connector.sdk.datamodel.parameter;

/**
 * Body of a new service ticket for the global session of the request's headers.
 */
public class CreateServiceTicketParameterInfo {

    private String service_id;
    private String client_id;
    private String app_id;
    private String origin;
    private String ip;

    public CreateServiceTicketParameterInfo(String service_id, String client_id, String app_id, String origin, String ip) {
        this.service_id = service_id;
        this.client_id = client_id;
        this.app_id = app_id;
        this.origin = origin;
        this.ip = ip;
    }
}

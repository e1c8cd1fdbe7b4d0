package com.prirovan.connector.sdk.datamodel.parameter;

/**
 * Body of a new service session. Without username and password the service ticket of the
 * request's headers stands for the user.
 */
public class CreateServiceSessionParameterInfo {

    private String username;
    private String password;
    private String client_id;
    private String app_id;
    private String origin;

    public CreateServiceSessionParameterInfo(String username, String password, String client_id, String app_id, String origin) {
        this.username = username;
        this.password = password;
        this.client_id = client_id;
        this.app_id = app_id;
        this.origin = origin;
    }
}

package com.prirovan.connector.sdk.datamodel.parameter;

/**
 * Body of a name and password login to a global session.
 */
public class CreateGlobalSessionParameterInfo {

    private String username;
    private String password;
    private String client_id;
    private String app_id;
    private String origin;
    private String ip;
    private Boolean remember_me;

    public CreateGlobalSessionParameterInfo(String username, String password, String client_id, String app_id, String origin, String ip, Boolean remember_me) {
        this.username = username;
        this.password = password;
        this.client_id = client_id;
        this.app_id = app_id;
        this.origin = origin;
        this.ip = ip;
        this.remember_me = remember_me;
    }
}

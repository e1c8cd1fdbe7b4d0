package com.prirovan.connector.sdk.datamodel.responses;

/**
 * {"login", "alias"}
 */
public class C1ConnectorUserLoginNameResponse {

    private String login;
    private String alias;

    public String getLogin() {
        return login;
    }

    public String getAlias() {
        return alias;
    }
}

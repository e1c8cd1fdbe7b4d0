package com.prirovan.connector.sdk.datamodel;

/**
 * A C1 user as the API sends it: {"id", "login"}.
 */
public class User {

    private String id;
    private String login;

    public String getId() {
        return id;
    }

    public String getLogin() {
        return login;
    }
}

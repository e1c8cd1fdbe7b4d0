package com.prirovan.connector.sdk.datamodel.responses;

import com.prirovan.connector.sdk.datamodel.User;

/**
 * {"user": {"id", "login"}}
 */
public class C1ConnectorRegisterUserResponse {

    private User user;

    public User getUser() {
        return user;
    }
}

package com.prirovan.connector.sdk.datamodel.responses;

import com.prirovan.connector.sdk.datamodel.Session;
import com.prirovan.connector.sdk.datamodel.User;

/**
 * Answer to an identity provider login: the user and the new global session.
 */
public class C1ConnectorOAuthLoginResponse {

    private User user;
    private Session session;

    public User getUser() {
        return user;
    }

    public Session getSession() {
        return session;
    }
}

package com.prirovan.connector.sdk.datamodel.responses;

import com.prirovan.connector.sdk.datamodel.Session;

/**
 * A global or service session: {"session": {...}}.
 */
public class C1ConnectorSessionResponse {

    private Session session;

    public Session getSession() {
        return session;
    }
}

package com.prirovan.connector.sdk.datamodel.responses;

import com.prirovan.connector.sdk.datamodel.User;
import java.util.Map;

/**
 * A user with master data: {"user": {...}, "masterdata": {key: value}}.
 */
public class C1ConnectorGetUserInfoResponse {

    private User user;
    private Map<String, String> masterdata;

    public User getUser() {
        return user;
    }

    public Map<String, String> getMasterdata() {
        return masterdata;
    }
}

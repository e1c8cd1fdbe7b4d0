package com.prirovan.connector.sdk.datamodel.responses;

/**
 * The user groups a tracking id or user belongs to: {"user_groups": [names]}.
 */
public class C1ConnectorMatchingUserGroupsResponse {

    private String[] user_groups;

    public String[] getUser_groups() {
        return user_groups;
    }
}

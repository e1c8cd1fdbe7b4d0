package com.prirovan.connector.sdk.datamodel.responses;

/**
 * The state after a change: {"state"}.
 */
public class C1ConnectorUpdateUserAccountStateResponse {

    private String state;

    public String getState() {
        return state;
    }
}

package com.prirovan.connector.sdk.datamodel.responses;

/**
 * The account state (or the state for one service): {"state"}, one of locked, unlocked,
 * inactive, active.
 */
public class C1ConnectorGetUserStateResponse {

    private String state;

    public String getState() {
        return state;
    }
}

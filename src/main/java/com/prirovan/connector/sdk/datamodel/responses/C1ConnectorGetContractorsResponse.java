package com.prirovan.connector.sdk.datamodel.responses;

/**
 * The contractors of the user: {"contractors": [ids]}.
 */
public class C1ConnectorGetContractorsResponse {

    private String[] contractors;

    public String[] getContractors() {
        return contractors;
    }
}

package com.prirovan.connector.sdk.datamodel.responses;

import java.util.Map;

/**
 * {"masterdata": {key: value}}
 */
public class C1ConnectorGetUserMasterDataResponse {

    private Map<String, String> masterdata;

    public Map<String, String> getMasterdata() {
        return masterdata;
    }
}

package com.obnomex.baseapp.c1sdk;

import com.prirovan.connector.sdk.model.C1ConnectorSettings;

/**
 * Holds the connector settings between C1.init and C1.c1ConnectorInit.
 */
public class AppEntity {

    private C1ConnectorSettings connectorSettings;


    public C1ConnectorSettings getC1ConnectorSettings() {
        return this.connectorSettings;
    }


    /**
     * Reads the stored settings, so setPreconditionModel must have run first; until then the
     * settings field is null.
     */
    public boolean isNetworkSecurityEnabled(){

        return connectorSettings.isNetworkSecurityHeaderEnabled();
    }



    /**
     * Stores the connector settings used to create the C1Connector.
     *
     * @param mC1ConnectorSettings settings for the C1Connector
     */
    public void setPreconditionModel(C1ConnectorSettings mC1ConnectorSettings) {


        this.connectorSettings = mC1ConnectorSettings;
    }

}

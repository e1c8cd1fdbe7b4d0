package com.prirovan.connector.sdk.datamodel.parameter;

/**
 * Body of a login name change: {"user_name"}.
 */
public class ChangeLoginParameterInfo {

    private String user_name;

    public ChangeLoginParameterInfo(String user_name) {
        this.user_name = user_name;
    }
}

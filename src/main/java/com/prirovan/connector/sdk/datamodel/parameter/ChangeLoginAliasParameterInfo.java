package com.prirovan.connector.sdk.datamodel.parameter;

/**
 * Body of a login alias change: {"alias"}.
 */
public class ChangeLoginAliasParameterInfo {

    private String alias;

    public ChangeLoginAliasParameterInfo(String alias) {
        this.alias = alias;
    }
}

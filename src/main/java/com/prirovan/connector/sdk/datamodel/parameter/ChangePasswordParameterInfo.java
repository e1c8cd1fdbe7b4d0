package com.prirovan.connector.sdk.datamodel.parameter;

/**
 * Body of a password change: {"new_password", "current_password"}.
 */
public class ChangePasswordParameterInfo {

    private String new_password;
    private String current_password;

    public ChangePasswordParameterInfo(String new_password, String current_password) {
        this.new_password = new_password;
        this.current_password = current_password;
    }
}

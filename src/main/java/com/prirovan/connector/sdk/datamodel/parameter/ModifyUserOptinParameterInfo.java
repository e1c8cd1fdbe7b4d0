package com.prirovan.connector.sdk.datamodel.parameter;

/**
 * One opt-in to set: {"key", "value"}.
 */
public class ModifyUserOptinParameterInfo {

    private String key;
    private boolean value;

    public ModifyUserOptinParameterInfo(String key, boolean value) {
        this.key = key;
        this.value = value;
    }
}

package com.prirovan.connector.sdk.datamodel.parameter;

/**
 * Several user properties at once: {"properties": [{"name", "value"}, ...]}.
 */
public class MultipleUserPropertiesParameterInfo {

    private UserPropertyParameterInfo[] properties;

    public MultipleUserPropertiesParameterInfo(UserPropertyParameterInfo... properties) {
        this.properties = properties;
    }
}

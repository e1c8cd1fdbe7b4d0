package com.prirovan.connector.sdk.datamodel.parameter;

/**
 * The device data sent when a device registers for a service or updates its data; DeviceDataUtil
 * fills it.
 */
public class DeviceParameterInfo {

    private String service_id;
    private String tracking_id;
    private String device_id;
    private String platform;
    private String os_version;
    private String device_model;
    private String app_id;
    private String app_version;
    private String locale;

    public DeviceParameterInfo(String service_id, String tracking_id, String device_id, String platform, String os_version, String device_model, String app_id, String app_version, String locale) {
        this.service_id = service_id;
        this.tracking_id = tracking_id;
        this.device_id = device_id;
        this.platform = platform;
        this.os_version = os_version;
        this.device_model = device_model;
        this.app_id = app_id;
        this.app_version = app_version;
        this.locale = locale;
    }

    public String getServiceId() {
        return service_id;
    }
}

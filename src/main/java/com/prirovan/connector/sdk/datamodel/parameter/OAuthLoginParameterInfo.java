package com.prirovan.connector.sdk.datamodel.parameter;

/**
 * Body of a login with an identity provider's token (provider "google").
 */
public class OAuthLoginParameterInfo {

    private String provider;
    private String access_token;
    private String id_token;
    private String tracking_id;
    private String origin;
    private String ip;

    public OAuthLoginParameterInfo(String provider, String access_token, String id_token, String tracking_id, String origin, String ip) {
        this.provider = provider;
        this.access_token = access_token;
        this.id_token = id_token;
        this.tracking_id = tracking_id;
        this.origin = origin;
        this.ip = ip;
    }
}

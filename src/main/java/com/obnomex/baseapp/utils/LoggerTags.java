/*
 * String constants used as log tags to group messages by area: app flow, SSO and the online web
 * interface. The private constructor blocks instances.
 */
package com.obnomex.baseapp.utils;

public class LoggerTags {

    public static final String TAG_MAIN_APP_FLOW = "APP_FLOW"; // general application flow

    public static final String TAG_SSO = "SSO"; // SSO

    public static final String TAG_ONLINE_WEB_INTERFACE = "ONLINE_WEB_INTERFACE"; // Online web interface

    //-------------------------------------------------------------------------
    // Constructor
    //-------------------------------------------------------------------------
    private LoggerTags() {}

}

package com.prirovan.connector.sdk.model;

import android.content.Context;

/**
 * Access to the stored user model of the connector.
 */
public class ModelContext {

    private final UserModel userModel;

    public ModelContext(Context context) {
        userModel = new UserModel(context);
    }

    public UserModel getUserModel() {
        return userModel;
    }

    /** The service session the user-related calls run in. */
    public void setSessionServiceId(String sessionServiceId) {
        userModel.setSessionServiceId(sessionServiceId);
    }
}

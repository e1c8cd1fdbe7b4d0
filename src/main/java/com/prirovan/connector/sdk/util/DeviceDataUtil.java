package com.prirovan.connector.sdk.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.prirovan.connector.sdk.datamodel.parameter.DeviceParameterInfo;
import com.prirovan.connector.sdk.model.C1ConnectorSettings;
import com.prirovan.connector.sdk.model.UserModel;

import java.util.Locale;
import java.util.UUID;

/**
 * Collects the device data for a device registration or update.
 */
public final class DeviceDataUtil {

    private static final String PREFERENCES = "com.prirovan.connector.sdk.device";
    private static final String DEVICE_ID = "device_id";
    private static final String SERVICE_ID = "service_id";

    private DeviceDataUtil() {
    }

    /**
     * A null tracking id is taken from the user model; a null service id is the one the device
     * was last registered or updated for.
     */
    @SuppressLint("ApplySharedPref")
    public static DeviceParameterInfo getDeviceParameterInfo(Context context, C1ConnectorSettings settings, UserModel userModel, String trackingId, String serviceId) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (serviceId == null) {
            serviceId = preferences.getString(SERVICE_ID, null);
        } else {
            preferences.edit().putString(SERVICE_ID, serviceId).commit();
        }

        String appVersion = null;
        try {
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // stays null
        }

        return new DeviceParameterInfo(
                serviceId,
                trackingId != null ? trackingId : userModel.getTrackingId(),
                getDeviceId(context, settings, preferences),
                "android",
                Build.VERSION.RELEASE,
                Build.MANUFACTURER + " " + Build.MODEL,
                settings.getAppId(),
                appVersion,
                Locale.getDefault().toLanguageTag());
    }

    /**
     * The Android id, or with randomizeDeviceIdOnFirstLaunch (or without an Android id) a random
     * id made on the first call and kept.
     */
    @SuppressLint({"ApplySharedPref", "HardwareIds"})
    private static String getDeviceId(Context context, C1ConnectorSettings settings, SharedPreferences preferences) {
        String stored = preferences.getString(DEVICE_ID, null);
        if (stored != null) {
            return stored;
        }
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (!settings.isRandomizeDeviceIdOnFirstLaunch() && !TextUtils.isEmpty(androidId)) {
            return androidId;
        }
        String randomId = UUID.randomUUID().toString();
        preferences.edit().putString(DEVICE_ID, randomId).commit();
        return randomId;
    }
}

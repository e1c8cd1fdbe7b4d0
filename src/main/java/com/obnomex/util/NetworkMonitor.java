package com.obnomex.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;

import com.obnomex.events.EV;
import com.obnomex.p4p.App;

/**
 * Watches the device's network and posts evNetworkMonitorStatusUpdate when it comes or goes.
 */
public class NetworkMonitor {

    public static final String EV_STATUS_UPDATE = "evNetworkMonitorStatusUpdate";

    private static NetworkMonitor sInstance;

    private final ConnectivityManager mConnectivityManager;

    public static synchronized NetworkMonitor get() {
        if (sInstance == null)
            sInstance = new NetworkMonitor(App.get());
        return sInstance;
    }

    protected NetworkMonitor(Context context) {
        mConnectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        mConnectivityManager.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                EV.post(EV_STATUS_UPDATE, NetworkMonitor.this);
            }

            @Override
            public void onLost(Network network) {
                EV.post(EV_STATUS_UPDATE, NetworkMonitor.this);
            }
        });
    }

    public boolean isNetworkActive() {
        NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** A download may run: the network is up. */
    public boolean isNetworkProperForDownload() {
        return isNetworkActive();
    }
}

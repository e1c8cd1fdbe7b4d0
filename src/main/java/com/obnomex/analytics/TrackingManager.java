package com.obnomex.analytics;

/**
 * Switch for the app's own analytics: off until the user's consent switches it on.
 */
public class TrackingManager {

    private static final TrackingManager sInstance = new TrackingManager();

    private volatile boolean mTrackingOn = false;

    public static TrackingManager get() {
        return sInstance;
    }

    public void enableTracking() {
        mTrackingOn = true;
    }

    public void disableTracking() {
        mTrackingOn = false;
    }

    public boolean trackingIsOFF() {
        return !mTrackingOn;
    }
}

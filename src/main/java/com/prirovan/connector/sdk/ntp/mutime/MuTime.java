package com.prirovan.connector.sdk.ntp.mutime;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

/**
 * Holds the time of the last NTP sync and runs it on with the monotonic clock, so that changes of
 * the system clock do not move it. With disk caching the sync survives restarts of the process,
 * but not a reboot (the monotonic clock restarts then).
 */
public final class MuTime {

    private static final String PREFERENCES = "com.prirovan.connector.sdk.mutime";
    private static final String KEY_NTP_TIME = "ntp_time";
    private static final String KEY_ELAPSED = "elapsed_realtime";
    private static final String KEY_BOOT_TIME = "boot_time";

    private static SharedPreferences diskCache;
    /** NTP time at the sync and the monotonic clock at that moment; null before a sync. */
    private static long[] anchor;

    private MuTime() {
    }

    public static synchronized boolean diskCacheEnabled() {
        return diskCache != null;
    }

    /** Keeps the syncs on disk and takes up a cached one made since the last boot. */
    public static synchronized void enableDiskCaching(Context context) {
        diskCache = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (anchor == null && diskCache.contains(KEY_NTP_TIME)) {
            long elapsed = diskCache.getLong(KEY_ELAPSED, 0);
            long bootTime = diskCache.getLong(KEY_BOOT_TIME, 0);
            boolean sameBoot = elapsed <= SystemClock.elapsedRealtime()
                    && Math.abs(bootTime - bootTime()) < 60 * 1000;
            if (sameBoot) {
                anchor = new long[]{diskCache.getLong(KEY_NTP_TIME, 0), elapsed};
            }
        }
    }

    public static synchronized boolean hasTheTime() {
        return anchor != null;
    }

    /** The synced time in epoch milliseconds. */
    public static synchronized long now() throws MissingTimeDataException {
        if (anchor == null) {
            throw new MissingTimeDataException("No time synced yet");
        }
        return anchor[0] + (SystemClock.elapsedRealtime() - anchor[1]);
    }

    /** Called by Ntp with the result of a sync: the offset of the NTP time to the system time. */
    static synchronized void saveSync(long offsetMillis) {
        long elapsed = SystemClock.elapsedRealtime();
        long ntpTime = System.currentTimeMillis() + offsetMillis;
        anchor = new long[]{ntpTime, elapsed};
        if (diskCache != null) {
            diskCache.edit()
                    .putLong(KEY_NTP_TIME, ntpTime)
                    .putLong(KEY_ELAPSED, elapsed)
                    .putLong(KEY_BOOT_TIME, bootTime())
                    .apply();
        }
    }

    private static long bootTime() {
        return System.currentTimeMillis() - SystemClock.elapsedRealtime();
    }
}

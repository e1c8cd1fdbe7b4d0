package com.prirovan.connector.sdk.ntp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.prirovan.connector.sdk.logging.C1Logger;
import com.prirovan.connector.sdk.ntp.mutime.MissingTimeDataException;
import com.prirovan.connector.sdk.ntp.mutime.MuTime;
import com.prirovan.connector.sdk.ntp.mutime.Ntp;

import java.net.InetAddress;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Provides time information either from the system time or a synced time from a remote server. If
 * time synchronization is enabled, the time will be synchronized, after a minimum duration of
 * 24 hours has passed. Automatic time synchronization can be disabled, for example if the
 * default time sources are not reachable from within your network.
 */
public class C1ConnectorTimeProviderImpl implements C1ConnectorTimeProvider {

    /**
     * Used only for log output.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS",
            Locale.GERMAN);
    private static DecimalFormat offsetFormat = new DecimalFormat("#0.0000");

    /**
     * Resolved by Ntp within ntpTimeoutMillis, which also bounds the NTP exchange.
     */
    private static String[] ntpServers = { "time.google.com", "time.apple.com", "pool.ntp.org" };
    private static int ntpTimeoutMillis = 5000;

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms.
     */
    private static final Long syncIntervalMillis = 24 * 60 * 60 * 1000L;

    /*
     * Holds the time of the last successful time sync
     */
    private final SharedPreferences preferences;

    private boolean timeSyncEnabled = true;
    /**
     * Stops synchronizeTimeIfNeeded from retrying after a failed sync attempt on this instance.
     * It is reset after a successful sync.
     */
    private boolean syncAttempted = false;

    /**
     * Inner class bound to a provider instance. onPostExecute runs on the main thread and passes
     * the current synced time, which can be null after a failed sync.
     */
    abstract class BaseSyncTask extends AsyncTask<Void, Void, Boolean> {
        private TimeSyncCallback callback;

        BaseSyncTask(TimeSyncCallback callback) {
            this.callback = callback;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            callback.onFinish(success, getSyncedTime());
        }
    }

    public C1ConnectorTimeProviderImpl(Context context) {
        // Guarded so that disk caching is enabled only once.
        if (!MuTime.diskCacheEnabled()) {
            MuTime.enableDiskCaching(context);
        }

        this.preferences = context.getSharedPreferences("com.prirovan.connector.sdk.timeprovider",
                Context.MODE_PRIVATE);
    }

    /**
     * Synchronizes the time with at a certain time server.
     *
     * @return true on success
     */
    final boolean syncTimeNow() {
        long startTimeMillis = System.currentTimeMillis();
        C1Logger.verbose("[updateAndLogTime] start sync");

        boolean success = false;
        try {
            InetAddress[] address = Ntp.resolveMultipleNtpHosts(ntpTimeoutMillis, ntpServers);
            if (Ntp.performNtpAlgorithm(ntpTimeoutMillis, address)) {
                long successTimeMillis = System.currentTimeMillis();
                // The timestamp is written only on success. A failed sync leaves the old value, so
                // the next check still counts as due.
                saveLastSyncTime(successTimeMillis);
                success = true;
            } else {
                success = false;
            }
        } catch (Exception e) {
            success = false;
            C1Logger.error("[updateTime] sync exception: " + e);
        }

        long endTimeMillis = System.currentTimeMillis();
        long millisPassed = endTimeMillis - startTimeMillis;
        float secondsPassed = (float) millisPassed / 1000.0f;

        C1Logger.verbose("[updateAndLogTime] success: " + success + " sync duration: "
                + offsetFormat.format(secondsPassed) + "s");
        C1Logger.verbose("[updateAndLogTime] current system time: "
                + dateFormat.format(getSystemTime()));
        C1Logger.verbose("[updateAndLogTime] current synced time: "
                + (getSyncedTime() == null ? "null" : dateFormat.format(getSyncedTime())));
        return success;
    }

    /**
     * @return the date of the last successful time sync, or null if no sync was done at all.
     */
    @Override
    public Date getLastSuccessfulTimeSync() {
        // The default -1 and the -1 written by stopSynchronization both map to null, as does 0.
        final long millis = this.preferences.getLong("last_time_sync", -1);
        return millis > 0L ? new Date(millis) : null;
    }

    /**
     * @return The synced time, or null if syncing wasn't done yet.
     */
    @Override
    public Date getSyncedTime() {
        final Long ntpTime = getNtpTime();
        return ntpTime != null ? new Date(ntpTime) : null;
    }

    /**
     * @return The system time as provided by android.
     */
    @Override
    public Date getSystemTime() {
        return new Date();
    }

    /**
     * @return The synced time, if available, otherwise the system time.
     */
    @Override
    public Date getTime() {
        return timeSyncEnabled && getSyncedTime() != null ? getSyncedTime() : getSystemTime();
    }

    /**
     * @return The offset between the synced time and the system time or null, if there is none.
     */
    @Override
    public Long getTimeOffset() {
        final Date ntp = getSyncedTime();
        // A positive offset means the system clock is ahead. For example, system 12:00:05.000 and
        // synced 12:00:00.000 give 5000 ms, logged as "5.0000s".
        final Long offset = ntp != null ? System.currentTimeMillis() - ntp.getTime() : null;

        String offsetString = offset != null ? offsetFormat.format((float) offset / 1000.0f) : "null";
        String ntpTimeString = ntp != null ? dateFormat.format(ntp) : "null";
        C1Logger.verbose("Current system time: " + dateFormat.format(getSystemTime()));
        C1Logger.verbose("Current synced time: " + ntpTimeString + " (offset: " + offsetString + "s)");

        return offset;
    }

    /**
     * @return true if time should be synced and the synced time is available
     */
    @Override
    public boolean isSynchronized() {
        return timeSyncEnabled && getSyncedTime() != null;
    }

    @Override
    public boolean isTimeSyncEnabled() {
        return timeSyncEnabled;
    }

    /**
     * Sets whether to synchronize the time or not. If time synchronization is disabled, it will
     * return the system time instead.
     *
     * @param enabled if false, time will always return the system time.
     */
    @Override
    public void setShouldSyncTime(boolean enabled) {
        timeSyncEnabled = enabled;
        if (!enabled) {
            stopSynchronization();
        }
    }

    @Override
    public void stopSynchronization() {
        // Resetting to -1 makes the next check count as due. syncAttempted is not reset, so after
        // a failed attempt synchronizeTimeIfNeeded on this instance still will not sync again.
        timeSyncEnabled = false;

        Long lastTimeSync = -1L;
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putLong("last_time_sync", lastTimeSync);
        editor.commit();

        C1Logger.verbose("disable time sync");
    }

    /**
     * Synchronizes the time now (in the background) and calls the callback
     * as soon as the time has been synced or failed to sync.
     *
     * @param callback called with the sync result and the synced time
     */
    @SuppressLint("StaticFieldLeak")
    @Override
    public void synchronizeTime(final TimeSyncCallback callback) {
        // SERIAL_EXECUTOR runs this after any queued sync task, including those from
        // synchronizeTimeIfNeededAsync, so syncs never overlap.
        new SyncTimeTask(this, callback).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Synchronizes the time if the last successful time sync is older than 24 hours.
     *
     * @return true if the synced time is available
     */
    @Override
    public boolean synchronizeTimeIfNeeded() {
        C1Logger.verbose("[synchronizeTimeIfNeeded] isTimeSyncEnabled: " + timeSyncEnabled);

        // Disabled sync counts as nothing to do, so it returns true.
        if (!timeSyncEnabled) {
            return true;
        }

        boolean success = false;

        long timestamp = this.preferences.getLong("last_time_sync", -1L);
        // The check is due when no successful sync is stored, or when it is older than 24 h. For
        // example, a sync 25 h ago gives 90,000,000 > 86,400,000.
        boolean syncNeeded = (timestamp < 0 || System.currentTimeMillis()
                - timestamp > syncIntervalMillis);

        // Without a new sync, returns whether a synced time exists.
        if (syncAttempted || !syncNeeded) {
            Long ntpTime = getNtpTime();

            C1Logger.verbose("[synchronizeTimeIfNeeded] no sync required. Synced time: "
                    + (ntpTime != null ? dateFormat.format(ntpTime) : "null"));
            C1Logger.verbose("[synchronizeTimeIfNeeded] current system time: "
                    + dateFormat.format(getSystemTime()));

            success = ntpTime != null;
        } else {
            // Set before the blocking network call, so later calls do not retry it.
            syncAttempted = true;
            success = syncTimeNow();
            syncAttempted = !success;
        }

        return success;
    }

    @SuppressLint("StaticFieldLeak")
    public void synchronizeTimeIfNeededAsync(final TimeSyncCallback callback) {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                // This may perform network I/O through syncTimeNow, which Android does not allow
                // on the main thread.
                return synchronizeTimeIfNeeded();
            }

            @Override
            protected void onPostExecute(Boolean success) {
                super.onPostExecute(success);

                callback.onFinish(success, getSyncedTime());
            }
        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Helpers
    ///////////////////////////////////////////////////////////////////////////
    private Long getNtpTime() {
        // Checking first avoids the exception in the normal unsynced case. The catch covers the
        // rest.
        if (!MuTime.hasTheTime()) {
            return null;
        }

        try {
            return MuTime.now();
        } catch (MissingTimeDataException e) {
            e.printStackTrace();
            return null;
        }
    }

    private void saveLastSyncTime(Long millis) {
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putLong("last_time_sync", millis);
        editor.commit();
    }
}

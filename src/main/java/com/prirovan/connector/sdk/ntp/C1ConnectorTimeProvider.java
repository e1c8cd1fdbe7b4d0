package com.prirovan.connector.sdk.ntp;

import java.util.Date;

/**
 * The time the connector signs its requests with: the time synced from NTP servers when
 * available, otherwise the system time.
 */
public interface C1ConnectorTimeProvider {

    interface TimeSyncCallback {
        void onFinish(boolean success, Date syncedTime);
    }

    Date getLastSuccessfulTimeSync();

    Date getSyncedTime();

    Date getSystemTime();

    Date getTime();

    Long getTimeOffset();

    boolean isSynchronized();

    boolean isTimeSyncEnabled();

    void setShouldSyncTime(boolean enabled);

    void stopSynchronization();

    void synchronizeTime(TimeSyncCallback callback);

    boolean synchronizeTimeIfNeeded();
}

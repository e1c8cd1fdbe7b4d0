/*
 * Runs one immediate NTP sync off the main thread, and BaseSyncTask then reports the outcome.
 */
package com.prirovan.connector.sdk.ntp;

class SyncTimeTask extends C1ConnectorTimeProviderImpl.BaseSyncTask {

    final C1ConnectorTimeProviderImpl timeProvider;

    SyncTimeTask(C1ConnectorTimeProviderImpl timeProvider,
            C1ConnectorTimeProvider.TimeSyncCallback callback) {
        // BaseSyncTask is an inner class, so this qualified call supplies its enclosing provider.
        timeProvider.super(callback);

        this.timeProvider = timeProvider;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        return timeProvider.syncTimeNow();
    }
}

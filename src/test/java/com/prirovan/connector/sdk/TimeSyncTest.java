package com.prirovan.connector.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.prirovan.connector.sdk.ntp.C1ConnectorTimeProviderImpl;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubserver.SntpResponder;
import stubserver.StubServers;

/** The time sync against the local SNTP responder. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TimeSyncTest {

    private static final long HOUR = 60 * 60 * 1000;

    @Test
    public void theTimeIsSyncedFromTheResponderAtMostOncePerDay() throws IOException {
        StubServers.start();
        SntpResponder responder = SntpResponder.start();
        responder.setClockOffset(HOUR);
        try {
            C1ConnectorTimeProviderImpl provider = new C1ConnectorTimeProviderImpl(RuntimeEnvironment.getApplication());
            assertTrue(provider.synchronizeTimeIfNeeded());
            assertNotNull(provider.getLastSuccessfulTimeSync());
            assertEquals(HOUR, provider.getTime().getTime() - System.currentTimeMillis(), 2000);
            assertEquals(-HOUR, provider.getTimeOffset(), 2000);

            responder.setClockOffset(0);
            C1ConnectorTimeProviderImpl nextStart = new C1ConnectorTimeProviderImpl(RuntimeEnvironment.getApplication());
            assertTrue(nextStart.synchronizeTimeIfNeeded());
            assertEquals("synced less than a day ago: no new sync", HOUR, nextStart.getTime().getTime() - System.currentTimeMillis(), 2000);

            RuntimeEnvironment.getApplication().getSharedPreferences("com.prirovan.connector.sdk.timeprovider", Context.MODE_PRIVATE)
                    .edit().putLong("last_time_sync", System.currentTimeMillis() - 25 * HOUR).commit();
            assertTrue(provider.synchronizeTimeIfNeeded());
            assertEquals("synced more than a day ago: synced again", 0, provider.getTime().getTime() - System.currentTimeMillis(), 2000);

            nextStart.setShouldSyncTime(false);
            assertEquals(0, nextStart.getTime().getTime() - System.currentTimeMillis(), 2000);
        } finally {
            responder.setClockOffset(0);
        }
    }
}

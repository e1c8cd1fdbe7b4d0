package com.obnomex.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import stubserver.AnalyticsServer;
import stubserver.StubServers;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class P4PLifeTrackerTest {

    private StubServers servers;
    private Application app;

    @Before
    public void setUp() throws Exception {
        servers = StubServers.start();
        servers.analytics.events.clear();
        servers.analytics.configRequests = 0;
        app = RuntimeEnvironment.getApplication();
        TrackingManager.get().enableTracking();
    }

    @After
    public void tearDown() {
        TrackingManager.get().disableTracking();
    }

    private P4PLifeTracker tracker(String eventsUrl, long configAgeSeconds) throws Exception {
        if (eventsUrl != null) {
            JSONObject cfg = new JSONObject().put("url", eventsUrl)
                    .put("cfgDownloadTimestamp", System.currentTimeMillis() / 1000 - configAgeSeconds);
            try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(app.getFilesDir(), "cfg")))) {
                out.writeUTF(cfg.toString());
            }
        }
        P4PLifeTracker tracker = new P4PLifeTracker(new P4PLifeTracker.InitParams(app, "queue", "cfg",
                servers.url(AnalyticsServer.HOST) + "/config", null));
        drain(tracker);
        return tracker;
    }

    private static void drain(P4PLifeTracker tracker) throws Exception {
        tracker.mExecutor.submit(() -> { }).get();
    }

    @Test
    public void queueCapDropsTheOldestAndSurvivesARestart() throws Exception {
        P4PLifeTracker tracker = tracker(null, 0);
        for (int i = 0; i <= P4PLifeTracker.MAX_EVENT_QUEUE_SIZE; i++)
            tracker.mQueue.enqueue(new JSONObject().put("event", "e" + i));
        drain(tracker);
        P4PLifeTracker restarted = tracker(null, 0);
        assertEquals(P4PLifeTracker.MAX_EVENT_QUEUE_SIZE, restarted.mQueue.events.size());
        assertEquals("e1", restarted.mQueue.events.get(0).getString("event"));
    }

    @Test
    public void flushEmptiesTheQueueOnlyWhenTheServerTookTheBatch() throws Exception {
        P4PLifeTracker failing = tracker(servers.url("unknown.example") + "/events", 0);
        failing.trackEvent("session_start");
        failing.flushEvents(true);
        drain(failing);
        assertEquals(1, failing.mQueue.events.size());

        P4PLifeTracker working = tracker(servers.url(AnalyticsServer.HOST) + "/events", 0);
        assertEquals(1, working.mQueue.events.size());
        working.trackEvent("session_end");
        working.flushEvents(true);
        drain(working);
        assertEquals(0, working.mQueue.events.size());
        assertEquals(2, servers.analytics.events.size());
        assertEquals("session_end", servers.analytics.events.get(1).getString("event"));
        assertEquals(0, servers.analytics.configRequests);
    }

    @Test
    public void aStaleConfigIsFetchedAgain() throws Exception {
        P4PLifeTracker tracker = tracker(servers.url("old.example") + "/events",
                P4PLifeTracker.UP_TO_DATE_MAX_CONFIG_AGE_SECONDS + 60);
        drain(tracker);
        assertEquals(1, servers.analytics.configRequests);
        assertEquals(servers.url(AnalyticsServer.HOST) + "/events", tracker.mConfig.config.getString("url"));
        assertTrue(tracker.mConfig.hasValidUrl());
    }

    @Test
    public void aStopStartStopWithinTheDelayEndsTheSessionOnlyOnceAfterTheLastStop() throws Exception {
        P4PLifeTracker tracker = tracker(null, 0);
        SessionTracker sessions = tracker.mSessionTracker;
        sessions.onComponentStart("A");
        sessions.onComponentStop("A");
        sessions.onComponentStart("B");
        sessions.onComponentStop("B");
        // the end task scheduled by the first stop comes due; the second stop's task is still pending
        sessions.endSessionTask.run();
        assertTrue(sessions.sessionStarted);
        sessions.endSessionTask.run();
        assertFalse(sessions.sessionStarted);
        tracker.mExecutor.shutdownNow();
    }
}

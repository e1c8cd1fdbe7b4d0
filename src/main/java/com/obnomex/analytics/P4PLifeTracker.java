package com.obnomex.analytics;

import android.app.Application;
import android.util.Log;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app's own analytics: events are queued on disk (EventQueue), sent in batches to the events
 * URL that the remote config (RemoteConfig) names, and sessions are tracked (SessionTracker).
 */
public class P4PLifeTracker {

    public static final String TAG = P4PLifeTracker.class.getSimpleName();

    public static final int MAX_EVENT_QUEUE_SIZE = 1000;
    public static final int MAX_BATCH_SIZE = 50;
    /** A config older than this is no longer used. */
    public static final long VALID_MAX_CONFIG_AGE_SECONDS = 7 * 24 * 3600;
    /** A config younger than this is not downloaded again. */
    public static final long UP_TO_DATE_MAX_CONFIG_AGE_SECONDS = 24 * 3600;

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    public static class InitParams {
        final Application mApp;
        final String mQueueFile;
        final String mCfgFile;
        final String mConfigUrl;
        final String mCustomUserAgent;

        /** The queue and config files live in the app's files dir; the user agent may be null. */
        public InitParams(Application app, String queueFile, String cfgFile, String configUrl, String customUserAgent) {
            mApp = app;
            mQueueFile = queueFile;
            mCfgFile = cfgFile;
            mConfigUrl = configUrl;
            mCustomUserAgent = customUserAgent;
        }
    }

    private static P4PLifeTracker sInstance;

    final InitParams mInitParams;
    final ScheduledExecutorService mExecutor = Executors.newSingleThreadScheduledExecutor();
    final MultiProcessComm mMultiProcessComm;
    final RemoteConfig mConfig;
    final EventQueue mQueue;
    final SessionTracker mSessionTracker;
    private OkHttpClient mHttpClient;

    public static synchronized P4PLifeTracker init(InitParams params) {
        if (sInstance == null)
            sInstance = new P4PLifeTracker(params);
        return sInstance;
    }

    public static P4PLifeTracker get() {
        return sInstance;
    }

    protected P4PLifeTracker(InitParams params) {
        mInitParams = params;
        mMultiProcessComm = new MultiProcessComm(params.mApp);
        mQueue = new EventQueue(this);
        mConfig = new RemoteConfig(this);
        mSessionTracker = new SessionTracker(this);
    }

    public void trackEvent(String name) {
        if (TrackingManager.get().trackingIsOFF())
            return;
        try {
            JSONObject event = new JSONObject();
            event.put("event", name);
            event.put("timestamp", getTimestamp());
            event.put("app", mInitParams.mApp.getPackageName());
            mQueue.enqueue(event);
        } catch (Throwable t) {
            log("trackEvent", t);
        }
        flushEvents(false);
    }

    /**
     * Sends the queued events in batches to the config's events URL; without force only once a
     * whole batch is queued. A batch leaves the queue only when the server took it.
     */
    public void flushEvents(final boolean force) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // without a stored or downloaded config there is no events URL yet
                if (TrackingManager.get().trackingIsOFF() || mConfig.config == null || !mConfig.hasValidUrl())
                    return;
                if (!force && mQueue.events.size() < MAX_BATCH_SIZE)
                    return;
                String url = mConfig.config.optString("url");
                while (!mQueue.events.isEmpty()) {
                    JSONArray batch = mQueue.nextBatch(MAX_BATCH_SIZE);
                    boolean sent = false;
                    try {
                        Request.Builder req = new Request.Builder().url(url)
                                .post(RequestBody.create(JSON, batch.toString()));
                        if (mInitParams.mCustomUserAgent != null)
                            req.header("User-Agent", mInitParams.mCustomUserAgent);
                        try (Response resp = FirebasePerfOkHttpClient.execute(getHttpClient().newCall(req.build()))) {
                            sent = resp.isSuccessful();
                        }
                    } catch (Throwable t) {
                        log("flushEvents", t);
                    }
                    mQueue.completeBatch(sent);
                    if (!sent)
                        return;
                }
            }
        });
    }

    synchronized OkHttpClient getHttpClient() {
        if (mHttpClient == null)
            mHttpClient = new OkHttpClient.Builder().connectTimeout(20, TimeUnit.SECONDS).readTimeout(20, TimeUnit.SECONDS).build();
        return mHttpClient;
    }

    /** Seconds since the epoch. */
    long getTimestamp() {
        return System.currentTimeMillis() / 1000;
    }

    InputStream openInputStream(String file) throws IOException {
        return new FileInputStream(new File(mInitParams.mApp.getFilesDir(), file));
    }

    OutputStream openOutputStream(String file) throws IOException {
        return new FileOutputStream(new File(mInitParams.mApp.getFilesDir(), file));
    }

    void log(String msg) {
        Log.d(TAG, msg);
    }

    void log(String msg, Throwable t) {
        Log.w(TAG, msg, t);
    }
}

package com.obnomex.analytics;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Holds the remote configuration JSON. The constructor reads the cached copy from mCfgFile,
 * leaving config null on any failure, then calls refreshFromServer. That method downloads
 * mConfigUrl on the executor unless the cached copy is younger than
 * UP_TO_DATE_MAX_CONFIG_AGE_SECONDS. A 200 response is stamped with cfgDownloadTimestamp, replaces
 * config and is written back with save. isFresh and hasValidUrl judge the current copy against the
 * separate VALID_MAX_CONFIG_AGE_SECONDS limit.
 */
class RemoteConfig {

    protected P4PLifeTracker tracker;

    protected JSONObject config;


    RemoteConfig(P4PLifeTracker tracker) {

        this.tracker = tracker;

        InputStream inps = null;

        try {
            // The file holds one modified-UTF string with the whole JSON, as written by save.
            inps = tracker.openInputStream(tracker.mInitParams.mCfgFile);
            DataInputStream dis = new DataInputStream(inps);

            String s = dis.readUTF();
            config = new JSONObject(s);

            dis.close();
        } catch (Throwable t) {
            tracker.log("Config.load()", t);
        } finally {
            try {
                inps.close();
            } catch (Throwable e) {}
        }


        // Runs after the cached copy is loaded so the age check inside the task can skip a
        // download when that copy is recent.
        refreshFromServer();
    }

    public boolean isFresh() {
        // Age is the current timestamp minus the stored stamp, in whatever units getTimestamp
        // returns: a stamp of 400 at time 1000 gives 600, compared with the limit. A missing stamp
        // counts as 0, which makes the age the whole timestamp.
        return config != null && tracker.getTimestamp() - config.optLong("cfgDownloadTimestamp", 0) < tracker.VALID_MAX_CONFIG_AGE_SECONDS;
    }


    void refreshFromServer() {

        // When tracking is off no task is queued and config keeps its cached value.
        if(TrackingManager.get().trackingIsOFF())
            return;

        tracker.mExecutor.execute(new Runnable() {
            @Override
            public void run() {

                try {

                    // Uses the up-to-date limit, not the validity limit in isFresh, so a config
                    // can still be valid yet old enough to re-download.
                    if (config != null && tracker.getTimestamp() - config.optLong("cfgDownloadTimestamp", 0) < tracker.UP_TO_DATE_MAX_CONFIG_AGE_SECONDS)
                        return; //still fresh

                    OkHttpClient httpClient = tracker.getHttpClient();

                    Request.Builder req = new Request.Builder();
                    req.url(tracker.mInitParams.mConfigUrl);

                    if (tracker.mInitParams.mCustomUserAgent != null)
                        req.header("User-Agent", tracker.mInitParams.mCustomUserAgent);

                    Call call = httpClient.newCall(req.build());
                    // Runs the call synchronously on the executor thread, passing it through
                    // Firebase performance monitoring.
                    Response resp = FirebasePerfOkHttpClient.execute(call);


                    int code = resp.code();
                    resp.headers().getDate("Last-Modified");
                    String cfgString = resp.body().string();


                    // Any other status leaves config and the file unchanged; exceptions from
                    // parsing or I/O are only logged.
                    if (code == 200) {
                        JSONObject cfg = new JSONObject(cfgString);
                        // The stamp is stored inside the JSON itself, so it is saved with the
                        // config and survives a reload from the file.
                        cfg.put("cfgDownloadTimestamp", tracker.getTimestamp());

                        config = cfg;
                        save();
                    }




                } catch (Throwable t) {
                    tracker.log("Config.loadFromServer.run()", t);
                }
            }
        });
    }

    void save() {
        OutputStream outs = null;
        try {
            outs = tracker.openOutputStream(tracker.mInitParams.mCfgFile);
            DataOutputStream dos = new DataOutputStream(outs);

            dos.writeUTF(config.toString());

            dos.flush();
            dos.close();
        } catch (Throwable t) {
            tracker.log("Config.save()", t);
        } finally {
            try {
                outs.close();
            } catch (Throwable e) {}
        }
    }

    public boolean hasValidUrl() {

        // optString yields an empty string for a missing key, so the length check also rejects a
        // config without url.
        String url = config.optString("url");

        //test if config is fresh and url is not null or empty
        return isFresh() && url != null && url.length() > 0;
    }

}

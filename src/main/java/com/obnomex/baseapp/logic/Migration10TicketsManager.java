/*
 * Runs a one-time server check of the stored redeem code together with the user's tracking id. It
 * posts an EventMigration10TicketsResult that says whether the server answered "true". init must
 * run first, because it loads the preferences, the cached redeem code and the running flag.
 * performMigrationIfNecessary waits briefly for a tracking id if none is available yet.
 * requestMigration then applies every guard and performs the HTTP call on a background thread.
 */
package com.obnomex.baseapp.logic;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.obnomex.baseapp.R;
import com.obnomex.baseapp.c1sdk.C1;
import com.obnomex.baseapp.events.EventMigration10TicketsResult;
import com.obnomex.events.EV;
import com.obnomex.util.HttpHelper;

import java.util.concurrent.atomic.AtomicBoolean;

public enum Migration10TicketsManager {
    INSTANCE;

    public static final String TAG = Migration10TicketsManager.class.getSimpleName();

    private AtomicBoolean requestRunning;

    /**
     * Read once in init from the reader preferences, and "" when absent. An empty code stops
     * requestMigration.
     */
    private String redeemCode;
    public String getRedeemCode() {
        return redeemCode;
    }

    private Context context;

    private SharedPreferences prefs;
    private SharedPreferences readerPrefs;

    public void init(Context context){
        this.context = context.getApplicationContext();
        this.prefs = this.context.getSharedPreferences("spMigration10erManager", Context.MODE_PRIVATE);
        this.readerPrefs = this.context.getSharedPreferences("EREADER_PREFS", Context.MODE_PRIVATE);

        this.redeemCode = this.readerPrefs.getString("pref_redeem_code","");

        this.requestRunning = new AtomicBoolean(false);
    }

    public void performMigrationIfNecessary(){
        // With a tracking id already present, requestMigration is called on the caller's thread;
        // it does its network work on its own thread.
        String trackingId = C1.get().getTrackingId();

        if(!trackingId.isEmpty()){
            requestMigration(trackingId);
        }else{
            try {
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            // wait up to ~2 seconds for a tracking id to become available
                            String trackingId = "";
                            int c = 0;
                            while(c < 20){
                                c++;

                                SystemClock.sleep(100);
                                trackingId = C1.get().getTrackingId();

                                if(!trackingId.isEmpty()){ break; }
                            }
                            // If the tracking id is still empty after the 20 polls, nothing is
                            // requested and no event is posted.
                            if(!trackingId.isEmpty()) {
                                requestMigration(trackingId);
                            }

                        } catch (Exception e){

                        }
                    }
                });
                thread.start();
            } catch (Exception e){

            }
        }
    }


    private String getRedeemUrl(){
        String URL = "https://publisher.example/app/api/redeemHasTicketOf10/%1$s/%2$s";
        return URL;
    }

    /**
     * Returns without posting any event in these cases: the migration resource flag is off, the
     * tracking id is empty, the redeem code is empty, a check has already succeeded, or a request
     * is already running.
     */
    private void requestMigration(String trackingId){
        if(!this.context.getResources().getBoolean(R.bool.tickets10MigrationRequired)){ return; }
        if(trackingId == null || trackingId.isEmpty()){ return; }

        if(this.getRedeemCode().isEmpty()){ return; }
        if(this.prefs.getBoolean("ticket_of_10_process_state", false)){ return; }
        if(this.requestRunning.get()){ return; }

        this.requestRunning.set(true);

        try {
            final String finalTrackingId = trackingId;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // %1$s takes the redeem code and %2$s the tracking id: code "ABC" and id
                        // "t1" end the path in /ABC/t1.
                        String url = String.format(getRedeemUrl(), getRedeemCode(), finalTrackingId);

                        HttpHelper.Response<String> res = HttpHelper.RequestGet(
                                HttpHelper.getAuthorizedHttpClientBasicAuth("YOUR_API_USER", "YOUR_API_PASSWORD"), url);

                        boolean hasTicketOf10 = false;
                        // The done flag is stored only on an HTTP OK response, so a failed request
                        // is retried on a later call. A body of "true", ignoring case and
                        // surrounding whitespace, means true; any other body means false.
                        if(res.httpOK()){
                            prefs.edit().putBoolean("ticket_of_10_process_state", true).apply();
                            String st = res.getContent().trim();
                            if("true".equalsIgnoreCase(st)){
                                hasTicketOf10 = true;
                            }
                        }

                        // A non-OK response still posts an event, with false.
                        EV.post(EventMigration10TicketsResult.EV_NAME, new EventMigration10TicketsResult(hasTicketOf10));
                        requestRunning.set(false);

                    } catch (Exception e){
                        // On an exception no event is posted; the running flag is cleared so that
                        // a later call can try again.
                        requestRunning.set(false);
                    }
                }
            }).start();
        } catch (Exception e){

        }

    }

}

/*
 * Wraps the Batch SDK for the app. It sets the SDK up when the app is created, then seeds and
 * re-syncs five notification switches in onStart. Each switch is mirrored both as a
 * SharedPreferences boolean and as a tag in the "thematic_optins" tag collection. User attributes
 * and events are sent only when ConsentManager reports Batch as active and the ready flag is set.
 * The calls must run in this order: initOnAppCreate creates the ready flag and context, onStart
 * creates the editor and prefs and may set ready, and only then do the attribute, switch and
 * tracking methods have the state they use.
 */
package com.obnomex.baseapp.logic;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.batch.android.Batch;
import com.batch.android.BatchActivityLifecycleHelper;
import com.batch.android.BatchEventData;
import com.batch.android.BatchUserDataEditor;
import com.batch.android.Config;
import com.batch.android.UserAction;
import com.batch.android.UserActionRunnable;
import com.batch.android.UserActionSource;
import com.batch.android.json.JSONObject;
import com.obnomex.baseapp.R;
import com.obnomex.baseapp.base.BaseApp;
import com.obnomex.baseapp.cmp.ConsentManager;
import com.obnomex.baseapp.events.EventMakePurchase;
import com.obnomex.events.EV;
import com.obnomex.p4p.Settings;

import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;

/**
 * Enum singleton, so the editor, prefs and ready flag are shared by every caller through INSTANCE.
 */
public enum BatchManager {
    INSTANCE;
    public static final String EVENT_TAB_CHANGED= "visited_screens";
    public static final String EVENT_BOOKMARK_ONLINE = "saved_article_online";
    public static final String EVENT_BOOKMARK_E_PAPAER = "saved_article_online_epaper";
    public static final String EVENT_DOWNLOAD_E_PAPAER = "downloaded_issue";
    public static final String ATTR_SUBSCRIPTION_STATUS = "subscription_status";
    public static final String ATTR_FIRST_NAME = "firstname";
    public static final String ATTR_LAST_NAME = "lastname";
    public static final String ATTR_TRACKING_ID = "tracking_id";
    public static final String TAG = BatchManager.class.getSimpleName();
    /**
     * Created false in initOnAppCreate and set true in onStart only once the switch seeding has
     * been done; the tracking and attribute calls silently drop their data while it is false.
     */
    private AtomicBoolean ready;
    private Context context;
    private BatchUserDataEditor userDataEditor;

    /**
     * Opting in also calls Batch.onStart with the same activity; a null activity is a no-op and
     * any exception from the SDK is swallowed.
     */
    public void enableUserTracking(boolean enable, Activity activity){
        if(activity == null){ return;}

        try {
            if(enable){
                Batch.optIn(activity);
                Batch.onStart(activity);
            }else{
                Batch.optOut(activity);
            }
        }catch (Exception e){

        }
    }

    /**
     * Returns a new helper instance on every call, so the caller is expected to register it once.
     */
    public BatchActivityLifecycleHelper getActivityLifecycleHelper(){
        BatchActivityLifecycleHelper batchActivityLifecycleHelper = null;
        batchActivityLifecycleHelper = new BatchActivityLifecycleHelper();

        return batchActivityLifecycleHelper;
    }

    /**
     * Returns false while prefs is still null (before onStart); afterwards a missing key reads as
     * true, so a switch that was never seeded reports on.
     */
    public boolean getSwitchState(SWITCH_TYPES type){
        if(prefs == null){ return false; }
        boolean switchState = false;
        switch (type){
            case INTERVIEWS:
                switchState = prefs.getBoolean(spParamSwitchStateInterviews, true);
                break;
            case NEWS:
                switchState = prefs.getBoolean(spParamSwitchStateNews, true);
                break;
            case BERLIN:
                switchState = prefs.getBoolean(spParamSwitchStateBerlin, true);
                break;
            case NEW_ISSUE:
                switchState = prefs.getBoolean(spParamSwitchStateNewIssue, true);
                break;
            case LOCAL:
                switchState = prefs.getBoolean(spParamSwitchStateLocal, true);
                break;
            default:
                break;
        }
        return switchState;
    }

    /**
     * Each value maps to one preference key and one tag value in setSwitchState.
     */
    public enum SWITCH_TYPES{
        INTERVIEWS,
        NEWS,
        NEW_ISSUE,
        BERLIN,
        LOCAL;
    }

    /**
     * Null until onStart runs; getSwitchState and setSwitchState return early while it is null.
     */
    private SharedPreferences prefs;
    private static final String spBatchManager = "spBatchManager";
    private static final String spParamSwitchStateInterviews = "spParamSwitchStateInterviews";
    private static final String spParamSwitchStateNews = "spParamSwitchStateNews";
    private static final String spParamSwitchStateNewIssue = "spParamSwitchStateNewIssue";
    private static final String spParamSwitchStateBerlin = "spParamSwitchStateBerlin";
    private static final String spParamSwitchStateLocal = "spParamSwitchStateLocal";

    /**
     * Marks that the first-run seeding in onStart has been done; ready can only become true once
     * this key is true.
     */
    private static final String spParamSwitchStateInitDone = "spParamSwitchStateInitDone";

    /**
     * Holds the last syncedVersion written by onStart, so the tag rebuild runs once per
     * syncedVersion value.
     */
    private static final String spAppVersion = "spAppVersion";

    /**
     * Must be called before onStart, because onStart reads the context set here and ends by
     * setting the ready flag created here.
     */
    public void initOnAppCreate(Context context){

        this.ready = new AtomicBoolean(false);

        // Keeps the application context, so the singleton does not hold an Activity.
        this.context = context.getApplicationContext();

        String apiKey = BaseApp.get().getBatchAPIKey();
        Batch.setConfig(new Config(apiKey));

        Batch.Push.setSmallIconResourceId(R.drawable.ic_notification_icon);

        // purchaseAction is an instance field initialised when the enum constant is built, so it
        // is already non-null here.
        registerBatchActions();
    }
    public void onStart(){

        if(context == null){ return; }

        // A fresh editor is taken on every onStart, and setSwitchState and the setAttribute
        // methods then write through this one editor.
        this.userDataEditor = Batch.User.editor();

        //create shared prefs with current states
        this.prefs = context.getSharedPreferences(spBatchManager, Context.MODE_MULTI_PROCESS);

        // Seeding and re-syncing need the network. On a fresh install that starts offline,
        // InitDone stays false, so ready stays false until a later onStart with network.
        if(Settings.hasNetwork()){
            // First run only: it writes all five switches as true, rebuilds the tag collection
            // with all five values, and removes the value held in wrongTagName from it.
            if(this.prefs != null && this.prefs.getBoolean(spParamSwitchStateInitDone, false) == false) {

                SharedPreferences.Editor editor = this.prefs.edit();

                editor.putBoolean(spParamSwitchStateInterviews, true);
                editor.putBoolean(spParamSwitchStateNews, true);
                editor.putBoolean(spParamSwitchStateNewIssue, true);
                editor.putBoolean(spParamSwitchStateBerlin, true);
                editor.putBoolean(spParamSwitchStateLocal, true);
                editor.putBoolean(spParamSwitchStateInitDone, true);

                editor.apply();

                String tagName = "thematic_optins";
                userDataEditor.clearTagCollection(tagName);
                userDataEditor.addTag(tagName, "Empfehlung-der-Redaktion");
                userDataEditor.addTag(tagName, "Eilmeldungen");
                userDataEditor.addTag(tagName, "Neues-E-Paper-verfügbar");
                userDataEditor.addTag(tagName, "berlin");
                userDataEditor.addTag(tagName, "local");


                String wrongTagName = "Analysen-Interviews-Exklusives";
                userDataEditor.removeTag(tagName, wrongTagName);

                userDataEditor.save();
            }

            // This also runs right after first-run seeding, because apply updates the in-memory
            // prefs at once. On a fresh install the version reads -1, which is below 468, so the
            // tags are rebuilt again from the five prefs (all true).
            if(this.prefs != null && this.prefs.getBoolean(spParamSwitchStateInitDone, false)){
                //check if App was unused until synced version
                int version = this.prefs.getInt(spAppVersion, -1);
                // A stored version of -1 (never written) or anything below 468 triggers one
                // rebuild; writing 468 makes the next onStart skip it.
                int syncedVersion = 468;
                if(version < syncedVersion){
                    this.prefs.edit().putInt(spAppVersion, syncedVersion).apply();
                    //update the tags
                    String tagName = "thematic_optins";
                    userDataEditor.clearTagCollection(tagName);
                    // Each tag is added only if its switch is on, and an unset key counts as on,
                    // so the tag collection matches what getSwitchState reports.
                    if(this.prefs.getBoolean(spParamSwitchStateInterviews, true))userDataEditor.addTag(tagName, "Empfehlung-der-Redaktion");
                    if(this.prefs.getBoolean(spParamSwitchStateNews, true))userDataEditor.addTag(tagName, "Eilmeldungen");
                    if(this.prefs.getBoolean(spParamSwitchStateNewIssue, true))userDataEditor.addTag(tagName, "Neues-E-Paper-verfügbar");
                    if(this.prefs.getBoolean(spParamSwitchStateBerlin, true))userDataEditor.addTag(tagName, "berlin");
                    if(this.prefs.getBoolean(spParamSwitchStateLocal, true))userDataEditor.addTag(tagName, "local");

                    userDataEditor.save();
                }
            }

        }

        // This runs regardless of network, so an install that was seeded earlier becomes ready
        // even when offline.
        if(this.prefs.getBoolean(spParamSwitchStateInitDone, false)){
            ready.set(true);
        }
    }

    /**
     * Every overload first checks consent and then the ready flag, and drops the value without
     * notice if either fails. Otherwise it saves immediately, so each call is its own save.
     */
    public void setAttribute(String attribute, String value) {
        if(!ConsentManager.get().isLibraryActive(ConsentManager.LIB_TYPE.BATCH)){return;}
        if(!ready.get()){return;}

        userDataEditor.setAttribute(attribute, value).save();
    }
    public void setAttribute(String attribute, boolean value) {
        if(!ConsentManager.get().isLibraryActive(ConsentManager.LIB_TYPE.BATCH)){return;}
        if(!ready.get()){return;}

        userDataEditor.setAttribute(attribute, value).save();
    }
    public void setAttribute(String attribute, long value){
        if(!ConsentManager.get().isLibraryActive(ConsentManager.LIB_TYPE.BATCH)){return;}
        if(!ready.get()){return;}
        userDataEditor.setAttribute(attribute, value).save();
    }
    public void setAttribute(String attribute, double value){
        if(!ConsentManager.get().isLibraryActive(ConsentManager.LIB_TYPE.BATCH)){return;}
        if(!ready.get()){return;}
        userDataEditor.setAttribute(attribute, value).save();
    }
    public void setAttribute(String attribute, Date value){
        if(!ConsentManager.get().isLibraryActive(ConsentManager.LIB_TYPE.BATCH)){return;}
        if(!ready.get()){return;}
        userDataEditor.setAttribute(attribute, value).save();
    }

    /**
     * Unlike setAttribute, this does not give up at once when not ready: a background thread waits
     * for ready and drops the identifier if it never comes.
     */
    public void setCustomerId(final String customerId){
        try {
            Thread thread = new Thread(new Runnable() {
                // Polls ready at most 10 times, 500 ms apart: c goes 0 to 10, so the wait is about
                // 5 seconds before the final check returns without saving.
                @Override
                public void run() {
                    try {
                        int c = 0;
                        while(!ready.get()){
                            if(c >= 10){ break; }
                            c++;
                            SystemClock.sleep(500);
                        }

                        if(!ready.get()){return;}

                        userDataEditor.setIdentifier(customerId).save();
                    }catch (Exception e){

                    }
                }
            });
            thread.start();
        }catch (Exception e){

        }

    }

    /**
     * Updates the stored switch and the matching tag together, so both stay in step. It has no
     * consent or ready check, but needs onStart to have run so that prefs and userDataEditor
     * exist.
     */
    public void setSwitchState(SWITCH_TYPES type, boolean newState){
        if(this.prefs == null){ return; }

        SharedPreferences.Editor editor = this.prefs.edit();

        switch (type){
            case INTERVIEWS:
                editor.putBoolean(spParamSwitchStateInterviews, newState);

                if(newState){userDataEditor.addTag(TAG_THEMATIC_OPTINS, "Empfehlung-der-Redaktion");}
                else{userDataEditor.removeTag(TAG_THEMATIC_OPTINS, "Empfehlung-der-Redaktion");}

                break;
            case NEWS:
                editor.putBoolean(spParamSwitchStateNews, newState);

                if(newState){userDataEditor.addTag(TAG_THEMATIC_OPTINS, "Eilmeldungen");}
                else{userDataEditor.removeTag(TAG_THEMATIC_OPTINS, "Eilmeldungen");}

                break;
            case BERLIN:
                editor.putBoolean(spParamSwitchStateBerlin, newState);

                if(newState){userDataEditor.addTag(TAG_THEMATIC_OPTINS, "berlin");}
                else{userDataEditor.removeTag(TAG_THEMATIC_OPTINS, "berlin");}
                break;
            case NEW_ISSUE:
                editor.putBoolean(spParamSwitchStateNewIssue, newState);

                if(newState){userDataEditor.addTag(TAG_THEMATIC_OPTINS, "Neues-E-Paper-verfügbar");}
                else{userDataEditor.removeTag(TAG_THEMATIC_OPTINS, "Neues-E-Paper-verfügbar");}
                break;
            case LOCAL:
                editor.putBoolean(spParamSwitchStateLocal, newState);

                if(newState){userDataEditor.addTag(TAG_THEMATIC_OPTINS, "local");}
                else{userDataEditor.removeTag(TAG_THEMATIC_OPTINS, "local");}
                break;
            default:
                break;
        }

        // One apply for the prefs and one save for the editor cover whichever case ran; a type
        // that matches no case still calls both with nothing changed.
        editor.apply();
        userDataEditor.save();
    }

    public void onStop(){

    }

    /**
     * Holds the same collection name that onStart writes as a literal, so both paths edit one tag
     * collection.
     */
    private final static String TAG_THEMATIC_OPTINS = "thematic_optins";

    protected void registerBatchActions() {
        // We create a custom user action named "Purchase1"
        UserAction action = new UserAction("Purchase1", purchaseAction);
        // Registration happens once, from initOnAppCreate.
        Batch.Actions.register(action);
    }


    /**
     * Handles the "Purchase1" user action by posting a purchase event for its productId argument
     */
    private final UserActionRunnable purchaseAction = new UserActionRunnable() {

        // Handles only an action identifier equal to "Purchase1" ignoring case. optString returns
        // "" for a missing productId, and the empty check then skips posting, so only a non-empty
        // productId produces an EventMakePurchase.
        @Override
        public void performAction(@Nullable Context context, @NonNull String s, @NonNull JSONObject jsonObject, @Nullable UserActionSource userActionSource) {
            if (jsonObject == null) {
                return;
            }

            // read the text argument "productId"
            if("Purchase1".equalsIgnoreCase(s)) {
                String productIdentifier = jsonObject.optString("productId");
                if(productIdentifier != null && productIdentifier.isEmpty() == false ){
                    EV.post(EventMakePurchase.EV_NAME, new EventMakePurchase(productIdentifier));
                }
            }
        }
    };


    //______________________________________________________________________________________________
    //______________________________________________________________________________________________
    //TRACK EVENT
    public void trackEvent(String payload){
        // Expects a payload like
        // {"name":"n","label":"l","attributes":{"category":"c","subcategory":"s"},"tags":["a","b"]}.
        // Missing string fields become "" through optString, so an attributes object without
        // category still stores an empty category.
        if(!ConsentManager.get().isLibraryActive(ConsentManager.LIB_TYPE.BATCH)){return;}
        if(!ready.get()){return;}

        if(payload == null){ return; }
        BatchEventData data;
        try {
            org.json.JSONObject o = new org.json.JSONObject(payload);

            String name = o.optString("name");
            String label = o.optString("label");

            data = new BatchEventData();

            //save attributes
            org.json.JSONObject attributes = o.optJSONObject("attributes");
            // Both category and subcategory are put whenever an attributes object exists, even
            // when either one is absent from it.
            if(attributes != null){
                String attributeCategory = attributes.optString("category");
                data.put("category", attributeCategory);

                String attributeSubCategory  = attributes.optString("subcategory");
                data.put("subcategory", attributeSubCategory);
            }

            //save tags
            JSONArray tags = o.optJSONArray("tags");
            // Each array element is read with optString, so non-string tags are added as their
            // string form.
            if(tags != null){
                for(int i =0; i < tags.length(); i++){
                    String tag = tags.optString(i);
                    data.addTag(tag);
                }
            }
            // A payload that is not valid JSON, or any SDK exception, ends in the catch and the
            // event is dropped.
            Batch.User.trackEvent(name, label, data);

        }catch (Exception e){
            //impossible to build data
        }
    }

    /**
     * Sends the caller's data as-is, behind the same consent and ready checks as the other
     * overloads.
     */
    public void trackEvent(String action, String label, BatchEventData data){
        if(!ConsentManager.get().isLibraryActive(ConsentManager.LIB_TYPE.BATCH)){return;}
        if(!ready.get()){return;}

        Batch.User.trackEvent(action, label, data);
    }
    //______________________________________________________________________________________________
    //______________________________________________________________________________________________

    public void trackEvent(String action, String label){
        // Picks the overload by label: a null label tracks the action with no label rather than
        // passing null to the SDK.
        if(!ConsentManager.get().isLibraryActive(ConsentManager.LIB_TYPE.BATCH)){return;}
        if(!ready.get()){return;}

        //Tracking specific user events allows a greater targeting of messages


        if(label != null){
            Batch.User.trackEvent(action, label);
        }else{
            Batch.User.trackEvent(action);
        }


    }

}

package com.obnomex.events;

import android.content.Intent;

import com.obnomex.p4p.App;

/**
 * The app's event bus: receivers registered for an event name get each post on the UI thread.
 * Receivers are held weakly.
 */
public class EV {

    public static void post(String event, Object data) {
        EvQueue.get().post(event, data);
    }

    /** Several values travel as one Object[]. */
    public static void post(String event, Object... data) {
        EvQueue.get().post(event, (Object) data);
    }

    public static void register(String event, EvReceiver receiver) {
        EvQueue.get().register(event, receiver);
    }

    /** Posts to every process of the app; the data travels as a string. */
    public static void postMultiProcess(String event, String data) {
        Intent intent = new Intent(EvQueue.ACTION_EV);
        intent.setPackage(App.get().getPackageName());
        intent.putExtra(EvQueue.EVENT_NAME_KEY, event);
        intent.putExtra(EvQueue.EVENT_DATA_KEY, data);
        EvQueue.get().postMultiProcess(intent);
    }
}

/*
 * Carries an APP_STATE value under the event name EV_APP_STATE_CHANGED. The no-argument
 * constructor leaves the state null.
 */
package com.obnomex.baseapp.events;

import com.obnomex.baseapp.model.APP_STATE;

public class EventAppStateChanged {

    public static final String EV_APP_STATE_CHANGED = "evAppStateChanged";

    protected APP_STATE appState;


    public APP_STATE getAppState() {
        return appState;
    }

    public EventAppStateChanged(APP_STATE appState) {
        this.appState = appState;
    }

    public EventAppStateChanged() {
    }
}

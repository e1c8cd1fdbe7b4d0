package com.obnomex.events;

/**
 * Receives the events it is registered for on the UI thread. Returning false unregisters it.
 */
public interface EvReceiver {
    boolean uiEvent(String event, Object data);
}

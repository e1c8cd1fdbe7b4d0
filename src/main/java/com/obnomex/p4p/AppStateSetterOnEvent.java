package com.obnomex.p4p;

import com.obnomex.events.EvReceiver;

/**
 * A receiver that makes the AppState an "evAppInitDone" event carries the app's state.
 */
public class AppStateSetterOnEvent implements EvReceiver {

	@Override
	public boolean uiEvent(String event, Object data) {
		if (App.EV_APP_INIT_DONE.equals(event) && data instanceof AppState && App.get() != null)
			App.get().setState((AppState) data);
		return true;
	}
}

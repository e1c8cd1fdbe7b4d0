package com.obnomex.p4p;

import android.app.Activity;

/**
 * Counts the app's started screens: the app is in the foreground while one is started. Coming to
 * the foreground checks whether the app's data are due to be loaded again.
 */
public class GlobalAppMonitor {

	private static int sStartedComponents;

	public static synchronized void componentStart(Activity component) {
		sStartedComponents++;
		if (sStartedComponents == 1 && App.get() != null)
			App.get().initApp(false);
	}

	public static synchronized void componentStop(Activity component) {
		if (sStartedComponents > 0)
			sStartedComponents--;
	}

	public static synchronized boolean isAppInForeground() {
		return sStartedComponents > 0;
	}
}

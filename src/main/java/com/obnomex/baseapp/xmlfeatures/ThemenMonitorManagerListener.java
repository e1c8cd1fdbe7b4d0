/*
 * Callbacks for theme update start and finish, and theme list changes.
 */
package com.obnomex.baseapp.xmlfeatures;

public interface ThemenMonitorManagerListener {
	void themeUpdateStarted(Theme theme);
	void themeUpdated(Theme theme);
	void themeListUpdated();
}

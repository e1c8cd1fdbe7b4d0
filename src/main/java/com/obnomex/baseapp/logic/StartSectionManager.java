/*
 * Persists the section the app opens on in shared preferences. Each section is stored by its name
 * string, and that string is mapped back to the enum when read.
 */
package com.obnomex.baseapp.logic;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Manager class providing method for setting/getting the startup section while
 * launching the app.
 *
 *
 */
public enum StartSectionManager {
	INSTANCE;

	public static final String TAG = StartSectionManager.class.getSimpleName();

	public enum MAIN_SECTIONS {
		E_PAPER("ePaper"), ONLINE("online");

		private String name;

		MAIN_SECTIONS(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}

	;

	/**
	 * A null context returns null. When nothing is stored, the default "online" yields ONLINE,
	 * while an unrecognized stored string yields null.
	 */
	public MAIN_SECTIONS getStartSection(Context context) {
		if (context == null)
			return null;

		MAIN_SECTIONS result = null;
		Context appContext = context.getApplicationContext();
		SharedPreferences prefs = appContext.getSharedPreferences(
				"startSectionManagerPref",
				Context.MODE_MULTI_PROCESS);
		String sectionName = prefs.getString("spParamStartSection", "online");
		if (MAIN_SECTIONS.E_PAPER.getName().equals(sectionName)) {
			result = MAIN_SECTIONS.E_PAPER;
		} else if (MAIN_SECTIONS.ONLINE.getName().equals(sectionName)) {
			result = MAIN_SECTIONS.ONLINE;
		}
		return result;
	}

	/**
	 * Null arguments are ignored. commit() writes synchronously, so the value is on disk once this
	 * returns.
	 */
	public void setStartSection(Context context, MAIN_SECTIONS section) {
		if (context == null || section == null)
			return;

		Context appContext = context.getApplicationContext();
		SharedPreferences prefs = appContext.getSharedPreferences(
				"startSectionManagerPref",
				Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("spParamStartSection", section.getName()).commit();
	}

}

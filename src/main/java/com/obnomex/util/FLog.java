/*
 * Writes info-level messages to the Android log under the given tag prefixed with
 * "FLog-DISABLED-", and returns without logging from every method whenever C.HOCKEY_APPID_SETTING
 * equals C.HOCKEY_APPID.LIVE. An uncaught-exception handler looks up a "FULL_LOG" instance in a
 * static map and flushes it if one is there. It then passes the exception on to a previous
 * handler, or ends the process with status 1.
 */
package com.obnomex.util;

import android.util.Log;

import com.obnomex.p4p.C;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.HashMap;

public class FLog  {

	static {
		new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	}

	public static void logMethodCallStacktrace(String tag, String msg) {
		if (C.HOCKEY_APPID_SETTING == C.HOCKEY_APPID.LIVE)
			return;

		// the collected stack trace is not written to the log
		StackTraceElement elements[] = Thread.currentThread().getStackTrace();
		StringBuilder sb = new StringBuilder();
		for (int index = 0; index < elements.length; index++) {
			sb.append(elements[index].toString());
			sb.append('\n');
		}

		Log.i("FLog-DISABLED-" + tag, msg);
	}

	public static void log(String tag, String msg) {
		if (C.HOCKEY_APPID_SETTING == C.HOCKEY_APPID.LIVE)
			return;

		Log.i("FLog-DISABLED-" + tag, msg);
	}

	public static void log(String tag, String msg, Throwable throwable) {
		if (C.HOCKEY_APPID_SETTING == C.HOCKEY_APPID.LIVE)
			return;

		// The two-argument Log.i is used when there is no throwable, so a null is never passed on
		// as the exception.
		if (throwable == null)
			Log.i("FLog-DISABLED-" + tag, msg);
		else
			Log.i("FLog-DISABLED-" + tag, msg, throwable);
	}

	// //////////// FULL DEBUG LOG

	public static File LOGS_DIR = null;

	/**
	 * Instances keyed by name; the exception handler reads the "FULL_LOG" entry.
	 */
	private static HashMap<String, FLog> logInstances = new HashMap<String, FLog>();

	private void flush() {

	}

	public static void setupExceptionHandler(boolean enabledAlways) {

	}

	public static class FLogUncoughtExceptionHandler implements Thread.UncaughtExceptionHandler {
		private Thread.UncaughtExceptionHandler previousHandler;

		public FLogUncoughtExceptionHandler() {
			previousHandler = null;
		}

		/**
		 * A missing "FULL_LOG" entry only skips the flush; the hand-off or exit below still runs.
		 */
		public void uncaughtException(final Thread t, final Throwable e) {
			FLog logger = logInstances.get("FULL_LOG");
			if (logger == null)
				logger = null;

			if (logger != null)
				logger.flush();

			if (previousHandler != null)
				previousHandler.uncaughtException(t, e);
			else
				System.exit(1);
		}
	}
}

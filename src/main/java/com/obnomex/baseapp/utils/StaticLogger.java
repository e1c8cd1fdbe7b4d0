/*
 * Keeps a static log buffer and the last snapshot taken of it. getLog copies the buffer into
 * lastLog and then resets it, so each call returns only what gathered since the previous call.
 * getLastLog returns that same copy again without clearing anything.
 */
package com.obnomex.baseapp.utils;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class StaticLogger {

    public static final boolean LOG_ENABLED = false;

    private static final SimpleDateFormat sdfLogTimestamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.GERMAN);

    private static StringBuilder logBuffer = new StringBuilder();
    /**
     * Empty until getLog is first called.
     */
    private static String lastLog = "";

    //-------------------------------------------------------------------------
    // Helpers - constructor
    //-------------------------------------------------------------------------
    private StaticLogger() {}

    //-------------------------------------------------------------------------
    // Public logger interface
    //-------------------------------------------------------------------------

    // logging is disabled; messages are discarded
    public static void log(final String tag, final String msg){

    }

    public static void clearLog(){

        // Replaces the buffer rather than emptying it; lastLog is left as it was.
        logBuffer = new StringBuilder();

    }

    public static String getLastLog(){
        return lastLog;
    }

    public static final String getLog() {

        // The snapshot is taken before clearLog so the returned text survives the reset.
        lastLog = logBuffer.toString();

        clearLog();

        return lastLog;
    }

}

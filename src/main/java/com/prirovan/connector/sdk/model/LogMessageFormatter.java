package com.prirovan.connector.sdk.model;

import android.content.Context;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One log entry of a log file: {"time", "level", "package", "message"}.
 */
public final class LogMessageFormatter {

    private LogMessageFormatter() {
    }

    public static JSONObject getJson(Context context, int priority, String message) {
        JSONObject json = new JSONObject();
        try {
            json.put("time", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ROOT).format(new Date()));
            json.put("level", levelName(priority));
            json.put("package", context.getPackageName());
            json.put("message", message);
        } catch (JSONException e) {
            // put only fails for non-finite numbers
        }
        return json;
    }

    private static String levelName(int priority) {
        switch (priority) {
            case Log.VERBOSE:
                return "VERBOSE";
            case Log.DEBUG:
                return "DEBUG";
            case Log.INFO:
                return "INFO";
            case Log.WARN:
                return "WARN";
            case Log.ERROR:
                return "ERROR";
            default:
                return "ASSERT";
        }
    }
}

/*
 * Timber tree that turns log calls into JSON objects and appends them to JSON array files, one
 * file name per log target, on a single background thread. log() runs on the caller's thread,
 * formats one object for each target that accepts FILE output at the given priority, and queues
 * (target, object) pairs. The writer task started by the constructor blocks on that queue, then
 * takes whatever else is already queued and groups the entries by target file. It rewrites each
 * file as its previous array plus the new objects. The queue is the only state that the calling
 * threads and the writer thread share.
 */
package com.prirovan.connector.sdk.logging;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.prirovan.connector.sdk.model.C1LogSettings;
import com.prirovan.connector.sdk.model.C1LogTarget;
import com.prirovan.connector.sdk.model.LogMessageFormatter;
import com.prirovan.connector.sdk.util.FileUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class FileLoggingTree extends Timber.Tree {


    private Context context;
    private C1LogSettings settings;
    /**
     * Unbounded queue, so add() in log() does not block the logging thread however far the writer
     * falls behind.
     */
    private LinkedBlockingQueue<Pair<C1LogTarget, JSONObject>> pendingLogs = new LinkedBlockingQueue<>();
    private ExecutorService executor;

    public FileLoggingTree(Context context, C1LogSettings settings) {
        this.context = context;
        this.settings = settings;

        // A single worker thread means file writes happen one batch at a time, in the order the
        // batches leave the queue.
        executor = Executors.newFixedThreadPool(1);
        executor.execute(writerTask);
    }

    @Override
    public boolean equals(Object o) {
        // Any FileLoggingTree equals any other, whatever its context or settings, so
        // equality-based lookups treat all instances as one.
        return (o instanceof FileLoggingTree);
    }

    /**
     * Field initializers run before the constructor body, so writerTask is already assigned when
     * the constructor submits it.
     */
    private Runnable writerTask = new Runnable() {
        @Override
        public void run() {
            while(true) {
                try {
                    // take() blocks until at least one entry exists, and that entry becomes the
                    // first of the next batch.
                    flushPendingLogs(pendingLogs.take());
                } catch (Exception e) {
                    // Any exception, such as InterruptedException from take(), ends the loop, and
                    // from then on queued entries are not written.
                    break;
                }
            }

        }
    };

    @Override
    protected void log(int priority, String tag, String message, Throwable t) {
        // If settings are disabled or there is no context, the message is dropped. The tag and the
        // throwable never reach the formatter.
        if (settings.isEnabled() && context != null) {
            for (C1LogTarget target:settings.getTargets() ) {
                if (target.isValidLogCriteria(C1LogTarget.C1LogType.FILE, priority)) {
                    // A separate JSON object is built for each matching target, so two matching
                    // targets queue two entries.
                    JSONObject obj = LogMessageFormatter.getJson(context, priority, message);
                    pendingLogs.add(Pair.create(target,obj));
                }
            }
        }
    }


    /**
     * Batches the entry taken from the queue with everything drainTo finds queued at that moment,
     * keyed by File. Targets that share a file name therefore share one read and one write.
     * Example: entries for a.json, b.json and a.json produce two writes, and a.json gets two
     * objects in queue order.
     */
    private synchronized void flushPendingLogs(Pair<C1LogTarget, JSONObject> firstLog) {
        if (context == null) {
            throw new IllegalStateException();
        }

        try {
            File logDir = FileUtil.createLogDirectory(context);
            Map<File, List<JSONObject>> allLogs = new HashMap<>();

            File firstLogFile = new File(logDir, firstLog.first.getFileName());

            allLogs.put(firstLogFile, new ArrayList<>());
            allLogs.get(firstLogFile).add(firstLog.second);

            List<Pair<C1LogTarget, JSONObject>> moreLogs = new ArrayList<>();
            // drainTo does not wait; entries queued after this point go into the next batch.
            pendingLogs.drainTo(moreLogs);

            for (Pair<C1LogTarget, JSONObject> log: moreLogs) {

                File logFile = new File(logDir, log.first.getFileName());

                if (!allLogs.containsKey(logFile)) {
                    allLogs.put(logFile, new ArrayList<>());
                }

                allLogs.get(logFile).add(log.second);
            }

            for (Map.Entry<File, List<JSONObject>> entry: allLogs.entrySet()) {
                // Each file is read in full, extended and rewritten in full, so the cost of a
                // batch grows with the size of the existing file.
                JSONArray logArray = readLogArray(entry.getKey());

                for (JSONObject obj: entry.getValue()) {
                    logArray.put(obj);
                }

                writeLogArray(entry.getKey(), logArray);
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A missing or empty file yields an empty array. Content that is not a JSON array throws
     * JSONException, which abandons the whole batch.
     */
    private JSONArray readLogArray(File logFile) throws JSONException {

        JSONArray logArray = new JSONArray();

        if (logFile.exists()) {
           String prevJsonLogs = FileUtil.getStringFromFile(logFile);

           if (!TextUtils.isEmpty(prevJsonLogs)) {
               logArray = new JSONArray(prevJsonLogs);
           }
        }
        return logArray;
    }

    /**
     * Serializes the whole array over the old contents and adds a line break after each "}," so
     * each object of the flat array starts on its own line.
     */
    private void writeLogArray(File logFile, JSONArray logArray) throws IOException {

        // overwrite file
        FileOutputStream ofstream = new FileOutputStream(logFile, false);

        // replace "}," with "},\n"
        String logString = logArray.toString().replace("},", "},\n");

        try {
            ofstream.write(logString.getBytes());
        } finally {
            // Closing in finally releases the file handle even when the write throws.
            ofstream.close();
        }
    }
}

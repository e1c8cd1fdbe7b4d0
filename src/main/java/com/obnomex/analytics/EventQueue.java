/*
 * Keeps analytics events as a JSON list that outlives the process by mirroring it to
 * tracker.mInitParams.mQueueFile. The constructor posts a LoadQueueTask, so events stays null
 * until that task has filled it. enqueue posts the add and a save as executor tasks. nextBatch and
 * completeBatch hand the oldest events out for sending and drop them only after a successful send.
 * The file holds an int count followed by one modified-UTF JSON string per event; save and
 * loadQueue both use this layout.
 */
package com.obnomex.analytics;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class EventQueue {//This should only be changed on the executor thread !

    protected P4PLifeTracker tracker;

    /**
     * Oldest event first; new events are appended at the tail and the oldest are removed from
     * index 0.
     */
    protected List<JSONObject> events;
    /**
     * The batch handed out by nextBatch and not yet resolved, or null when none is outstanding.
     */
    protected JSONArray batch;
    /**
     * Number of events from the head of events that are in batch, used by completeBatch to remove
     * exactly those.
     */
    protected int batchCount;


    EventQueue(P4PLifeTracker tracker) {

        this.tracker = tracker;

        // Reading the file runs as an executor task, so the constructing thread does not wait for
        // disk I/O.
        tracker.mExecutor.execute(new LoadQueueTask(this));
    }


    final void save() {

        OutputStream outs = null;
        try {
            outs = tracker.openOutputStream(tracker.mInitParams.mQueueFile);
            DataOutputStream dos = new DataOutputStream(outs);

            // The count comes first so loadQueue knows how many strings to read back.
            dos.writeInt(events.size());
            for(JSONObject batchEv : events)
                dos.writeUTF(batchEv.toString());
        } catch (Throwable t) {
            // writeUTF throws for an event whose encoded form exceeds 65535 bytes; that and any
            // I/O error is only logged, and the file may be left partly written.
            tracker.log("saveQueue.run", t);
        } finally {
            try {
                outs.close();
            } catch (Throwable e) {}
        }
    }


    public void enqueue(final JSONObject event) {


        tracker.mExecutor.execute(new Runnable() {
            @Override
            public void run() {

                events.add(event);

                // Caps the queue by dropping the oldest event: if the limit were 100, the 101st
                // add removes the first one.
                if (events.size() > P4PLifeTracker.MAX_EVENT_QUEUE_SIZE)
                    events.remove(0);

            }
        });

        tracker.mExecutor.execute(new SaveQueueTask(this));

    }


    public JSONArray nextBatch(int maxSize) {

        // An outstanding batch is returned again unchanged, and maxSize is ignored, until
        // completeBatch resolves it, so a retry resends the same events.
        if(batch != null)
            return batch;

        batch = new JSONArray();
        // With maxSize 50 and 12 queued events this is 12; the loop and the reassignment below
        // then keep the actual number copied.
        batchCount = Math.min(maxSize, events.size());

        Iterator<JSONObject> iter = events.iterator();
        int count = 0;
        while(iter.hasNext() && count < batchCount) {
            batch.put(iter.next());
            count++;
        }
        batchCount = count;

        return batch;
    }


    public void completeBatch(boolean success) {

        if(batch == null)
            return;

        if(success) {

            // Removes batchCount events from the head, which are the ones nextBatch copied from
            // the head.
            Iterator<JSONObject> iter = events.iterator();
            int count = 0;
            while (iter.hasNext() && count < batchCount) {
                iter.next();
                iter.remove();
                count++;
            }

            tracker.mExecutor.execute(new SaveQueueTask(this));
        }


        // Cleared on failure too, so the next nextBatch rebuilds from the head and includes the
        // unsent events again.
        batch = null;
        batchCount = 0;
    }



    //must be called on background thread !!!
    final List<JSONObject> loadQueue() {

        InputStream inps = null;

        try {
            inps = tracker.openInputStream(tracker.mInitParams.mQueueFile);
            DataInputStream dis = new DataInputStream(inps);

            int numEvents = dis.readInt();

            List<JSONObject> result = new LinkedList<JSONObject>();
            for(int pos = 0; pos < numEvents; ++pos) {
                String ev = dis.readUTF();
                result.add(new JSONObject(ev));
            }

            return result;
        } catch (Throwable t) {
            // A missing file, truncated data or unparsable JSON all end here with an empty list,
            // so events is never null once loading has run.
            tracker.log("loadQueue", t);

            return new LinkedList<JSONObject>();
        } finally {
            try {
                inps.close();
            } catch (Throwable e) {}
        }

    }

}

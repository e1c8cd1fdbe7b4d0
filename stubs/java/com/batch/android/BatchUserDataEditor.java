// Stand-in for Batch: com.batch.android.BatchUserDataEditor.
package com.batch.android;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Collects changes to the user's data; save() applies them in order to what Batch keeps. */
public class BatchUserDataEditor {
    private final List<Runnable> pending = new ArrayList<>();

    BatchUserDataEditor() {
    }

    public synchronized BatchUserDataEditor setIdentifier(String identifier) {
        pending.add(() -> Batch.User.identifier = identifier);
        return this;
    }

    public BatchUserDataEditor setAttribute(String key, String value) {
        return putAttribute(key, value);
    }

    public BatchUserDataEditor setAttribute(String key, boolean value) {
        return putAttribute(key, value);
    }

    public BatchUserDataEditor setAttribute(String key, long value) {
        return putAttribute(key, value);
    }

    public BatchUserDataEditor setAttribute(String key, double value) {
        return putAttribute(key, value);
    }

    public BatchUserDataEditor setAttribute(String key, Date value) {
        return putAttribute(key, value);
    }

    public synchronized BatchUserDataEditor addTag(String collection, String tag) {
        pending.add(() -> Batch.User.tagCollection(collection).add(tag));
        return this;
    }

    public synchronized BatchUserDataEditor removeTag(String collection, String tag) {
        pending.add(() -> Batch.User.tagCollection(collection).remove(tag));
        return this;
    }

    public synchronized BatchUserDataEditor clearTagCollection(String collection) {
        pending.add(() -> Batch.User.tagCollection(collection).clear());
        return this;
    }

    /** Applies the collected changes; while opted out they are dropped. */
    public void save() {
        List<Runnable> changes;
        synchronized (this) {
            changes = new ArrayList<>(pending);
            pending.clear();
        }
        Batch.User.apply(changes);
    }

    private synchronized BatchUserDataEditor putAttribute(String key, Object value) {
        pending.add(() -> Batch.User.attributes.put(key, value));
        return this;
    }
}

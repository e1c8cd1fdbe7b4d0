// Stand-in for Batch: com.batch.android.BatchEventData.
package com.batch.android;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** The attributes and tags sent with a tracked event. */
public class BatchEventData {
    final Map<String, Object> attributes = new LinkedHashMap<>();
    final Set<String> tags = new LinkedHashSet<>();

    public BatchEventData put(String key, String value) {
        attributes.put(key, value);
        return this;
    }

    public BatchEventData addTag(String tag) {
        tags.add(tag);
        return this;
    }
}

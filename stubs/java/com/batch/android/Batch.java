// Stand-in for Batch (push and CRM): com.batch.android.Batch.
package com.batch.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.batch.android.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Push and CRM against no server: it keeps, in this process, the user's tag collections,
 * attributes, identifier and tracked events, and runs a registered user action when it is
 * triggered by name (Actions.performAction). While opted out, user data and events are dropped.
 * Tests read what it keeps through the forTest* methods of User.
 */
public final class Batch {
    private static final String TAG = "Batch";

    private static Config config;
    private static volatile boolean optedOut;

    private Batch() {
    }

    public static void setConfig(Config config) {
        Batch.config = config;
    }

    public static void optIn(Context context) {
        optedOut = false;
        Log.i(TAG, "opted in");
    }

    public static void optOut(Context context) {
        optedOut = true;
        Log.i(TAG, "opted out");
    }

    public static void onStart(Activity activity) {
        if (config == null) {
            Log.e(TAG, "no config set: call Batch.setConfig() first");
            return;
        }
        if (!optedOut) {
            Log.i(TAG, "started in " + activity.getClass().getSimpleName());
        }
    }

    public static void onStop(Activity activity) {
    }

    public static final class Push {
        private static int smallIconResourceId;

        private Push() {
        }

        public static void setSmallIconResourceId(int resourceId) {
            smallIconResourceId = resourceId;
        }
    }

    public static final class User {
        static final Map<String, Set<String>> tagCollections = new HashMap<>();
        static final Map<String, Object> attributes = new LinkedHashMap<>();
        static String identifier;
        private static final List<TrackedEvent> events = new ArrayList<>();

        private User() {
        }

        public static BatchUserDataEditor editor() {
            return new BatchUserDataEditor();
        }

        public static void trackEvent(String name) {
            trackEvent(name, null, null);
        }

        public static void trackEvent(String name, String label) {
            trackEvent(name, label, null);
        }

        public static void trackEvent(String name, String label, BatchEventData data) {
            synchronized (Batch.class) {
                if (optedOut) {
                    return;
                }
                events.add(new TrackedEvent(name, label, data));
            }
            Log.i(TAG, "event " + name + " " + label);
        }

        static Set<String> tagCollection(String collection) {
            Set<String> tags = tagCollections.get(collection);
            if (tags == null) {
                tags = new LinkedHashSet<>();
                tagCollections.put(collection, tags);
            }
            return tags;
        }

        static void apply(List<Runnable> changes) {
            synchronized (Batch.class) {
                if (optedOut) {
                    return;
                }
                for (Runnable change : changes) {
                    change.run();
                }
            }
            Log.i(TAG, "user data saved: " + changes.size() + " changes");
        }

        /** For tests: the tags kept in a collection. */
        public static Set<String> forTestTags(String collection) {
            synchronized (Batch.class) {
                return new LinkedHashSet<>(tagCollection(collection));
            }
        }

        /** For tests: the kept attributes. */
        public static Map<String, Object> forTestAttributes() {
            synchronized (Batch.class) {
                return new LinkedHashMap<>(attributes);
            }
        }

        /** For tests: the kept identifier. */
        public static String forTestIdentifier() {
            synchronized (Batch.class) {
                return identifier;
            }
        }

        /** For tests: the tracked events, oldest first. */
        public static List<TrackedEvent> forTestEvents() {
            synchronized (Batch.class) {
                return new ArrayList<>(events);
            }
        }

        /** For tests: forgets the kept user data and events and opts in again. */
        public static void forTestReset() {
            synchronized (Batch.class) {
                tagCollections.clear();
                attributes.clear();
                identifier = null;
                events.clear();
                optedOut = false;
            }
        }
    }

    /** One tracked event as kept: name, label, and the data's attributes and tags. */
    public static final class TrackedEvent {
        public final String name;
        public final String label;
        public final Map<String, Object> attributes;
        public final Set<String> tags;

        TrackedEvent(String name, String label, BatchEventData data) {
            this.name = name;
            this.label = label;
            this.attributes = Collections.unmodifiableMap(data == null ? new LinkedHashMap<>() : new LinkedHashMap<>(data.attributes));
            this.tags = Collections.unmodifiableSet(data == null ? new LinkedHashSet<>() : new LinkedHashSet<>(data.tags));
        }
    }

    public static final class Actions {
        private static final Map<String, UserAction> registered = new HashMap<>();

        private Actions() {
        }

        public static void register(UserAction action) {
            synchronized (registered) {
                registered.put(action.identifier.toLowerCase(), action);
            }
        }

        /** Runs the action registered under this name; false if there is none. */
        public static boolean performAction(Context context, String identifier, JSONObject args) {
            UserAction action;
            synchronized (registered) {
                action = registered.get(identifier.toLowerCase());
            }
            if (action == null) {
                Log.w(TAG, "no user action registered as " + identifier);
                return false;
            }
            action.runnable.performAction(context, identifier, args, null);
            return true;
        }
    }
}

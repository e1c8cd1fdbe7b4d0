package com.obnomex.p4p;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Waiting for the library's background work and recording its events, for the tests. */
public final class P4PTests {
    private P4PTests() {
    }

    /** runs the main looper until condition holds (10 s at most) */
    public static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** the app's first init, done */
    public static AppState awaitInit() {
        await("evAppInitDone", () -> App.get().getState() != null);
        return App.get().getState();
    }

    /** Records the events it is registered for (on the main thread, as they are delivered). */
    static class Recorder implements EvReceiver {
        final List<String> names = new CopyOnWriteArrayList<>();
        final List<Object> data = new CopyOnWriteArrayList<>();

        Recorder(String... events) {
            for (String e : events)
                EV.register(e, this);
        }

        @Override
        public boolean uiEvent(String event, Object d) {
            names.add(event);
            data.add(d);
            return true;
        }

        int count(String event) {
            int n = 0;
            for (String s : names)
                if (s.equals(event))
                    n++;
            return n;
        }
    }
}

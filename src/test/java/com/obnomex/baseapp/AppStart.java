package com.obnomex.baseapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import stubserver.StubServers;

/**
 * The app's start as its manifest makes it, for the start command and the tests: the replacement
 * servers, the activity of the launcher intent (or of a deep link), and waiting for the init.
 */
public final class AppStart {

    private AppStart() {
    }

    /** Starts the replacement servers (once per JVM) and points the app's setting at them. */
    public static StubServers servers() {
        try {
            return StubServers.start();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Launches the manifest's launcher activity, or the activity that takes uri, and returns once
     * its "evAppInitDone" was handled (at most 60 s).
     */
    public static ActivityController<? extends Activity> launch(String uri) {
        final AtomicBoolean initHandled = new AtomicBoolean(false);
        EvReceiver initDone = new EvReceiver() {
            @Override
            public boolean uiEvent(String event, Object data) {
                initHandled.set(true);
                return false;
            }
        };
        EV.register(App.EV_APP_INIT_DONE, initDone);
        // an init that ended before this was posted already; the activity takes its state over
        final boolean initEndedBefore = App.get().getState() != null;
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric's networks carry no type name; a device names them
        for (NetworkInfo info : app.getSystemService(ConnectivityManager.class).getAllNetworkInfo()) {
            ReflectionHelpers.setField(info, "mTypeName",
                    info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
        }
        Intent intent = launchIntent(app, uri);
        Class<? extends Activity> cls;
        try {
            cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        idleUntil(() -> initHandled.get() || initEndedBefore, 60_000);
        return controller;
    }

    /** the manifest's launcher activity, or the activity that takes uri */
    public static Intent launchIntent(Application app, String uri) {
        Intent intent;
        if (uri == null || uri.isEmpty()) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        } else {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE);
        }
        intent.setPackage(app.getPackageName());
        ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
        if (ri == null || ri.activityInfo == null) {
            throw new IllegalArgumentException("no activity of the manifest takes " + intent);
        }
        return intent.setComponent(new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name));
    }

    /** Runs the main looper until condition holds; false when maxMillis of real time passed. */
    public static boolean idleUntil(BooleanSupplier condition, long maxMillis) {
        long end = System.currentTimeMillis() + maxMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** Runs the main looper for realMillis of real time (for work on other threads). */
    public static void idleFor(long realMillis) {
        idleUntil(() -> false, realMillis);
    }

    /** Draws root as it is on screen into png. */
    public static void screenshot(View root, File png) throws IOException {
        int w = root.getWidth() > 0 ? root.getWidth() : root.getResources().getDisplayMetrics().widthPixels;
        int h = root.getHeight() > 0 ? root.getHeight() : root.getResources().getDisplayMetrics().heightPixels;
        if (root.getWidth() == 0) {
            root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, w, h);
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        png.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The texts of the shown text views below v, in layout order. */
    public static void texts(View v, List<String> out) {
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.toString().trim().length() > 0) {
                out.add(t.toString().trim().replace('\n', ' '));
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                texts(g.getChildAt(i), out);
            }
        }
    }
}

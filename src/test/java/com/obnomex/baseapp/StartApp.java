package com.obnomex.baseapp;

import android.app.Activity;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;

import com.obnomex.p4p.App;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command (README): launches the app as its manifest does, CloneApp and then the
 * launcher activity, or the activity that takes -Dstart.uri=..., against the replacement servers;
 * waits until the init was handled, saves target/start.png and prints the texts on screen.
 * -Dstart.returning=true starts as a returning user (consent given, onboarding seen).
 * Not a test (its name keeps it out of "mvn test"): run it with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class StartApp {

    @BeforeClass
    public static void servers() {
        AppStart.servers();
    }

    @Test
    public void start() throws Exception {
        if (Boolean.getBoolean("start.returning")) {
            // as on a later start: the consent was given and the onboarding page seen
            Context app = RuntimeEnvironment.getApplication();
            app.getSharedPreferences("sp_gdpr_consent", Context.MODE_PRIVATE).edit().putBoolean("accepted_all", true).commit();
            app.getSharedPreferences("spGlobalSharedPreferencesStorage", Context.MODE_PRIVATE).edit()
                    .putBoolean("spGlobalParamOnBoardWasShown", true).commit();
        }
        Activity activity = AppStart.launch(System.getProperty("start.uri")).get();
        // what the init started settles: a deep link is checked after 2 s on a thread, the
        // loading view goes 2 s later
        AppStart.idleFor(3_000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        AppStart.idleFor(500);

        System.out.println("StartApp: " + activity.getClass().getSimpleName() + " for " + activity.getIntent()
                + "; init status " + (App.get().getState() != null ? App.get().getState().getStatusCode() : "none"));
        File png = new File("target/start.png");
        AppStart.screenshot(activity.getWindow().getDecorView(), png);
        System.out.println("StartApp: screenshot " + png.getAbsolutePath());
        List<String> texts = new ArrayList<>();
        AppStart.texts(activity.getWindow().getDecorView(), texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            AppStart.texts(dialog.getWindow().getDecorView(), texts);
        }
        System.out.println("StartApp: texts on screen:");
        for (String t : texts) {
            System.out.println("  " + t);
        }
    }
}

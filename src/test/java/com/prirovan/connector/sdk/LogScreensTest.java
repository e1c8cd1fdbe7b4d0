package com.prirovan.connector.sdk;

import static com.prirovan.connector.sdk.ConnectorTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.prirovan.connector.sdk.R;
import com.prirovan.connector.sdk.activity.LogActivity;
import com.prirovan.connector.sdk.fragment.AddLogTargetDialogFragment;
import com.prirovan.connector.sdk.logging.C1ConnectorSettingsReference;
import com.prirovan.connector.sdk.logging.C1Logger;
import com.prirovan.connector.sdk.model.C1ConnectorSettings;
import com.prirovan.connector.sdk.model.C1LogSettings;
import com.prirovan.connector.sdk.model.C1LogTarget;
import com.prirovan.connector.sdk.util.FileUtil;

import java.io.File;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The log settings screen, file logging and the log overview. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LogScreensTest {

    @Test
    public void theSettingsScreenAddsDisablesAndDeletesTargetsAndResets() {
        C1ConnectorSettings settings = new C1ConnectorSettings();
        C1ConnectorSettingsReference.setC1ConnectorSettings(settings);
        C1LogSettings log = settings.getC1LogSettings();
        LogActivity activity = Robolectric.buildActivity(LogActivity.class).setup().get();
        activity.showLogSettings();
        RecyclerView list = laidOut(activity);

        list.findViewById(R.id.log_settings_add_target).performClick();
        idle();
        AddLogTargetDialogFragment dialog = (AddLogTargetDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(AddLogTargetDialogFragment.class.getSimpleName());
        View dialogView = dialog.getView();
        ((Spinner) dialogView.findViewById(R.id.add_log_target_type_spinner)).setSelection(1);
        ((Spinner) dialogView.findViewById(R.id.add_log_target_level_spinner)).setSelection(4);
        dialogView.findViewById(R.id.add_log_target_add).performClick();
        idle();
        assertEquals(3, log.getTargets().size());
        C1LogTarget added = log.getTargets().get(2);
        assertEquals(C1LogTarget.C1LogType.FILE, added.getType());
        assertEquals(C1LogTarget.C1LogLevel.ERROR, added.getLevel());
        assertTrue(added.isEnabled());

        list = laidOut(activity);
        assertEquals(5, list.getAdapter().getItemCount());
        list.getChildAt(3).findViewById(R.id.log_target_enabled).performClick();
        assertFalse(added.isEnabled());

        list.getChildAt(1).findViewById(R.id.log_target_delete).performClick();
        confirmLatestDialog();
        assertEquals(2, log.getTargets().size());
        assertFalse(log.getTargets().contains(new C1LogTarget(C1LogTarget.C1LogLevel.VERBOSE, C1LogTarget.C1LogType.CONSOLE, true)));

        list = laidOut(activity);
        list.getChildAt(0).findViewById(R.id.log_settings_reset).performClick();
        confirmLatestDialog();
        assertEquals(2, log.getTargets().size());
        assertFalse(log.getTargets().contains(added));
        assertTrue(log.isEnabled());
        assertEquals(10, log.getMaximumLogFileCount());
    }

    @Test
    public void fileLoggingWritesJsonThatTheOverviewListsAndShares() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        C1LogSettings log = new C1LogSettings();
        log.reset();
        C1Logger.init(app, log);
        C1Logger.info("Hallo Datei");
        waitFor(() -> FileUtil.getLogFiles(app).length == 1 && FileUtil.getStringFromFile(FileUtil.getLogFiles(app)[0]).contains("Hallo Datei"));
        File file = FileUtil.getLogFiles(app)[0];
        JSONArray entries = new JSONArray(FileUtil.getStringFromFile(file));
        JSONObject last = entries.getJSONObject(entries.length() - 1);
        assertEquals("Hallo Datei", last.getString("message"));
        assertEquals("INFO", last.getString("level"));

        C1ConnectorSettingsReference.setC1ConnectorSettings(new C1ConnectorSettings());
        LogActivity activity = Robolectric.buildActivity(LogActivity.class).setup().get();
        RecyclerView list = laidOut(activity);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(View.GONE, activity.findViewById(R.id.log_overview_empty_text).getVisibility());
        assertEquals(file.getName(), ((TextView) list.getChildAt(0).findViewById(R.id.log_file_name)).getText().toString());

        activity.shareLogs(Collections.singleton(file));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains("Hallo Datei"));
    }

    private static RecyclerView laidOut(LogActivity activity) {
        idle();
        RecyclerView list = activity.findViewById(R.id.log_settings_recycler);
        if (list == null) {
            list = activity.findViewById(R.id.log_overview_recycler);
        }
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    private static void confirmLatestDialog() {
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}

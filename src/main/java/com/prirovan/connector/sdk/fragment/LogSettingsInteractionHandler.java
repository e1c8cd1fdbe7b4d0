/*
 * Applies changes from the log settings view straight to the shared C1LogSettings object. The file
 * count, age limit and enabled flag go through setters at once, while a reset first asks for
 * confirmation. settings and adapter are package-visible so LogSettingsResetConfirmListener can
 * reset the one and rebuild the other.
 */
package com.prirovan.connector.sdk.fragment;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.prirovan.connector.sdk.R;
import com.prirovan.connector.sdk.adapter.LogSettingsAdapter;
import com.prirovan.connector.sdk.model.C1LogSettings;
import com.prirovan.connector.sdk.view.LogSettingsView;

class LogSettingsInteractionHandler implements LogSettingsView.OnLogSettingsInteractionListener {

    C1LogSettings settings;
    LogSettingsAdapter adapter;
    private Context context;

    public LogSettingsInteractionHandler(Context context, C1LogSettings settings, LogSettingsAdapter adapter) {
        this.context = context;
        this.settings = settings;
        this.adapter = adapter;
    }

    @Override
    public void onLogFilesCountChanged(int newCount) {
        settings.setMaximumLogFileCount(newCount);
    }

    @Override
    public void onLogFilesAgeDaysChanged(int newLimit) {
        settings.setMaximumLogFileAgeDays(newLimit);
    }

    @Override
    public void onLogSettingsEnabledChanged(boolean enabled) {
        settings.setEnabled(enabled);
    }

    @Override
    public void onResetLogSettingsClicked() {
        // The context must be able to host an AppCompat AlertDialog, which requires an AppCompat
        // theme. Each button gets its own listener instance, which branches on the button id.
        new AlertDialog.Builder(context)
                .setTitle(R.string.log_settings_reset_title)
                .setMessage(R.string.log_settings_reset_text)
                .setNegativeButton(R.string.no, new LogSettingsResetConfirmListener(this))
                .setPositiveButton(R.string.yes, new LogSettingsResetConfirmListener(this))
                .show();

    }
}

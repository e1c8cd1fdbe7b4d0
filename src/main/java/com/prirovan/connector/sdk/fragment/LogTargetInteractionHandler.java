/*
 * Handles per-target actions from the settings list: toggling a target's enabled flag, and
 * deleting the target after confirmation.
 */
package com.prirovan.connector.sdk.fragment;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.prirovan.connector.sdk.R;
import com.prirovan.connector.sdk.adapter.LogSettingsAdapter;
import com.prirovan.connector.sdk.model.C1LogSettings;
import com.prirovan.connector.sdk.model.C1LogTarget;
import com.prirovan.connector.sdk.view.LogTargetView;

class LogTargetInteractionHandler implements LogTargetView.OnLogTargetInteractionListener {

    private Context context;
    C1LogSettings settings;
    LogSettingsAdapter adapter;

    public LogTargetInteractionHandler(Context context, C1LogSettings settings, LogSettingsAdapter adapter) {
        this.context = context;
        this.settings = settings;
        this.adapter = adapter;
    }

    @Override
    public void onLogTargetEnabledChanged(C1LogTarget target, boolean enabled) {
        // The target is found by equals in the current list. If it is absent, for example already
        // deleted, nothing changes. Otherwise the stored element is updated, not the passed
        // instance.
        int position = settings.getTargets().indexOf(target);
        if (position < 0)
            return;

        settings.getTargets().get(position).setEnabled(enabled);
    }

    @Override
    public void onLogTargetDeleteClicked(C1LogTarget target) {
        // The deletion itself happens in LogTargetDeleteConfirmListener, which gets this handler
        // to reach settings and adapter.
        new AlertDialog.Builder(context)
                .setMessage(R.string.log_settings_delete_target)
                .setNegativeButton(R.string.no, new LogTargetDeleteConfirmListener(this, target))
                .setPositiveButton(R.string.yes, new LogTargetDeleteConfirmListener(this, target))
                .show();
    }
}

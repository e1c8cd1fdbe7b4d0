package com.prirovan.connector.sdk.fragment;

import androidx.appcompat.app.AlertDialog;

import com.prirovan.connector.sdk.adapter.LogOverviewAdapter;
import com.prirovan.connector.sdk.util.FileUtil;

import java.io.File;

/**
 * Shows the content of a tapped log file.
 */
class LogOverviewClickListener implements LogOverviewAdapter.OnLogClickListener {

    final LogOverviewFragment overviewFragment;

    LogOverviewClickListener(LogOverviewFragment overviewFragment) {
        this.overviewFragment = overviewFragment;
    }

    @Override
    public void onLogClicked(File file) {
        new AlertDialog.Builder(overviewFragment.requireContext())
                .setTitle(file.getName())
                .setMessage(FileUtil.getStringFromFile(file))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}

package com.obnomex.util.gui;

/**
 * Shows and hides a progress dialog that blocks the screen while work runs.
 */
public interface ProgressDialogProvider {
    void showBlockingProgressDialog();

    void hideBlockingProgressDialog();
}

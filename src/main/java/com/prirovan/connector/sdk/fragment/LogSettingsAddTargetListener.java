/*
 * Opens a fresh AddLogTargetDialogFragment through the host activity's fragment manager when the
 * settings list's add-target row is clicked. The fragment must be attached, since getActivity is
 * dereferenced.
 */
package com.prirovan.connector.sdk.fragment;

import com.prirovan.connector.sdk.adapter.LogSettingsAdapter;

class LogSettingsAddTargetListener implements LogSettingsAdapter.OnAddTargetClickListener {

    final LogSettingsFragment settingsFragment;

    LogSettingsAddTargetListener(LogSettingsFragment settingsFragment) {
        this.settingsFragment = settingsFragment;
    }

    @Override
    public void onAddTargetClicked() {
        settingsFragment.showAddTargetDialog(settingsFragment.getActivity().getSupportFragmentManager(), new AddLogTargetDialogFragment());
    }
}

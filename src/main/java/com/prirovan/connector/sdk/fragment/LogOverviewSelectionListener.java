/*
 * Keeps LogOverviewFragment.selectedFiles in step with per-item selection changes reported by the
 * adapter. It switches the fragment's select-all menu state when the selection becomes full or
 * empty.
 */
package com.prirovan.connector.sdk.fragment;

import com.prirovan.connector.sdk.adapter.LogOverviewAdapter;

import java.io.File;

class LogOverviewSelectionListener implements LogOverviewAdapter.OnSelectionChangeListener {

    final LogOverviewFragment overviewFragment;

    LogOverviewSelectionListener(LogOverviewFragment overviewFragment) {
        this.overviewFragment = overviewFragment;
    }

    @Override
    public void onSelectionChanged(File file, boolean selected) {
        if (selected) {
            overviewFragment.selectedFiles.add(file);
        } else {
            if (overviewFragment.selectedFiles.contains(file))
                overviewFragment.selectedFiles.remove(file);
        }

        // Counts in between leave the menu alone: with 3 files, going from 3 selected to 2 keeps
        // deselect-all shown.
        if (overviewFragment.selectedFiles.size() == overviewFragment.logFiles.size()) {
            overviewFragment.updateSelectionMenu(overviewFragment.optionsMenu, true);
        } else if (overviewFragment.selectedFiles.size() == 0) {
            overviewFragment.updateSelectionMenu(overviewFragment.optionsMenu, false);
        }
    }
}

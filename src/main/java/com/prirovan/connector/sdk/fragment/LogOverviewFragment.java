/*
 * Lists the log files returned by FileUtil in a RecyclerView and lets the user select files to
 * share or delete through the options menu. The selection lives in selectedFiles, which
 * LogOverviewSelectionListener updates on item clicks and setAllSelected updates on the menu
 * actions. allSelected decides whether the select-all or the deselect-all item is visible.
 * Selection survives recreation by file name and is matched against a fresh listing, so files that
 * vanished in between drop out. The menu handlers use adapter, which is created in onCreateView,
 * and optionsMenu, which is set in onCreateOptionsMenu.
 */
package com.prirovan.connector.sdk.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prirovan.connector.sdk.R;
import com.prirovan.connector.sdk.activity.LogActivity;
import com.prirovan.connector.sdk.adapter.LogOverviewAdapter;
import com.prirovan.connector.sdk.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LogOverviewFragment extends Fragment {

    private TextView emptyText;

    /**
     * Built with Arrays.asList, so it is fixed-size; it is refreshed by calling restoreState
     * again, not by editing it in place.
     */
    List<File> logFiles;

    /**
     * Shared with LogOverviewSelectionListener, which adds and removes entries directly.
     */
    Set<File> selectedFiles = new HashSet<>();
    private boolean allSelected;

    private RecyclerView recyclerView;
    Menu optionsMenu;
    private LogOverviewAdapter adapter;


    /**
     * Rebuilds logFiles and selectedFiles from disk. A null bundle leaves the selection empty but
     * does not touch allSelected, so callers must reset that themselves.
     */
    private void restoreState(Bundle savedInstanceState) {
        logFiles = new ArrayList<>();
        selectedFiles = new HashSet<>();

        // This local array shadows the field; the loop below iterates over the array.
        File[] logFiles = FileUtil.getLogFiles(getContext());
        this.logFiles = Arrays.asList(logFiles);

        if (savedInstanceState != null) {
            List<String> selectedFileNames = savedInstanceState.getStringArrayList("extra_selected_files");
            for (File logFile : logFiles) {
                // Matching is by name: a saved "a.log" selects whichever File named a.log the new
                // listing contains.
                if (selectedFileNames.contains(logFile.getName())) {
                    selectedFiles.add(logFile);
                }
            }
            allSelected = savedInstanceState.getBoolean("extra_is_all_selected");
        }
    }

    @NonNull
    private DialogInterface.OnClickListener createDeleteConfirmListener() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The boolean result of delete is ignored; a file that fails to delete
                        // simply reappears in the relisted files.
                        for (File logFile : selectedFiles) {
                            logFile.delete();
                        }
                        // Clearing the selection first resets the adapter and menu; restoreState
                        // then relists the disk so deleted files are gone before the adapter is
                        // reloaded.
                        setAllSelected(false);
                        restoreState(null);
                        adapter.initLogFiles(logFiles);
                        emptyText.setVisibility(logFiles.isEmpty() ? View.VISIBLE : View.GONE);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.cancel();
                        break;
                }
            }
        };
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.log_overview, menu);
        this.optionsMenu = menu;

        // Brings the menu in line with an allSelected value restored from the saved state;
        // updateSelectionMenu tolerates a null menu.
        updateSelectionMenu(menu, allSelected);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_log_overview, container, false);
        recyclerView = view.findViewById(R.id.log_overview_recycler);
        emptyText = view.findViewById(R.id.log_overview_empty_text);
        setHasOptionsMenu(true);

        // Runs before the adapter is built, because the adapter is seeded with logFiles and then
        // with selectedFiles.
        restoreState(savedInstanceState);
        adapter = new LogOverviewAdapter();
        adapter.setOnLogClickListener(new LogOverviewClickListener(this));
        adapter.setOnSelectionChangeListener(new LogOverviewSelectionListener(this));

        adapter.initLogFiles(logFiles);
        adapter.selectFiles(selectedFiles);
        LogOverviewAdapter adapter = this.adapter;

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        recyclerView.setAdapter(adapter);

        emptyText.setVisibility(logFiles.isEmpty() ? View.VISIBLE : View.GONE);
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The host activity must be a LogActivity, or this cast throws ClassCastException.
        if (id == R.id.action_share) {
            ((LogActivity) getActivity()).shareLogs(selectedFiles);
            return true;
        } else if (id == R.id.action_delete) {
            if (selectedFiles.isEmpty()) {
                Toast.makeText(getContext(), "No log files selected!", Toast.LENGTH_LONG).show();
            } else {
                // Both buttons get their own instance of the same listener, which branches on the
                // button id.
                new AlertDialog.Builder(getContext())
                        .setMessage("Delete the selected log files?")
                        .setNegativeButton("No", createDeleteConfirmListener())
                        .setPositiveButton("Yes", createDeleteConfirmListener())
                        .show();
            }
            return true;
        } else if (id == R.id.action_select_all) {
            setAllSelected(true);
            return true;
        } else if (id == R.id.action_deselect_all) {
            setAllSelected(false);
            return true;
        } else if (id == R.id.action_settings) {
            ((LogActivity) getActivity()).showLogSettings();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Only names are saved; restoreState turns them back into File objects from a fresh
        // listing.
        ArrayList<String> filenames = new ArrayList<>();
        for (File logFile : selectedFiles) {
            filenames.add(logFile.getName());
        }

        outState.putStringArrayList("extra_selected_files", filenames);
        outState.putBoolean("extra_is_all_selected", allSelected);
        super.onSaveInstanceState(outState);
    }

    /**
     * Called by the selection listener with optionsMenu, which may still be null, hence the early
     * return; it also records allSelected.
     */
    final void updateSelectionMenu(Menu menu, boolean allSelected) {
        if (menu == null) {
            return;
        }

        MenuItem selectAllOption = menu.findItem(R.id.action_select_all);
        MenuItem deselectAllOption = menu.findItem(R.id.action_deselect_all);

        selectAllOption.setVisible(!allSelected);
        deselectAllOption.setVisible(allSelected);

        this.allSelected = allSelected;
    }

    /**
     * Unlike updateSelectionMenu, this assumes optionsMenu is already set. It also pushes the
     * state to the adapter and mirrors it in selectedFiles.
     */
    private void setAllSelected(boolean isAllSelected) {
        optionsMenu.findItem(R.id.action_select_all).setVisible(!isAllSelected);
        optionsMenu.findItem(R.id.action_deselect_all).setVisible(isAllSelected);

        adapter.toggleSelectAll(isAllSelected);
        allSelected = isAllSelected;
        if (isAllSelected) {
            selectedFiles.addAll(logFiles);
        } else {
            selectedFiles.clear();
        }
    }
}

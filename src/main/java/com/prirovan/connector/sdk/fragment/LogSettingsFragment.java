/*
 * Shows the shared connector log settings in a RecyclerView and routes edits back into that
 * settings object. The object is fetched once in onCreate from C1ConnectorSettingsReference. The
 * adapter and both interaction handlers hold the same instance, so their changes apply to it
 * directly, and the adapter is re-initialized after changes to its structure. Adding a target goes
 * through showAddTargetDialog, which wires the dialog's callback to this fragment's settings and
 * adapter.
 */
package com.prirovan.connector.sdk.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prirovan.connector.sdk.R;
import com.prirovan.connector.sdk.adapter.LogSettingsAdapter;
import com.prirovan.connector.sdk.logging.C1ConnectorSettingsReference;
import com.prirovan.connector.sdk.model.C1LogSettings;
import com.prirovan.connector.sdk.model.C1LogTarget;

public class LogSettingsFragment extends Fragment {

    private RecyclerView recyclerView;

    private LogSettingsAdapter adapter;
    private C1LogSettings settings;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.settings = C1ConnectorSettingsReference.getC1ConnectorSettings().getC1LogSettings();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout's root view is the RecyclerView itself, so the inflated view is cast and
        // returned as is.
        recyclerView = (RecyclerView) inflater.inflate(R.layout.fragment_log_settings, container, false);
        this.adapter = new LogSettingsAdapter(settings);
        adapter.setLogSettingsInteractionListener(new LogSettingsInteractionHandler(getContext(), settings, adapter));
        adapter.setLogTargetInteractionListener(new LogTargetInteractionHandler(getContext(), settings, adapter));
        adapter.setAddTargetClickListener(new LogSettingsAddTargetListener(this));
        // Listeners are attached before init so the rows it builds can use them.
        adapter.init(settings);
        LogSettingsAdapter adapter = this.adapter;

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);

        return recyclerView;
    }

    /**
     * The callback reads this fragment's fields when it fires, so it refreshes the adapter from
     * the latest onCreateView. commitAllowingStateLoss lets the dialog be shown even after state
     * was saved, at the cost of losing it if that state is later restored.
     */
    final void showAddTargetDialog(FragmentManager fragment, AddLogTargetDialogFragment dialogFragment) {
        dialogFragment.setOnAddC1LogTargetListener(new AddLogTargetDialogFragment.OnAddC1LogTargetListener() {
            @Override
            public void addC1LogTarget(C1LogTarget target) {
                settings.addTarget(target);
                // Re-initializing rebuilds every row from settings so the new target appears.
                adapter.init(settings);
            }
        });

        FragmentTransaction ft = fragment.beginTransaction();
        ft.add(dialogFragment, AddLogTargetDialogFragment.class.getSimpleName());
        ft.commitAllowingStateLoss();
    }
}

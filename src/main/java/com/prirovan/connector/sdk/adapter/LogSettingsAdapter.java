package com.prirovan.connector.sdk.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.prirovan.connector.sdk.R;
import com.prirovan.connector.sdk.model.C1LogSettings;
import com.prirovan.connector.sdk.model.C1LogTarget;
import com.prirovan.connector.sdk.view.LogSettingsView;
import com.prirovan.connector.sdk.view.LogTargetView;

import java.util.ArrayList;
import java.util.List;

/**
 * The log settings screen: the general settings first, then one row per target, then the row to
 * add a target.
 */
public class LogSettingsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface OnAddTargetClickListener {
        void onAddTargetClicked();
    }

    private static final int TYPE_SETTINGS = 0;
    private static final int TYPE_TARGET = 1;
    private static final int TYPE_ADD_TARGET = 2;

    private C1LogSettings settings;
    private final List<C1LogTarget> targets = new ArrayList<>();

    private LogSettingsView.OnLogSettingsInteractionListener settingsListener;
    private LogTargetView.OnLogTargetInteractionListener targetListener;
    private OnAddTargetClickListener addTargetListener;

    public LogSettingsAdapter(C1LogSettings settings) {
        this.settings = settings;
        targets.addAll(settings.getTargets());
    }

    public void setLogSettingsInteractionListener(LogSettingsView.OnLogSettingsInteractionListener listener) {
        this.settingsListener = listener;
    }

    public void setLogTargetInteractionListener(LogTargetView.OnLogTargetInteractionListener listener) {
        this.targetListener = listener;
    }

    public void setAddTargetClickListener(OnAddTargetClickListener listener) {
        this.addTargetListener = listener;
    }

    /** Shows the settings as they are now. */
    public void init(C1LogSettings settings) {
        this.settings = settings;
        targets.clear();
        targets.addAll(settings.getTargets());
        notifyDataSetChanged();
    }

    public void removeTarget(C1LogTarget target) {
        int index = targets.indexOf(target);
        if (index >= 0) {
            targets.remove(index);
            notifyItemRemoved(index + 1);
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return TYPE_SETTINGS;
        }
        return position <= targets.size() ? TYPE_TARGET : TYPE_ADD_TARGET;
    }

    @Override
    public int getItemCount() {
        return targets.size() + 2;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        if (viewType == TYPE_SETTINGS) {
            view = new LogSettingsView(parent.getContext());
        } else if (viewType == TYPE_TARGET) {
            view = new LogTargetView(parent.getContext());
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_log_add_target, parent, false);
        }
        if (view.getLayoutParams() == null) {
            view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        switch (getItemViewType(position)) {
            case TYPE_SETTINGS:
                ((LogSettingsView) holder.itemView).bind(settings, settingsListener);
                break;
            case TYPE_TARGET:
                ((LogTargetView) holder.itemView).bind(targets.get(position - 1), targetListener);
                break;
            default:
                holder.itemView.findViewById(R.id.log_settings_add_target).setOnClickListener(view -> {
                    if (addTargetListener != null) {
                        addTargetListener.onAddTargetClicked();
                    }
                });
        }
    }
}

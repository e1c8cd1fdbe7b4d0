package com.prirovan.connector.sdk.adapter;

import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.prirovan.connector.sdk.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The log files with a check box each; a tap on a row opens the file, the check box selects it.
 */
public class LogOverviewAdapter extends RecyclerView.Adapter<LogOverviewAdapter.LogFileHolder> {

    public interface OnLogClickListener {
        void onLogClicked(File file);
    }

    public interface OnSelectionChangeListener {
        void onSelectionChanged(File file, boolean selected);
    }

    private final List<File> files = new ArrayList<>();
    private final Set<File> selectedFiles = new HashSet<>();
    private OnLogClickListener logClickListener;
    private OnSelectionChangeListener selectionChangeListener;

    public void setOnLogClickListener(OnLogClickListener listener) {
        this.logClickListener = listener;
    }

    public void setOnSelectionChangeListener(OnSelectionChangeListener listener) {
        this.selectionChangeListener = listener;
    }

    public void initLogFiles(List<File> logFiles) {
        files.clear();
        files.addAll(logFiles);
        selectedFiles.retainAll(files);
        notifyDataSetChanged();
    }

    /** Shows these files as selected; the selection listener is not told. */
    public void selectFiles(Set<File> selection) {
        selectedFiles.clear();
        selectedFiles.addAll(selection);
        notifyDataSetChanged();
    }

    /** Checks or unchecks all rows; the selection listener is not told. */
    public void toggleSelectAll(boolean allSelected) {
        selectedFiles.clear();
        if (allSelected) {
            selectedFiles.addAll(files);
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public LogFileHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new LogFileHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_log_file, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull LogFileHolder holder, int position) {
        final File file = files.get(position);
        holder.name.setText(file.getName());
        holder.size.setText(Formatter.formatShortFileSize(holder.itemView.getContext(), file.length()));

        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(selectedFiles.contains(file));
        holder.checkBox.setOnCheckedChangeListener((button, checked) -> {
            if (checked) {
                selectedFiles.add(file);
            } else {
                selectedFiles.remove(file);
            }
            if (selectionChangeListener != null) {
                selectionChangeListener.onSelectionChanged(file, checked);
            }
        });
        holder.itemView.setOnClickListener(view -> {
            if (logClickListener != null) {
                logClickListener.onLogClicked(file);
            }
        });
    }

    @Override
    public int getItemCount() {
        return files.size();
    }

    static class LogFileHolder extends RecyclerView.ViewHolder {
        final CheckBox checkBox;
        final TextView name;
        final TextView size;

        LogFileHolder(View itemView) {
            super(itemView);
            checkBox = itemView.findViewById(R.id.log_file_checkbox);
            name = itemView.findViewById(R.id.log_file_name);
            size = itemView.findViewById(R.id.log_file_size);
        }
    }
}

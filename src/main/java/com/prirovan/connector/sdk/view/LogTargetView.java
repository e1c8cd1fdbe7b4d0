package com.prirovan.connector.sdk.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.prirovan.connector.sdk.R;
import com.prirovan.connector.sdk.model.C1LogTarget;

/**
 * One log target: its type and level, a switch to enable it and a button to delete it.
 */
public class LogTargetView extends LinearLayout {

    public interface OnLogTargetInteractionListener {
        void onLogTargetEnabledChanged(C1LogTarget target, boolean enabled);

        void onLogTargetDeleteClicked(C1LogTarget target);
    }

    private final TextView name;
    private final Switch enabledSwitch;
    private final Button deleteButton;

    public LogTargetView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        LayoutInflater.from(context).inflate(R.layout.view_log_target, this, true);
        name = findViewById(R.id.log_target_name);
        enabledSwitch = findViewById(R.id.log_target_enabled);
        deleteButton = findViewById(R.id.log_target_delete);
    }

    public void bind(final C1LogTarget target, final OnLogTargetInteractionListener listener) {
        name.setText(target.toString());
        enabledSwitch.setOnCheckedChangeListener(null);
        enabledSwitch.setChecked(target.isEnabled());
        enabledSwitch.setOnCheckedChangeListener((button, checked) -> {
            if (listener != null) {
                listener.onLogTargetEnabledChanged(target, checked);
            }
        });
        deleteButton.setOnClickListener(view -> {
            if (listener != null) {
                listener.onLogTargetDeleteClicked(target);
            }
        });
    }
}

package com.prirovan.connector.sdk.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.prirovan.connector.sdk.R;
import com.prirovan.connector.sdk.model.C1LogSettings;

/**
 * The general log settings: logging on or off, how many log files and for how many days, reset.
 */
public class LogSettingsView extends LinearLayout {

    public interface OnLogSettingsInteractionListener {
        void onLogFilesCountChanged(int newCount);

        void onLogFilesAgeDaysChanged(int newLimit);

        void onLogSettingsEnabledChanged(boolean enabled);

        void onResetLogSettingsClicked();
    }

    private final Switch enabledSwitch;
    private final EditText fileCount;
    private final EditText fileAgeDays;
    private final Button resetButton;

    private OnLogSettingsInteractionListener listener;
    /** Set while values are shown, so that showing them is not taken for an edit. */
    private boolean binding;

    public LogSettingsView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_log_settings, this, true);
        enabledSwitch = findViewById(R.id.log_settings_enabled);
        fileCount = findViewById(R.id.log_settings_file_count);
        fileAgeDays = findViewById(R.id.log_settings_file_age);
        resetButton = findViewById(R.id.log_settings_reset);

        enabledSwitch.setOnCheckedChangeListener((button, checked) -> {
            if (!binding && listener != null) {
                listener.onLogSettingsEnabledChanged(checked);
            }
        });
        fileCount.addTextChangedListener(new NumberWatcher(true));
        fileAgeDays.addTextChangedListener(new NumberWatcher(false));
        resetButton.setOnClickListener(view -> {
            if (listener != null) {
                listener.onResetLogSettingsClicked();
            }
        });
    }

    public void bind(C1LogSettings settings, OnLogSettingsInteractionListener listener) {
        this.listener = listener;
        binding = true;
        enabledSwitch.setChecked(settings.isEnabled());
        fileCount.setText(String.valueOf(settings.getMaximumLogFileCount()));
        fileAgeDays.setText(String.valueOf(settings.getMaximumLogFileAgeDays()));
        binding = false;
    }

    /** Passes on whole numbers; other input is ignored. */
    private class NumberWatcher implements TextWatcher {
        private final boolean count;

        NumberWatcher(boolean count) {
            this.count = count;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int before, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            if (binding || listener == null) {
                return;
            }
            int value;
            try {
                value = Integer.parseInt(editable.toString().trim());
            } catch (NumberFormatException e) {
                return;
            }
            if (count) {
                listener.onLogFilesCountChanged(value);
            } else {
                listener.onLogFilesAgeDaysChanged(value);
            }
        }
    }
}

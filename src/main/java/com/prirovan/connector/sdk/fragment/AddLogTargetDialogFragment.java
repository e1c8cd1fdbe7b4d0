/*
 * Shows a non-cancelable dialog for creating a log target, with a switch, two spinners and two
 * buttons. The abort and add buttons get small listener objects that keep a reference to this
 * fragment and read its package-visible widget fields and addTargetListener directly.
 * setOnAddC1LogTargetListener should be called before the add button is pressed; otherwise
 * confirming only closes the dialog.
 */
package com.prirovan.connector.sdk.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Switch;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.prirovan.connector.sdk.R;
import com.prirovan.connector.sdk.model.C1LogTarget;

public class AddLogTargetDialogFragment extends DialogFragment {

    private Button addButton;
    private Button abortButton;

    Switch logTargetSwitch;
    Spinner typeSpinner;
    Spinner levelSpinner;

    /**
     * Makes the dialog non-cancelable, also by touches outside of it.
     */
    public void initDialogBehaviour() {
        // getDialog returns null when the fragment is not shown as a dialog, so this is called
        // only from onCreateView, where the dialog already exists.
        getDialog().setCancelable(false);
        getDialog().setCanceledOnTouchOutside(false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style is set in onCreate because setStyle must run before the dialog is created.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.sdk_dialogFragment);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_fragment_add_log_target, container, false);
        logTargetSwitch = view.findViewById(R.id.add_log_target_switch);

        typeSpinner = view.findViewById(R.id.add_log_target_type_spinner);
        levelSpinner = view.findViewById(R.id.add_log_target_level_spinner);

        abortButton = view.findViewById(R.id.add_log_target_abort);
        addButton = view.findViewById(R.id.add_log_target_add);

        // The title is set on the dialog window rather than inside the inflated layout.
        getDialog().setTitle(R.string.add_log_target_title);

        abortButton.setOnClickListener(new AddLogTargetDismissListener(this));
        addButton.setOnClickListener(new AddLogTargetConfirmListener(this));
        initDialogBehaviour();

        return view;
    }

    /**
     * Set by LogSettingsFragment.showAddTargetDialog and read by AddLogTargetConfirmListener; when
     * null, the add button creates nothing and just dismisses.
     */
    OnAddC1LogTargetListener addTargetListener;

    public void setOnAddC1LogTargetListener(OnAddC1LogTargetListener listener) {
        this.addTargetListener = listener;
    }

    /**
     * Receives the target built from the chosen level, type and enabled switch state.
     */
    public interface OnAddC1LogTargetListener {
        void addC1LogTarget(C1LogTarget target);
    }
}

/*
 * Turns a click on the dialog's confirm button into a new log target. It reads the type spinner,
 * the level spinner and the switch of the owning dialog, hands the target to the dialog's listener
 * if one is set, and then dismisses the dialog.
 */
package com.prirovan.connector.sdk.fragment;

import android.view.View;

import com.prirovan.connector.sdk.model.C1LogTarget;

class AddLogTargetConfirmListener implements View.OnClickListener {

    final AddLogTargetDialogFragment dialogFragment;

    AddLogTargetConfirmListener(AddLogTargetDialogFragment dialogFragment) {
        this.dialogFragment = dialogFragment;
    }

    @Override
    public void onClick(View v) {
        if (dialogFragment.addTargetListener != null) {
            // Enum valueOf throws IllegalArgumentException unless the spinner item's text exactly
            // matches a constant name.
            C1LogTarget.C1LogType type = C1LogTarget.C1LogType.valueOf(dialogFragment.typeSpinner.getSelectedItem().toString());
            C1LogTarget.C1LogLevel level = C1LogTarget.C1LogLevel.valueOf(dialogFragment.levelSpinner.getSelectedItem().toString());

            dialogFragment.addTargetListener.addC1LogTarget(new C1LogTarget(level, type, dialogFragment.logTargetSwitch.isChecked()));
        }
        dialogFragment.dismiss();
    }
}

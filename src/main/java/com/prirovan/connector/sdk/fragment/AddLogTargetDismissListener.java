/*
 * Closes the add-log-target dialog without creating a target; the dialog uses it as the abort
 * button's handler.
 */
package com.prirovan.connector.sdk.fragment;

import android.view.View;

class AddLogTargetDismissListener implements View.OnClickListener {

    final AddLogTargetDialogFragment dialogFragment;

    AddLogTargetDismissListener(AddLogTargetDialogFragment dialogFragment) {
        this.dialogFragment = dialogFragment;
    }

    @Override
    public void onClick(View v) {
        dialogFragment.dismiss();
    }
}

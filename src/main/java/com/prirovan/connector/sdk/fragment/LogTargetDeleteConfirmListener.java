/*
 * Handles the delete-target confirmation. On yes, it removes the target from the settings' target
 * list and from the adapter; on no, it cancels the dialog.
 */
package com.prirovan.connector.sdk.fragment;

import android.content.DialogInterface;

import com.prirovan.connector.sdk.model.C1LogTarget;

class LogTargetDeleteConfirmListener implements DialogInterface.OnClickListener {

    final LogTargetInteractionHandler parent;
    final C1LogTarget target;

    LogTargetDeleteConfirmListener(LogTargetInteractionHandler parent, C1LogTarget target) {
        this.parent = parent;
        this.target = target;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                // List.remove uses equals, so this drops the first matching entry; the adapter row
                // is removed separately instead of reloading everything.
                parent.settings.getTargets().remove(target);
                parent.adapter.removeTarget(target);
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                dialog.cancel();
                break;
        }
    }
}

/*
 * Handles the reset confirmation dialog. The positive button resets the handler's settings and
 * rebuilds the adapter from them; the negative button cancels the dialog.
 */
package com.prirovan.connector.sdk.fragment;

import android.content.DialogInterface;

class LogSettingsResetConfirmListener implements DialogInterface.OnClickListener {

    final LogSettingsInteractionHandler interactionHandler;

    LogSettingsResetConfirmListener(LogSettingsInteractionHandler interactionHandler) {
        this.interactionHandler = interactionHandler;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                // The reset comes first so that init reads the restored values.
                interactionHandler.settings.reset();
                interactionHandler.adapter.init(interactionHandler.settings);
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                dialog.cancel();
                break;
        }
    }
}

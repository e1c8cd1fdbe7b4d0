/*
 * Builds and shows the rate prompt dialog whenever it is run. The dialog has a rate button, an
 * optional later button and a never button. Each button dismisses the dialog and then passes the
 * activity to a RatePopup static method: openStore, postponeDialog or consume. The later button is
 * added only when RatePopup.delayMs is positive. The dialog is not cancelable, so the user must
 * press one of its buttons.
 */
package com.obnomex.uilib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.obnomex.p4plib.R;

/**
 * Creates and shows {@link AlertDialog} with rate popup.
 */
class RatePopupDialogRunnable implements Runnable {

    final Activity activity;

    RatePopupDialogRunnable(Activity activity) {
        this.activity = activity;
    }

    /** Creates and shows {@link AlertDialog} with rate popup. */
    @Override
    public void run() {
        AlertDialog.Builder popupBuilder = new AlertDialog.Builder(activity);

        String title=activity.getString(R.string.ratePopupTitle);
        String appName = activity.getString(R.string.app_name);
        // An empty title string leaves the dialog without a title. Otherwise the string is used as
        // a format pattern, with the app name as its one argument.
        if (title.length() > 0) {
            popupBuilder.setTitle(String.format(title, appName));
        }

        popupBuilder.setMessage(R.string.ratePopupMsg);
        popupBuilder.setPositiveButton(R.string.ratePopupRate, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                RatePopup.openStore(activity);
            }
        });

        // A zero or negative delay means there is nothing to postpone to, so the later button is
        // left out.
        if (RatePopup.delayMs > 0) {
            popupBuilder.setNeutralButton(R.string.ratePopupLater, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    RatePopup.postponeDialog(activity);
                }
            });
        }

        popupBuilder.setNegativeButton(R.string.ratePopupNever, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                RatePopup.consume(activity);
            }
        });

        // Back presses and outside taps do not close the dialog.
        popupBuilder.setCancelable(false);
        popupBuilder.create().show();
    }
}

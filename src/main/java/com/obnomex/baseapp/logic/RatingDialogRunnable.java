/*
 * Shows the third rating dialog: a generic alert whose title, message and button labels come from
 * string resources, shown through the rating manager's fragment manager.
 */
package com.obnomex.baseapp.logic;

import android.content.res.Resources;

import com.obnomex.baseapp.R;
import com.obnomex.baseapp.view.Dialogs;

class RatingDialogRunnable implements Runnable {

    final TSPPopupRatingManager popupRatingManager;

    RatingDialogRunnable(TSPPopupRatingManager popupRatingManager) {
        this.popupRatingManager = popupRatingManager;
    }

    @Override
    public void run() {
        Resources r = this.popupRatingManager.activity.getResources();
        // Button handling goes to the manager's cancelListener; setIsCancelable(false) below makes
        // the user pick a button.
        Dialogs.GenericAlertDialog alert = Dialogs.GenericAlertDialog.getInstance(this.popupRatingManager.cancelListener);
        alert.setTitle(r.getString(R.string.ratingDialog3Title));
        alert.setMessage(r.getString(R.string.ratingDialog3Msg));
        alert.setPositiveBtnName(r.getString(R.string.ratingDialog3ConfirmBtn));
        alert.setNegativeBtnName(r.getString(R.string.ratingDialog3CancelBtn));
        alert.setIsCancelable(false);
        alert.show(this.popupRatingManager.fragmentManager, "cancelDialog");
    }
}

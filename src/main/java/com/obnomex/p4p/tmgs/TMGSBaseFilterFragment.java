package com.obnomex.p4p.tmgs;

import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

/**
 * A filter popup of a TMGSFilterController: its choices go into mNewFilterBuilder (a copy of the
 * controller's current filter), and closing the popup applies them.
 */
public abstract class TMGSBaseFilterFragment extends DialogFragment {

    protected TMGSFilterController mController;
    protected TMGSFilter.Builder mNewFilterBuilder;

    void setup(TMGSFilterController controller) {
        mController = controller;
        mNewFilterBuilder = new TMGSFilter.Builder(controller.getCurrentFilter());
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A popup brought back without its controller (after the process was recreated) has
        // nothing to apply its choices to.
        if (mNewFilterBuilder == null)
            mNewFilterBuilder = new TMGSFilter.Builder(null);
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mController != null)
            mController.setFilter(mNewFilterBuilder.build(), true);
    }
}

/*
 * Drives a list's delete-selection mode. initViews wires the switch, cancel and delete buttons to
 * this listener and records the view groups to swap. activate and deactivate flip those views'
 * visibility and the edit flag. toggleMark collects marked ids in mMarked and enables the delete
 * button while any are marked. Pressing delete shows the confirm dialog; its positive button hands
 * a copy of the marks and the progress dialog to onDeleteConfirm and then leaves edit mode.
 * initViews must run before activate, deactivate or toggleMark, since those dereference the stored
 * views.
 */
package com.obnomex.baseapp.view;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.obnomex.baseapp.R;

import java.util.HashSet;

/**
 * Class to control the custom edit state
 */
public abstract class CustomEditModeController implements View.OnClickListener, DialogInterface.OnClickListener {
	
	public static final String TAG = CustomEditModeController.class.getSimpleName();
	
	/**
	 * Fragment tag under which the confirm dialog is shown.
	 */
	protected static final String DIALOG_TAG_CONFIRM = "dialogTagConfirm";
	
	protected AppCompatActivity mAct;
	protected Dialogs.GenericAlertDialog mConfirmDialog;
	protected ProgressDialog mDeleteProgressDialog;
	
	protected boolean mIsEditMode = false;
	/**
	 * Marked item ids; deactivate clears them, so the set only holds marks made since the last
	 * deactivate.
	 */
	protected HashSet<Object> mMarked = new HashSet<>();
	
	protected View mActivateButton;
	protected View mCancelButton;
	protected View mDeleteConfirmButton;
	
	protected View[] mViewsToHideOnEdit;
	protected View[] mViewsToShowOnEdit;

    /**
     * Builds the confirm dialog with this object as its button listener and resolves the four
     * string resources once, at construction.
     */
    public CustomEditModeController(AppCompatActivity act, int dialogTitleId, int dialogMessageId, int yesBtnNameId, int noBtnNameId) {

		mAct = act;

		// configure dialog
		mConfirmDialog = Dialogs.GenericAlertDialog.getInstance(this);
		mConfirmDialog.setTitle(mAct.getString(dialogTitleId));
		mConfirmDialog.setMessage(mAct.getString(dialogMessageId));
		mConfirmDialog.setPositiveBtnName(mAct.getString(yesBtnNameId));
		mConfirmDialog.setNegativeBtnName(mAct.getString(noBtnNameId));

        // configure progress dialog
		mDeleteProgressDialog = newDeleteProgressDialog(act);
	}

	/**
	 * Indeterminate and not cancelable, so back cannot dismiss it while the subclass runs the
	 * delete.
	 */
	private static ProgressDialog newDeleteProgressDialog(AppCompatActivity act) {
		ProgressDialog dialog = new ProgressDialog(act);
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		dialog.setMessage(act.getResources().getString(R.string.archiveDeleteTaskRunning));
		return dialog;
	}
	
	public void activate() {
		// hide views to hide
		for (int i = 0; i < mViewsToHideOnEdit.length; i++) {
			mViewsToHideOnEdit[i].setVisibility(View.INVISIBLE);
		}
		for (int i = 0; i < mViewsToShowOnEdit.length; i++) {
			mViewsToShowOnEdit[i].setVisibility(View.VISIBLE);
		}
		// Starts disabled because nothing is marked yet; toggleMark enables it.
		mDeleteConfirmButton.setEnabled(false);
		setEditMode(true);
	}
	
	public void cancel() {
		// Routed through onClick so cancelling behaves exactly like a tap on the cancel button,
		// which runs deactivate.
		onClick(mCancelButton);
	}
	
	public void deactivate() {
		// hide views shown during edit mode
		for (int i = 0; i < mViewsToShowOnEdit.length; i++) {
			mViewsToShowOnEdit[i].setVisibility(View.INVISIBLE);
		}
		for (int i = 0; i < mViewsToHideOnEdit.length; i++) {
			mViewsToHideOnEdit[i].setVisibility(View.VISIBLE);
		}
		setEditMode(false);
		
		// reset marked items
		mMarked.clear();
	}
	
	/**
	 * Returns the live set, not a copy; changing it directly bypasses the delete button state kept
	 * by toggleMark.
	 */
	public HashSet<Object> getMarked() {
		return mMarked;
	}
	
	/**
	 * called during the initialization process when views are created
	 */
	public void initViews(View editModeSwitchButton, View cancelButton, View deleteConfirmButton, View[] viewsToShowOnEdit, View[] viewsToHideOnEdit) {
		// Null buttons are stored but not wired; the two view arrays are not null-checked here,
		// while activate and deactivate loop over them.
		mActivateButton = editModeSwitchButton;
		if (mActivateButton != null) {
			mActivateButton.setOnClickListener(this);
		}
		mCancelButton = cancelButton;
		if (mCancelButton != null) {
			mCancelButton.setOnClickListener(this);
		}
		mDeleteConfirmButton = deleteConfirmButton;
		if (mDeleteConfirmButton != null) {
			mDeleteConfirmButton.setOnClickListener(this);
		}
		mViewsToHideOnEdit = viewsToHideOnEdit;
		mViewsToShowOnEdit = viewsToShowOnEdit;
	}
	
	public boolean isEditMode() {
		return mIsEditMode;
	}
	
	public boolean isMarked(Object id) {
		return mMarked.contains(id);
	}
	
	@Override
	public void onClick(View v) {
		// Buttons are matched by identity against the views given to initViews.
		if (v == mActivateButton) {
			activate();
		} else if (v == mCancelButton) {
			deactivate();
		} else if (v == mDeleteConfirmButton) {
			if (mConfirmDialog == null) {
				// With no confirm dialog the delete starts at once; the copy keeps later changes
				// to mMarked away from the subclass.
				onDeleteConfirm(new HashSet<Object>(mMarked), mDeleteProgressDialog);
			} else {
				mConfirmDialog.show(mAct.getSupportFragmentManager(), DIALOG_TAG_CONFIRM);
			}
		}
	}
	
	public void setAct(AppCompatActivity act) {
		mAct = act;
		// The progress dialog is rebuilt against the new activity only when one already exists;
		// the confirm dialog keeps its listener and texts.
		if (mDeleteProgressDialog != null) {
			mDeleteProgressDialog = newDeleteProgressDialog(act);
		}
	}
	
	protected void setEditMode(boolean enabled) {
		mIsEditMode = enabled;
		onEditModeStateChanged(mIsEditMode);
	}
	
	/**
	 * toggle item mark state
	 *
	 * @param itemId
	 * @return new marked state
	 */
	public boolean toggleMark(Object itemId) {
		// remove returns true only if the id was present. With marks {A}: toggling A empties the
		// set, disables delete and returns false. Toggling B then adds it, enables delete and
		// returns true.
		if (mMarked.remove(itemId)) {
			// item was already marked
			if (mMarked.size() == 0) {
				// enable/disable delete button
				mDeleteConfirmButton.setEnabled(false);
				mDeleteConfirmButton.postInvalidate();
			}
			return false;
		} else {
			mMarked.add(itemId);
			mDeleteConfirmButton.setEnabled(true);
			mDeleteConfirmButton.postInvalidate();
			return true;
		}
	}

	/**
	 * mAct, both dialogs and all views stay null here; setAct will not create a progress dialog
	 * because none exists.
	 */
	public CustomEditModeController() {
	
	}

	/**
	 * callback to notify about edit mode change
	 *
	 * @param isEditMode true, if edit mode was activated, false if it was deactivated
	 */
	public abstract void onEditModeStateChanged(boolean isEditMode);

	public void onSaveInstanceState(Bundle outState) {
	
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			// Copied because onClick(mCancelButton) then runs deactivate, which clears mMarked;
			// passing the set itself would leave the subclass holding a set emptied right after
			// this call.
			onDeleteConfirm(new HashSet<Object>(mMarked), mDeleteProgressDialog);
			onClick(mCancelButton);
		} else if (which == DialogInterface.BUTTON_NEGATIVE) {
			// Declining keeps edit mode and the current marks unchanged.
			onDeleteCancel();
		}
	}
	
	public void onDeleteCancel() {
	
	}
	
	public abstract void onDeleteConfirm(HashSet<Object> marked, ProgressDialog progressDialog);
	
}

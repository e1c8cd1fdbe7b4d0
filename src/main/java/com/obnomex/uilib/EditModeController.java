/*
 * Switches a screen between a normal and an edit state by toggling two groups of views, and tracks
 * the items the user marks for deletion. The cancel and delete buttons route to onClick, and the
 * delete button is enabled only while at least one item is marked. Pressing delete either calls
 * onDeleteConfirm at once or shows a yes/no dialog whose positive answer does so and then leaves
 * edit mode. Subclasses get each state change through onEditModeStateChanged and do the deletion
 * in onDeleteConfirm, given a copy of the marked set and a progress dialog that cannot be
 * cancelled.
 */
package com.obnomex.uilib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.obnomex.p4plib.R;

import java.util.HashSet;

public abstract class EditModeController implements View.OnClickListener, DialogInterface.OnClickListener {

	/**
	 * Holds the items marked for deletion; deactivate clears it.
	 */
	protected HashSet<Object> mMarked = new HashSet<Object>();
	protected boolean mIsEditMode = false;
	
	public boolean isEditMode() {
		return mIsEditMode;
	}
	
	protected View mActivateButton, mCancelButton, mDeleteConfirmButton;
	protected View[] mViewsToHideOnEdit, mViewsToShowOnEdit;
	
	protected AlertDialog mConfirmDialog;
	protected ProgressDialog mDeleteProgressDialog;
	
	/**
	 * Leaves every view and dialog null, so a subclass must assign them before activate,
	 * deactivate or a click can run.
	 */
	public EditModeController() {
	}
	
	/**
	 * Goes through onClick so it behaves exactly like pressing the cancel button.
	 */
	public void cancel() {
		onClick(mCancelButton);
	}
	
	public void activate() {
        for (int i = 0; i < mViewsToHideOnEdit.length; i++) {
            mViewsToHideOnEdit[i].setVisibility(View.INVISIBLE);
        }
        for (int i = 0; i < mViewsToShowOnEdit.length; i++) {
            mViewsToShowOnEdit[i].setVisibility(View.VISIBLE);
        }
        // Delete starts disabled; toggleMark enables it when an item is added.
        mDeleteConfirmButton.setEnabled(false);
        setEditMode(true);
	}
	
	public void deactivate() {
        for (int i = 0; i < mViewsToShowOnEdit.length; i++) {
            mViewsToShowOnEdit[i].setVisibility(View.INVISIBLE);
        }
        for (int i = 0; i < mViewsToHideOnEdit.length; i++) {
            mViewsToHideOnEdit[i].setVisibility(View.VISIBLE);
        }
        setEditMode(false);
        mMarked.clear();
	}
	
	/**
	 * Items currently marked for deletion.
	 */
	public HashSet<Object> getMarked() {
		// Returns the controller's own set, so changes made by the caller change its state.
		return mMarked;
	}
	
	public boolean isMarked(Object o) {
		return mMarked.contains(o);
	}
	
	/**
	 * Called whenever edit mode is switched on or off.
	 * @param isEditMode
	 */
	public abstract void onEditModeStateChanged(boolean isEditMode);
	
	public abstract void onDeleteConfirm(HashSet<Object> selected, ProgressDialog pg);
	public void onDeleteCancel() {};
	
	public void onSaveInstanceState(Bundle bundle) {
		
	}
	
	protected void setEditMode(boolean isEditMode) {
		mIsEditMode = isEditMode;
		onEditModeStateChanged(mIsEditMode);
	}
	
	public EditModeController(Activity ctx, View activateButton, View cancelButton, View deleteConfirmButton, View[] viewsToShowOnEdit, View[] viewsToHideOnEdit, CharSequence confirmMessage, CharSequence deletingMessage) {
		mActivateButton = activateButton;
		// The activate button is optional; the cancel and delete buttons are not null-checked and
		// must be given.
		if (mActivateButton != null)mActivateButton.setOnClickListener(this);
		mCancelButton = cancelButton;
		mCancelButton.setOnClickListener(this);
		mDeleteConfirmButton = deleteConfirmButton;
		mDeleteConfirmButton.setOnClickListener(this);
		mViewsToHideOnEdit = viewsToHideOnEdit;
		mViewsToShowOnEdit = viewsToShowOnEdit;
		
		// Without a confirm message no dialog is built, and the delete button calls
		// onDeleteConfirm directly.
		if (confirmMessage != null) {
			mConfirmDialog = new AlertDialog.Builder(ctx).setMessage(confirmMessage)
				.setPositiveButton(R.string.yes, this).setNegativeButton(R.string.no, this).create();
		}
		
		mDeleteProgressDialog = new ProgressDialog(ctx);
		mDeleteProgressDialog.setIndeterminate(true);
		mDeleteProgressDialog.setCancelable(false);
		mDeleteProgressDialog.setMessage(deletingMessage);
	}
	
	public EditModeController(Context ctx, View activateButton, View cancelButton, View deleteConfirmButton, View[] viewsToShowOnEdit, View[] viewsToHideOnEdit, CharSequence confirmMessage, CharSequence deletingMessage) {
		mActivateButton = activateButton;
		if (mActivateButton != null)mActivateButton.setOnClickListener(this);
		mCancelButton = cancelButton;
		mCancelButton.setOnClickListener(this);
		mDeleteConfirmButton = deleteConfirmButton;
		mDeleteConfirmButton.setOnClickListener(this);
		
		mViewsToHideOnEdit = viewsToHideOnEdit;
		mViewsToShowOnEdit = viewsToShowOnEdit;
		
		// Unlike the Activity constructors, this one always builds the confirm dialog.
		mConfirmDialog = new AlertDialog.Builder(ctx).setMessage(confirmMessage)
			.setPositiveButton(R.string.yes, this).setNegativeButton(R.string.no, this).create();
		
		mDeleteProgressDialog = new ProgressDialog(ctx);
		mDeleteProgressDialog.setIndeterminate(true);
		mDeleteProgressDialog.setCancelable(false);
		mDeleteProgressDialog.setMessage(deletingMessage);
	}
	
	/**
	 * @param item
	 * @return the new selection state of this item
	 */
	public boolean toggleMark(Object item) {
		// remove reports whether the item was present, so one call both tests and unmarks it; the
		// delete button is disabled only when the last mark goes.
		if (mMarked.remove(item)) {
			if (mMarked.size() == 0) {
				mDeleteConfirmButton.setEnabled(false);
				mDeleteConfirmButton.postInvalidate();
			}
			return false;
		} else {
			mMarked.add(item);
			mDeleteConfirmButton.setEnabled(true);
			mDeleteConfirmButton.postInvalidate();
			return true;
		}
	}
	
	public EditModeController(Activity ctx, View activateButton, View cancelButton, View deleteConfirmButton, View[] viewsToShowOnEdit, View[] viewsToHideOnEdit, CharSequence confirmMessage, CharSequence deletingMessage, CharSequence title) {
		mActivateButton = activateButton;
		if (mActivateButton != null)mActivateButton.setOnClickListener(this);
		mCancelButton = cancelButton;
		mCancelButton.setOnClickListener(this);
		mDeleteConfirmButton = deleteConfirmButton;
		mDeleteConfirmButton.setOnClickListener(this);
		mViewsToHideOnEdit = viewsToHideOnEdit;
		mViewsToShowOnEdit = viewsToShowOnEdit;
		
		if (confirmMessage != null) {
			mConfirmDialog = new AlertDialog.Builder(ctx).setTitle(title).setMessage(confirmMessage)
				.setPositiveButton(R.string.yes, this).setNegativeButton(R.string.no, this).create();
		}
		
		mDeleteProgressDialog = new ProgressDialog(ctx);
		mDeleteProgressDialog.setIndeterminate(true);
		mDeleteProgressDialog.setCancelable(false);
		mDeleteProgressDialog.setMessage(deletingMessage);
	}
	
	@Override
	public void onClick(View v) {
		if (v == mActivateButton) {
			activate();
		} else if (v == mCancelButton) {
			deactivate();
		} else if (v == mDeleteConfirmButton) {
			
			// Without a dialog the deletion starts at once and edit mode stays on.
			if (mConfirmDialog == null) {
				onDeleteConfirm(new HashSet<Object>(mMarked), mDeleteProgressDialog);
			} else {
				mConfirmDialog.show();
			}
		}
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			// A copy is passed because the cancel click that follows calls deactivate, which
			// clears mMarked.
			onDeleteConfirm(new HashSet<Object>(mMarked), mDeleteProgressDialog);
			onClick(mCancelButton);
		} else if (which == DialogInterface.BUTTON_NEGATIVE) {
			// Answering no only notifies the subclass; edit mode and the marks stay as they are.
			onDeleteCancel();
		}
	}
}

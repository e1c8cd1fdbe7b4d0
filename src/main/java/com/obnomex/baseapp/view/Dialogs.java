/*
 * Holds GenericAlertDialog, a DialogFragment configured through setters before it is shown and
 * built into an AlertDialog on demand. Only buttons whose names were set are added. All of them
 * report to the single listener given to getInstance, which tells them apart by the which
 * argument. The fragment retains its instance, so the configured fields survive activity
 * recreation.
 */
package com.obnomex.baseapp.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class Dialogs {
	
	public static class GenericAlertDialog extends DialogFragment {
		
		public static final String TAG = GenericAlertDialog.class.getSimpleName();
		
		private DialogInterface.OnClickListener clickListener;
		
		private boolean cancelable = true;
		
		private String title = null;
		
		private String message = null;
		
		private String positiveBtnName = null;
		
		private String neutralBtnName = null;
		
		private String negativeBtnName = null;
		
		public static GenericAlertDialog getInstance(DialogInterface.OnClickListener clickListener) {
			GenericAlertDialog dialog = new GenericAlertDialog();
			dialog.setClickListener(clickListener);
			return dialog;
		}
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Use the Builder class for convenient dialog construction
			setRetainInstance(true);
			
			// Each field left null omits its part; with no neutral name set, for example, there is
			// no neutral button.
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			if (positiveBtnName != null) {
				builder.setPositiveButton(positiveBtnName, clickListener);
			}
			if (negativeBtnName != null) {
				builder.setNegativeButton(negativeBtnName, clickListener);
			}
			if (neutralBtnName != null) {
				builder.setNeutralButton(neutralBtnName, clickListener);
			}
			if (message != null) {
				builder.setMessage(message);
			}
			if (title != null) {
				builder.setTitle(title);
			}
			// Create the AlertDialog object and return it
			return builder.create();
		}
		
		@Override
		public void onDestroyView() {
			// clear the dismiss message of a retained dialog before its view is destroyed
			Dialog dialog = getDialog();
			
			// Clearing the dismiss message keeps the teardown of a retained fragment's view from
			// sending a dismiss for the dialog.
			if (dialog != null && getRetainInstance()) {
				dialog.setDismissMessage(null);
			}
			super.onDestroyView();
		}
		
		@Override
		public void onStart() {
			super.onStart();
			// If getDialog() returns null, the exception is swallowed and the cancelable flag is
			// not applied.
			try {
				getDialog().setCancelable(cancelable);
			} catch (Exception ex) {
			
			}
		}
		
		public void setClickListener(DialogInterface.OnClickListener clickListener) {
			this.clickListener = clickListener;
		}
		
		public void setIsCancelable(boolean cancelable) {
			this.cancelable = cancelable;
		}
		
		public void setMessage(String message) {
			this.message = message;
		}
		
		public void setNegativeBtnName(String negativeBtnName) {
			this.negativeBtnName = negativeBtnName;
		}
		
		public void setNeutralBtnName(String neutralBtnName) {
			this.neutralBtnName = neutralBtnName;
		}
		
		public void setPositiveBtnName(String positiveBtnName) {
			this.positiveBtnName = positiveBtnName;
		}
		
		public void setTitle(String title) {
			this.title = title;
		}
		
	}
	
	/**
	 * Private, so Dialogs serves only as a namespace for the nested class.
	 */
	private Dialogs() {
	
	}
	
}

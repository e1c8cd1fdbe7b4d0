package com.obnomex.p4p;

import android.app.AlertDialog;
import android.content.DialogInterface;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The base of the library's activities: reports its start and stop to GlobalAppMonitor and shows
 * simple message dialogs.
 */
public abstract class P4PActivity extends AppCompatActivity {

	@Override
	protected void onStart() {
		super.onStart();
		GlobalAppMonitor.componentStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		GlobalAppMonitor.componentStop(this);
	}

	/** a dialog with a message and one button; null texts are left out, a null button word is "OK" */
	public AlertDialog showMsgOkDialog(String title, String msg, String okWord, DialogInterface.OnClickListener onOkListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if (title != null)
			builder.setTitle(title);
		if (msg != null)
			builder.setMessage(msg);
		if (okWord == null)
			builder.setPositiveButton(android.R.string.ok, onOkListener);
		else
			builder.setPositiveButton(okWord, onOkListener);
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
		return alertDialog;
	}

	/** as above with string resources; 0 leaves a text out (the button word: "OK") */
	public AlertDialog showMsgOkDialog(int titleResId, int msgResId, int okRid, DialogInterface.OnClickListener onOkListener) {
		return showMsgOkDialog(titleResId != 0 ? getString(titleResId) : null, msgResId != 0 ? getString(msgResId) : null,
				okRid != 0 ? getString(okRid) : null, onOkListener);
	}
}

package com.obnomex.p4p;

import android.os.AsyncTask;

import com.obnomex.p4p.model.ExternalAbo;

/**
 * Checks an external abo in the background (ExternalAbo.check) and tells the listener when it
 * starts and what came out.
 */
@SuppressWarnings("deprecation")
public class ExternalAboTask extends AsyncTask<Void, Void, ExternalAbo.EXT_ABO_STATUS> {

	public interface ExternalAboTaskListener {
		void externalAboTaskStarts(ExternalAbo externalAbo);

		void externalAboTaskDone(ExternalAbo.EXT_ABO_STATUS extAboStatus, ExternalAbo externalAbo);
	}

	protected final ExternalAbo mAbo;
	protected final ExternalAboTaskListener mListener;

	public ExternalAboTask(ExternalAbo abo, ExternalAboTaskListener listener) {
		mAbo = abo;
		mListener = listener;
	}

	/** runs the check on the library's executor */
	public void executeOnP4PExecutor() {
		executeOnExecutor(App.get().getP4PExecutor());
	}

	@Override
	protected void onPreExecute() {
		if (mListener != null)
			mListener.externalAboTaskStarts(mAbo);
	}

	@Override
	protected ExternalAbo.EXT_ABO_STATUS doInBackground(Void... params) {
		try {
			return mAbo.check();
		} catch (Throwable t) {
			return ExternalAbo.EXT_ABO_STATUS.FAILED_TO_CHECK;
		}
	}

	@Override
	protected void onPostExecute(ExternalAbo.EXT_ABO_STATUS status) {
		if (mListener != null)
			mListener.externalAboTaskDone(status, mAbo);
	}
}

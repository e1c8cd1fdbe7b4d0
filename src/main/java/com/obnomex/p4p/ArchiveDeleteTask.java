package com.obnomex.p4p;

import android.app.Dialog;
import android.os.AsyncTask;

import com.obnomex.events.EV;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.util.download.zip.ZipDir;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Deletes downloaded issues in the background: each leaves the archive, loses its local access
 * and its zip dir is deleted. Then the dialog is dismissed and "evArchivDeleteTaskDone" posted.
 */
@SuppressWarnings("deprecation")
public class ArchiveDeleteTask extends AsyncTask<Void, Void, Void> {

	public static final String EV_ARCHIVE_DELETE_TASK_DONE = "evArchivDeleteTaskDone";

	protected final List<PdfDocument> mDocs = new ArrayList<PdfDocument>();
	protected final Dialog mDialog;

	public ArchiveDeleteTask(Collection<PdfDocument> docs, Dialog dialog) {
		if (docs != null)
			mDocs.addAll(docs);
		mDialog = dialog;
	}

	@Override
	protected Void doInBackground(Void... params) {
		App app = App.get();
		for (PdfDocument doc : mDocs) {
			if (doc == null)
				continue;
			app.archive().setDocVisibility(doc, false);
			app.archive().removeDocument(doc);
			app.abo().revokeLocalDocAccess(doc);
			ZipDir dir = app.getZipDirForDoc(doc);
			if (dir != null)
				dir.delete();
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		try {
			if (mDialog != null && mDialog.isShowing())
				mDialog.dismiss();
		} catch (Exception windowGone) {
			// the activity went away meanwhile
		}
		EV.post(EV_ARCHIVE_DELETE_TASK_DONE, mDocs);
	}
}

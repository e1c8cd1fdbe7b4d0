package com.obnomex.p4p;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import androidx.core.content.ContextCompat;

import com.obnomex.events.EV;
import com.obnomex.p4plib.R;
import com.obnomex.util.FileOp;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The places the issues can be stored: the app's folders on the device's storages (internal and
 * external, e.g. an SD card). One of them is chosen; a new choice moves the stored issues there.
 */
public class P4PStorageManager {

	public static final String EV_STORAGE_CHANGED = "evP4PStorageChanged";
	protected static final String PREF_STORAGE_ROOT = "p4pStorageRoot";

	/** one storage: the app's folder on it */
	public static class Storage {
		protected final File mRootDir;
		protected final boolean mInternal;

		public Storage(File rootDir, boolean internal) {
			mRootDir = rootDir;
			mInternal = internal;
		}

		public File getRootDir() {
			return mRootDir;
		}

		/** the app's private folder on internal memory */
		public boolean isInternal() {
			return mInternal;
		}

		public boolean isWritable() {
			return (mRootDir.isDirectory() || mRootDir.mkdirs()) && mRootDir.canWrite();
		}

		public String getLabel(Context ctx) {
			return ctx.getString(mInternal ? R.string.p4p_storage_internal : R.string.p4p_storage_external) + " (" + mRootDir.getAbsolutePath() + ")";
		}
	}

	private static P4PStorageManager instance;

	public static synchronized P4PStorageManager get() {
		if (instance == null)
			instance = new P4PStorageManager();
		return instance;
	}

	/**
	 * The external storages' app folders (the primary one first), then the internal one.
	 *
	 * @param writableOnly leave out storages that can't be written now
	 */
	public Storage[] getAvailableFileStorages(boolean writableOnly) {
		Context ctx = App.get();
		List<Storage> list = new ArrayList<Storage>();
		for (File dir : ContextCompat.getExternalFilesDirs(ctx, null)) {
			if (dir != null)
				list.add(new Storage(dir, false));
		}
		list.add(new Storage(ctx.getFilesDir(), true));
		if (writableOnly) {
			for (int i = list.size() - 1; i >= 0; i--) {
				if (!list.get(i).isWritable())
					list.remove(i);
			}
		}
		return list.toArray(new Storage[0]);
	}

	public boolean multipleFileStorageOptionsAvailable() {
		return getAvailableFileStorages(true).length > 1;
	}

	/** the chosen storage; by default the first writable one */
	public Storage getSelectedStorage() {
		Storage[] storages = getAvailableFileStorages(true);
		String chosen = App.getPreferences().getString(PREF_STORAGE_ROOT, null);
		for (Storage s : storages) {
			if (s.getRootDir().getAbsolutePath().equals(chosen))
				return s;
		}
		return storages.length > 0 ? storages[0] : new Storage(App.get().getFilesDir(), true);
	}

	/**
	 * Moves the stored issues to storage and makes it the chosen one; false (and nothing chosen)
	 * when the move failed. Blocking.
	 */
	public boolean moveToStorage(Storage storage) {
		Storage current = getSelectedStorage();
		if (storage == null || current.getRootDir().equals(storage.getRootDir()))
			return false;
		FileOp op = FileOp.createMove(new File(current.getRootDir(), ".zips"), new File(storage.getRootDir(), ".zips"));
		if (op != null && !(op.runStat() && op.runOp()))
			return false;
		App.editPreferences().putString(PREF_STORAGE_ROOT, storage.getRootDir().getAbsolutePath()).apply();
		App.get().clearZipDirs();
		EV.post(EV_STORAGE_CHANGED, storage);
		return true;
	}

	/** lets the user choose a storage; the issues are then moved there in the background */
	public void showStandardStorageOptionsDialog(Activity activity) {
		final Storage[] storages = getAvailableFileStorages(true);
		String[] labels = new String[storages.length];
		int checked = 0;
		File selected = getSelectedStorage().getRootDir();
		for (int i = 0; i < storages.length; i++) {
			labels[i] = storages[i].getLabel(activity);
			if (storages[i].getRootDir().equals(selected))
				checked = i;
		}
		new AlertDialog.Builder(activity)
				.setTitle(R.string.p4p_storage_dialog_title)
				.setSingleChoiceItems(labels, checked, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, final int which) {
						dialog.dismiss();
						App.get().getP4PExecutor().execute(new Runnable() {
							@Override
							public void run() {
								moveToStorage(storages[which]);
							}
						});
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}
}

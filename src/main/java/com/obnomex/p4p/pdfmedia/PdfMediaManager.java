package com.obnomex.p4p.pdfmedia;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.util.download.zip.ZipDir;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Finds the rich media of the downloaded issues: each issue is unpacked into its own directory,
 * named by the document id, below the issue storage (the directory given to init).
 */
public class PdfMediaManager {

	public static final String RICH_MEDIA_FILE = "media.json";
	/** Icons by media type are drawables named this plus the type, e.g. pdf_media_img_video. */
	public static final String ICON_DRAWABLE_PREFIX = "pdf_media_img_";

	protected static PdfMediaManager singleton = null;

	protected final File mDir;
	protected final Map<String, PdfMediaIcon> mIcons = new HashMap<String, PdfMediaIcon>();
	protected final Map<Integer, Bitmap> mDefaultIcons = new HashMap<Integer, Bitmap>();

	protected PdfMediaManager(File dir) {
		this.mDir = dir;
	}

	public static void init(File dir) {
		singleton = new PdfMediaManager(dir);
	}

	public static PdfMediaManager get() {
		return singleton;
	}

	/** The directory of the document's download (its ZipDir), else the one below init's. */
	protected File getDocumentDir(PdfDocument doc) {
		ZipDir zip = App.get() != null ? App.get().getZipDirForDoc(doc) : null;
		return zip != null ? zip.getDir() : new File(mDir, Integer.toString(doc.getId()));
	}

	/** The media of the downloaded issue, or null when it has none (not downloaded). */
	public PdfMedia getMedia(PdfDocument doc) {
		if (doc == null) {
			return null;
		}
		File dir = getDocumentDir(doc);
		if (!new File(dir, RICH_MEDIA_FILE).isFile()) {
			return null;
		}
		return new PdfMedia(dir, doc.getId());
	}

	/**
	 * The icon of the media type; with load, one not yet used is loaded from its drawable. Null
	 * when the type has no drawable.
	 */
	public synchronized PdfMediaIcon getPdfMediaIconByType(String type, boolean load) {
		if (mIcons.containsKey(type) || !load) {
			return mIcons.get(type);
		}
		PdfMediaIcon icon = null;
		Context ctx = App.get();
		if (ctx != null && type != null) {
			int res = ctx.getResources().getIdentifier(ICON_DRAWABLE_PREFIX + type, "drawable", ctx.getPackageName());
			if (res != 0) {
				Bitmap bmp = BitmapFactory.decodeResource(ctx.getResources(), res);
				icon = bmp == null ? null : new PdfMediaIcon(bmp);
			}
		}
		mIcons.put(type, icon);
		return icon;
	}

	/** The bitmap of a drawable, decoded once. */
	public synchronized Bitmap getDefaultRmIcon(int drawableRes) {
		Integer key = Integer.valueOf(drawableRes);
		if (!mDefaultIcons.containsKey(key)) {
			Context ctx = App.get();
			mDefaultIcons.put(key, ctx == null ? null : BitmapFactory.decodeResource(ctx.getResources(), drawableRes));
		}
		return mDefaultIcons.get(key);
	}
}

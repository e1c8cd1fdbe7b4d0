/*
 * A process-wide manager, created by init and fetched with get, which throws until init has run.
 * getThumb hands out one Thumb per URL and loads its bitmap through Glide. A load callback
 * registers the thumb, moves it to the tail of lruThumbs and calls ensureFreeRam, which frees the
 * oldest bitmaps until the new one fits the memory budget. Thumb.saveToFile asks ensureDiskSpace
 * for room, and that method deletes unused or least recently touched cache files. The loadImage
 * variants skip Thumb tracking altogether. thumbsByUrl, lruThumbs, unusedFiles and the byte
 * counters are shared, and the synchronized methods guard them through the instance monitor.
 */
package com.obnomex.util.thumbs;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.signature.ObjectKey;
import com.obnomex.p4p.App;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Random;
import java.util.concurrent.ExecutorService;

public class ThumbsManager {

	public static final String							DBG_TAG							= "Thumbs";
	/**
	 * Thumb copies this into a static final when that class loads, so later changes reach only
	 * this class's logging.
	 */
	public static boolean								DBG								= false;

	public static final String							THUMBS_CACHE_DIR				= ".thumbs";

	/**
	 * These defaults are in KB and are read when the short init runs, so changing them affects
	 * only later init calls.
	 */
	public static int									DEFAULT_MAX_WORKER_THREADS			= 1;
	public static int									DEFAULT_MAX_SDCARD_SPACE_IN_USE_KB	= 100000;
	public static int									DEFAULT_MAX_BITMAP_MEM_IN_USE_KB	= 15000;
	public static int									DEFAULT_MAX_RAM_PER_BITMAP_KB		= 700;

	public static int									DEFAULT_MAX_THUMB_FILE_SIZE_TO_DOWNLOAD_KB	= 1 * 1024;													// 1MB

	/**
	 * Set only by init; an earlier instance is shut down and replaced there.
	 */
	private static ThumbsManager						instance;
	private Activity									act								= null;
	//
	private File										cacheDir;
	private Handler										mainHandler;
	private ExecutorService								executor;

	//
	private boolean										cacheCleared					= false;

	//								
	private long										diskUsage						= 0;
	/**
	 * init fills these in bytes. The defaults give 102400000 for disk, 1048576 per file and
	 * 15360000 for bitmaps.
	 */
	private long										maxDiskBytes;
	private int											maxFileBytes;
	private long										maxBitmapMemBytes;
	/**
	 * ensureFreeRam recomputes this from lruThumbs before relying on it.
	 */
	private int											bitmapMemUsed					= 0;

	static {
		new Random();
	}

	//
	private LinkedList<Thumb>							lruThumbs						= new LinkedList<>();

	/**
	 * Files deleted before any thumb's own file when disk space runs short. touchThumb takes a
	 * thumb's file out of this set.
	 */
	private HashSet<File>								unusedFiles						= new HashSet<>();
	/**
	 * One Thumb per URL. A request with a different tag replaces the entry.
	 */
	private HashMap<String, Thumb>						thumbsByUrl						= new HashMap<>();

	private ThumbsManager() {
	}

	public static ThumbsManager get() {
		if (instance == null)
			throw new IllegalStateException("ThumbsManager NOT initialized properly!");
		return instance;
	}

	public static void init(final Context context, final File rootDir) {
		ThumbsManager.init(context, rootDir, //
				DEFAULT_MAX_BITMAP_MEM_IN_USE_KB, DEFAULT_MAX_SDCARD_SPACE_IN_USE_KB, DEFAULT_MAX_THUMB_FILE_SIZE_TO_DOWNLOAD_KB, DEFAULT_MAX_WORKER_THREADS, DEFAULT_MAX_RAM_PER_BITMAP_KB);
	}

	/**
	 * Thumbs from a replaced instance are no longer tracked. A new manager always starts with
	 * cacheCleared false, so the cache directory is deleted on every init while external storage
	 * is mounted.
	 */
	public static void init(final Context context, final File rootDir, final int maxBitmapMemInUseKb, final int maxDistSpaceInUseKb, final int maxThumbFileSizeToDwnldKb, final int maxWrkThreadsCnt, final int maxRamPerBitmapKb) {
		if (context == null)
			throw new IllegalArgumentException("ThumbsManager.init(...): context MAY NOT be null");

		if (DBG)
			Log.i(DBG_TAG, "init(...)");
		if (instance != null) {
			if (DBG)
				Log.i(DBG_TAG, "clear old instance");
			instance.shutDown();
			instance = null;

			System.gc();
		}

		//		init
		{
			final ThumbsManager mgr = new ThumbsManager();
			//
			mgr.mainHandler = new Handler(Looper.getMainLooper());

			// assign props
			mgr.cacheDir = (rootDir == null ? null : new File(rootDir, ThumbsManager.THUMBS_CACHE_DIR));
			mgr.maxBitmapMemBytes = maxBitmapMemInUseKb * 1024;
			mgr.maxDiskBytes = maxDistSpaceInUseKb * 1024;
			mgr.maxFileBytes = maxThumbFileSizeToDwnldKb * 1024;

			// clear the old cache dir once
			boolean cleared = false;
			// deleteRecursive catches its own errors, so cleared becomes true whenever deletion
			// was attempted, even for a null rootDir.
			if (ThumbsManager.isExternalStorageMounted() && !mgr.cacheCleared) {
				try {
					ThumbsManager.deleteRecursive(mgr.cacheDir);
					cleared = true;
				} catch (Throwable t) {
				}
			}
			mgr.cacheCleared = cleared;

			ThumbsManager.instance = mgr;
		}
	}

	/**
	 * @param file -
	 *             root dir (will use 'root_dir/.thumbs" to store files)
	 */
	public static boolean purge(final File file) {
		// Returns false when storage is not mounted or rootDir/.thumbs is not an existing
		// directory.
		if (!ThumbsManager.isExternalStorageMounted())
			return false;
		return ThumbsManager.deleteRecursive(new File(file, ThumbsManager.THUMBS_CACHE_DIR));
	}

	public void shutDown() {
		if (executor != null)
			executor.shutdown();
	}

	/**
	 * Rejects a single file larger than the per-file cap or the whole budget. Deletes unusedFiles
	 * first, then cache files of the oldest thumbs, because the LRU head is the least recently
	 * touched. Returns true even if eviction cannot reach the budget, and counts the file as used.
	 */
	synchronized boolean ensureDiskSpace(final int fileSize) {
		// check EXT CARD
		if (!ThumbsManager.isExternalStorageMounted())
			return false;
		// With the defaults, a 2000000-byte file exceeds the 1048576-byte cap and is refused
		// before anything is deleted.
		if (fileSize > this.maxFileBytes || this.maxDiskBytes < fileSize)
			return false;

		if (maxDiskBytes < diskUsage + fileSize) {
			final Iterator<File> iter = unusedFiles.iterator();
			while (iter.hasNext() && maxDiskBytes < diskUsage + fileSize) {
				final File chk = iter.next();
				// The length is read before deleting because length() of a missing file is 0.
				// Deletion stops as soon as the new file fits.
				final long len = chk.length();
				if (chk.delete())
					diskUsage -= len;
			}
			// Walks from the head, the least recently touched thumb. Each thumb keeps its list
			// slot and its bitmap; only its cache file goes.
			for (int i = 0; i < lruThumbs.size() && maxDiskBytes < diskUsage + fileSize && !lruThumbs.isEmpty(); i++) {
				final File chk = lruThumbs.get(i).getFile();
				final long len = chk.length();
				if (chk.delete()) {
					diskUsage -= len;
				}
			}
		}
		diskUsage += fileSize;
		return true;
	}

	//
	synchronized void addMemUsed(final int sizeDelta) {
		bitmapMemUsed += sizeDelta;
	}

	public synchronized Thumb getThumb(final String url, final String tag, final ThumbListener lsnr) {
		Thumb thumb;
		if (DBG)
			Log.i(DBG_TAG, "getThumb( url=" + url + "; tag=" + tag + " >>");

		thumb = thumbsByUrl.get(url);

		// A null tag becomes "" so that isSameTag and the Glide signature always get a value.
		final String tagUse = tag != null ? tag : "";

		// There are three cases: a loaded thumb with the same tag is returned at once, a missing
		// entry or different tag gets a fresh thumb, and a same-tag thumb without a bitmap is
		// reused and reloaded.
		if (thumb != null && thumb.isSameTag(tagUse) && thumb.getBitmap() != null) {
			touchThumb(thumb);
			return thumb;
		} else if (thumb == null || !thumb.isSameTag(tagUse)) {
			thumb = new Thumb(url, tagUse);
			thumbsByUrl.put(url, thumb);
		}

		RequestManager manager = Glide.with(App.get().getApplicationContext());

		final String finalTag = tagUse;
		// The tag is the Glide signature, so a new tag bypasses Glide's cached copy of the same
		// URL.
		manager.asBitmap().load(url).signature(new ObjectKey(tagUse)).diskCacheStrategy(DiskCacheStrategy.ALL).into(new CustomTarget() {
			@Override
			public void onResourceReady(@NonNull Object resource, @Nullable Transition transition) {
				Bitmap downloadedBmp = (Bitmap) resource;
				// Re-reads the map because a later request with another tag may have replaced the
				// entry. A fallback thumb gets registered by touchThumb.
				Thumb thumb = thumbsByUrl.get(url);
				if (thumb == null) {
					thumb = new Thumb(url, finalTag);
				}
				thumb.setup(downloadedBmp);
				lsnr.thumbAvailable(thumb);
				// Memory is counted and the thumb moved to the tail before ensureFreeRam runs, so
				// the new bitmap is the last one released.
				addMemUsed(thumb.memUsed());
				touchThumb(thumb);
				ensureFreeRam(thumb.getSizeBytes());
			}

			@Override
			public void onLoadCleared(@Nullable Drawable placeholder) {
			}
		});

		// The thumb may still have no bitmap; the listener receives it once the download is ready.
		return thumb;
	}

	public void loadImage(final Activity activity, final String url, final String tag, final ImageView imageView) {
		if (DBG)
			Log.i(DBG_TAG, "loadImage( url=" + url + "; tag=" + tag + " >>");
		// Loads straight into the view with Glide, keyed by URL plus tag, and no Thumb is created.
		Glide.with(activity).load(url).signature(new ObjectKey(tag)).diskCacheStrategy(DiskCacheStrategy.ALL).into(imageView);
	}

	protected void post(final Runnable r) {
		// Both paths run r on the main thread; the activity is used when one is set.
		Activity act = this.act;
		if (act != null)
			act.runOnUiThread(r);
		else {
			mainHandler.post(r);
		}
	}

	public synchronized void setAct(final Activity act) {
		this.act = act;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	/**
	 * Returns true only for an existing directory, even if some children fail to delete. A plain
	 * file or missing path gives false and is left in place.
	 */
	private static boolean deleteRecursive(final File file) {
		try {
			if (file.exists() && file.isDirectory()) {
				final File[] children = file.listFiles();
				if (children != null)
					for (int i = 0; i < children.length; i++) {
						final File child = children[i];
						if (child.isDirectory())
							deleteRecursive(child);
						else
							child.delete();
					}
				file.delete();
				return true;
			}
		} catch (Throwable t) {
		}
		return false;
	}

	private synchronized void touchThumb(final Thumb thumb) {
		thumbsByUrl.put(thumb.getUrl(), thumb);
		// Moves the thumb to the tail. remove matches by URL, so the first entry for that URL is
		// dropped even when its tag differs.
		lruThumbs.remove(thumb);
		lruThumbs.add(thumb);
		//
		unusedFiles.remove(thumb.getFile());
	}

	synchronized void ensureFreeRam(final int newBMP_data) {
		// Example with the default budget of 15360000 bytes: if 15000000 are in use, a 400000-byte
		// bitmap needs more than the 360000 left, so bitmaps are released from the head until it
		// fits.
		bitmapMemUsed = 0;
		for (int i = 0; i < lruThumbs.size(); i++) {
			bitmapMemUsed += lruThumbs.get(i).memUsed();
		}

		for (int i = 0; i < lruThumbs.size() && newBMP_data > maxBitmapMemBytes - bitmapMemUsed; i++) {
			final int deletedSizeBytes = lruThumbs.get(i).releaseBitmap();
			bitmapMemUsed -= deletedSizeBytes;
			if (DBG && deletedSizeBytes > 0)
				Log.i("Thumbs", "ensureFreeRam(" + newBMP_data + ") >> RELEASED_Thumb(" + lruThumbs.get(i).hashCode() + ")_idx_(i=" + i + " of " + lruThumbs.size() + "): " + deletedSizeBytes + " >> USED: " + bitmapMemUsed);
		}
	}

	public void loadImageMaxQuality(final Activity activity, final String url, final String tag, final ImageView imageView) {
		if (DBG)
			Log.i(DBG_TAG, "loadImageMaxQuality( url=" + url + "; tag=" + tag + " >>");
		// SIZE_ORIGINAL makes Glide decode at the source's full dimensions instead of the view's
		// size.
		Glide.with(activity).asBitmap().load(url).signature(new ObjectKey(tag)).diskCacheStrategy(DiskCacheStrategy.ALL).override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).into(imageView);
	}

	public void loadImage(final Activity activity, final String url, final String tag, final ImageView imageView, final RequestListener<Drawable> requestListener) {
		if (DBG)
			Log.i(DBG_TAG, "loadImage( url=" + url + "; tag=" + tag + " >>");
		Glide.with(activity).load(url).listener(requestListener).signature(new ObjectKey(tag)).diskCacheStrategy(DiskCacheStrategy.ALL).into(imageView);
	}

	public void loadImageMaxQuality(final Activity activity, final String url, final String tag, final ImageView imageView, final RequestListener<Bitmap> listener) {
		if (DBG)
			Log.i(DBG_TAG, "loadImageMaxQuality( url=" + url + "; tag=" + tag + " >>");
		Glide.with(activity).asBitmap().load(url).listener(listener).signature(new ObjectKey(tag)).diskCacheStrategy(DiskCacheStrategy.ALL).override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).into(imageView);
	}

	public void loadImage(final Fragment fragment, final String url, final String tag, final ImageView imageView) {
		if (DBG)
			Log.i(DBG_TAG, "loadImage( url=" + url + "; tag=" + tag + " >>");
		Glide.with(fragment).load(url).signature(new ObjectKey(tag)).diskCacheStrategy(DiskCacheStrategy.ALL).into(imageView);
	}

	public void loadImageMaxQuality(final Fragment fragment, final String url, final String tag, final ImageView imageView) {
		if (DBG)
			Log.i(DBG_TAG, "loadImageMaxQuality( url=" + url + "; tag=" + tag + " >>");
		Glide.with(fragment).asBitmap().load(url).signature(new ObjectKey(tag)).diskCacheStrategy(DiskCacheStrategy.ALL).override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).into(imageView);
	}

	public void loadImage(final Fragment fragment, final String url, final String tag, final ImageView imageView, final RequestListener<Drawable> requestListener) {
		if (DBG)
			Log.i(DBG_TAG, "loadImage( url=" + url + "; tag=" + tag + " >>");
		Glide.with(fragment).load(url).listener(requestListener).signature(new ObjectKey(tag)).diskCacheStrategy(DiskCacheStrategy.ALL).into(imageView);
	}

	public void loadImageMaxQuality(final Fragment fragment, final String url, final String tag, final ImageView imageView, final RequestListener<Bitmap> listener) {
		if (DBG)
			Log.i(DBG_TAG, "loadImageMaxQuality( url=" + url + "; tag=" + tag + " >>");
		Glide.with(fragment).asBitmap().load(url).listener(listener).signature(new ObjectKey(tag)).diskCacheStrategy(DiskCacheStrategy.ALL).override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).into(imageView);
	}

	public void loadImage(final Context context, final String url, final String tag, final ImageView imageView) {
		if (DBG)
			Log.i(DBG_TAG, "loadImage( url=" + url + "; tag=" + tag + " >>");
		Glide.with(context).load(url).signature(new ObjectKey(tag)).diskCacheStrategy(DiskCacheStrategy.ALL).into(imageView);
	}
}

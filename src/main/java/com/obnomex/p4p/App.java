package com.obnomex.p4p;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

import com.obnomex.analytics.P4PLifeTracker;
import com.obnomex.events.EV;
import com.obnomex.p4p.model.AboModel;
import com.obnomex.p4p.model.AboProduct;
import com.obnomex.p4p.model.ArchiveModel;
import com.obnomex.p4p.model.ExternalAbo;
import com.obnomex.p4p.model.MainJSON;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.p4p.model.PdfPlaces;
import com.obnomex.p4p.model.PurchaseTag;
import com.obnomex.paylib.PayLib;
import com.obnomex.paylib.SkuItem;
import com.obnomex.util.HttpHelper;
import com.obnomex.util.download.zip.ZipDir;
import com.obnomex.util.download.zip.ZipDlManager;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The application base of the library. onCreate() takes the configuration from setupConfig(),
 * then loads the main JSON and the PDF places from the content server and posts "evAppInitDone"
 * with the resulting AppState. It holds the archive and abo models, the issues' zip dirs and the
 * current activity.
 */
public abstract class App extends Application {

	public static final String EV_APP_INIT_DONE = "evAppInitDone";

	protected static final String PREFERENCES_NAME = "p4pAppPreferences";
	protected static final String CACHE_DIR = "p4p";

	private static App instance;

	protected volatile AppState mState;
	protected ArchiveModel mArchive;
	protected AboModel mAbo;
	protected Class<?> mStartActivityClass;
	protected WeakReference<P4PActivity> mCurrActivity = new WeakReference<P4PActivity>(null);
	protected final Map<Integer, ZipDir> mZipDirs = new HashMap<Integer, ZipDir>();
	protected final AtomicBoolean mInitRunning = new AtomicBoolean(false);
	protected final ExecutorService mP4PExecutor = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "p4p");
		t.setDaemon(true);
		return t;
	});

	private final P4PHttp mHttp = new P4PHttp();
	private final P4PInstanceParams mInstanceParams = new P4PInstanceParams();
	private final P4PTracking mTracking = new P4PTracking();

	public App() {
		instance = this;
	}

	public static App get() {
		return instance;
	}

	/** the library's shared preferences */
	public static SharedPreferences getPreferences() {
		return instance.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	public static SharedPreferences.Editor editPreferences() {
		return getPreferences().edit();
	}

	/** the app's configuration; it may also set up the libraries' statics */
	protected abstract C setupConfig();

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		C config = setupConfig();
		if (config != null)
			C.get = config;
		Settings.init(this);
		mArchive = new ArchiveModel(new File(getFilesDir(), storeName(C.get != null ? C.get.ARCHIVE_STORE_SK : null, "archive")));
		mAbo = new AboModel(new File(getFilesDir(), storeName(C.get != null ? C.get.ABO_STORE_SK : null, "abo")));
		registerActivityLifecycleCallbacks(mActivityTracker);
		initApp(true);
	}

	private static String storeName(String key, String fallback) {
		return CACHE_DIR + File.separator + (key != null && key.length() > 0 ? key : fallback) + ".store";
	}

	/**
	 * Loads the main JSON and the PDF places (in the background) and posts "evAppInitDone".
	 * Without force it only does so when the last init failed, used the stored copy, or is older
	 * than C.RE_INIT_INTERVAL_SEC. A load already running is not started again.
	 */
	public void initApp(boolean force) {
		if (C.get == null)
			return;
		AppState state = mState;
		if (!force && state != null && (state.getStatusCode() == AppState.STATUS_OK || state.getStatusCode() == AppState.STATUS_OK_REINIT)
				&& System.currentTimeMillis() - state.getCreated() < C.get.RE_INIT_INTERVAL_SEC * 1000L)
			return;
		if (!mInitRunning.compareAndSet(false, true))
			return;
		mP4PExecutor.execute(() -> {
			AppState loaded;
			try {
				loaded = loadState(mState != null && mState.isOk());
			} catch (Throwable t) {
				loaded = new AppState(AppState.STATUS_FAILED_SERVER);
			}
			// a failed reload keeps the state in force
			if (loaded.isOk() || mState == null || !mState.isOk())
				setState(loaded);
			mInitRunning.set(false);
			EV.post(EV_APP_INIT_DONE, loaded);
			if (loaded.isOk())
				checkExternalAbos();
		});
	}

	/** one init: the server's data, else the stored copy, else a failure state */
	protected AppState loadState(boolean reinit) {
		String mainUrl = C.get.getMainJsonUrl();
		try {
			String mainRaw = httpGet(mainUrl);
			MainJSON main = MainJSON.fromJSON(mainRaw, mainUrl);
			String placesRaw = httpGet(main.getPdfPlacesUrl());
			PdfPlaces places = PdfPlaces.fromJSON(new JSONObject(placesRaw), main.getPdfPlacesUrl());
			writeCache("main.json", mainRaw);
			writeCache("places.json", placesRaw);
			return new AppState(reinit ? AppState.STATUS_OK_REINIT : AppState.STATUS_OK, main, places);
		} catch (Exception serverFailed) {
			try {
				String mainRaw = readCache("main.json");
				String placesRaw = readCache("places.json");
				if (mainRaw != null && placesRaw != null) {
					MainJSON main = MainJSON.fromJSON(mainRaw, mainUrl);
					return new AppState(AppState.STATUS_OK_OFFLINE, main, PdfPlaces.fromJSON(new JSONObject(placesRaw), main.getPdfPlacesUrl()));
				}
			} catch (Exception cacheUnreadable) {
				// no usable copy
			}
			return new AppState(Settings.hasNetwork() ? AppState.STATUS_FAILED_SERVER : AppState.STATUS_FAILED_NO_NETWORK);
		}
	}

	/** makes state the one in force; the app id and company id of its main JSON are taken over */
	protected void setState(AppState state) {
		MainJSON main = state != null ? state.getMainJSON() : null;
		if (main != null) {
			Settings.get().setAppId(main.getAppId());
			if (C.get != null && (C.get.COMPANY_ID == null || C.get.COMPANY_ID.length() == 0))
				C.get.COMPANY_ID = main.getCompanyId();
		}
		mState = state;
	}

	/** a GET of the content platform with the configured basic auth; the body of a 2xx answer */
	protected String httpGet(String url) throws IOException {
		Request request = new Request.Builder().url(HttpHelper.resolveUrl(url))
				.header("User-Agent", C.get.getHttpUserAgent()).build();
		try (Response response = p4pHttp().getBaseHttpClient().newCall(request).execute()) {
			if (!response.isSuccessful() || response.body() == null)
				throw new IOException("HTTP " + response.code() + " for " + url);
			return response.body().string();
		}
	}

	private File cacheFile(String name) {
		return new File(new File(getFilesDir(), CACHE_DIR), name);
	}

	private void writeCache(String name, String data) throws IOException {
		File f = cacheFile(name);
		f.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(f)) {
			out.write(data.getBytes(StandardCharsets.UTF_8));
		}
	}

	private String readCache(String name) throws IOException {
		File f = cacheFile(name);
		if (!f.isFile())
			return null;
		try (InputStream in = new FileInputStream(f)) {
			byte[] b = new byte[(int) f.length()];
			int n = 0;
			while (n < b.length) {
				int r = in.read(b, n, b.length - n);
				if (r < 0)
					break;
				n += r;
			}
			return new String(b, 0, n, StandardCharsets.UTF_8);
		}
	}

	/** starts the checks of the stored external abos whose interval has passed */
	protected void checkExternalAbos() {
		for (ExternalAbo abo : mAbo.getExternalAbosToCheck())
			new ExternalAboTask(abo, null).executeOnP4PExecutor();
	}

	/** the state of the last init, null before the first one ended */
	public AppState getState() {
		return mState;
	}

	public ArchiveModel archive() {
		return mArchive;
	}

	public AboModel abo() {
		return mAbo;
	}

	/** runs the library's background work (inits, abo checks) */
	public ExecutorService getP4PExecutor() {
		return mP4PExecutor;
	}

	/** where the issues are stored: the storage chosen in P4PStorageManager */
	public File getBaseStorageDir() {
		return P4PStorageManager.get().getSelectedStorage().getRootDir();
	}

	/** the zip dir of doc's issue (made on first use, also for a document no longer listed); null for null */
	public ZipDir getZipDirForDoc(PdfDocument doc) {
		if (doc == null)
			return null;
		synchronized (mZipDirs) {
			ZipDir dir = mZipDirs.get(doc.getId());
			if (dir == null) {
				dir = new ZipDir(new File(new File(getBaseStorageDir(), ".zips"), Integer.toString(doc.getId())),
						doc.getZipUrls(), doc.getPdfSize(), doc.getId(), isSecureDownload());
				mZipDirs.put(doc.getId(), dir);
			}
			return dir;
		}
	}

	/** forgets the zip dirs made so far (their storage moved) */
	protected void clearZipDirs() {
		synchronized (mZipDirs) {
			mZipDirs.clear();
		}
	}

	/**
	 * Starts the download of doc's issue: the document goes into the archive and, when access is
	 * granted now, keeps its access on this device.
	 */
	public void downloadDoc(PdfDocument doc) {
		if (doc == null)
			return;
		if (mAbo.hasDocAccess(doc))
			mAbo.grantLocalDocAccess(doc);
		mArchive.addDocument(doc);
		ZipDlManager.get().startDownload(getZipDirForDoc(doc));
	}

	/** the content server checks each zip download's access (secure-download parameters) */
	public boolean isSecureDownload() {
		AppState state = mState;
		return state != null && state.getMainJSON() != null && state.getMainJSON().isSecureDownload();
	}

	/**
	 * Tells the content server (main JSON parameter "AboStatus") that product is valid or not for
	 * these groups on this device and for the signed-in user; runs in the background.
	 */
	public void reportAboStatusToServer(final int[] groupIds, final String product, final boolean valid) {
		AppState state = mState;
		final String url = state != null && state.getMainJSON() != null ? state.getMainJSON().getParameter("AboStatus") : null;
		if (url == null || url.length() == 0)
			return;
		mP4PExecutor.execute(() -> {
			StringBuilder groups = new StringBuilder();
			for (int id : groupIds)
				groups.append(groups.length() > 0 ? "," : "").append(id);
			Settings s = Settings.get();
			FormBody body = new FormBody.Builder()
					.add("appid", s.getAppId())
					.add("udid", s.getUDID())
					.add("ssoid", s.getP4PSsoId() != null ? s.getP4PSsoId() : "")
					.add("groups", groups.toString())
					.add("product", product != null ? product : "")
					.add("valid", Boolean.toString(valid))
					.build();
			Request request = new Request.Builder().url(HttpHelper.resolveUrl(url)).post(body)
					.header("User-Agent", C.get.getHttpUserAgent()).build();
			try (Response ignored = p4pHttp().getBaseHttpClient().newCall(request).execute()) {
				// the answer carries nothing the app needs
			} catch (IOException e) {
				// reported again with the abo's next check
			}
		});
	}

	/**
	 * Buys item (the store's offer of product) in the store; the listener hears the outcome with
	 * the tag, whose text goes with the purchase. Without an activity the purchase fails at once.
	 */
	public String purchaseWithPayLib(P4PActivity activity, PayLib.PayLibPurchaseListener listener, AboProduct product, SkuItem item, PurchaseTag tag) {
		if (activity == null || item == null) {
			if (listener != null)
				listener.payLibPurchaseResult(null, item, false, tag);
			return null;
		}
		return PayLib.get().purchase(activity, listener, item, tag);
	}

	/**
	 * Grants what a successful purchase bought: a subscription opens its group (and tells the
	 * content server), a single issue keeps local access.
	 *
	 * @param restored the purchase was restored from the store, not made now
	 */
	public void finalizePurchaseSuccess(PurchaseTag tag, String transactionId, boolean restored) {
		if (tag == null)
			return;
		if (tag.getPayloadPurchaseType() == PurchaseTag.PURCHASE_TYPE_SUBSCRIPTION) {
			PdfGroup group = tag.getPdfGroup();
			int groupId = group != null ? group.getGroupId() : tag.getPayloadGroupId();
			ExternalAbo.reportAboStatusToP4P(new int[]{groupId}, tag.getPayloadP4PProductId(), true);
		} else {
			PdfDocument doc = tag.getDoc();
			if (doc != null)
				mAbo.grantLocalDocAccess(doc);
		}
	}

	/** the P4PActivity in front, null if none */
	public P4PActivity getCurrActivity() {
		return mCurrActivity.get();
	}

	public void setStartActivityClass(Class<?> cls) {
		mStartActivityClass = cls;
	}

	public Class<?> getStartActivityClass() {
		return mStartActivityClass;
	}

	/** the address feedback goes to when the main JSON names none for the country */
	public String getDefaultFeedbackEmail() {
		return "";
	}

	/** true on Amazon devices (their store instead of Google Play) */
	public boolean AMAZON_KINDLE() {
		return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
	}

	public P4PHttp p4pHttp() {
		return mHttp;
	}

	public P4PInstanceParams p4pInstanceParams() {
		return mInstanceParams;
	}

	public P4PTracking p4pTracking() {
		return mTracking;
	}

	/** the library's HTTP clients */
	public static class P4PHttp {
		/** a client that answers the content platform's basic auth */
		public OkHttpClient getBaseHttpClient() {
			return HttpHelper.getAuthorizedHttpClient(C.get.HTTP_USERNAME, C.get.HTTP_PASSWORD);
		}
	}

	/** what identifies this installation towards the platform */
	public static class P4PInstanceParams {
		public String getAPPID() {
			return Settings.get().getAppId();
		}

		public int getAppVersionCode() {
			return C.get.getAppVersionCode(App.get());
		}

		public String getSSOID() {
			return Settings.get().getP4PSsoId();
		}

		public String getUDID() {
			return Settings.get().getUDID();
		}
	}

	/** usage tracking of the library, through the analytics tracker once it runs */
	public static class P4PTracking {
		/** tracks "issue_opened_READERTYPE" */
		public void trackIssueOpened(int issueId, int groupId, int pageIdx, String readerType) {
			P4PLifeTracker tracker = P4PLifeTracker.get();
			if (tracker != null)
				tracker.trackEvent("issue_opened_" + readerType);
		}
	}

	private final ActivityLifecycleCallbacks mActivityTracker = new ActivityLifecycleCallbacks() {
		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		}

		@Override
		public void onActivityStarted(Activity activity) {
		}

		@Override
		public void onActivityResumed(Activity activity) {
			if (activity instanceof P4PActivity)
				mCurrActivity = new WeakReference<P4PActivity>((P4PActivity) activity);
		}

		@Override
		public void onActivityPaused(Activity activity) {
		}

		@Override
		public void onActivityStopped(Activity activity) {
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
			if (mCurrActivity.get() == activity)
				mCurrActivity = new WeakReference<P4PActivity>(null);
		}
	};
}

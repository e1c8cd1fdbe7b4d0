package com.obnomex.p4p.inappmsg;

import android.content.Context;
import android.net.Uri;

import com.obnomex.p4p.App;
import com.obnomex.p4p.C;
import com.obnomex.p4p.Settings;
import com.obnomex.util.HttpHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The in-app messages of the content server: fetches the ones this user (or, without a login,
 * this device) has not confirmed yet, and confirms a shown one, so it does not come again.
 */
public class InappMsgService {

	public interface InappMsgListener {
		void inappMsgConfirmed(InappMessage msg, boolean success);
	}

	private static InappMsgService sInstance = null;
	private static final Executor sExecutor = Executors.newSingleThreadExecutor();

	protected final Context mContext;

	protected InappMsgService(Context context) {
		this.mContext = context.getApplicationContext();
	}

	public static synchronized InappMsgService get() {
		if (sInstance == null && App.get() != null) {
			sInstance = new InappMsgService(App.get());
		}
		return sInstance;
	}

	protected String getBaseUrl() {
		return C.get.BASE_URL + "/inappmsg/";
	}

	/**
	 * The messages not confirmed yet, with the pages of HTML messages downloaded; empty when the
	 * server can't be reached. Blocks: call it off the UI thread.
	 */
	public List<InappMessage> loadPendingMessages() {
		List<InappMessage> res = new ArrayList<InappMessage>();
		try {
			Settings settings = Settings.get();
			String user = settings.getP4PSsoId();
			String url = Uri.parse(getBaseUrl() + "pending").buildUpon()
					.appendQueryParameter("user", user == null ? "" : user)
					.appendQueryParameter("udid", settings.getUDID())
					.appendQueryParameter("appId", String.valueOf(settings.getAppId()))
					.build().toString();
			HttpHelper.Response<String> response = HttpHelper.RequestGet(url);
			if (response == null || !response.commStatusOk() || !response.httpOK()) {
				return res;
			}
			JSONArray messages = new JSONObject(response.getContent()).getJSONArray("messages");
			for (int i = 0; i < messages.length(); i++) {
				InappMessage msg = new InappMessage(messages.getJSONObject(i));
				if (InappMessage.TYPE_HTML.equals(msg.getType())) {
					File f = new File(new File(mContext.getCacheDir(), "inappmsg"), msg.getId().hashCode() + ".html");
					f.getParentFile().mkdirs();
					HttpHelper dl = HttpHelper.downloadFile(msg.getMessgeText(), f);
					if (dl != null && dl.commStatusOk()) {
						msg.mDownloadedHtmlFilePath = f.getAbsolutePath();
					}
				}
				res.add(msg);
			}
		} catch (Exception e) {
			// no messages this time
		}
		return res;
	}

	/**
	 * Tells the server in the background that the message was shown, so it is not offered again;
	 * the listener (may be null) hears whether the server took it.
	 */
	public void confirmMessage(final InappMsgListener listener, final InappMessage msg) {
		if (msg == null) {
			return;
		}
		sExecutor.execute(new Runnable() {
			@Override
			public void run() {
				boolean ok = false;
				try {
					Settings settings = Settings.get();
					String user = settings.getP4PSsoId();
					Map<String, String> fields = new HashMap<String, String>();
					fields.put("id", msg.getId());
					fields.put("user", user == null ? "" : user);
					fields.put("udid", settings.getUDID());
					HttpHelper.Response<String> response = HttpHelper.RequestPost(getBaseUrl() + "confirm", fields);
					ok = response != null && response.commStatusOk() && response.httpOK();
				} catch (Exception e) {
					ok = false;
				}
				if (listener != null) {
					listener.inappMsgConfirmed(msg, ok);
				}
			}
		});
	}
}

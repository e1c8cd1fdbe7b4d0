/*
 * Keeps the list of monitored themes, stores it in a binary ".themes" file and keeps it in step
 * with a remote topic-monitor service whose base URL comes from the "TopicMonitor" parameter of
 * the app state's main JSON. A static instance made by init serves every caller, and get returns
 * null until init has run. The public methods start AsyncTasks. UpdateAllTask fetches the theme
 * list, then chains DownloadArticlesTask for themes needing articles and RemoveMissingArticlesTask
 * for themes needing a check for deleted articles. Weakly held listeners hear when a theme starts
 * or finishes updating and when the list changes. The SharedPreferences keys "themenMonitorActive"
 * and "themenMonitorActivePending" track the activation requests that ActiveStateTask sends.
 */
package com.obnomex.baseapp.xmlfeatures;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.obnomex.baseapp.base.BaseApp;
import com.obnomex.events.EV;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.Platform;
import com.obnomex.p4p.Settings;
import com.obnomex.p4p.model.AboModel;
import com.obnomex.util.HttpHelper;
import com.obnomex.util.gui.ProgressDialogProvider;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThemenMonitorManager {
	/**
	 * Set only by init; a second init replaces the instance and rereads the file.
	 */
	private static ThemenMonitorManager instance;
	
	/**
	 * Replaced as a whole by loadThemesFromServer and shrunk by RemoveThemesTask, both under the
	 * manager's monitor; the order here is the order written to the file and the order in which
	 * DownloadArticlesTask reports progress.
	 */
	private List<Theme> themes;
	/**
	 * Used as a weak set: a listener with no other strong reference can be collected and then
	 * drops out without removeListener; the Void value is always null.
	 */
	private WeakHashMap<ThemenMonitorManagerListener, Void> listeners = new WeakHashMap<ThemenMonitorManagerListener, Void>();
	
	/**
	 * Folder that holds the ".themes" file; the constructor creates it when it is absent.
	 */
	private File directory;
	
	/**
	 * Event name posted through EV, with the Theme as payload, each time a theme update is
	 * reported as done.
	 */
	public static final String EV_THEME_UPDATED = "evThemeUpdated";

	public static ThemenMonitorManager get() {
		return instance;
	}
	
	/**
	 * The constructor reads the themes file and each theme's stored articles on the calling
	 * thread, so ArticleManager must already be usable when init is called.
	 */
	public static void init(String path) {
		instance = new ThemenMonitorManager(path);
	}
	
	private ThemenMonitorManager(String path) {
		directory = new File(path);
		if(!directory.exists())
			directory.mkdirs();
		
		// The list must exist before loadThemesFromFile, which clears it before reading.
		themes = new ArrayList<Theme>();
		/* Synchronous load from file */
		loadThemesFromFile();
		
		/* clean active pending */
		SharedPreferences pInfo = BaseApp.get()
				.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		// A pending flag left by an earlier process would make ActiveStateTask skip a repeat of
		// the same request, so it is cleared at start-up.
		SharedPreferences.Editor editor = pInfo.edit();
		editor.remove("themenMonitorActivePending");
		editor.commit();
	}
	
	/**
	 * Runs on a worker thread (UpdateAllTask, CreateThemeTask). Returns null when there is no app
	 * id; otherwise a result with comStatus false on HTTP failure or any exception. A JSON array
	 * body builds new themes that pick up local state from the old list, then replaces the list
	 * and saves it. Any other body empties the list and the file and leaves result null.
	 */
	private Platform.PlatformResult<List<Theme>> loadThemesFromServer() {
		String serviceUrl = getTopicMonitorUrl();
		String appId = Settings.get().getAppId();

		if(appId == null || appId.length() == 0)
			return null;
		
		Platform.PlatformResult<List<Theme>> result = null;
						
		String queryString = null;
		try {
			queryString = String.format("%s?action=list&appid=%s", serviceUrl, appId);
		}
		catch(Throwable t) {}
		
		if(queryString != null) {
			result = new Platform.PlatformResult<List<Theme>>();
			
			try {
				HttpHelper.Response<String> response = HttpHelper.RequestGet(queryString);
				if(!response.httpOK()) {
					result.comStatus = false;
					return result;
				}
				
				String content = response.getContent();
				/* Check for empty data */
				if(content.trim().charAt(0) == '[') {
					result.result = new ArrayList<Theme>();
				
					JSONArray jsonArray = new JSONArray(content);
					Theme theme;
					
					// Holding the manager's monitor keeps the swap and the save together with
					// respect to loadThemesFromFile, saveThemesToFile and
					// RemoveThemesTask.onProgressUpdate, which use the same lock.
					synchronized(this) {
						for(int i = 0; i < jsonArray.length(); i ++) {
							theme = new Theme(jsonArray.getJSONObject(i));
							result.result.add(theme);
							
							// Each new theme reads the previous list, so this must run before the
							// field is replaced below.
							theme.updateFromArray(themes);
						}
						
						themes = result.result;
						
						/*Save locally */
						saveThemesToFile();
					}
				}
				else {
					synchronized(this) {
						// An answer that is not a list wipes both the in-memory themes and the
						// saved file.
						themes = new ArrayList<Theme>();
						saveThemesToFile();
					}
					result.result = null;
				}
			}
			catch(Throwable t) {
				result.comStatus = false;
				result.result = null;
			}
		}
		
		return result;
	}
	
	/**
	 * Returns null when the app, its state or the main JSON is not there yet; callers pass that
	 * value into their format strings without a check.
	 */
	private static String getTopicMonitorUrl() {
		String topicMonitorUrl = null;
		if(App.get() != null && App.get().getState() != null && App.get().getState().getMainJSON() != null)
			topicMonitorUrl = App.get().getState().getMainJSON().getParameters().get("TopicMonitor");
		return topicMonitorUrl;
	}
	
	/**
	 * File layout: one int count followed by that many Theme records, the mirror of
	 * saveThemesToFile. A missing file leaves the list empty; an error part way through keeps the
	 * themes read before it.
	 */
	private synchronized void loadThemesFromFile() {
		this.themes.clear();
		FileInputStream fis = null;
		DataInputStream dis = null;
		
		try {
			File themesFile = new File(directory, ".themes");
			if(!themesFile.exists()) {
				return;
			}
			
			fis = new FileInputStream(themesFile);
			dis = new DataInputStream(fis);
			
			int themeCount = dis.readInt();
			Theme theme;

			for(int i = 0; i < themeCount; i ++) {
				theme = new Theme(dis);
				
				/* Load local articles */
				theme.reloadArticles(ArticleManager.get().getStoredArticles(theme));
				
				themes.add(theme);
			}
		}
		catch(Throwable t) {
			
		}
		finally {
			try {
				fis.close();
				dis.close();
			}
			catch(Throwable t) {
				
			}
		}
	}
	
	/**
	 * Overwrites ".themes" with the count and then each theme's own save output. Errors are
	 * swallowed, so a failure part way through leaves a shorter file that loadThemesFromFile reads
	 * up to the break.
	 */
	private synchronized void saveThemesToFile() {
		FileOutputStream fos = null;
		DataOutputStream dos = null;
		
		try {
			File themesFile = new File(directory, ".themes");
			
			fos = new FileOutputStream(themesFile, false);
			dos = new DataOutputStream(fos);
			
			dos.writeInt(themes.size());
			
			for(int i = 0; i < themes.size(); i ++)
				themes.get(i).save(dos);
		}
		catch(Throwable t) {
			
		}
		finally {
			try {
				fos.close();
				dos.close();
			}
			catch(Throwable t) {
				
			}
		}
	}
	
	public void createTheme(String themeName, String themeKeywords, ProgressDialogProvider progressDialog, CreateNewThemeMonitorListener listener) {
		// The two strings arrive in CreateThemeTask.doInBackground as params[0] (name) and
		// params[1] (keywords); like all AsyncTask.execute calls, this must be made on the main
		// thread.
		new CreateThemeTask(progressDialog, listener).execute(themeName, themeKeywords);
	}
	
	public void removeThemes(ProgressDialogProvider progressDialog, List<Theme> themesToRemove) {
		// The list becomes the varargs array that RemoveThemesTask.doInBackground walks in order.
		new RemoveThemesTask(progressDialog).execute(themesToRemove.toArray(new Theme[themesToRemove.size()]));
	}
	
	public void update(ProgressDialogProvider progressDialog) {
		new UpdateAllTask(progressDialog).execute();
	}
	
	/**
	 * Downloads articles for one theme without refetching the theme list; a null theme is ignored.
	 */
	public void updateTheme(Theme theme) {
		if(theme != null) {
			List<Theme> themesToUpdate = new ArrayList<Theme>();
			themesToUpdate.add(theme);
			new DownloadArticlesTask(themesToUpdate).execute();
		}
	}
	
	public void removeArticlesFromTheme(Theme theme, Collection<Article> articlesToRemove, ProgressDialogProvider progressDialog) {
		new RemoveArticlesTask(theme, articlesToRemove, progressDialog).execute();
	}
	
	/**
	 * Sums unread counts over the current list; an empty or missing list gives 0.
	 */
	public int getTotaUnreadArticlesCount() {
		int count = 0;
		List<Theme> themes = getThemes();
		if(themes != null && !themes.isEmpty()) {
			for(Theme theme : themes)
				count += theme.getUnreadArticlesCount();
		}
		
		return count;
	}
	
	public List<Theme> getThemes() {
		// Hands out the live field, so a later server reload swaps in a different list that
		// callers only see by calling again.
		return themes;
	}
	
	public synchronized void addListener(ThemenMonitorManagerListener listener) {
		synchronized (listeners) {
			// Adding a listener that is already registered does nothing.
			if(!listeners.keySet().contains(listener))
				listeners.put(listener, null);
		}
	}
	
	public void removeListener(ThemenMonitorManagerListener listener) {
		synchronized (listeners) {
			if(listeners.keySet().contains(listener))
				listeners.remove(listener);
		}
	}
	
	/**
	 * Needs a state and model and a non-null PDF-places list. Reloads bought articles for each
	 * theme and reports each as updated, then asks the server to activate the monitor unless the
	 * preferences already record it as active.
	 */
	public void checkForActiveAbos(AppState state, AboModel abomodel) {
    	if(state != null && abomodel != null) {
    		if(state.getPdfPlaces() == null)
    			return;
    		
    		for(Theme theme : themes) {
    			theme.reloadBoughtArticles();
    			
    			/* Update ui after reloading bought archive articles */
    			notifyThemeUpdate(theme, true);
    		}
    		
    		SharedPreferences pInfo = BaseApp.get()
    				.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    		
    		// Activation needs no date; only deactivation sends one.
    		if(!pInfo.getBoolean("themenMonitorActive", false))
    			new ActiveStateTask(true, null).execute();
    	}
	}
	
	/**
	 * The updating flag is the inverse of updateDone. Listener keys are copied first so a callback
	 * that adds or removes a listener on this thread (the lock is reentrant) does not change the
	 * set while it is being iterated.
	 */
	private void notifyThemeUpdate(Theme theme, boolean updateDone) {
		theme.setUpdating(!updateDone);
		
		synchronized(listeners) {
			List<ThemenMonitorManagerListener> listenerList = new ArrayList<ThemenMonitorManagerListener>();
			for(ThemenMonitorManagerListener listener : listeners.keySet())
				listenerList.add(listener);
			
			for (ThemenMonitorManagerListener listener : listenerList) {
				if(updateDone)
					listener.themeUpdated(theme);
				else
					listener.themeUpdateStarted(theme);
			}
			// Only completion is posted on the event bus; starts go to direct listeners only.
			if(updateDone)
				EV.post(EV_THEME_UPDATED, theme);
		}
	}
	
	private void notifyThemeListUpdated() {
		synchronized(listeners) {
			List<ThemenMonitorManagerListener> listenerList = new ArrayList<ThemenMonitorManagerListener>();
			for(ThemenMonitorManagerListener listener : listeners.keySet())
				listenerList.add(listener);
			
			for (ThemenMonitorManagerListener listener : listenerList)
				listener.themeListUpdated();
		}
	}
	
	/**
	 * Blocking refresh: shows the dialog, reloads the theme list in the background, then on the
	 * main thread starts the article tasks the new list needs.
	 */
	private class UpdateAllTask extends AsyncTask<Void, Theme, Platform.PlatformResult<List<Theme>>> {
		private ProgressDialogProvider progressDialog;
		
		public UpdateAllTask(ProgressDialogProvider progressDialog) {
			this.progressDialog = progressDialog;
		}
		
		protected void onPreExecute() {
			super.onPreExecute();
			if(progressDialog != null)
				progressDialog.showBlockingProgressDialog();
		}
		
		@Override
		protected Platform.PlatformResult<List<Theme>> doInBackground(Void... params) {
			/* Load themes from server */
			return loadThemesFromServer();
		}
		
		protected void onPostExecute(Platform.PlatformResult<List<Theme>> result) {
			super.onPostExecute(result);
			if(progressDialog != null)
				progressDialog.hideBlockingProgressDialog();
				
			// Listeners hear about the list even when the server call failed or returned null.
			notifyThemeListUpdated();
			
			/* Mark themes needing a full update or a check for removed articles as updating */
			List<Theme> needsUpdate = new ArrayList<Theme>();
			List<Theme> needsRemoveFiltering = new ArrayList<Theme>();
			for(Theme theme : themes) {
				// A theme with no articles is downloaded in full; continue keeps a theme out of
				// both lists, and its deletion check comes later from
				// DownloadArticlesTask.onPostExecute.
				if(theme.needsUpdate() || theme.getArticles().size() == 0) {
					needsUpdate.add(theme);
					notifyThemeUpdate(theme, false);
					continue;
				}
				
				if(theme.needsUpdateDeleted()) {
					needsRemoveFiltering.add(theme);
					notifyThemeUpdate(theme, false);
				}
			}
			
			/* Search complete article list for new items */
			if(needsUpdate.size() > 0)
				new DownloadArticlesTask(needsUpdate).execute();

			/* Update only contains deleted, check for removals */
			if(needsRemoveFiltering.size() > 0)
				new RemoveMissingArticlesTask(needsRemoveFiltering).execute();
		}
	}
	
	/**
	 * Works through a copy of the given themes one at a time, reporting each theme as done and the
	 * next one as started, so the UI shows a single theme loading at a time.
	 */
	private class DownloadArticlesTask extends AsyncTask<Void, Theme, Platform.PlatformResult<Boolean>> {
		private List<Theme> themes;
		
		public DownloadArticlesTask(List<Theme> themes) {
			this.themes = new ArrayList<Theme>(themes);
		}
		
		@Override
		protected void onPreExecute() {
			/* No blocking dialog here, just preview of loading */
			super.onPreExecute();
			
			// Only the first theme is marked as started here; onProgressUpdate marks each
			// following one.
			if(themes.size() > 0)
				notifyThemeUpdate(themes.get(0), false);
		}

		@Override
		protected Platform.PlatformResult<Boolean> doInBackground(Void... params) {
			Platform.PlatformResult<Boolean> result = null;
			
			String serviceUrl = ThemenMonitorManager.getTopicMonitorUrl();
			String queryString;
			
			if(params != null) {
				result = new Platform.PlatformResult<Boolean>();
				result.result = true;
				
				Theme theme;
				for(int i = 0; i < themes.size(); i ++) {
					theme = themes.get(i);
					
					// Example: base URL U and theme id 42 give "U?action=get&folderId=42"; the %d
					// has no grouping flag, so the locale adds no separators.
					queryString = String.format(Locale.GERMAN, "%s?action=get&folderId=%d", serviceUrl, theme.getThemeId());
					try {
						String availableLastModified = theme.getLastModifiedDateString();
						// The timestamp is sent only when the theme has a non-empty last-modified
						// string, URL-encoded as UTF-8, which the server can use to limit its
						// reply.
						if(availableLastModified != null && availableLastModified.length() > 0)
							queryString += "&timestamp=" + URLEncoder.encode(availableLastModified, "UTF-8");
					}
					catch(Throwable t) {}
					
					if(queryString != null) {
						try {
							HttpHelper.Response<String> response = HttpHelper.RequestGet(queryString);
							if(!response.httpOK()) {
								result.comStatus = false;
								// An HTTP failure skips only this theme; the loop goes on with the
								// next one.
								continue;
							}
							
							String content = response.getContent();
							JSONArray jsonArray = new JSONArray(content);
							List<Article> localArticles = ArticleManager.get().getStoredArticles(theme);
							List<Article> articlesForTheme = new ArrayList<Article>();
							
							/* Add local articles to new articles */
							if(localArticles != null && localArticles.size() > 0) {
								for(Article toAdd : localArticles) {
									if(articlesForTheme.contains(toAdd))
										continue;
									articlesForTheme.add(toAdd);
								}
							}
							
							for(int j = 0; j < jsonArray.length(); j ++) {
								/* Only add articles with a valid PdfDocument */
								Article toAdd = new Article(jsonArray.getJSONObject(j), theme);
								
								if(toAdd.getPdfDocument() != null && !articlesForTheme.contains(toAdd))
									articlesForTheme.add(toAdd);
							}
							
							/* Display no more than 500 entries */
							List<Article> filteredList = BaseApp.get().processArticlesList(articlesForTheme);
							if(filteredList.size() > 500)
								filteredList = filteredList.subList(0, Math.min(filteredList.size(), 500));
							
							// The in-memory theme and the article store get the same trimmed list.
							theme.reloadArticles(filteredList);
							/* Store all in local data storage */
							ArticleManager.get().storeArticles(theme, filteredList, true);

							/* Notify listeners of on-the-fly receives */
							publishProgress(theme);
						}
						catch(JSONException jsone) {
							result.result = false;
						}
						catch(Throwable t) {
							result.comStatus = false;
							result.result = null;
						}
					}
				}
			}
		
			return result;
		}
		
		@Override
		protected void onProgressUpdate(Theme... items) {
			if(items != null) {
				for(int i = 0; i < items.length; i ++)
					notifyThemeUpdate(items[i], true);
				
				if(items.length > 0) {
					Theme lastItemPublished = items[items.length - 1];
					int index = themes.indexOf(lastItemPublished); 
					if(index != -1) {
						index ++;
						if(index < themes.size()) {
							Theme next = themes.get(index);
							notifyThemeUpdate(next, false);
						}
					}
				}
			}
		}
		
		@Override
		protected void onPostExecute(Platform.PlatformResult<Boolean> result) {
			super.onPostExecute(result);

			List<Theme> needsRemoveFiltering = new ArrayList<Theme>();
			for(int i = 0; i < themes.size(); i ++) {
				Theme theme = themes.get(i);
				
				if(theme.needsUpdateDeleted()) {
					/* Update only contains deleted, check for removals */	
					needsRemoveFiltering.add(theme);
					notifyThemeUpdate(theme, false);
				}
				else notifyThemeUpdate(theme, true);
			}
			
			if(needsRemoveFiltering.size() > 0)
				new RemoveMissingArticlesTask(needsRemoveFiltering).execute();
		}
	}
	
	/**
	 * For each theme, asks the server for the ids it still holds and removes stored articles whose
	 * ids are not in that answer.
	 */
	private class RemoveMissingArticlesTask extends AsyncTask<Void, Theme, Platform.PlatformResult<Boolean>> {
		private List<Theme> themes;
		
		public RemoveMissingArticlesTask(List<Theme> themes) {
			this.themes = new ArrayList<Theme>(themes);
		}
		
		@Override
		protected void onPreExecute() {
			/* No blocking dialog here, just preview of loading */
			super.onPreExecute();
			
			if(themes.size() > 0)
				notifyThemeUpdate(themes.get(0), false);
		}

		@Override
		protected Platform.PlatformResult<Boolean> doInBackground(Void... params) {
			Platform.PlatformResult<Boolean> result = null;
			
			String serviceUrl = ThemenMonitorManager.getTopicMonitorUrl();
			String queryString;
			
			if(params != null) {
				result = new Platform.PlatformResult<Boolean>();
				result.result = true;
				
				Theme theme;
				for(int i = 0; i < themes.size(); i ++) {
					theme = themes.get(i);
					
					// onlyid=true asks for ids only, not full article data, which is all the
					// comparison needs.
					queryString = String.format(Locale.GERMAN, "%s?action=get&folderId=%d&onlyid=true", serviceUrl, theme.getThemeId());
					
					if(queryString != null) {
						try {
							HttpHelper.Response<String> response = HttpHelper.RequestGet(queryString);
							if(!response.httpOK()) {
								result.comStatus = false;
								// Unlike the download task, an HTTP failure here ends the whole
								// run, leaving the remaining themes unchecked until onPostExecute
								// clears their state.
								return result;
							}
							
							String content = response.getContent();
							JSONArray jsonArray = new JSONArray(content);
							List<String> existingIds = new ArrayList<String>();
							
							String obj;
							for(int j = 0; j < jsonArray.length(); j ++) {
								// Entries that cannot be read as a string become "-1" and are left
								// out of the id list.
								obj = jsonArray.optString(j, "-1");
								if(!obj.equals("-1"))
									existingIds.add(obj);
							}
							
							/* Get local list */
							List<Article> storedArticles = ArticleManager.get().getStoredArticles(theme);
							if(storedArticles != null && storedArticles.size() > 0) {
								List<Article> missingArticles = new ArrayList<Article>();
								for(Article storedArticle : storedArticles) {
									// Each stored article id is matched with equals against the
									// returned strings.
									if(!existingIds.contains(storedArticle.getArticleId())) {
										missingArticles.add(storedArticle);
									}
								}
								
								if(missingArticles.size() > 0) {
									/* Remove articles */
									theme.removeMissingArticles(missingArticles);
									storedArticles.removeAll(missingArticles);
									/* Update local articles */
									ArticleManager.get().storeArticles(theme, storedArticles, false);
								}
							}
							
							/* Notify listeners of on-the-fly receives */
							publishProgress(theme);
						}
						catch(JSONException jsone) {
							result.result = false;
						}
						catch(Throwable t) {
							result.comStatus = false;
							result.result = null;
							// Any error other than bad JSON also stops the loop for all themes
							// that remain.
							return result;
						}
					}
				}
			}
		
			return result;
		}
		
		@Override
		protected void onProgressUpdate(Theme... items) {
			if(items != null) {
				for(int i = 0; i < items.length; i ++)
					notifyThemeUpdate(items[i], true);
				
				if(items.length > 0) {
					Theme lastItemPublished = items[items.length - 1];
					int index = themes.indexOf(lastItemPublished); 
					if(index != -1) {
						index ++;
						if(index < themes.size()) {
							Theme next = themes.get(index);
							notifyThemeUpdate(next, false);
						}
					}
				}
			}
		}
		
		@Override
		protected void onPostExecute(Platform.PlatformResult<Boolean> result) {
			super.onPostExecute(result);
			for(int i = 0; i < themes.size(); i ++) {
				Theme theme = themes.get(i); 
				notifyThemeUpdate(theme, true);
			}
		}
	}
	
	/**
	 * Both false means a general failure; alreadyExists is true only for the server's
	 * duplicate-name error.
	 */
	private class CreateThemeResult {
		public boolean created;
		public boolean alreadyExists;
	}
	
	private class CreateThemeTask extends AsyncTask<String, Void, Platform.PlatformResult<CreateThemeResult>> {
		private ProgressDialogProvider progressDialog;
		private CreateNewThemeMonitorListener listener;
		
		public CreateThemeTask(ProgressDialogProvider progressDialog, CreateNewThemeMonitorListener listener) {
			this.progressDialog = progressDialog;
			this.listener = listener;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if(progressDialog != null)
				progressDialog.showBlockingProgressDialog();
		}

		@Override
		protected Platform.PlatformResult<CreateThemeResult> doInBackground(String... params) {
			Platform.PlatformResult<CreateThemeResult> result = null;

			String serviceUrl = ThemenMonitorManager.getTopicMonitorUrl();
			
			String themeName = null, themeKeywords = null;
			if(params != null && params.length >= 2) {
				themeName = params[0];
				themeKeywords = params[1];
			}
			
			String appId = Settings.get().getAppId();

			if(appId == null || appId.length() == 0)
				return null;
						
			HashMap<String, String> query = null;
			try {
				query = new HashMap<String, String>();
				query.put("action", "add");
				query.put("name", themeName);
				query.put("phrase", themeKeywords);
				query.put("appid", appId);
			}
			catch(Throwable t) {
				// A null URL is the signal that skips the request below.
				serviceUrl = null;
			}
			
			if(serviceUrl != null) {
				result = new Platform.PlatformResult<CreateThemeResult>();
			
				try {
					// Sent as a POST with the map as fields, unlike the other calls, which put
					// their values in the URL.
					HttpHelper.Response<String> response = HttpHelper.RequestPost(serviceUrl, query);
					
					if(!response.httpOK()) {
						result.comStatus = false;
						return result;
					}
					
					String content = response.getContent();
					JSONObject jsonObject = new JSONObject(content);
					result.result = new CreateThemeResult();
					String status = jsonObject.optString("status", null);
					String message = jsonObject.optString("errorMessage", null);
					if(status != null && status.equalsIgnoreCase("OK")) {
						/* Re-sync theme list after creating */
						Platform.PlatformResult<List<Theme>> remoteThemeUpdated = loadThemesFromServer();
						// Counted as created only when the reload worked and returned at least one
						// theme.
						if(remoteThemeUpdated != null && remoteThemeUpdated.comStatus && remoteThemeUpdated.result != null && remoteThemeUpdated.result.size() > 0) {
							result.result.created = true;
							result.result.alreadyExists = false;
						}
						else {
							result.result.created = false;
							result.result.alreadyExists = false;	
						}
					}
					else if(status != null && status.equalsIgnoreCase("ERROR") && message != null && message.contains("already exists")) {
						result.result.created = false;
						result.result.alreadyExists = true;
					}
					else {
						result.result.created = false;
						result.result.alreadyExists = false;
					}
				}
				catch(Throwable t) {
					result.comStatus = false;
					result.result = null;
				}
			}
			
			return result;
		}
		
		@Override
		protected void onPostExecute(Platform.PlatformResult<CreateThemeResult> result) {
			super.onPostExecute(result);
			if(progressDialog != null)
				progressDialog.hideBlockingProgressDialog();
			
			// The listener gets the server's answer only with a good comStatus and a non-null
			// result; every other case reports (false, false). List listeners are notified either
			// way.
			if(result != null && result.comStatus && result.result != null) {
				if(listener != null)
					listener.createThemeFinished(result.result.created, result.result.alreadyExists);
			}
			else if(listener != null)
				listener.createThemeFinished(false, false);
				
			notifyThemeListUpdated();
		}
	}
	
	/**
	 * Deletes each theme on the server in order; each confirmed theme is removed from the local
	 * list and the file at once. A non-OK status marks the result false and goes on; an HTTP
	 * failure or an exception stops the loop, and deletions already confirmed stay.
	 */
	private class RemoveThemesTask extends AsyncTask<Theme, Theme, Platform.PlatformResult<Boolean>> {
		private ProgressDialogProvider progressDialog;
		
		public RemoveThemesTask(ProgressDialogProvider progressDialog) {
			this.progressDialog = progressDialog;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if(progressDialog != null)
				progressDialog.showBlockingProgressDialog();
		}

		@Override
		protected Platform.PlatformResult<Boolean> doInBackground(Theme... themes) {
			Platform.PlatformResult<Boolean> result = null;

			String serviceUrl = ThemenMonitorManager.getTopicMonitorUrl();

			if(themes != null) {
				result = new Platform.PlatformResult<Boolean>();
				result.result = true;
				
				Theme theme;
				String queryString;
				
				for(int i = 0; i < themes.length; i ++) {
					theme = themes[i];
					
					queryString = String.format(Locale.GERMAN, "%s?action=del&folderId=%d", serviceUrl, theme.getThemeId());
				
					try {
						HttpHelper.Response<String> response = HttpHelper.RequestGet(queryString);
						if(!response.httpOK()) {
							result.comStatus = false;
							return result;
						}
						
						String content = response.getContent();
						JSONObject jsonObject = new JSONObject(content);
						String status = jsonObject.optString("status", null);
						if(status != null && status.equalsIgnoreCase("OK")) {
							publishProgress(theme);
						}
						else {
							result.result = false;
						}
					}
					catch(Throwable t) {
						result.comStatus = false;
						result.result = null;
						break;
					}
				}
			}
			
			return result;
		}
		
		@Override
		protected void onProgressUpdate(Theme... themes) {
			if(themes != null) {
				// Locks the manager because background tasks may be replacing or saving the same
				// list; the synchronized save below takes the same monitor again.
				synchronized(ThemenMonitorManager.this) {
					for(int i = 0; i < themes.length; i ++) {
						Theme theme = themes[i];
						// Removal uses Theme.equals, so a theme already replaced by a reload is
						// removed only if its replacement counts as equal.
						ThemenMonitorManager.this.themes.remove(theme);
					}
					
					saveThemesToFile();
				}
			}
		}
		
		@Override
		protected void onPostExecute(Platform.PlatformResult<Boolean> result) {
			super.onPostExecute(result);
			if(progressDialog != null)
				progressDialog.hideBlockingProgressDialog();
				
			notifyThemeListUpdated();
		}
	}
	
	/**
	 * Deletes the chosen articles of one theme in a single server call and removes them from the
	 * theme after the server confirms.
	 */
	private class RemoveArticlesTask extends AsyncTask<Void, Void, Platform.PlatformResult<Boolean>> {
		private Theme theme;
		private ProgressDialogProvider progressDialog;
		private Collection<Article> articles;
		
		public RemoveArticlesTask(Theme theme, Collection<Article> articles, ProgressDialogProvider progressDialog) {
			this.theme = theme;
			this.articles = articles;
			this.progressDialog = progressDialog;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if(progressDialog != null)
				progressDialog.showBlockingProgressDialog();
		}

		@Override
		protected Platform.PlatformResult<Boolean> doInBackground(Void... params) {
			Platform.PlatformResult<Boolean> result = null;

			String serviceUrl = ThemenMonitorManager.getTopicMonitorUrl();
			String appId = Settings.get().getAppId();

			if(appId == null || appId.length() == 0)
				return null;
			
			// With no app id, theme or articles, nothing is sent and null is returned;
			// onPostExecute still hides the dialog and reports the theme.
			if(articles == null || theme == null || articles.size() == 0)
				return null;
			
			// Ids are joined with commas and the last comma is cut: ids 11 and 12 give "11,12".
			String deleteIds = "";
			for(Article articleToDelete : articles)
				deleteIds += articleToDelete.getArticleId() + ",";
			
			if(deleteIds.length() > 0)
				deleteIds = deleteIds.substring(0, deleteIds.length() - 1);
			else return null;
			
			String queryString = null;
			try {
				queryString = String.format(Locale.GERMAN, "%s?action=delitem&folderId=%d&docId=%s", serviceUrl, theme.getThemeId(), deleteIds);
			}
			catch(Throwable t) {}
			
			if(queryString != null) {
				result = new Platform.PlatformResult<Boolean>();
				
				try {
					HttpHelper.Response<String> response = HttpHelper.RequestGet(queryString);
					if(!response.httpOK()) {
						result.comStatus = false;
						return result;
					}
					
					String content = response.getContent();
					JSONObject jsonObject = new JSONObject(content);
					String status = jsonObject.optString("status", null);
					
					if(status != null && status.equalsIgnoreCase("OK")) {
						result.result = true;
						// Only an OK status changes the local theme; any other answer leaves its
						// articles as they are.
						theme.removeArticles(articles);
					}
					else result.result = false;
				}
				catch(Throwable t) {
					result.comStatus = false;
					result.result = null;
				}
			}
			
			return result;
		}
		
		@Override
		protected void onPostExecute(Platform.PlatformResult<Boolean> result) {
			super.onPostExecute(result);
			if(progressDialog != null)
				progressDialog.hideBlockingProgressDialog();
				
			// The theme is reported done whether or not the deletion worked.
			notifyThemeUpdate(theme, true);
		}
	}
	
	/**
	 * Sends activate when active is true, or deactivate with the given date when active is false
	 * and a date is set. Uses the pending preference to avoid sending the same state twice at
	 * once.
	 */
	private class ActiveStateTask extends AsyncTask<Void, Void, Platform.PlatformResult<Boolean>> {
		private boolean active;
		private Date date;
		
		public ActiveStateTask(boolean activeState, Date date) {
			this.active = activeState;
			this.date = date;
		}

		@Override
		protected Platform.PlatformResult<Boolean> doInBackground(Void... params) {
			Platform.PlatformResult<Boolean> result = null;

			String serviceUrl = ThemenMonitorManager.getTopicMonitorUrl();
			String appId = Settings.get().getAppId();

			if(appId == null || appId.length() == 0)
				return null;
			
			String queryString = null;
			
			SharedPreferences pInfo = BaseApp.get()
					.getSharedPreferences("prefs", Context.MODE_PRIVATE);

			// Goes on when nothing is pending or the pending value differs from this request; a
			// request for the state already pending returns null at once. The flag is committed
			// before the network call so a second task started meanwhile sees it.
			if (!pInfo.contains("themenMonitorActivePending")
					|| pInfo
                    .getBoolean("themenMonitorActivePending", !active) != active) {
					SharedPreferences.Editor editor = pInfo.edit();
					editor.putBoolean("themenMonitorActivePending", active);
					editor.commit();
				} else
					return null;

			try {
				if(active)
					queryString = String.format(Locale.GERMAN, "%s?action=activate&appid=%s", serviceUrl, appId);
				else if(date != null) {
					// Dates are sent as "yyyy-MM-dd HH:mm:ss" text and then URL-encoded.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMAN);
					queryString = String.format(Locale.GERMAN, "%s?action=deactivate&appid=%s&date=%s", serviceUrl, appId, URLEncoder.encode(sdf.format(date), "UTF-8"));
				}
			}
			catch(Throwable t) {}
			
			// A false active with no date builds no query, so null is returned and the preferences
			// are left as they are.
			if(queryString != null) {
				result = new Platform.PlatformResult<Boolean>();
				
				try {
					HttpHelper.Response<String> response = HttpHelper.RequestGet(queryString);
					if(!response.httpOK()) {
						result.comStatus = false;
						return result;
					}
					
					String content = response.getContent();
					JSONObject jsonObject = new JSONObject(content);
					String status = jsonObject.optString("status", null);
					
					if(status != null && status.equalsIgnoreCase("OK"))
						result.result = true;
					else result.result = false;
				}
				catch(Exception e) {
					result.comStatus = false;
					result.result = null;
				}
			}
			
			return result;
		}
		
		@Override
		protected void onPostExecute(Platform.PlatformResult<Boolean> result) {
			super.onPostExecute(result);
			
			// A null result leaves both keys unchanged.
			if(result != null) {
				SharedPreferences pInfo = BaseApp.get()
						.getSharedPreferences("prefs", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = pInfo.edit();
				// The active state is saved only after a confirmed OK; the pending flag is cleared
				// on every non-null result so a later call can try again.
				if(result.comStatus && result.result != null && result.result)
					editor.putBoolean("themenMonitorActive", active);
				
				editor.remove("themenMonitorActivePending");
				editor.commit();
			}
		}
	}
}

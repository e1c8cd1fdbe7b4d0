/*
 * Runs an article search in the background. performArticleSearch starts a task that posts the
 * phrase and optional filters to a search URL, turns the returned JSON array into Article objects,
 * filters and trims them, and hands the list to a listener on the main thread. The URL and
 * application id come from the app's main JSON when it is loaded, and otherwise from the static
 * values stored by setupSearchManagerFromReader, which also sets an optional document id that
 * restricts results. init must be called before get returns an instance.
 */
package com.obnomex.baseapp.xmlfeatures;

import android.os.AsyncTask;

import com.obnomex.baseapp.base.BaseApp;
import com.obnomex.p4p.App;
import com.obnomex.p4p.Platform;
import com.obnomex.util.HttpHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Manager for searching for articles/content
 * Currently the search is very simple and works for articles only
 */
public class SearchManager {

	private static SearchManager instance = null;
	protected static String mSearchUrl;
	protected static String mAppId;
	/**
	 * -1 means no restriction; any value above -1 keeps only the articles of that document in
	 * every search.
	 */
	protected static int mDocumentId = -1;

	private SearchManager(){
		
	}
	
	/**
	 * Returns null until init has been called.
	 */
	public static SearchManager get() {
		return instance;
	}
	
	public static void init() {
		instance = new SearchManager();
	}
	
	public interface SearchManagerListener {
		void searchFinished(String phrase, List<Article> resultList);
	}
	
	private class ArticleSearchTask extends AsyncTask<Void, Object, Platform.PlatformResult<List<Article>>> {
		
		private SearchManagerListener listener;
		private String phrase;
		private String pdfPlaceId;
		private String category;

		public ArticleSearchTask(SearchManagerListener listener, String phrase, String pdfPlaceId, String category) {
			this.listener = listener;
			this.phrase = phrase;
			this.pdfPlaceId = pdfPlaceId;
			this.category = category;
		}

		@Override
		protected Platform.PlatformResult<List<Article>> doInBackground(Void... voids) {
			String rawUrl = null;
			// Falls back to the reader-supplied URL only when the app state or its main JSON is
			// missing; if the GlobalSearch lookup yields null, no request is sent.
			if (App.get() != null && App.get().getState() != null && App.get().getState().getMainJSON() != null) {
				rawUrl = App.get().getState().getMainJSON().getParameters().get("GlobalSearch");
			} else {
				rawUrl = mSearchUrl;
			}
			
			Map<String, String> params = null;
			try {
				params = new HashMap<String, String>();
				// The empty-string prefix turns the id into a String whatever its type, so a null
				// id is sent as the text "null".
				params.put("application_id", "" + ((App.get() != null && App.get().getState() != null && App.get().getState().getMainJSON() != null) ? App.get().getState().getMainJSON().getAppId() : mAppId));
				params.put("format", "obnomex");
				params.put("phrase", phrase);
				params.put("limit", Integer.toString(500)); // max. number of articles returned
				if (pdfPlaceId != null && pdfPlaceId.length() > 0)
					params.put("pdf_place_id", pdfPlaceId);
				if (category != null && category.length() > 0)
					params.put("category", category);
			} catch (Throwable e) {
				// Any failure while building the parameters nulls both values, which skips the
				// request and makes onPostExecute report an empty list.
				rawUrl = null;
				params = null;
			}
			
			
			// Stays null when no request is made; onPostExecute treats this the same as a failed
			// request.
			Platform.PlatformResult<List<Article>> result = null;
			if (rawUrl != null && params != null) {
				result = new Platform.PlatformResult<List<Article>>();
				
				try {
					HttpHelper.Response<String> response = HttpHelper.RequestPost(rawUrl, params);
					if (response.httpOK()) {
						String content = response.getContent();
						// The body must be a top-level JSON array; anything else throws and is
						// handled by the catch below.
						JSONArray data = new JSONArray(content);
						
						result.result = new ArrayList<Article>();
						
						List<Article> articlesToIncrement = new ArrayList<Article>();
						
						int document_id, page, document_group_id;
						String article_id;
						JSONObject dataItem;
						for (int i = 0;i < data.length();i++) {
							dataItem = data.getJSONObject(i);
							// Missing fields fall back to -1 (or "-1" for article_id), so an item
							// with none of them still becomes an Article.
							document_id = dataItem.optInt("document_id", -1);
							article_id = dataItem.optString("article_id", "-1");
							page = dataItem.optInt("page", -1);
							document_group_id = dataItem.optInt("pdf_place_id", -1);
							Article a = new Article(article_id, document_id, page);
							a.setDocumentGroupId(document_group_id);
							// Resolves the article's PDF document ahead of the filtering below;
							// the return value is discarded.
							prepareArticlePdf(a);
							
							result.result.add(a);
						}
						
						// pre-process list if needed
						if (mDocumentId > -1) {
							// With a document id set, only that document's articles are kept;
							// otherwise the list goes through the app's general processing.
							result.result = BaseApp.get().processArticlesListOnlyForDoc(result.result, mDocumentId);
						} else {
							result.result = BaseApp.get().processArticlesList(result.result);
						}
						
						
						// limit to max. 500 articles
						if (result.result.size() > 500) {
							// subList gives a view of the first 500 entries, e.g. 620 processed
							// articles become 500.
							result.result = result.result.subList(0, 500);
						}
						
						// cache invalid articles
						for (int j = 0;j < result.result.size();j++) {
							Article tmpArt = result.result.get(j);
							// Articles that ArticleManager reports as invalid are collected and
							// passed in one batch to updateArticles.
							if (ArticleManager.get().isArticleValid(tmpArt, false) == false) {
								articlesToIncrement.add(tmpArt);
							}						
						}
						ArticleManager.get().updateArticles(articlesToIncrement, false); 
					} else {
						result.comStatus = false;
					}
				} catch (Exception e) {
					// On a network or JSON error the result is marked failed and its list dropped,
					// so the listener gets an empty list.
					result.comStatus = false;
					result.result = null;
				}
			}
			
			return result;
		}
		
		@Override
		protected void onPostExecute(Platform.PlatformResult<List<Article>> result) {
			super.onPostExecute(result);
			
			// Whenever a listener is set it receives a non-null list, so a failed search looks the
			// same as one with no hits.
			if (listener != null) {
				if (result != null && result.result != null) {
					listener.searchFinished(phrase, result.result);
				}
				else {
					listener.searchFinished(phrase, new ArrayList<Article>());
				}
			}
		}
	}

	/**
	 * start searching for an article. The listener receives the found articles,
	 * or an empty list if the search failed.
	 * @param phrase
	 * @param listener
	 */
	public void performArticleSearch(String phrase, SearchManagerListener listener, String pdfPlaceId, String category) {
		ArticleSearchTask task = new ArticleSearchTask(listener, phrase, pdfPlaceId, category);
		
		// The thread pool executor lets several searches run in parallel instead of queueing on
		// AsyncTask's serial executor.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * The URL and app id are used only when the app's main JSON is unavailable; docId filters
	 * results in every search.
	 */
	public void setupSearchManagerFromReader(String updateUrl, String appId, int docId) {
		mSearchUrl = updateUrl;
		mAppId = appId;
		mDocumentId = docId;
	}


	private void prepareArticlePdf(Article tmpArt) {

		tmpArt.getPdfDocument();
	}
}

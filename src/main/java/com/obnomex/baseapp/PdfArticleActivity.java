/*
 * Shows a pager of PDF articles with a share button, a bookmark toggle and a slide-in side menu
 * for browsing resorts and searching articles. The static show* launchers put extras on an intent
 * that choose which article set to open, and decodeCustomArticleJsonList reads those same extras
 * when the activity starts to build the pager list. onCreateSpec wires the toolbar buttons and,
 * outside bookmark mode, unlocks the drawer and adds SideMenuFragment, whose clicks call
 * reloadMenuArticles and closeMenu on the host. Bookmark state moves through AsyncTasks that call
 * CloudBookmarksManager, keyed by the pager index in mSelectedArticleIdx. Static fields carry the
 * menu selection from one instance to the next.
 */
package com.obnomex.baseapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.baseapp.base.BaseApp;
import com.obnomex.baseapp.events.EventHasMerk;
import com.obnomex.baseapp.events.EventPdfArticleChanged;
import com.obnomex.baseapp.logic.BatchManager;
import com.obnomex.baseapp.logic.LocalArticleSearchManager;
import com.obnomex.baseapp.logic.TSPPopupRatingManager;
import com.obnomex.baseapp.logic.TrackingWrapper;
import com.obnomex.baseapp.utils.AppUtils;
import com.obnomex.baseapp.utils.ShareArticleUtils;
import com.obnomex.baseapp.view.BaseRecyclerAdapter;
import com.obnomex.baseapp.view.BaseViewHolder;
import com.obnomex.baseapp.xmlfeatures.Article;
import com.obnomex.baseapp.xmlfeatures.ArticleManager;
import com.obnomex.baseapp.xmlfeatures.IMerkzettellInterface;
import com.obnomex.baseapp.xmlfeatures.MerkzettelService;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.C;
import com.obnomex.p4p.Settings;
import com.obnomex.p4p.cloud.CloudBookmarksManager;
import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.pdf.PdfArticleViewActivity;
import com.obnomex.pdf.PdfReader;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.PdfReaderBaseActivity;
import com.obnomex.util.ShareUtil;
import com.obnomex.util.TextUtils;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Activity to perform article view 
 *
 */
public class PdfArticleActivity extends PdfArticleViewActivity implements ShareArticleUtils.ShareArticleTokenGeneratorListener, EvReceiver {
	// ===============================
	// | 		CONSTANTS		   |
	// ===============================
	public static final String TAG = PdfArticleActivity.class.getSimpleName();
	/**
	 * Intent extra keys: the static show* launchers write them and decodeCustomArticleJsonList
	 * reads them back in the new instance.
	 */
	public static final String EXTRA_RESORT_NAME = "extraResortName";
	public static final String EXTRA_MERK_ARTICLES_LIST = "extraMerkArticlesList";
	public static final String EXTRA_ALL_ARTICLES = "extraAllArticles";
	public static final String EXTRA_ARTICLE_SEARCH_RESULT = "extraArticleSearchResult";
	public static final String EXTRA_ARTICLE_SEARCH_RESULT_IDX = "extraArticleSearchResultIdx";
	public static final String EXTRA_ARTICLE_BOOKMARKMODE = "extraArticleBookmarkMode";

	// ===============================
	// | 		VARIABLES		   |
	// ===============================

	protected String        mResortName;
	/**
	 * Copied from PdfActivity.get() in onCreateSpec outside bookmark mode;
	 * SideMenuFragment.setupResortMenu falls back to it when the fragment was created without
	 * resorts.
	 */
	protected List<PdfActivity.Resort> mResorts;
	/**
	 * Non-null only when the intent brought bookmark articles, as a parcelable list or a file. The
	 * three bookmark tasks use it to decide whether index idx is read from this list or built from
	 * the current reader issue.
	 */
	protected List<Article> mBookmarksList;
	protected String mBurgerTitle, mBurgerDate;

	/**
	 * Static, so the values outlive one activity instance. reloadMenuArticles turns the mode on
	 * and stores the list and index; onBackPressed turns it off when it leaves the screen;
	 * onCreateSpec replays the stored list and index so a new instance lands on the same menu
	 * article.
	 */
	protected static boolean sMenuArticlesMode = false;
	protected static List<PdfMedia.PdfArticleJson> sMenuArticles = new ArrayList<PdfMedia.PdfArticleJson>();
	protected static int sMenuArticleIndex = 0;
	/**
	 * Written by openMenu and closeMenu; isMenuOpen asks the DrawerLayout directly and does not
	 * read this flag.
	 */
	protected static boolean sIsDrawerOpen = false;

	protected View mMenuBtn;
	protected View mMenuBtnSeparator;
	protected View mDrawerFragmentContainer;
	protected DrawerLayout mDrawerLayout;
	protected View mFontMaxBtn;

	protected View mShareArticleBtn;
	protected TextView mMerkBtn;
	/**
	 * Loaded in onCreateSpec; the onPostExecute of each bookmark task chooses between these two
	 * labels from its Boolean result.
	 */
	protected String mUnBookmarkStr;
	protected String mBookmarkStr;


	/**
	 * Kept for loadSideMenu, which adds a new SideMenuFragment only when this is null, that is on
	 * a fresh start rather than a recreation.
	 */
	protected Bundle mLastSavedInstanceState;
	/**
	 * Holds only the PdfArticleJson items of mArticles, in order; reloadMenuArticles looks up the
	 * pager index of a menu article in this list.
	 */
	protected List<PdfMedia.PdfArticleJson> mArticlesJson;
	/**
	 * Filled from the "extra_article_share_url" extra in readPropertiesFromIntent and written back
	 * by writePropertiesToIntent; shareArticle hands it to generateShareWebReaderArticleUrl, null
	 * when the extra is absent.
	 */
	protected String mShareBaseUrl = null;

	// ===============================
	// | 		LISTENERS		   |
	// ===============================

	protected final ServiceConnection mServiceConn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName , IBinder iBinder) {
			// Once the service is bound the bookmark button state is queried again through
			// updateCurrentMerkBtnState.
			mMerkzettellInterface = IMerkzettellInterface.Stub.asInterface(iBinder);
			updateCurrentMerkBtnState();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Cleared so that connectMerkService binds again on the next onStart.
			mMerkzettellInterface = null;
		}
	};

	/**
	 * One listener serves all three toolbar buttons and dispatches by view identity; any other
	 * view is ignored.
	 */
	protected final View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(v == mShareArticleBtn) {
				shareArticle();

			} else if(v == mMerkBtn) {
				bookmarkArticle();

			} else if(v == mMenuBtn) {
				openMenu();
			}

		}
	};

	protected final DrawerLayout.DrawerListener mMenuDrawerListener = new DrawerLayout.SimpleDrawerListener() {
		@Override
		public void onDrawerClosed(@NonNull View drawerView) {
			// The side menu holds a search field, so the soft keyboard it opened is hidden once
			// the drawer has closed.
			AppUtils.hideKeyboard(PdfArticleActivity.this , drawerView);
		}
	};

	/**
	 * Set only through mServiceConn and cleared in disconnectMerkService; connectMerkService binds
	 * only while it is null.
	 */
	IMerkzettellInterface mMerkzettellInterface;

	// ===============================
	// | 		PUBLIC METHODS	   |
	// ===============================

	public static boolean showArticles(Activity dialogRefActivity , int selectedArticleIdx ,
									   PdfMedia pdfMedia) {
		// Opens the configured article-view class over every article: EXTRA_ALL_ARTICLES makes
		// decodeCustomArticleJsonList fill the list from PdfActivity.get().getArticlesAll().
		// Returns false when no class is configured or anything throws, and true once the activity
		// has been started.
		try {
			if(PdfReader.get().getArticleViewActivityClass() == null) {
				return false;
			}
			// The session counter is corrected on the way in; onBackPressed and layoutOnBackBtn
			// call blockAppSessionCounter on the way out.
			TSPPopupRatingManager.INSTANCE.correctAppSessionCounter();
			Intent  i = new Intent(dialogRefActivity , PdfReader.get().getArticleViewActivityClass());
			i.putExtra("pdfSelectedMediaIdx" , selectedArticleIdx);
			// Without this flag decodeCustomArticleJsonList returns false at once and none of the
			// other extras are read.
			i.putExtra("CustomSetOfArticles" , true);
			i.putExtra(PdfArticleActivity.EXTRA_ALL_ARTICLES , true);
			i.putExtra("pdfMediaDirPath" , pdfMedia.getMediaDir().getAbsolutePath());

			dialogRefActivity.startActivity(i);
			dialogRefActivity.overridePendingTransition(R.anim.pdf_av_show_in , R.anim.pdf_av_show_out);
		} catch(Throwable t) {
			Log.e("PDF" , "Error launching article" , t);
			return false;
		}
		return true;
	}

	public static boolean showBookmarkArticles(Activity dialogRefActivity , List<Article> articles ,
											   int selectedArticleIdx) {
		// Starts the view in bookmark mode. Fewer than 50 articles travel as a parcelable extra;
		// 50 or more are written by ArticleManager to a file named "avargs" and only its path is
		// passed, for example 49 articles go in the intent and 50 go to the file. A null file
		// makes the call return false.
		try {
			if(PdfReader.get().getArticleViewActivityClass() == null) {
				return false;
			}
			Intent i = new Intent(dialogRefActivity , PdfReader.get().getArticleViewActivityClass());
			i.putExtra("CustomSetOfArticles" , true);

			if(articles.size() < 50) {
				i.putParcelableArrayListExtra(EXTRA_MERK_ARTICLES_LIST ,
						new ArrayList<Article>(resolveArticleImages(articles)));

			} else {
				File file = ArticleManager.get().serializeArticlesToFile(
						resolveArticleImages(articles) , "avargs");

				if(file == null) {
					return false;
				}
				i.putExtra("CustomSetOfArticlesFilePath" , file.getAbsolutePath());
			}

			// Bookmark mode makes onCreateSpec call showMenu(false), which locks the drawer closed
			// and hides the menu button.
			i.putExtra(EXTRA_ARTICLE_BOOKMARKMODE , true);
			i.putExtra("pdfSelectedMediaIdx" , selectedArticleIdx);
			i.putExtra("PDF_FILE_PATH" , PdfReader.getArticleViewHtmlTemplateDir().getAbsolutePath());
			i.putExtra("pdfMediaDirPath" ,
					new File(App.get().getBaseStorageDir() , ".zips").getAbsolutePath());

			i.putExtra("killProcessOnExit", true);

			// The share base URL is taken from the "shareArtBaseUrl" parameter only when the app
			// state, its main JSON and the parameter are all present; readPropertiesFromIntent
			// then loads it into mShareBaseUrl.
			if(App.get().getState() != null && App.get().getState().getMainJSON() != null) {
				String url = App.get().getState().getMainJSON().getParameter("shareArtBaseUrl");
				if(url != null) {
					i.putExtra("extra_article_share_url" , url);
				}
			}
			dialogRefActivity.startActivity(i);
			dialogRefActivity.overridePendingTransition(R.anim.pdf_av_show_in , R.anim.pdf_av_show_out);
		} catch(Throwable t) {
			return false;
		}
		return true;
	}

	public static boolean showResortArticles(Activity dialogRefActivity , String resortName,
											 int selectedIdx , PdfMedia pdfMedia) {
		// Passes the resort name; decodeCustomArticleJsonList matches it case-insensitively
		// against PdfActivity's resorts and shows that resort's articles.
		try {
			if(PdfReader.get().getArticleViewActivityClass() == null) {
				return false;
			}

			Intent  intent = new Intent(dialogRefActivity , PdfReader.get().getArticleViewActivityClass());
			intent.putExtra("pdfSelectedMediaIdx" , selectedIdx);
			intent.putExtra(EXTRA_RESORT_NAME , resortName);
			intent.putExtra("CustomSetOfArticles" , true);
			intent.putExtra("pdfMediaDirPath" , pdfMedia.getMediaDir().getAbsolutePath());

			dialogRefActivity.startActivity(intent);
			dialogRefActivity.overridePendingTransition(R.anim.pdf_av_show_in , R.anim.pdf_av_show_out);
		} catch(Throwable t) {
			Log.e("PDF" , "Error launching article" , t);
			return false;
		}
		return true;
	}

	public static boolean showSearchResultArticles(Activity dialogRefActivity , int selectedIdx ,
											 PdfMedia pdfMedia) {
		try {
			if(PdfReader.get().getArticleViewActivityClass() == null) {
				return false;
			}

			Intent  intent = new Intent(dialogRefActivity , PdfReader.get().getArticleViewActivityClass());
			// The search index selects one entry of PdfActivity.get().getArticleSearchResult();
			// the decoded list then holds that single article, which is why the pager index is 0.
			intent.putExtra(EXTRA_ARTICLE_SEARCH_RESULT_IDX , selectedIdx);
			intent.putExtra("pdfSelectedMediaIdx" , 0);
			intent.putExtra(EXTRA_ARTICLE_SEARCH_RESULT , true);
			intent.putExtra("CustomSetOfArticles" , true);
			intent.putExtra("pdfMediaDirPath" , pdfMedia.getMediaDir().getAbsolutePath());

			dialogRefActivity.startActivity(intent);
			dialogRefActivity.overridePendingTransition(R.anim.pdf_av_show_in , R.anim.pdf_av_show_out);
		} catch(Throwable t) {
			Log.e("PDF" , "Error launching article" , t);
			return false;
		}
		return true;
	}

	/**
	 * @param articles - the list of Article objects whose 'image_1' parameter value should be
	 *                   examined
	 * @return - a copy of the list with 'image_1' set to the web link of the image, or to a
	 *           local path when there is no network
	 */
	private static List<Article> resolveArticleImages(List<Article> articles) {
		// Null or empty input yields a new empty list rather than null.
		if(articles == null || articles.isEmpty()) {
			return new ArrayList<Article>();
		}

		// A new list with the same Article references, so the caller's list is not resized; the
		// puts below write into each article's content JSON.
		articles = new ArrayList<Article>(articles);

		String imageName;
		for(Article article : articles) {
			if(article.getContent() == null) {
				continue;
			}
			imageName = article.getContent().optString("image_1" , "");

			// Names that are empty or already contain "http" are left alone. Otherwise, for
			// "pic.jpg", the value becomes getImageUrl() with network, or
			// "<pdfDocumentId>/pic.jpg" without it.
			if(imageName.isEmpty() || imageName.contains("http")) {
				continue;
			}
			try {
				if(Settings.hasNetwork()) {
					article.getContent().put("image_1" , article.getImageUrl());
				} else {
					article.getContent().put("image_1" , article.getPdfDocumentId() +
							"/" + imageName);
				}

			} catch(Exception e) {
				// A failing put leaves that article's value unchanged and the loop goes on with
				// the next one.
				continue;
			}
		}
		return articles;
	}

	@Override
	public void onBackPressed() {
		// With the drawer open the first back press only closes it; a later one clears the menu
		// mode, so the next instance does not replay the menu selection, and leaves.
		if(isMenuOpen()) {
			closeMenu();
		} else {
			sMenuArticlesMode = false;
			TSPPopupRatingManager.INSTANCE.blockAppSessionCounter();
			super.onBackPressed();
		}
	}

	protected String getShareSubject(PdfMedia.PdfArticleJson articleObj) {
		// Title used as the plain-text share subject; a null article, content or title gives "".
		if(articleObj == null || articleObj.getContent() == null) {
			return "";
		}
		String s = articleObj.getContent("title");
		return s == null ? "" : s;
	}

	protected String getShareBody(PdfMedia.PdfArticleJson articleObj) {
		// Body used as the plain-text share text, with the same "" fallback as getShareSubject.
		if(articleObj == null || articleObj.getContent() == null) {
			return "";
		}
		String s = articleObj.getContent("body");
		return s == null ? "" : s;
	}

	@Override
	protected void onCreateSpec(Bundle savedInstanceState) {
		// Six font-size steps, assigned before super.onCreateSpec so they are in place during that
		// call.
		mArticleJsonHtmlTemplateFontSizes = new String[] {
				"60%", "80%", "100%", "130%", "160%", "180%"
		};

		super.onCreateSpec(savedInstanceState);
		// Kept so that loadSideMenu can tell a fresh start from a recreation.
		mLastSavedInstanceState = savedInstanceState;

		mDrawerLayout = findViewById(R.id.pdf_reader_drawer_layout);
		mDrawerFragmentContainer =
				findViewById(R.id.pdfReaderMenuFragmentContainer);
		mDrawerLayout.setScrimColor(getResources().getColor(R.color.blackTransparent60));
		mDrawerLayout.addDrawerListener(mMenuDrawerListener);

		mFontMaxBtn = findViewById(R.id.pdfArticleFontMax);

		mMenuBtn = findViewById(R.id.pdfArticleTableOfContentButton);
		mMenuBtn.setOnClickListener(mOnClickListener);
		mMenuBtnSeparator = findViewById(R.id.pdfArticleTOCSeparator);

		mShareArticleBtn = findViewById(R.id.pdfArticleShare);
		mShareArticleBtn.setOnClickListener(mOnClickListener);

		mMerkBtn = findViewById(R.id.pdfArticleBookmark);
		mMerkBtn.setOnClickListener(mOnClickListener);

		mBookmarkStr = getResources().getString(R.string.pdf_article_bookmarks_label);
		mUnBookmarkStr = getResources().getString(R.string.pdf_article_bookmarks_unmark_label);

		// When mArticles is set, only its PdfArticleJson items are kept here, in the same order,
		// for the index lookups in reloadMenuArticles.
		if(mArticles != null) {
			mArticlesJson = new ArrayList<PdfMedia.PdfArticleJson>();
			for(PdfMedia.PdfMediaItem a  : mArticles) {
				if(!(a instanceof PdfMedia.PdfArticleJson)) {
					continue;
				}
				mArticlesJson.add((PdfMedia.PdfArticleJson) a);
			}
		}

		TrackingWrapper.INSTANCE.init(this);

		// Outside bookmark mode: the drawer is unlocked, resorts, title and date come from the
		// PdfActivity singleton, and the side menu is added before a stored menu selection is
		// replayed. In bookmark mode the drawer stays locked closed.
		if(!getIntent().getBooleanExtra(EXTRA_ARTICLE_BOOKMARKMODE, false)) {
			showMenu(true);

			mResorts = PdfActivity.get().getResorts();
			mBurgerTitle = PdfActivity.get().getBurgerTitle();
			mBurgerDate = PdfActivity.get().getBurgerDate();

			loadSideMenu();

			if(sMenuArticlesMode) {
				reloadMenuArticles(sMenuArticles, sMenuArticleIndex);
			}

		} else {
			showMenu(false);
		}
	}

	@Override
	protected boolean decodeCustomArticleJsonList(List<PdfMedia.PdfMediaItem> articleJsonList, Intent intent) {
		// Checks run in order: all articles, one search result, a named resort, a parcelable
		// bookmark list, a bookmark file; the first that matches fills the list. Returns false
		// when the intent has no custom set, the resort list is empty, or no source matches.
		if(!intent.getBooleanExtra("CustomSetOfArticles", false)) {
			return false;
		}

		if(intent.getBooleanExtra(EXTRA_ALL_ARTICLES, false)) {
			articleJsonList.addAll(PdfActivity.get().getArticlesAll());

		} else if(intent.getBooleanExtra(EXTRA_ARTICLE_SEARCH_RESULT, false)) {
			int idx = intent.getIntExtra(EXTRA_ARTICLE_SEARCH_RESULT_IDX, 0);
			// Adds one article; an index outside the search result list throws here.
			articleJsonList.add(PdfActivity.get().getArticleSearchResult().get(idx));

		} else {
			mResortName = intent.getStringExtra(EXTRA_RESORT_NAME);
			// A resort name with no match leaves the list empty but still returns true.
			if(mResortName != null && !mResortName.isEmpty()) {
				List<PdfActivity.Resort> resorts = PdfActivity.get().getResorts();
				if(resorts == null || resorts.size() == 0) {
					return false;
				}
				for(PdfActivity.Resort resort : resorts) {
					if(resort == null) {
						continue;
					}
					if(mResortName.equalsIgnoreCase(resort.getName())) {
						articleJsonList.addAll(resort.getResortArticles());
						break;
					}
				}

			} else {
				if(intent.hasExtra(EXTRA_MERK_ARTICLES_LIST)) {
					// Each Article becomes a PdfArticleJson through getPdfMedia(), so pager index
					// i maps to mBookmarksList.get(i) in the bookmark tasks.
					mBookmarksList = intent.getParcelableArrayListExtra(EXTRA_MERK_ARTICLES_LIST);

					for(Article a : mBookmarksList) {
						articleJsonList.add(getPdfMedia().createPdfArticleJson(a.getJSONObject() , a.getArticleId()));
					}
				} else if(intent.hasExtra("CustomSetOfArticlesFilePath")) {
					mBookmarksList = new ArrayList<Article>();

					FileInputStream fis = null;
					DataInputStream dis = null;
					try {
						File fe = new File(intent.getStringExtra("CustomSetOfArticlesFilePath"));
						fis = new FileInputStream(fe);
						dis = new DataInputStream(fis);
						// The file starts with an int count followed by count Article records read
						// by the Article(DataInputStream) constructor; a record whose read throws
						// is skipped and the loop goes on.
						int count = dis.readInt();
						for(int i = 0; i < count; i++) {
							try {
								Article a = new Article(dis);
								mBookmarksList.add(a);
								articleJsonList.add(getPdfMedia().createPdfArticleJson(a.getJSONObject() , a.getArticleId()));
							} catch(Throwable t) {

							}
						}
						fis.close();
						dis.close();
					} catch(Throwable t) {
						t.printStackTrace();
					} finally {
						try {
							fis.close();
							dis.close();
						} catch(Throwable t) {
						}
					}

				} else {
					return false;
				}
			}
		}
		return true;
	}

	protected void connectMerkService() {
		// Binds only when no interface is held; onStart calls this and onStop unbinds.
		if(mMerkzettellInterface == null) {
			Intent intent = new Intent(this , MerkzettelService.class);
			bindService(intent, mServiceConn , Context.BIND_AUTO_CREATE);
		}
	}

	protected void disconnectMerkService() {
		// unbindService throws when nothing is bound; that is ignored and the interface is cleared
		// either way.
		try {
			unbindService(mServiceConn);
		} catch(Throwable ignored) {

		}
		mMerkzettellInterface = null;
	}

	public boolean canHandleUIEvent() {
		// Events that arrive after the activity is finishing or destroyed are refused.
		return !isDestroyed() && !isFinishing();
	}

	@Override
	public boolean uiEvent(String eventName, Object data) {
		// Handles "evBookmarksUpdated", which onResume registers for, by querying the button state
		// again; returns false once the activity can no longer take UI events.
		if(!canHandleUIEvent()) {
			return false;
		}
		if(eventName.equals("evBookmarksUpdated")) {
			updateCurrentMerkBtnState();
		}
		return true;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The service is bound here and unbound in onStop, so the two stay paired per visible
		// period.
		connectMerkService();
		BatchManager.INSTANCE.onStart();
	}

	@Override
	protected void onPause() {
		TSPPopupRatingManager.INSTANCE.onApplicationPause(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered on every resume so bookmark changes made elsewhere update the button.
		EV.register("evBookmarksUpdated" , this);

		// A second state query runs 500 ms after resume, on the button's message queue.
		mMerkBtn.postDelayed(new Runnable() {
			@Override
			public void run() {
				updateCurrentMerkBtnState();
			}
		} , 500);
		TSPPopupRatingManager.INSTANCE.onApplicationResume(this);

		// The current page is posted on resume as well as on each page change.
		sendEventWithCurrentPage();
	}

	@Override
	protected void onStop() {
		disconnectMerkService();
		BatchManager.INSTANCE.onStop();
		super.onStop();
	}

	@Override
	public void onPageSelected(int position) {
		// The index is stored before super.onPageSelected, so the superclass and the bookmark
		// query below both use the new page.
		mSelectedArticleIdx = position;
		super.onPageSelected(position);

		updateCurrentMerkBtnState();
		sendEventWithCurrentPage();
	}

	@Override
	public void onArticleUrlIsReady(String url) {
		// Reached after shareArticle asks for a share URL: the blocking progress shown there is
		// hidden, and a null URL falls back to plain-text sharing of title and body.
		hideBlockingProgress();
		PdfMedia.PdfMediaItem media = getArticles().get(mSelectedArticleIdx);
		if(!(media instanceof PdfMedia.PdfArticleJson)) {
			return;
		}
		PdfMedia.PdfArticleJson artJso = (PdfMedia.PdfArticleJson) media;

		if(url == null) {
			// no share url available, share the plain text instead
			ShareUtil.shareText(this, getShareSubject(artJso), getShareBody(artJso));
			return;
		}
		ShareArticleUtils.shareArticle(this, artJso, url);
	}

	/**
	 * Adds a cloud bookmark for pager index integers[0] on a background thread. Without a bookmark
	 * list the Article is built from the pager item and the reader's issue and group ids;
	 * otherwise it is the list entry and its own group id. Returns false when cloud bookmarks are
	 * off or anything throws.
	 */
	class AddBookmarkTask extends AsyncTask<Integer, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Integer... integers) {
			try {
				if(!C.USES_CLOUD_BOOKMARKS) {
					return false;
				}

				int idx = integers[0];
				Article a ;
				int documentGroupId;

				if(mBookmarksList == null) {
					PdfMedia.PdfArticleJson a1 = (PdfMedia.PdfArticleJson) getArticles().get(idx);
					PdfReaderBaseActivity r = PdfReaderActivity.get();
					long documentTimeMilis = 0;
					if(r.getPdfReleaseDate() != null) {
						documentTimeMilis = r.getPdfReleaseDate().getTime();
					}
					documentGroupId = r.getPdfGroupId();
					int documentId = r.getPdfIssueId();
					a = new Article(a1 , documentId);

				} else {
					a = mBookmarksList.get(idx);
					long ms = a.getTime();
					documentGroupId = a.getDocumentGroupId();
				}
				CloudBookmarksManager.get().setAvBookmark(documentGroupId ,
						a.getPdfDocumentId() ,
						a.getArticleId());

				// A tracking event carries the article's "resort" content after a successful add.
				BatchManager.INSTANCE.trackEvent("saved_article_online_epaper", a.getContent("resort"));
				return true;
			}catch(Throwable t) {
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean hasBookmark) {
			// The activity may lose its button reference before the task ends, so a null button
			// stops the update.
			if(mMerkBtn == null) {
				return;
			}
			mMerkBtn.setActivated(hasBookmark);
			if(hasBookmark) {
				mMerkBtn.setText(mUnBookmarkStr);
			} else {
				mMerkBtn.setText(mBookmarkStr);
			}
		}
	}

	class RemoveBookmarkTask extends AsyncTask<Integer, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Integer... integers) {
			if(!C.USES_CLOUD_BOOKMARKS) {
				return false;
			}
			try {
				int idx = integers[0];
				Article a;
				int documentGroupId;

				if(mBookmarksList == null) {
					PdfReaderBaseActivity r = PdfReaderActivity.get();
					int pid = r.getPdfIssueId();
					documentGroupId = r.getPdfGroupId();
					a = new Article((PdfMedia.PdfArticleJson) getArticles().get(idx), pid);

				} else {
					a = mBookmarksList.get(idx);
					documentGroupId = a.getDocumentGroupId();
				}
				CloudBookmarksManager.get().unsetAvBookmark(documentGroupId ,
						a.getPdfDocumentId() , a.getArticleId());

				return true;
			}catch( Throwable t) {
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean hasBookmark) {
			if(mMerkBtn == null) {
				return;
			}
			mMerkBtn.setActivated(hasBookmark);
			if(hasBookmark) {
				mMerkBtn.setText(mUnBookmarkStr);
			} else {
				mMerkBtn.setText(mBookmarkStr);
			}
		}
	}

	class BookmarkStateTask extends AsyncTask<Integer, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Integer... integers) {
			if(!C.USES_CLOUD_BOOKMARKS) {
				return false;
			}
			try {
				int idx = integers[0];
				Article a;
				int docGroupId , docMainId;

				if(mBookmarksList == null) {
					a = new Article((PdfMedia.PdfArticleJson) getArticles().get(idx) , PdfReaderActivity.get().getPdfIssueId());
					docGroupId = getPdfGroupId();
					docMainId = a.getPdfDocumentId();

				} else {
					a = mBookmarksList.get(idx);
					docGroupId = a.getDocumentGroupId();
					docMainId = a.getPdfDocumentId();
				}
				return CloudBookmarksManager.get().hasAvBookmark(docGroupId , docMainId ,
						a.getArticleId());

			}catch( Throwable t) {
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean hasBookmark) {
			mMerkBtn.setActivated(hasBookmark);
			if(hasBookmark) {
				mMerkBtn.setText(mUnBookmarkStr);
			} else {
				mMerkBtn.setText(mBookmarkStr);
			}
		}
	}

	protected void loadSideMenu() {
		try {
			// Only a fresh start adds the fragment; SideMenuFragment calls
			// setRetainInstance(true), so after recreation the existing instance is kept.
			// commitAllowingStateLoss lets the commit run even after state was saved, and
			// exceptions are swallowed.
			if(mLastSavedInstanceState == null) {
				SideMenuFragment fragment = SideMenuFragment.newInstance(getPdfGroupId(),
						getPdfIssueId(),
						mBurgerTitle, mBurgerDate, mResorts);
				FragmentTransaction t = getSupportFragmentManager().beginTransaction();
				t.replace(R.id.pdfReaderMenuFragmentContainer,
						fragment);
				t.commitAllowingStateLoss();
			}
		} catch(Exception e) {
		}
	}

	public IMerkzettellInterface getMerkzettellInterface() {
		return mMerkzettellInterface;
	}

	protected void bookmarkArticle() {
		// The button is flipped at once, before the background task finishes and its onPostExecute
		// sets the final state. Only adding is tracked.
		int idx = mSelectedArticleIdx;

		if(mMerkBtn.isActivated()) {
			mMerkBtn.setActivated(false);
			new RemoveBookmarkTask().execute(idx);

		} else {
			mMerkBtn.setActivated(true);
			new AddBookmarkTask().execute(idx);
			trackArticleBookmark();
		}
	}

	protected void trackArticleBookmark() {
		// The event value is the title in lower case with spaces turned into underscores, e.g.
		// "Local News" gives "local_news"; non-JSON items and missing titles send nothing.
		PdfMedia.PdfMediaItem media = getArticles().get(mSelectedArticleIdx);
		PdfMedia.PdfArticleJson artJso;
		if(!(media instanceof PdfMedia.PdfArticleJson)) {
			return;
		}
		artJso = (PdfMedia.PdfArticleJson) media;

		if(artJso == null || artJso.getContent() == null) {
			return;
		}
		String articleTitle = artJso.getContent("title");

		if(articleTitle == null) {
			return;
		}
		TrackingWrapper.INSTANCE.logEvent("epaper_article_bookmark",
				articleTitle.toLowerCase().replace(" ", "_"));
	}

	/**
	 * Opens side menu by sliding from its right side
	 */
	protected void openMenu() {
		// No-op when the layout is missing; the drawer slides in from the end edge, the edge the
		// layout also locks and unlocks.
		if(mDrawerLayout == null) {
			return;
		}
		sIsDrawerOpen = true;
		mDrawerLayout.openDrawer(Gravity.END);

	}

	/**
	 * Close side menu by sliding right
	 */
	protected void closeMenu() {
		if(mDrawerLayout == null) {
			return;
		}
		sIsDrawerOpen = false;
		mDrawerLayout.closeDrawer(Gravity.END);

	}

	@Override
	public void layoutOnIncFontSize(View v) {
		// Each font change is tracked after the superclass has applied it.
		super.layoutOnIncFontSize(v);
		TrackingWrapper.INSTANCE.logEvent("epaper_article_change_fontsize", "larger");
	}

	@Override
	public void layoutOnDecFontSize(View v) {
		super.layoutOnDecFontSize(v);
		TrackingWrapper.INSTANCE.logEvent("epaper_article_change_fontsize", "smaller");
	}

	@Override
	public void layoutOnBackBtn(View v) {
		// The session counter is blocked before the superclass handles the back button, matching
		// onBackPressed.
		TSPPopupRatingManager.INSTANCE.blockAppSessionCounter();
		super.layoutOnBackBtn(v);
	}

	protected boolean isMenuOpen() {
		// Asks the DrawerLayout itself for the end-edge drawer, so it reflects swipes as well as
		// button opens.
		if(mDrawerLayout == null) {
			return false;
		}
		return mDrawerLayout.isDrawerOpen(Gravity.END);
	}

	protected void updateCurrentMerkBtnState() {
		try {
			// The state query starts on the current index; any exception thrown while starting the
			// task is swallowed.
			new BookmarkStateTask().execute(mSelectedArticleIdx);
		} catch(Exception e){

		}
	}


	public void reloadMenuArticles(List<PdfMedia.PdfArticleJson> articles, int idx) {
		// Ignores a null list or an index outside it, e.g. index 5 in a 5-item list. Otherwise it
		// moves the pager without animation to the article's position in mArticlesJson and stores
		// a copy of the list and the index in the static fields for later instances.
		if(articles == null) {
			return;
		}
		if(idx < 0 || idx >= articles.size()){
			return;
		}
		mSelectedArticleIdx = PdfActivity.getIndexInTheArticleList(mArticlesJson, articles.get(idx));
		mPager.setCurrentItem(mSelectedArticleIdx, false);
		sMenuArticlesMode = true;
		sMenuArticles = new ArrayList<PdfMedia.PdfArticleJson>(articles);
		sMenuArticleIndex = idx;
	}

	protected void shareArticle() {
		// In token mode the document id is the article's own id unless it is -1, then
		// "document_id" from the item JSON if present, then getPdfIssueId(); e.g. own id -1 and
		// item "document_id" 42 gives 42. The article id is content "articleId", then item
		// "article_id", then "". The URL arrives later in onArticleUrlIsReady.
		PdfMedia.PdfMediaItem media = getArticles().get(mSelectedArticleIdx);
		PdfMedia.PdfArticleJson artJso;
		if(!(media instanceof PdfMedia.PdfArticleJson)) {
			return;
		}
		artJso = (PdfMedia.PdfArticleJson) media;

		if(BaseApp.get().usesShareTokenArticleGeneration()) {
            int docId = artJso.getDocumentId() != -1 ? artJso.getDocumentId() :
                artJso.getItemJsonObject().has("document_id") ?
                    artJso.getItemJsonObject().optInt("document_id" , -1) : getPdfIssueId();
			String articleId = artJso.getContent() == null ||
					artJso.getContent("articleId") == null ? "" : artJso.getContent("articleId");
			if((articleId == null || articleId.isEmpty())
					&& artJso.getItemJsonObject().has("article_id")) {
				articleId = artJso.getItemJsonObject().optString("article_id");
			}
			if(articleId == null) {
				articleId = "";
			}

			ShareArticleUtils.generateShareWebReaderArticleUrl(mShareBaseUrl, docId, articleId, null,
					this);
			showBlockingProgress(R.string.pdf_bookmark_adding);
		} else {
			ShareUtil.shareText(this, getShareSubject(artJso), getShareBody(artJso));
		}
		TrackingWrapper.INSTANCE.logEvent("epaper_article_share");
	}

	/**
	 * Showing unlocks the drawer, shows the menu button and separator and puts the max-font button
	 * left of the separator; hiding locks the drawer closed, removes both views and aligns the
	 * font button to the parent's right.
	 */
	protected void showMenu(boolean show) {
		if(show) {
			mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
			mMenuBtn.setVisibility(View.VISIBLE);
			mMenuBtnSeparator.setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mFontMaxBtn.getLayoutParams();
			params.addRule(RelativeLayout.LEFT_OF, R.id.pdfArticleTOCSeparator);
			mFontMaxBtn.setLayoutParams(params);

		} else {
			mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
			mMenuBtn.setVisibility(View.GONE);
			mMenuBtnSeparator.setVisibility(View.GONE);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mFontMaxBtn.getLayoutParams();
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			mFontMaxBtn.setLayoutParams(params);
		}
	}

	protected void sendEventWithCurrentPage() {
		// Page numbers count from 1 here and from 0 in the event, so page 3 posts 2; an index past
		// the list end posts nothing.
		if(mArticles != null && mSelectedArticleIdx < mArticles.size()) {
			EV.post(EventPdfArticleChanged.EV_NAME,
					new EventPdfArticleChanged(mArticles.get(mSelectedArticleIdx).getPageNo() - 1));
		}
	}

    @Override
    protected void readPropertiesFromIntent() {
        // An exception from the superclass read also skips reading the share URL, leaving it null.
        try {
            super.readPropertiesFromIntent();
            mShareBaseUrl = getIntent().getStringExtra("extra_article_share_url");
        } catch(Exception e) {

        }
    }

    @Override
    protected void writePropertiesToIntent(Intent intent) {
        super.writePropertiesToIntent(intent);
        // Mirrors readPropertiesFromIntent so the share URL survives a round trip through the
        // intent.
        intent.putExtra("extra_article_share_url", mShareBaseUrl);
    }

	// ===============================
	// | 		INNER CLASSES	   |
	// ===============================
	public static class TSPArticleFragment extends ArticleFragment {
		protected TextView mPageLabel;
		protected TextView mResortLabel;

		/**
		 * The page index comes from saved state when there is any, otherwise from the
		 * "fragmentIdxARG" argument. JavaScript is enabled while universal access from file URLs
		 * stays off, and setup() runs only after mWebView is assigned.
		 */
		@SuppressLint({"SetJavaScriptEnabled", "ObsoleteSdkInt"})
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
								 Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.fragment_tsp_pdf_article, container, false);
			if (savedInstanceState != null) {
				mIdx = savedInstanceState.getInt("fragmentIdxARG");
			} else {
				mIdx = getArguments().getInt("fragmentIdxARG");
			}
			mWebView = v.findViewById(R.id.pdf_article_fragment_webview);

            mWebView.getSettings().setJavaScriptEnabled(true);

            int sdkVersion = Build.VERSION.SDK_INT;
            mWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);

			setup();
			return v;
		}

		@Override
		protected void reloadArticle(int paramFontSize) {
			super.reloadArticle(paramFontSize);

		}
	}


	public static class SideMenuFragment extends Fragment {
		/**
		 * Drawer content with two modes, an expandable resort table of contents and a search
		 * result list, switched by the search field's text. It binds its own service connection
		 * and calls back into the host PdfArticleActivity when an article is chosen.
		 */
		public static final String TAG = SideMenuFragment.class.getSimpleName();

		/**
		 * Set by newInstance as plain fields, not as arguments, so they live only in this
		 * instance, which setRetainInstance keeps across recreation.
		 */
		int pdfGroupId;
		List<PdfActivity.Resort> resorts;
		List<PdfMedia.PdfArticleJson> searchResults;
		String burgerTitle, burgerDate;

		View tocLayout;
		ExpandableListView resortListView;
		ResortExpandableAdapter resortAdapter;
		View searchLayout;
		EditText searchEdit;
		View searchImageView;
		View searchCancelBtn;
		RecyclerView searchRecyclerView;
		RecyclerView.LayoutManager searchLayoutManager;
		SearchResultAdapter searchAdapter;
		TextView searchResultLabel;
		String searchResultTemplate;
		TextView titleView, dateView;
		View closeBtn;

		IMerkzettellInterface merkInterface;

		/**
		 * On connect the search rows are rebound through refreshViewState.
		 */
		final ServiceConnection merkServiceConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName componentName , IBinder iBinder) {
				merkInterface = IMerkzettellInterface.Stub.asInterface(iBinder);
				refreshViewState();
			}

			@Override
			public void onServiceDisconnected(ComponentName componentName) {
				merkInterface = null;
			}
		};

		public static SideMenuFragment newInstance(int groupId, int issueId,
												   String title, String date,
												   List<PdfActivity.Resort> resorts) {
			// Stores group id, title, date and resorts on the new instance; the issue id parameter
			// is not stored.
			SideMenuFragment fragment = new SideMenuFragment();
			fragment.pdfGroupId = groupId;
			fragment.burgerTitle = title;
			fragment.burgerDate = date;
			fragment.resorts = resorts;
			return fragment;
		}

		@Override
		public void onCreate(@Nullable Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Keeps this instance and its fields across host recreation, which is why loadSideMenu
			// skips adding a new one then.
			setRetainInstance(true);
		}

		@Nullable
		@Override
		public View onCreateView(@NonNull LayoutInflater inflater,
								 @Nullable ViewGroup container,
								 @Nullable Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.fragment_pdf_reader_side_menu,
					container, false);
			try {
				// Leaves the soft keyboard state as it is; a failure here is ignored.
				if (getActivity().getWindow() != null) {
					getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
				}
			}catch(Exception e){

			}
			closeBtn = v.findViewById(R.id.pdf_reader_side_menu_close_btn);
			closeBtn.setOnClickListener(clickListener);
			titleView = v.findViewById(R.id.pdf_reader_side_menu_title);
			titleView.setText(burgerTitle);
			dateView = v.findViewById(R.id.pdf_reader_side_menu_date);
			dateView .setText(burgerDate);

			tocLayout =
					v.findViewById(R.id.pdf_reader_side_menu_table_of_content_layout);
			resortListView = v.findViewById(R.id.pdf_reader_side_menu_resort_expandable_list_view);
			searchLayout =
					v.findViewById(R.id.pdf_reader_side_menu_search_layout_layout);
			searchResultLabel = v.findViewById(R.id.pdf_reader_side_menu_search_result_label);
			searchEdit = v.findViewById(R.id.pdf_reader_side_menu_search_edit);
			searchImageView = v.findViewById(R.id.pdf_reader_side_menu_search_image);
			searchCancelBtn = v.findViewById(R.id.pdf_reader_side_menu_search_cancel_btn);
			searchRecyclerView = v.findViewById(R.id.pdf_reader_side_menu_search_recycler_view);

			// Both setups need the views found above.
			setupResortMenu();
			setupSearch();
			return v;
		}

		@Override
		public void onStart() {
			super.onStart();
			connectMerkService();
		}

		@Override
		public void onStop() {
			disconnectMerkService();
			super.onStop();
		}

		protected void connectMerkService() {
			// Binds through the host activity only when no interface is held; onStart and onStop
			// pair it with disconnectMerkService.
			if(merkInterface == null) {
				Intent intent = new Intent(getActivity(), MerkzettelService.class);
				getActivity().bindService(intent, merkServiceConn , Context.BIND_AUTO_CREATE);
			}
		}

		protected void disconnectMerkService() {
			try {
				getActivity().unbindService(merkServiceConn);
			} catch(Throwable ignored) {

			}
			merkInterface = null;
		}

		protected void refreshViewState() {
			// Does nothing when the fragment is detached; otherwise rebinding the rows makes
			// setupView check each bookmark again.
			if(!isAdded()) {
				return;
			}
			if(searchAdapter != null) {
				searchAdapter.notifyDataSetChanged();
			}
		}


		void setupResortMenu() {
			// A fragment created without resorts takes them from the host activity.
			if(resorts == null && getActivity() instanceof PdfArticleActivity) {
				resorts = ((PdfArticleActivity) getActivity()).mResorts;
			}
			resortAdapter = new ResortExpandableAdapter(getContext() , resorts);
			resortListView.setAdapter(resortAdapter);
			resortListView.setOnChildClickListener(resortAdapter);
			resortListView.setOnGroupClickListener(resortAdapter);
		}

		void setupSearch() {
			// The tablet or phone template is later filled by String.format with the result count
			// and the query, then passed through Html.fromHtml.
			if(!getResources().getBoolean(R.bool.isTablet)) {
				searchResultTemplate = getString(R.string.pdf_reader_side_menu_search_result_template);
			} else {
				searchResultTemplate = getString(R.string.pdf_reader_side_menu_search_result_template_tablets);
			}

			searchLayoutManager =  new LinearLayoutManager(getContext());
			// The list starts empty; rows appear only when a search finishes.
			searchAdapter = new SearchResultAdapter(toAdapterItems((List<PdfMedia.PdfArticleJson>)null),
					LayoutInflater.from(getContext()));

			searchRecyclerView.setLayoutManager(searchLayoutManager);
			searchRecyclerView.setAdapter(searchAdapter);

			// Search results come back through searchCallback into showSearchResults.
			LocalArticleSearchManager.INSTANCE.addCallbackListener(searchCallback);

			searchEdit.setOnEditorActionListener(editorActionListener);
			searchEdit.addTextChangedListener(textWatcher);
			searchCancelBtn.setOnClickListener(clickListener);
		}

		void showResortMenu() {
			// INVISIBLE rather than GONE, so the hidden layout keeps its place.
			tocLayout.setVisibility(View.VISIBLE);
			searchLayout.setVisibility(View.INVISIBLE);
		}

		void showSearchMode() {
			tocLayout.setVisibility(View.INVISIBLE);
			searchLayout.setVisibility(View.VISIBLE);
		}

		void trackResortArticleView(PdfActivity.Resort resort, int idx) {
			// The event name is "epaper_view_article_" plus the title in lower case with
			// underscores for spaces; names over 40 characters are cut to their first 39, so a
			// 45-character name logs its first 39.
			if(resort == null ||
					resort.articles == null ||
					resort.articles.size() < idx - 1) {
				return;
			}
			String articleTitle = resort.articles.get(idx).getContent("title");

			if(articleTitle == null) {
				return;
			}
			String str = "epaper_view_article_" + articleTitle.toLowerCase().replace(" ", "_");
			if(str.length() > 40) {
				str = str.substring(0, 39);
			}
			TrackingWrapper.INSTANCE.logEvent(str);
		}

		void openResortArticle(PdfActivity.Resort resort, int idx) {
			// Tracks the view, asks the host to jump to the article and closes the drawer.
			trackResortArticleView(resort, idx);
			PdfArticleActivity activity = (PdfArticleActivity)getActivity();
			activity.reloadMenuArticles(resort.getResortArticles(), idx);
			activity.closeMenu();
		}

		void openSearchArticle(int idx) {
			// idx is an adapter position, which lines up with searchResults because both come from
			// the same results list.
			PdfArticleActivity activity = (PdfArticleActivity)getActivity();
			activity.reloadMenuArticles(searchResults, idx);
			activity.closeMenu();
		}

		void addCloudBookmark(PdfMedia.PdfArticleJson a) {
			// Fire-and-forget: a new thread sets the cloud bookmark with ids from the current
			// reader, and any exception is ignored. The caller has already flipped the button.
			if(a == null) {
				return;
			}
			(new Thread(new Runnable() {
				@Override
				public void run() {
					if(!C.USES_CLOUD_BOOKMARKS) {
						return;
					}
					try {
						PdfReaderBaseActivity r = PdfReaderActivity.get();
						long documentTimeMilis = 0;
						if(r.getPdfReleaseDate() != null) {
							documentTimeMilis = r.getPdfReleaseDate().getTime();
						}
						int documentId = r.getPdfIssueId();
						Article a1 = new Article(a , documentId);
						CloudBookmarksManager.get().setAvBookmark(r.getPdfGroupId() ,
								a1.getPdfDocumentId() ,
								a1.getArticleId());
					}catch(Exception e) {

					}
				}
			})).start();
		}

		void removeCloudBookmark(PdfMedia.PdfArticleJson a) {
			// Same pattern as addCloudBookmark, clearing the bookmark instead.
			if(a == null) {
				return;
			}
			(new Thread(new Runnable() {
				@Override
				public void run() {
					if(!C.USES_CLOUD_BOOKMARKS) {
						return;
					}
					try {
						PdfReaderBaseActivity r = PdfReaderActivity.get();
						int documentId = r.getPdfIssueId();
						Article a1 = new Article(a , documentId);
						CloudBookmarksManager.get().unsetAvBookmark(r.getPdfGroupId() ,
								a1.getPdfDocumentId() ,
								a1.getArticleId());
					}catch(Exception e) {

					}
				}
			})).start();
		}

		void checkCloudBookmark(PdfMedia.PdfArticleJson a) {
			// The answer is posted as an EventHasMerk under EventHasMerk.EV_NAME, using this
			// fragment's pdfGroupId and the reader's issue id; SearchResultHolder.uiEvent matches
			// it to a row by article.
			if(a == null) {
				return;
			}
			(new Thread(new Runnable() {
				@Override
				public void run() {
					if(!C.USES_CLOUD_BOOKMARKS) {
						return;
					}
					try {
						int documentId = PdfReaderActivity.get().getPdfIssueId();
						Article a1 = new Article(a , documentId);

						boolean state = CloudBookmarksManager.get().hasAvBookmark(pdfGroupId ,
								documentId ,
								a1.getArticleId());
						EventHasMerk ev = new EventHasMerk(a , state);
						EV.post(EventHasMerk.EV_NAME , ev);
					}catch(Exception e) {

					}
				}
			})).start();
		}

		void showSearchResults(final String query , final List<PdfMedia.PdfArticleJson> results ) {
			// Can be called off the UI thread; searchResults is stored at once so
			// openSearchArticle indices match, and the label and rows are updated on the UI
			// thread.
			searchResults = results;
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					searchResultLabel.setText(Html.fromHtml(String.format(searchResultTemplate, results.size(), query)));
					searchAdapter.setItems(toAdapterItems(results));
				}
			});
		}

		final LocalArticleSearchManager.CallbackListener searchCallback = new LocalArticleSearchManager.CallbackListener() {
			@Override
			public void onSearchFinished(String query, List<PdfMedia.PdfArticleJson> results) {
				// Results that arrive after the fragment was detached are dropped.
				if(!isAdded()) {
					return;
				}
				showSearchResults(query , results);
			}
		};

		final TextWatcher textWatcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable editable) {
				// Blank or whitespace-only text shows the resort menu and the search icon, any
				// other text shows search mode. A search starts only from 3 characters, counting
				// spaces: "ab" switches mode without searching, "abc" searches.
				String s = editable.toString();
				if(s.trim().isEmpty()) {
					showResortMenu();
					searchImageView.setVisibility(View.VISIBLE);
				} else {
					searchImageView.setVisibility(View.GONE);
					showSearchMode();
				}

				if(s.length() < 3) {
					return;
				}
				LocalArticleSearchManager.INSTANCE.performSearchAsync(s);
			}
		};

		final TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
				// The IME search key only hides the keyboard; the text watcher has already started
				// the search.
				if (i == EditorInfo.IME_ACTION_SEARCH) {
					AppUtils.hideKeyboard(getContext(), textView);
					return true;
				}
				return false;
			}
		};

		final View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Close goes through the host's onBackPressed, which closes the open drawer first;
				// cancel clears the text, and the text watcher then returns to the resort menu.
				if(view == closeBtn){
					getActivity().onBackPressed();
				} else if(view == searchCancelBtn) {
					searchEdit.setText("");
				}
			}
		};

		List<Object> toAdapterItems(List<PdfMedia.PdfArticleJson> items) {
			// Widens the list to List<Object> for BaseRecyclerAdapter; null gives an empty list.
			List<Object> res = new ArrayList<Object>();
			if(items == null) {
				return res;
			}
			for(PdfMedia.PdfArticleJson item : items) {
				res.add(item);
			}
			return res;
		}

		/**
		 * Resorts are groups and their articles are children. The adapter also takes the group and
		 * child clicks, and selectedGroup holds the one group kept expanded, -1 when none.
		 */
		class ResortExpandableAdapter extends BaseExpandableListAdapter implements ExpandableListView.OnGroupClickListener,
				ExpandableListView.OnChildClickListener {
			private List<PdfActivity.Resort> resorts;
			private int selectedGroup = -1;
			private LayoutInflater inflater;

			public ResortExpandableAdapter(Context ctx , List<PdfActivity.Resort> items) {
				this.inflater = LayoutInflater.from(ctx.getApplicationContext());
				this.resorts = items;
			}

			@Override
			public int getGroupCount() {
				return resorts == null ? 0 : resorts.size();
			}

			@Override
			public int getChildrenCount(int groupPosition) {
				return resorts.get(groupPosition).getResortArticles().size();
			}

			@Override
			public Object getGroup(int groupPosition) {
				return resorts.get(groupPosition);
			}

			@Override
			public Object getChild(int groupPosition, int childPosition) {
				return resorts.get(groupPosition).getResortArticles().get(childPosition);
			}

			@Override
			public long getGroupId(int groupPosition) {
				// Ids are all 0, matching hasStableIds returning false.
				return 0;
			}

			@Override
			public long getChildId(int groupPosition, int childPosition) {
				return 0;
			}

			@Override
			public boolean hasStableIds() {
				return false;
			}

			@Override
			public View getGroupView(int groupPosition, boolean isExpanded, View view,
									 ViewGroup viewGroup) {

				// Expanded and collapsed groups use different layouts, so a recycled view is
				// reused only when its holder's expanded flag matches; otherwise a new one is
				// inflated and tagged.
				if(view == null || ((GroupHolder)view.getTag()).expanded != isExpanded) {
					if(isExpanded) {
						view = inflater.inflate(R.layout.rc_pdf_menu_resort_item_main_expanded,
								viewGroup, false);
					} else {
						view = inflater.inflate(R.layout.rc_pdf_menu_resort_item_main,
								viewGroup, false);

					}
					view.setTag(new GroupHolder(view, isExpanded));
				}
				((GroupHolder)view.getTag()).nameView.setText(resorts.get(groupPosition).getName());

				return view;
			}

			@Override
			public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view,
									 ViewGroup viewGroup) {
				if(view == null) {
					view = inflater.inflate(R.layout.rc_pdf_menu_resort_item_child,
							viewGroup, false);
					view.setTag(new ChildHolder(view));
				}

				PdfMedia.PdfArticleJson card = resorts.get(groupPosition).getResortArticles().get(childPosition);
				((ChildHolder)view.getTag()).titleView.setText(card.getContent("title"));
				// The teaser is the body without HTML tags, cut to 60 characters plus "..." once
				// it reaches 60: a 75-character body shows 60 and "...", and a body of exactly 60
				// also gets "...". Missing content leaves it empty.
				String teaser = "";
				if(card.getContent() != null && card.getContent("body") != null) {
					teaser = TextUtils.removeHtmlTags(card.getContent("body"));
					if(teaser.length() >= 60) {
						teaser = teaser.substring(0 , 60) + "...";
					}
				}
				((ChildHolder)view.getTag()).subtitleView.setText(teaser);
				return view;
			}

			@Override
			public boolean isChildSelectable(int groupPosition, int childPosition) {
				return true;
			}

			@Override
			public boolean onChildClick(ExpandableListView expandableListView,
										View view, int groupPosition, int childPosition, long id) {
				// Opens the article through the host and then also calls the host's onBackPressed.
				openResortArticle(resorts.get(groupPosition), childPosition);
				getActivity().onBackPressed();
				return true;
			}

			@Override
			public boolean onGroupClick(final ExpandableListView expandableListView,
										View view,
										int idx, long id) {

				// Accordion behaviour: clicking the expanded group collapses it and clears the
				// selection, clicking another collapses the old one and expands the new. E.g.
				// selected 2, click 2 ends with none; selected 2, click 4 collapses 2 and expands
				// 4. Returning true stops the list's own toggle.
				if(selectedGroup != -1){
					if(selectedGroup == idx) {
						idx = -1;
					}
					expandableListView.collapseGroup(selectedGroup);
				}
				selectedGroup = idx;
				if(selectedGroup != -1) {
					expandableListView.setSelectedGroup(selectedGroup);
					// Expansion is posted to the list's queue, so it runs after this click handler
					// has returned.
					expandableListView.post(new Runnable() {
						@Override
						public void run() {
							expandableListView.expandGroup(selectedGroup);
						}
					});
				}
				notifyDataSetChanged();
				return true;
			}

			/**
			 * Caches the child's title and subtitle views so getChildView skips repeated lookups.
			 */
			private class ChildHolder {
				TextView titleView;
				TextView subtitleView;

				public ChildHolder(View parentView) {
					titleView = parentView.findViewById(R.id.pdf_menu_resort_item_child_title);
					subtitleView = parentView.findViewById(R.id.pdf_menu_resort_item_child_subtitle);
				}
			}

			private class GroupHolder {
				TextView nameView;
				/**
				 * Records which layout the view was inflated from, for the reuse check in
				 * getGroupView.
				 */
				boolean expanded;

				public GroupHolder(View parentView, boolean expanded) {
					nameView = parentView.findViewById(R.id.pdf_menu_resort_item_name);
					this.expanded = expanded;
				}
			}
		}

		/**
		 * Every row uses the same layout and holder, whatever the view type.
		 */
		class SearchResultAdapter extends BaseRecyclerAdapter {

			public SearchResultAdapter(List<Object> items, LayoutInflater inflater) {
				super(items, inflater);
			}

			@NonNull
			public BaseViewHolder createViewHolder(@NonNull ViewGroup parent) {
				return new SearchResultHolder(mInflater.inflate(R.layout.rc_pdf_article_search_item,
						parent, false));
			}

			@NonNull
			@Override
			public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
				return createViewHolder(parent);
			}
		}

		/**
		 * A search row that also receives bookmark-state events. Its article field changes on
		 * every setupView, so events are compared with the article bound at that moment.
		 */
		class SearchResultHolder extends BaseViewHolder implements EvReceiver {
			TextView titleView;
			TextView subtitleView;
			ImageView bookmarkBtn;
			PdfMedia.PdfArticleJson article;

			public SearchResultHolder(View itemView) {
				super(itemView);
				titleView = itemView.findViewById(R.id.pdf_search_item_title);
				subtitleView = itemView.findViewById(R.id.pdf_search_item_subtitle);
				bookmarkBtn = itemView.findViewById(R.id.pdf_search_item_bookmark_btn);
				bookmarkBtn.setOnClickListener(this);
			}

			@Override
			public void onClick(View view) {
				// The bookmark button flips at once and a background thread updates the cloud; any
				// other view reaching this listener opens the article at this row's position.
				if(view == bookmarkBtn) {
					if(bookmarkBtn.isActivated()) {
						bookmarkBtn.setActivated(false);
						removeCloudBookmark(article);

					} else {
						bookmarkBtn.setActivated(true);
						addCloudBookmark(article);
					}
				} else {
					openSearchArticle(mPositionInList);
				}
			}

			@Override
			public void setupView(Object item) {
				// Registers for EventHasMerk before starting the check, so the posted answer can
				// reach this row. Title and subtitle default to "" when missing.
				if(!(item instanceof PdfMedia.PdfArticleJson)) {
					return;
				}
				article = (PdfMedia.PdfArticleJson) item;
				if(article == null || article.getContent() == null) {
					return;
				}
				EV.register(EventHasMerk.EV_NAME , this);
				checkCloudBookmark(article);
				titleView.setText(article.getContent().optString("title" , ""));
				subtitleView.setText(article.getContent().optString("subtitle" , ""));
			}

			@Override
			public boolean uiEvent(String eventName, Object eventData) {
				// Events are ignored once the fragment is detached or before an article is bound;
				// only a matching getArticleRmId changes the button.
				if(!isAdded()) {
					return false;
				}
				if(article == null) {
					return false;
				}
				if(eventName.equals(EventHasMerk.EV_NAME)) {
					EventHasMerk ev = (EventHasMerk) eventData;
					if(article.getArticleRmId() == ev.getArticle().getArticleRmId()) {
						bookmarkBtn.setActivated(ev.hasBookmark());
					}
				}
				return true;
			}
		}
	}
}

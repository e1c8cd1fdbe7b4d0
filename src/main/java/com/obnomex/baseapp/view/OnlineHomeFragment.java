package com.obnomex.baseapp.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obnomex.baseapp.Config;
import com.obnomex.baseapp.MainActivity;
import com.obnomex.baseapp.R;
import com.obnomex.baseapp.base.BaseFragment;
import com.obnomex.baseapp.events.EventMainLogoClickEvent;
import com.obnomex.baseapp.events.EventMainTabSwitched;
import com.obnomex.baseapp.events.EventOnlineArticleLoadRequest;
import com.obnomex.baseapp.events.EventOnlineArticleShareRequest;
import com.obnomex.baseapp.events.EventOnlineDeepLink;
import com.obnomex.baseapp.events.EventOnlineError;
import com.obnomex.baseapp.events.EventOnlineGoHome;
import com.obnomex.baseapp.events.EventOnlineGoHomePlus;
import com.obnomex.baseapp.events.EventOnlineMenuItemClicked;
import com.obnomex.baseapp.events.EventRequestOnlineSearch;
import com.obnomex.baseapp.logic.StartSectionManager;
import com.obnomex.baseapp.model.WebShare;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.util.HttpHelper;

/**
 * The online home tab: the news site in a web view (Config.ONLINE_URL_HOME), with the page bridge
 * as "appInterface". It loads what the app asks for: deep links, searches, bookmarked articles,
 * burger menu sections, and goes home on the home tab, the article bar and the logo.
 */
public class OnlineHomeFragment extends BaseFragment {

    public static final String TAG = OnlineHomeFragment.class.getSimpleName();

    protected TSPWebView mWebView;
    protected View mNoNetworkText;
    protected OnlineWebViewClient mWebViewClient;
    protected OnlineWebInterface mWebInterface;

    public static OnlineHomeFragment newInstance() {
        return new OnlineHomeFragment();
    }

    @Override
    public String getTagText() {
        return TAG;
    }

    protected SECTION_TYPES getSectionType() {
        return SECTION_TYPES.ONLINE_HOME;
    }

    protected String getHomeUrl() {
        return Config.ONLINE_URL_HOME;
    }

    /** The events this tab answers; the plus tab has its own set. */
    protected void registerEvents() {
        EV.register(EventOnlineDeepLink.EV_NAME, mEvReceiver);
        EV.register(EventRequestOnlineSearch.EV_NAME, mEvReceiver);
        EV.register(EventOnlineArticleLoadRequest.EV_EVENT, mEvReceiver);
        EV.register(EventOnlineGoHome.EV_NAME, mEvReceiver);
        EV.register(EventMainLogoClickEvent.EV_NAME, mEvReceiver);
        EV.register(EventMainTabSwitched.EV_NAME, mEvReceiver);
        EV.register(EventOnlineMenuItemClicked.EV_ONLINE_MENU_ITEM_CLICKED, mEvReceiver);
        EV.register(EventOnlineArticleShareRequest.EV_NAME, mEvReceiver);
        EV.register(EventOnlineError.EVENT_NAME, mEvReceiver);
    }

    protected final EvReceiver mEvReceiver = new EvReceiver() {
        @Override
        public boolean uiEvent(String evName, Object data) {
            if (!isAdded() || mWebView == null) {
                return false;
            }
            boolean selected = getSectionType() == MainActivity.getLastSelectedOnlineTab();
            if (EventOnlineDeepLink.EV_NAME.equalsIgnoreCase(evName)) {
                EventOnlineDeepLink e = (EventOnlineDeepLink) data;
                if (e.getSectionType() == getSectionType()) {
                    loadPage(e.getDeepLinkUrl());
                }
            } else if (EventRequestOnlineSearch.EV_NAME.equalsIgnoreCase(evName)) {
                loadPage(((EventRequestOnlineSearch) data).getSearchUrl());
            } else if (EventOnlineArticleLoadRequest.EV_EVENT.equalsIgnoreCase(evName)) {
                EventOnlineArticleLoadRequest e = (EventOnlineArticleLoadRequest) data;
                if (e.webArticle != null) {
                    loadPage(e.webArticle.getUrl());
                }
            } else if (EventOnlineMenuItemClicked.EV_ONLINE_MENU_ITEM_CLICKED.equalsIgnoreCase(evName)) {
                EventOnlineMenuItemClicked e = (EventOnlineMenuItemClicked) data;
                if (e.getOnlineMenuItem() != null) {
                    loadPage(e.getOnlineMenuItem().getUrl());
                }
            } else if (EventOnlineGoHome.EV_NAME.equalsIgnoreCase(evName)
                    || EventOnlineGoHomePlus.EV_NAME.equalsIgnoreCase(evName)) {
                // the home tab posts it with a null payload, the article bar with an instance
                goHome();
            } else if (EventMainLogoClickEvent.EV_NAME.equalsIgnoreCase(evName)) {
                EventMainLogoClickEvent e = (EventMainLogoClickEvent) data;
                if (e.getSelectedSection() == StartSectionManager.MAIN_SECTIONS.ONLINE && selected) {
                    goHome();
                }
            } else if (EventMainTabSwitched.EV_NAME.equalsIgnoreCase(evName)) {
                // a tab that is not shown pauses its page (media, timers); settings is no tab
                SECTION_TYPES section = ((EventMainTabSwitched) data).getSectionType();
                if (section == getSectionType()) {
                    mWebView.onResume();
                } else if (section != SECTION_TYPES.SETTINGS) {
                    mWebView.onPause();
                }
            } else if (EventOnlineArticleShareRequest.EV_NAME.equalsIgnoreCase(evName)) {
                if (selected) {
                    EV.post("evEventOnlineShare", new WebShare(mWebView.getUrl(), mWebView.getTitle()));
                }
            } else if (EventOnlineError.EVENT_NAME.equalsIgnoreCase(evName)) {
                String failed = ((EventOnlineError) data).getErrorUrl();
                if (failed != null && failed.equals(mWebView.getUrl())) {
                    mNoNetworkText.setVisibility(View.VISIBLE);
                }
            }
            return true;
        }
    };

    public void goHome() {
        loadPage(getHomeUrl());
    }

    /** Loads a production URL (through the server setting, when set) with the online headers. */
    protected void loadPage(String url) {
        if (mWebView == null || url == null || url.isEmpty()) {
            return;
        }
        mNoNetworkText.setVisibility(View.INVISIBLE);
        mWebView.loadUrl(HttpHelper.resolveUrl(url), OnlineWebViewClient.ONLINE_HEADERS);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_online_web, container, false);
        mWebView = view.findViewById(R.id.onlineWebView);
        mNoNetworkText = view.findViewById(R.id.onlineWebViewNoNetworkText);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebViewClient = new OnlineWebViewClient();
        mWebViewClient.setSectionType(getSectionType());
        mWebView.setWebViewClient(mWebViewClient);
        mWebInterface = new OnlineWebInterface();
        mWebView.addJavascriptInterface(mWebInterface, "appInterface");
        if (savedInstanceState == null || mWebView.restoreState(savedInstanceState) == null) {
            goHome();
        }
        return view;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mWebView != null) {
            mWebView.saveState(outState);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        registerEvents();
    }

    @Override
    public void onDestroyView() {
        if (mWebView != null) {
            mWebView.destroy();
            mWebView = null;
        }
        super.onDestroyView();
    }

    /** Back goes back in the page's history; at its start the activity goes on. */
    @Override
    public boolean onBackPressed() {
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return false;
    }
}

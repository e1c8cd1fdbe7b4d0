package com.obnomex.baseapp.view;

import com.obnomex.baseapp.events.EventMainLogoClickEvent;
import com.obnomex.baseapp.events.EventMainTabSwitched;
import com.obnomex.baseapp.events.EventOnlineArticleShareRequest;
import com.obnomex.baseapp.events.EventOnlineDeepLink;
import com.obnomex.baseapp.events.EventOnlineError;
import com.obnomex.baseapp.events.EventOnlineGoHomePlus;
import com.obnomex.events.EV;

/**
 * The plus tab: the plus section's site (the host MainActivity.isTPlusLink knows) in a web view
 * like the home tab's. It takes plus deep links and goes home on EventOnlineGoHomePlus; searches,
 * bookmarks and menu sections go to the home tab.
 */
public class OnlinePlusFragment extends OnlineHomeFragment {

    public static final String TAG = OnlinePlusFragment.class.getSimpleName();
    public static final String PLUS_URL_HOME = "https://plus.daily-news.example/";

    public static OnlinePlusFragment newInstance() {
        return new OnlinePlusFragment();
    }

    @Override
    public String getTagText() {
        return TAG;
    }

    @Override
    protected SECTION_TYPES getSectionType() {
        return SECTION_TYPES.ONLINE_TAGGESSPIEGEL;
    }

    @Override
    protected String getHomeUrl() {
        return PLUS_URL_HOME;
    }

    @Override
    protected void registerEvents() {
        EV.register(EventOnlineDeepLink.EV_NAME, mEvReceiver);
        EV.register(EventOnlineGoHomePlus.EV_NAME, mEvReceiver);
        EV.register(EventMainLogoClickEvent.EV_NAME, mEvReceiver);
        EV.register(EventMainTabSwitched.EV_NAME, mEvReceiver);
        EV.register(EventOnlineArticleShareRequest.EV_NAME, mEvReceiver);
        EV.register(EventOnlineError.EVENT_NAME, mEvReceiver);
    }
}

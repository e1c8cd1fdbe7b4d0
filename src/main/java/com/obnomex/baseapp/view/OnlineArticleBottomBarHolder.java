/*
 * Wires the three buttons of an online article bottom bar and turns their taps into events posted
 * on the EV bus; show and hide toggle the bar's visibility.
 */
package com.obnomex.baseapp.view;

import android.view.View;
import android.view.ViewGroup;

import com.obnomex.baseapp.R;
import com.obnomex.baseapp.events.EventChangeMainSection;
import com.obnomex.baseapp.events.EventOnlineArticleShareRequest;
import com.obnomex.baseapp.events.EventOnlineGoHome;
import com.obnomex.baseapp.events.EventOnlineGoHomePlus;
import com.obnomex.events.EV;

public class OnlineArticleBottomBarHolder implements View.OnClickListener {

    public static final String TAG = OnlineArticleBottomBarHolder.class.getSimpleName();

    protected View mMainView;
    protected ViewGroup mHomeBtn;
    protected ViewGroup mTPlusBtn;
    protected ViewGroup mShareBtn;

    public OnlineArticleBottomBarHolder(View v) {
        // A null view leaves every field null, so show and hide do nothing and no listeners are
        // set.
        if (v == null) return;
        mMainView = v;

        mHomeBtn = mMainView.findViewById(R.id.articleOnlineHomeBtn);
        mHomeBtn.setOnClickListener(this);

        mTPlusBtn = mMainView.findViewById(R.id.articleOnlineTaggesSpiegelBtn);
        mTPlusBtn.setOnClickListener(this);

        mShareBtn = mMainView.findViewById(R.id.articleOnlineShareBtn);
        mShareBtn.setOnClickListener(this);
    }

    public void show() {
        if (mMainView != null) mMainView.setVisibility(View.VISIBLE);
    }

    public void hide() {
        if (mMainView != null) mMainView.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        // Buttons are matched by identity against the views found in the constructor.
        if (v == mHomeBtn) {
            // Switches the main section to online home, then posts the go-home-plus event.
            EV.post(EventChangeMainSection.EV_NAME, new EventChangeMainSection(SECTION_TYPES.ONLINE_HOME));
            EV.post(EventOnlineGoHomePlus.EV_NAME, new EventOnlineGoHomePlus());
        } else if (v == mTPlusBtn) {
            // This button posts a section change followed by both go-home events, in this order.
            EV.post(EventChangeMainSection.EV_NAME, new EventChangeMainSection(SECTION_TYPES.ONLINE_TAGGESSPIEGEL));
            EV.post(EventOnlineGoHomePlus.EV_NAME, new EventOnlineGoHomePlus());
            EV.post(EventOnlineGoHome.EV_NAME, new EventOnlineGoHome());
        } else if (v == mShareBtn) {
            // Sharing posts a request event created with no arguments.
            EV.post(EventOnlineArticleShareRequest.EV_NAME, new EventOnlineArticleShareRequest());
        }
    }
}

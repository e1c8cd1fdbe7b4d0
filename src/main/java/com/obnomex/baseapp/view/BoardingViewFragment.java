/*
 * Welcome-screen web fragment that reports open, close and backgrounding to AdjustWrapper. Close
 * is tracked on back press and backgrounding on stop, each only while mAfterEvEvent is false.
 */
package com.obnomex.baseapp.view;

import com.obnomex.baseapp.logic.AdjustWrapper;

public class BoardingViewFragment extends InAppOnlineFragment
{
    public static final String TAG = BoardingViewFragment.class.getSimpleName();

    private boolean backPressed = false;

    public static BoardingViewFragment newInstance(String url, boolean withLoadingProgress)
    {
        BoardingViewFragment fragment = new BoardingViewFragment();
        fragment.mUrl = url;
        fragment.mWithLoadingProgress = withLoadingProgress;
        return fragment;
    }

    @Override
    public String getTagText()
    {
        return TAG;
    }

    @Override
    public boolean onBackPressed()
    {
        if (!mAfterEvEvent.get()) {
            AdjustWrapper.trackEvent(AdjustWrapper.EVENT_WELCOME_SCREEN_CLOSE);
        }
        // Stops the onStop that follows a back press from also being tracked as backgrounding.
        backPressed = true;
        return super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
        AdjustWrapper.trackEvent(AdjustWrapper.EVENT_WELCOME_SCREEN_OPEN);
    }

    @Override
    public void onStop()
    {
        if (!mAfterEvEvent.get() && !backPressed) {
            AdjustWrapper.trackEvent(AdjustWrapper.EVENT_WELCOME_SCREEN_APP_BG);
        }
        super.onStop();
    }
}

/*
 * Sets up the online variant of the bottom bar with four sections: home, the Tagesspiegel tab,
 * bookmarks and settings. Each is tagged with its SECTION_TYPES value, given the shared click
 * listener and added to the base holder's button list in that order.
 */
package com.obnomex.baseapp.view;

import android.view.View;
import android.view.ViewGroup;

import com.obnomex.baseapp.R;

public class OnlineBottomBarHolder extends BaseBottomBarHolder {

    public static final String TAG = "OnlineBottomBarHolder";

    protected ViewGroup mTaggesSpiegelSection;
    protected ViewGroup mBookmarksSection;
    protected ViewGroup mSettingsSection;
    protected ViewGroup mHomeSection;

    public OnlineBottomBarHolder(View itemView, BottomBarListener listener) {
        super(itemView, listener);
    }

    @Override
    protected void initView(View view) {
        mHomeSection = view.findViewById(R.id.tabOnlineHomeBtn);
        // The tag carries the section type for each button, and each button uses the base holder's
        // shared click listener.
        mHomeSection.setTag(SECTION_TYPES.ONLINE_HOME);
        mHomeSection.setOnClickListener(mOnClickListener);
        mBottomBarBtns.add(mHomeSection);
        mTaggesSpiegelSection = view.findViewById(R.id.tabOnlineTaggesSpiegelBtn);
        mTaggesSpiegelSection.setTag(SECTION_TYPES.ONLINE_TAGGESSPIEGEL);
        mTaggesSpiegelSection.setOnClickListener(mOnClickListener);
        mBottomBarBtns.add(mTaggesSpiegelSection);
        mBookmarksSection = view.findViewById(R.id.tabOnlineBookmarksBtn);
        mBookmarksSection.setTag(SECTION_TYPES.ONLINE_BOOKMARKS);
        mBookmarksSection.setOnClickListener(mOnClickListener);
        mBottomBarBtns.add(mBookmarksSection);
        mSettingsSection = view.findViewById(R.id.tabOnlineSettingsBtn);
        mSettingsSection.setTag(SECTION_TYPES.SETTINGS);
        mSettingsSection.setOnClickListener(mOnClickListener);
        mBottomBarBtns.add(mSettingsSection);
    }

    @Override
    public void selectSectionBtn(SECTION_TYPES section) {
        // Settings is never marked as the selected tab through this method; every other section
        // uses the base selection logic.
        if(section == SECTION_TYPES.SETTINGS)
            return;
        super.selectSectionBtn(section);
    }

}

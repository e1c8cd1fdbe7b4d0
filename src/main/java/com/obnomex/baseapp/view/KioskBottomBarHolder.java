/*
 * Wires the three kiosk bottom-bar tabs: each tab view is tagged with its SECTION_TYPES value,
 * given the same mOnClickListener and appended to mBottomBarBtns, so the tag is the only thing
 * that tells the tabs apart for that listener.
 */
package com.obnomex.baseapp.view;

import android.view.View;
import android.view.ViewGroup;

import com.obnomex.baseapp.R;

public class KioskBottomBarHolder extends BaseBottomBarHolder {

    public static final String TAG = "KioskBottomBarHolder";

    protected ViewGroup mKioskSection, mArchiveSection, mBookmarksSection;

    public KioskBottomBarHolder(View view, BottomBarListener bbListener) {
        super(view, bbListener);
    }

    @Override
    protected void initView(View view) {
        mKioskSection = view.findViewById(R.id.tabHomeBtn);
        mKioskSection.setTag(SECTION_TYPES.KIOSK_HOME);
        mKioskSection.setOnClickListener(mOnClickListener);
        mBottomBarBtns.add(mKioskSection);

        mArchiveSection = view.findViewById(R.id.tabArchiveBtn);
        mArchiveSection.setTag(SECTION_TYPES.KIOSK_ARCHIVE);
        mArchiveSection.setOnClickListener(mOnClickListener);
        mBottomBarBtns.add(mArchiveSection);

        mBookmarksSection = view.findViewById(R.id.tabBookmarksBtn);
        mBookmarksSection.setTag(SECTION_TYPES.KIOSK_BOOKMARKS);
        mBookmarksSection.setOnClickListener(mOnClickListener);
        mBottomBarBtns.add(mBookmarksSection);
    }
}

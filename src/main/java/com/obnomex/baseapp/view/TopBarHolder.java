/*
 * Wires the main top bar's four buttons (menu, e-paper, online, logo) to one click handler. Each
 * click is reported to a TopBarListener as the TOP_SECTIONS value stored in the button's tag. The
 * e-paper and online buttons work as a toggle: clicking one hides it and shows the other after a
 * short delay. setupSectionButtons sets the starting pair from the main section. The listener may
 * be null, and it is called on every click before the delayed swap runs.
 */
package com.obnomex.baseapp.view;

import android.view.View;

import com.obnomex.baseapp.R;
import com.obnomex.baseapp.logic.StartSectionManager;

public class TopBarHolder implements View.OnClickListener {

    public static final String TAG = TopBarHolder.class.getSimpleName();

    /**
     * Each value is stored as its button's tag in the constructor, and onClick casts the tag back,
     * so every view using this handler must carry one.
     */
    public enum TOP_SECTIONS {MENU, ONLINE, EPAPER, LOGO}

    protected View mEpaperBtn;
    protected View mOnlineBtn;
    protected View mMenuBtn;
    protected View mLogoBtn;

    protected TopBarListener mListener;

    /**
     * The given view must contain all four button ids, because setOnClickListener is called on
     * each one found.
     */
    public TopBarHolder(View view, TopBarListener listener) {

        mListener = listener;

        mMenuBtn = view.findViewById(R.id.mainTopBarMenuBtn);
        mMenuBtn.setOnClickListener(this);
        mMenuBtn.setTag(TOP_SECTIONS.MENU);

        mEpaperBtn = view.findViewById(R.id.mainTopBarEPaperBtn);
        mEpaperBtn.setOnClickListener(this);
        mEpaperBtn.setTag(TOP_SECTIONS.EPAPER);

        mOnlineBtn = view.findViewById(R.id.mainTopBarOnlineBtn);
        mOnlineBtn.setOnClickListener(this);
        mOnlineBtn.setTag(TOP_SECTIONS.ONLINE);

        mLogoBtn = view.findViewById(R.id.mainTopBarLogo);
        mLogoBtn.setOnClickListener(this);
        mLogoBtn.setTag(TOP_SECTIONS.LOGO);
    }

    @Override
    public void onClick(View v) {
        if (v == mEpaperBtn) {
            // The swap runs after 250 ms for e-paper and 150 ms for online; both runnables are
            // posted to the e-paper button's queue.
            mEpaperBtn.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mEpaperBtn.setVisibility(View.INVISIBLE);
                    mOnlineBtn.setVisibility(View.VISIBLE);
                }
            }, 250);
        } else if (v == mOnlineBtn) {
            mEpaperBtn.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mEpaperBtn.setVisibility(View.VISIBLE);
                    mOnlineBtn.setVisibility(View.INVISIBLE);
                }
            }, 150);
        }
        // Menu and logo clicks only reach this line and change no visibility.
        if (mListener != null) mListener.onTopBarItemClick((TOP_SECTIONS) v.getTag());
    }

    /**
     * E_PAPER shows the online button and ONLINE shows the e-paper one; null returns early, and
     * any other section leaves visibility as it is.
     */
    public void setupSectionButtons(StartSectionManager.MAIN_SECTIONS mainSection) {
        if (mainSection == null) return;
        switch (mainSection) {
            case E_PAPER:
                mEpaperBtn.setVisibility(View.INVISIBLE);
                mOnlineBtn.setVisibility(View.VISIBLE);
                break;
            case ONLINE:
                mEpaperBtn.setVisibility(View.VISIBLE);
                mOnlineBtn.setVisibility(View.INVISIBLE);
                break;
        }
    }

    public interface TopBarListener {
        public void onTopBarItemClick(TOP_SECTIONS section);
    }

}

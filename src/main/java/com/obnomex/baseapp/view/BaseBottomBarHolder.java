package com.obnomex.baseapp.view;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Basic bottom bar with some buttons which are holding navigation sections.
 * Each button carries its SECTION_TYPES value as view tag.
 */
public abstract class BaseBottomBarHolder
{
    public static final String    TAG              = "BaseBottomBarHolder";
    protected           View      mMainView;
    protected           BottomBarListener mListener;
    protected           List<ViewGroup> mBottomBarBtns;
    protected final View.OnClickListener  mOnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            onSectionClick(v);
        }
    };

    /**
     * initView runs inside this constructor, before subclass field initializers. The listener and
     * the empty button list are assigned first so initView can fill the list.
     */
    public BaseBottomBarHolder(View view, BottomBarListener listener)
    {
        mListener = listener;
        mBottomBarBtns = new ArrayList<>();
        mMainView = view;
        initView(mMainView);
    }

    protected abstract void initView(View mainView);

    protected void onSectionClick(View v)
    {
        // The clicked view's tag must be a SECTION_TYPES, or this cast throws.
        SECTION_TYPES secTag = (SECTION_TYPES) v.getTag();
        // select new section
        selectSectionBtn(secTag);
        // notify
        if (mListener != null)
            mListener.onTabClicked(secTag);
    }

    /**
     * Deselect all sections.
     */
    public void resetSelection()
    {
        for (ViewGroup btn : mBottomBarBtns)
            btn.setActivated(false);
    }

    /**
     * Select initial section.
     *
     * @param secTag the section to be selected, if null, nothing will happen.
     * @param notify flag, which defines that the listener should be notified.
     */
    public void selectSection(SECTION_TYPES secTag, boolean notify)
    {
        if (secTag == null)
            return;
        selectSectionBtn(secTag);
        // With notify false the buttons change but the listener hears nothing.
        if (mListener != null && notify)
            mListener.onTabClicked(secTag);
    }

    /**
     * do the selection of the section button. Deactivates any other buttons
     *
     * @param secTag tag of selected button
     */
    public void selectSectionBtn(SECTION_TYPES secTag)
    {
        // Exactly the buttons whose tag is identical to secTag become activated. All others are
        // deactivated, so a null secTag clears everything.
        for (ViewGroup btn : mBottomBarBtns) //set active button
            btn.setActivated(((SECTION_TYPES) btn.getTag()) == secTag);
    }

    /**
     * function to show/hide the main view
     * @param visible view.VISIBLE or view.GONE
     */
    public void setVisibility(int visible)
    {
        if (mMainView != null)
            mMainView.setVisibility(visible);
    }

}

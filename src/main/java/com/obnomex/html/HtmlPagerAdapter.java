package com.obnomex.html;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Pager adapter of an HTML reader: it is attached to the reader's one pager (the reader stacks
 * adapters for nested navigation) and keeps the views of the pages it built until destroyCache.
 * A page whose PDF part arrived (page-by-page download) is built anew.
 */
public abstract class HtmlPagerAdapter extends PagerAdapter {

    protected ViewPager mPager;
    protected int mCurrPageIdx = 0;
    protected final SparseArray<View> mCache = new SparseArray<View>();

    public abstract int getPageCount();

    protected abstract View createPageView(ViewGroup container, int pageIdx);

    /** Frees a page view that is dropped from the cache and no longer shown. */
    protected void releasePageView(View view) {
    }

    /** Shows this adapter's pages in the pager, at the page (clamped to the pages there are). */
    public void attach(ViewPager pager, int pageIdx) {
        mPager = pager;
        mCurrPageIdx = Math.max(0, Math.min(pageIdx, getPageCount() - 1));
        pager.setAdapter(this);
        pager.setCurrentItem(mCurrPageIdx, false);
    }

    /** Takes this adapter out of the pager; its cached pages stay for a later attach. */
    public void dettach(ViewPager pager) {
        if (pager.getAdapter() == this) {
            mCurrPageIdx = pager.getCurrentItem();
            pager.setAdapter(null);
        }
        if (mPager == pager)
            mPager = null;
    }

    /** The page shown (while attached), else the page shown last. */
    public int getCurrPageIdx() {
        if (mPager != null && mPager.getAdapter() == this)
            return mPager.getCurrentItem();
        return mCurrPageIdx;
    }

    public void destroyCache() {
        for (int i = 0; i < mCache.size(); i++)
            releasePageView(mCache.valueAt(i));
        mCache.clear();
    }

    /** The PDF of an HTML page arrived: the page is built again from what is there now. */
    public void ppdPagePdfReady(int htmlPageNo, int srcPdfPageNo, boolean[] targetPages) {
        View view = mCache.get(htmlPageNo);
        if (view == null)
            return;
        mCache.remove(htmlPageNo);
        if (view.getParent() == null)
            releasePageView(view);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return getPageCount();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View view = mCache.get(position);
        if (view == null) {
            view = createPageView(container, position);
            view.setTag(position);
            mCache.put(position, view);
        }
        if (view.getParent() != null)
            ((ViewGroup) view.getParent()).removeView(view);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
        if (mCache.get(position) != object)
            releasePageView((View) object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    /** A page view no longer cached (built again) is replaced. */
    @Override
    public int getItemPosition(@NonNull Object object) {
        Object tag = ((View) object).getTag();
        if (tag instanceof Integer && mCache.get((Integer) tag) == object)
            return POSITION_UNCHANGED;
        return POSITION_NONE;
    }
}

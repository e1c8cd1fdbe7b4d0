package com.obnomex.uilib.clouddialog;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

/**
 * One screen of a NavigationViewContainer (a cloud dialog's content): it owns one main view and
 * gets the appear/disappear and lifecycle calls of the stack. Subclasses build the view in
 * createMainView and override the calls they need.
 */
public abstract class ViewContainter {

    protected final Context mContext;
    protected View mMainView;
    protected NavigationViewContainer mNavigationController;
    protected int mOrientation = Configuration.ORIENTATION_UNDEFINED;

    public ViewContainter(Context context) {
        mContext = context;
    }

    protected abstract View createMainView(LayoutInflater inflater);

    public Context getContext() {
        return mContext;
    }

    /** The view shown for this screen, built on first use. */
    public View getMainView() {
        if (mMainView == null)
            mMainView = createMainView(LayoutInflater.from(mContext));
        return mMainView;
    }

    public NavigationViewContainer getNavigationController() {
        return mNavigationController;
    }

    public void setNavigationController(NavigationViewContainer navigationController) {
        mNavigationController = navigationController;
    }

    /**
     * Returns true when the main view was built anew for the new orientation (the container then
     * swaps it in); a view built before stays as it is for any other change.
     */
    public boolean onConfigurationChanged(Configuration newConfig) {
        int orientation = newConfig.orientation;
        boolean rebuilt = false;
        if (mMainView != null && mOrientation != Configuration.ORIENTATION_UNDEFINED && orientation != mOrientation) {
            mMainView = createMainView(LayoutInflater.from(mContext));
            rebuilt = true;
        }
        mOrientation = orientation;
        return rebuilt;
    }

    /** Whether this screen handles the back key itself (onBackButtonPressed) instead of a pop. */
    public boolean supportBackButtonPress() {
        return false;
    }

    public void onBackButtonPressed() {
    }

    public void viewWillAppear() {
    }

    public void viewDidAppear() {
    }

    public void viewWillDisappear() {
    }

    public void viewDidDisappear() {
    }

    public void reloadContent() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
    }

    /**
     * The screen leaves its container; its main view stays, as the container removes that view
     * after this call.
     */
    public void onDestroy() {
    }
}

/*
 * InAppOnlineFragment variant that differs only in its tag text; newInstance writes the URL and
 * the loading-progress flag straight into the inherited fields.
 */
package com.obnomex.baseapp.view;

public class RegisterViewFragment extends InAppOnlineFragment {

    public static final String TAG = RegisterViewFragment.class.getSimpleName();

    @Override
    public String getTagText() {
        return TAG;
    }

    public static RegisterViewFragment newInstance(String url, boolean withLoadingProgress) {

        RegisterViewFragment result = new RegisterViewFragment();

        result.mUrl = url;
        result.mWithLoadingProgress = withLoadingProgress;

        return result;

    }
}

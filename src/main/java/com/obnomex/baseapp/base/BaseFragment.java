package com.obnomex.baseapp.base;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.obnomex.baseapp.MainActivity;

/**
 * Base of the app's screens and overlays. Each fragment names itself by getTagText(): BaseActivity
 * adds overlays under that tag and puts them on the back stack under the same name.
 */
public abstract class BaseFragment extends Fragment {

    /** Runs posted work on the main thread. */
    protected final Handler mUIHandler = new Handler(Looper.getMainLooper());

    public abstract String getTagText();

    /**
     * @return true when the fragment handled the back key itself.
     */
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Removes this fragment at once: an overlay by popping its back-stack entry (and all entries
     * above it), any other fragment by a plain remove.
     */
    public void close() {
        if (!isAdded()) {
            return;
        }
        FragmentManager fm = getParentFragmentManager();
        if (BaseActivity.isOnBackStack(fm, getTagText()) && !fm.isStateSaved()) {
            fm.popBackStackImmediate(getTagText(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } else {
            fm.beginTransaction().remove(this).commitNowAllowingStateLoss();
        }
    }

    /**
     * @return true while the fragment is on screen: added, and its view and all views above it
     * visible.
     */
    public boolean isActive() {
        View view = getView();
        return isAdded() && !isHidden() && view != null && view.isShown();
    }

    public MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    public AppCompatActivity getBaseActivity() {
        return (AppCompatActivity) getActivity();
    }
}

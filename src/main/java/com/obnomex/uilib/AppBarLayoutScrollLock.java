package com.obnomex.uilib;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

/**
 * Locks and unlocks the collapsing of an AppBarLayout in a CoordinatorLayout: while locked the
 * bar neither follows the content's scrolling nor can be dragged (for example while a list has
 * nothing to scroll).
 */
public class AppBarLayoutScrollLock {

    protected final AppBarLayout mAppBar;
    protected final LockableBehavior mBehavior;

    protected AppBarLayoutScrollLock(AppBarLayout appBar, LockableBehavior behavior) {
        mAppBar = appBar;
        mBehavior = behavior;
    }

    /**
     * The lock of the bar; installs the locking behaviour on it when the bar sits in a
     * CoordinatorLayout (else only the expanding of lockScrolling works).
     */
    public static AppBarLayoutScrollLock obtain(AppBarLayout appBar) {
        LockableBehavior behavior = null;
        ViewGroup.LayoutParams lp = appBar.getLayoutParams();
        if (lp instanceof CoordinatorLayout.LayoutParams) {
            CoordinatorLayout.LayoutParams clp = (CoordinatorLayout.LayoutParams) lp;
            if (clp.getBehavior() instanceof LockableBehavior) {
                behavior = (LockableBehavior) clp.getBehavior();
            } else {
                behavior = new LockableBehavior();
                clp.setBehavior(behavior);
                appBar.setLayoutParams(clp);
            }
        }
        return new AppBarLayoutScrollLock(appBar, behavior);
    }

    /**
     * @param lock true stops the bar from collapsing, false lets it follow the scrolling again
     * @param expand whether a lock first shows the bar fully expanded (animated)
     */
    public void lockScrolling(boolean lock, boolean expand) {
        if (lock && expand)
            mAppBar.setExpanded(true, true);
        if (mBehavior != null)
            mBehavior.mLocked = lock;
    }

    static class LockableBehavior extends AppBarLayout.Behavior {
        boolean mLocked = false;

        LockableBehavior() {
            setDragCallback(new DragCallback() {
                @Override
                public boolean canDrag(@NonNull AppBarLayout appBarLayout) {
                    return !mLocked;
                }
            });
        }

        @Override
        public boolean onStartNestedScroll(@NonNull CoordinatorLayout parent, @NonNull AppBarLayout child, @NonNull View directTargetChild, View target, int nestedScrollAxes, int type) {
            return !mLocked && super.onStartNestedScroll(parent, child, directTargetChild, target, nestedScrollAxes, type);
        }
    }
}

package com.obnomex.uilib.clouddialog;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ViewAnimator;

import com.obnomex.p4plib.R;

import java.lang.ref.WeakReference;
import java.util.Stack;

/**
 * Navigation stack on a ViewAnimator. Each ViewContainter in viewControllerStack owns one child
 * view, and children follow stack order. The displayed child is the top of the stack.
 */
@SuppressWarnings("unused")
public class NavigationViewContainer extends ViewAnimator{
    private Animation popInAnimation;
    private Animation popOutAnimation;
    private Animation pushInAnimation;
    private Animation pushOutAnimation;
    private Stack<ViewContainter> viewControllerStack=new Stack<>();
    /**
     * Popped controller that is not yet finished. popAnimationListener, or pushAnimationListener
     * after an animated replace, calls viewDidDisappear and onDestroy on it, and pushes clear it.
     */
    private ViewContainter removedViewController=null;
    /**
     * Held weakly, so a listener that nothing else references may be collected and then gets no
     * more notifications.
     */
    private WeakReference<NavigationViewContainerListener> listenerRef = null;

    public NavigationViewContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupAnimations(context);
    }

    public NavigationViewContainer(Context context) {
        super(context);
        setupAnimations(context);
    }

    /**
     * Throws EmptyStackException when nothing has been pushed.
     */
    public ViewContainter getCurrentViewController() {
        return getViewControllers().peek();
    }

    /**
     * This is the live stack. Changing it directly bypasses the child views and lifecycle calls.
     */
    public Stack<ViewContainter> getViewControllers() {
        return viewControllerStack;
    }

    /**
     * The top controller gets the press first if it supports it. Otherwise the top is popped, but
     * never the root, so an empty or one-entry stack returns false for the caller to handle.
     */
    public boolean onBackPressed() {
        if (viewControllerStack.size() >= 1) {
            if (viewControllerStack.peek().supportBackButtonPress()){
                viewControllerStack.peek().onBackButtonPressed();
                return true;
            }else{
                if (viewControllerStack.size()>1) {
                    popViewController(true);
                    return true;
                } else {
                    return false;
                }
            }

        } else {
            return false;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Animations are cleared first so the view swaps below are not animated.
        applyTransitionAnimations(false, true, true, true);
        for (int i = 0; i < viewControllerStack.size(); i++) {
            // Read before the callback, since a controller returning true may return a new main
            // view afterwards.
            View viewBefore = viewControllerStack.get(i).getMainView();
            if (viewControllerStack.get(i).onConfigurationChanged(newConfig)) {
                for (int j = 0; j < getChildCount(); j++) {
                    if (getChildAt(j) == viewBefore) {
                        this.removeViewAt(j);
                        // Re-added at the same index so child order still matches stack order.
                        this.addView(viewControllerStack.get(i).getMainView(), j);
                        break;
                    }
                }
            }
        }
        this.setDisplayedChild(this.getChildCount()-1);
    }

    public void onDestroy() {
        for (int i = 0; i < viewControllerStack.size(); i++) {
            viewControllerStack.get(i).onDestroy();
        }
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        for (int i = 0; i < viewControllerStack.size(); i++) {
            viewControllerStack.get(i).onRestoreInstanceState(savedInstanceState);
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        for (int i = 0; i < viewControllerStack.size(); i++) {
            viewControllerStack.get(i).onSaveInstanceState(outState);
        }
    }

    /**
     * Only the old top gets viewWillDisappear; the pop listener finishes it. With four entries,
     * the first pop animates the outgoing top, the last pop animates the root coming in, and the
     * controllers popped after the first are destroyed at once without animation.
     */
    public void popToRootViewController(boolean animated) {
        int currentStackSz = viewControllerStack.size();
        if (currentStackSz > 0) {
            viewControllerStack.peek().viewWillDisappear();
            removedViewController = viewControllerStack.peek();
            while (viewControllerStack.size() > 1) {
                ViewContainter current = viewControllerStack.pop();
                current.setNavigationController(null);
                if (viewControllerStack.size() == 1 && viewControllerStack.size() == currentStackSz - 1) {
                    applyTransitionAnimations(animated, false, true, true);
                } else if (viewControllerStack.size() == 1) {
                    applyTransitionAnimations(animated, false, true, false);
                    current.onDestroy();
                } else if (viewControllerStack.size() == currentStackSz - 1) {
                    applyTransitionAnimations(animated, false, false, true);
                } else {
                    applyTransitionAnimations(animated, false, false, false);
                    current.onDestroy();
                }
                // Display moves back before removal, so the displayed index stays on a remaining
                // child.
                showPrevious();
                this.removeView(current.getMainView());
            }
            if (viewControllerStack.size() > 0) {
                viewControllerStack.peek().viewWillAppear();
            }
            // No animation runs to call the listener, so it is called here.
            if (!animated) {
                popAnimationListener.onAnimationEnd(null);
            }
        }

        System.gc();

        notifyListenerChanged();
    }

    /**
     * Pops even a lone root. Animations are set before popping because showPrevious uses them.
     */
    public void popViewController(boolean animated) {
        applyTransitionAnimations(animated, false, true, true);
        if (viewControllerStack.size() > 0) {
            ViewContainter current = viewControllerStack.pop();
            current.viewWillDisappear();
            removedViewController = current;
            current.setNavigationController(null);
            showPrevious();
            this.removeView(current.getMainView());
            if (viewControllerStack.size() > 0) {
                viewControllerStack.peek().viewWillAppear();
            }
            if (!animated) {
                popAnimationListener.onAnimationEnd(null);
            }
        }

        System.gc();

        notifyListenerChanged();
    }

    /**
     * The new controller gets the current configuration before its main view is read. addView
     * appends and showNext moves one forward, which assumes the last child is displayed.
     */
    public void pushViewController(ViewContainter snapinContainer, boolean animated) {
        snapinContainer.onConfigurationChanged(getContext().getResources().getConfiguration());

        applyTransitionAnimations(animated, true, true, true);
        snapinContainer.setNavigationController(this);
        if (viewControllerStack.size()>0) {
            viewControllerStack.peek().viewWillDisappear();
        }
        viewControllerStack.push(snapinContainer);
        this.addView(snapinContainer.getMainView());
        showNext();
        viewControllerStack.peek().viewWillAppear();
        // A pop-animation end arriving after this no longer finishes an earlier popped controller.
        removedViewController = null;

        if (!animated) {
            pushAnimationListener.onAnimationEnd(null);
        }
        System.gc();

        notifyListenerChanged();
    }

    /**
     * Same as pushViewController but with pop animations. When animated, completion comes from
     * popAnimationListener.
     */
    public void pushViewControllerAnimateAsPop(ViewContainter snapinContainer, boolean animated) {
        snapinContainer.onConfigurationChanged(getContext().getResources().getConfiguration());

        applyTransitionAnimations(animated, false, true, true);
        snapinContainer.setNavigationController(this);
        if (viewControllerStack.size()>0) {
            viewControllerStack.peek().viewWillDisappear();
        }
        viewControllerStack.push(snapinContainer);
        this.addView(snapinContainer.getMainView());
        showNext();
        viewControllerStack.peek().viewWillAppear();
        removedViewController = null;

        if (!animated) {
            pushAnimationListener.onAnimationEnd(null);
        }
        System.gc();

        notifyListenerChanged();
    }

    public void reloadContent() {
        for (int i = 0; i < viewControllerStack.size(); i++) {
            viewControllerStack.get(i).reloadContent();
        }
    }

    /**
     * Swaps the top for snapinContainer, or just pushes onto an empty stack. pushRight picks
     * push-style or pop-style animation. The listener is notified twice.
     */
    public void replaceViewController(ViewContainter snapinContainer, boolean animated, boolean pushRight) {
        snapinContainer.onConfigurationChanged(getContext().getResources().getConfiguration());

        if (viewControllerStack.size() > 0) {
            ViewContainter current = viewControllerStack.pop();
            current.viewWillDisappear();
            removedViewController = current;
            current.setNavigationController(null);

            // Finishes the removed controller here, before the push clears removedViewController.
            if (!animated) {
                popAnimationListener.onAnimationEnd(null);
            }

            if (pushRight) {
                pushViewController(snapinContainer, animated);
            } else {
                pushViewControllerAnimateAsPop(snapinContainer, animated);
            }

            // The old view stays a child during the push so showNext transitions away from it.
            this.removeView(current.getMainView());
            if (animated) {
                removedViewController = current;
            }
        } else {
            pushViewController(snapinContainer, animated);
        }

        notifyListenerChanged();
    }

    public void setListener(NavigationViewContainerListener l) {
        listenerRef = new WeakReference<>(l);
    }

    /**
     * A push completes when its new view has entered, and a pop when its old view has left.
     */
    private void setupAnimations(Context context){
        popInAnimation = AnimationUtils.loadAnimation(context, R.anim.pop_in);
        popOutAnimation = AnimationUtils.loadAnimation(context, R.anim.pop_out);
        pushInAnimation = AnimationUtils.loadAnimation(context, R.anim.push_in);
        pushOutAnimation = AnimationUtils.loadAnimation(context, R.anim.push_out);
        pushInAnimation.setAnimationListener(pushAnimationListener);
        popOutAnimation.setAnimationListener(popAnimationListener);

        // Hidden stacked views do not count towards the measured size.
        this.setMeasureAllChildren(false);
    }

    /**
     * With animated false, both animations are cleared whatever the other flags say. A false in or
     * out flag leaves that side unanimated.
     */
    private void applyTransitionAnimations(boolean animated, boolean pushAnimation, boolean inViewTransition, boolean outViewTransition) {
        TransitionType transitionType;
        if (!animated) {
            transitionType = TransitionType.NoAnimation;
        } else if (pushAnimation) {
            transitionType = TransitionType.PushAnimation;
        } else {
            transitionType = TransitionType.PopAnimation;
        }
        if (transitionType == TransitionType.NoAnimation) {
            setInAnimation(null);
            setOutAnimation(null);
        } else if (transitionType == TransitionType.PushAnimation) {
            if (inViewTransition) {
                setInAnimation(pushInAnimation);
            } else {
                setInAnimation(null);
            }
            if (outViewTransition) {
                setOutAnimation(pushOutAnimation);
            } else {
                setOutAnimation(null);
            }
        } else {
            if (inViewTransition) {
                setInAnimation(popInAnimation);
            } else {
                setInAnimation(null);
            }
            if (outViewTransition) {
                setOutAnimation(popOutAnimation);
            } else {
                setOutAnimation(null);
            }
        }
    }

    Animation.AnimationListener pushAnimationListener = new Animation.AnimationListener() {
        public void onAnimationStart(Animation animation) {

        }

        public void onAnimationRepeat(Animation animation) {

        }

        // Also called with null; the argument is unused.
        public void onAnimationEnd(Animation animation) {
            if (viewControllerStack.size() > 0) {
                viewControllerStack.peek().viewDidAppear();
            }
            if (viewControllerStack.size()>1) {
                viewControllerStack.get(viewControllerStack.size() - 2).viewDidDisappear();
            }
            if (removedViewController != null) {
                removedViewController.viewDidDisappear();
                removedViewController.onDestroy();
                removedViewController = null;
            }
        }
    };

    Animation.AnimationListener popAnimationListener = new Animation.AnimationListener() {
        public void onAnimationStart(Animation animation) {

        }

        public void onAnimationRepeat(Animation animation) {

        }

        // Finishes the last popped controller, then clears the field so a repeated call does
        // nothing to it.
        public void onAnimationEnd(Animation animation) {
            if (viewControllerStack.size() > 0) {
                viewControllerStack.peek().viewDidAppear();
            }
            if (removedViewController != null) {
                removedViewController.viewDidDisappear();
                removedViewController.onDestroy();
            } else if (viewControllerStack.size() > 1) {
                viewControllerStack.get(viewControllerStack.size() - 2).viewDidDisappear();
            }
            removedViewController = null;

            System.gc();
        }
    };

    private void notifyListenerChanged() {
        if (listenerRef != null&&listenerRef.get() != null) {
            listenerRef.get().navigationViewContainerChanged(this);
        }
    }

    enum TransitionType {
        NoAnimation,
        PushAnimation,
        PopAnimation
    }
}

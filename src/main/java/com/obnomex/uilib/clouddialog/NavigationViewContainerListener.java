package com.obnomex.uilib.clouddialog;

/**
 * Told after every push, pop or replace of a NavigationViewContainer.
 */
public interface NavigationViewContainerListener {
    void navigationViewContainerChanged(NavigationViewContainer container);
}

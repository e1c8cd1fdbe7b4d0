/*
 * Holds the screen type currently shown as one shared value that screens set and other code reads;
 * it stays null until the first set.
 */
package com.obnomex.baseapp.logic;

/**
 * Singleton manager class
 *
 */
public enum ScreenObserver {
    INSTANCE;
    public enum SCREEN_TYPE {BOARDING_VIEW, PAY_WALL, PAY_WALL_KIOSK, PAY_WALL_ONLINE, ONLINE_HOME, ONLINE_HOME_PLUS, ONLINE_T_PLUS_ARTICLE, MENU};

    private SCREEN_TYPE currentScreen = null;

    public SCREEN_TYPE getCurrentScreen() {
        return currentScreen;
    }

    public synchronized void setCurrentScreen(SCREEN_TYPE currentScreen) {
        this.currentScreen = currentScreen;
    }
}

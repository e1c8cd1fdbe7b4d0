/*
 * Callback reporting whether theme creation succeeded and whether a theme was created.
 */
package com.obnomex.baseapp.xmlfeatures;

public interface CreateNewThemeMonitorListener {

    void createThemeFinished(boolean success, boolean themeCreated);
}

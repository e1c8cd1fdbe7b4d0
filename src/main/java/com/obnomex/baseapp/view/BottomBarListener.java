/*
 * Callback for bottom bar tab clicks, given the clicked section.
 */
package com.obnomex.baseapp.view;

public interface BottomBarListener
{
    public void onTabClicked(SECTION_TYPES sectionsTag);
}

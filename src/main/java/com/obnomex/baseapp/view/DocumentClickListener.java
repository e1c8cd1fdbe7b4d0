/*
 * Callback receiving the DocumentHolder tapped outside edit mode.
 */
package com.obnomex.baseapp.view;

public interface DocumentClickListener {
	
	void onDocumentClick(DocumentHolder holder);
	
}

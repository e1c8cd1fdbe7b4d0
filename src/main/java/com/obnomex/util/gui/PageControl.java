/*
 * Drives a row of page-indicator views inside a container. The constructor asks the delegate for
 * one view per position, registers itself as each view's click listener and disables the selected
 * page's view so it stands out. Clicks, gotoToNext and gotoToPrev all route through select. select
 * re-enables every child except the selected one and can report the new position to the delegate.
 * In reversed mode, position p maps to child index count - 1 - p.
 */
package com.obnomex.util.gui;

import android.view.View;
import android.view.ViewGroup;

public class PageControl implements View.OnClickListener {

	public interface PageControlDelegate {
		public View onPageControlRequestItemView(int position);
		public void onPageControlPageSelect(int position);
	}

	
	
	private PageControlDelegate delegate;
	
	private ViewGroup container;
	
	private int count;
	private int selected;
	
	private boolean reversed = false;
	
	/**
	 * The third argument is used as the item count; the selection always starts at position 0.
	 */
	public PageControl(ViewGroup pageControlContainer, PageControlDelegate pageControlDelegate, int initialselect) {
		this(pageControlContainer, pageControlDelegate, initialselect, false);
	}
	
	public PageControl(ViewGroup pageControlContainer, PageControlDelegate pageControlDelegate, int initialselect, boolean revert) {
		container 	= pageControlContainer;
    	delegate	= pageControlDelegate;
    	reversed	= revert;
    	selected 	= 0;
    	count 		= initialselect;

    	container.removeAllViews();
    	
    	// In reversed mode the first position sits at the end; for example, with count 5, selected
    	// 0 maps to child index 4.
    	int selIndex = reversed ? (count - 1 - selected) : selected;
    	
    	for(int i = 0; i < initialselect; i++) {
    		View itemView = delegate.onPageControlRequestItemView(i);
    		if(itemView != null) {
    			itemView.setOnClickListener(this);
    			container.addView(itemView);

    			if(i == selIndex) {
    				itemView.setEnabled(false);
    			} else {
    				itemView.setEnabled(true);
    			}
    		}
		}
    }
	
	public int getCount() {
		return count;
	}
	
	public synchronized int getSelected() {
		return selected;
	}
	
	/**
	 * Returns false and changes nothing when already on the last page; notify decides whether the
	 * delegate is told.
	 */
	public synchronized boolean gotoToNext(boolean notify) {
		if(selected < (count - 1)) {
    		select(selected + 1, notify);
    		return true;
		} else {
			return false;
		}
	}
	
	public synchronized boolean gotoToPrev(boolean notify) {
		if(selected > 0) {
    		select(selected - 1, notify);
    		return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Finds the clicked view's child index and converts it back to a position; for example,
	 * reversed with count 4, a click on child 0 selects position 3.
	 */
	public void onClick(View v) {
		for (int i = 0; i < container.getChildCount(); i++) {
			if(container.getChildAt(i) == v) {
				
				if(reversed) {
					select(count -1 - i, true);
				} else {
					select(i, true);					
				}
				break;
			}
		}
    }
    
	/**
	 * Stores the position as given, then disables only the child that maps to it.
	 */
	public synchronized void select(int position, boolean notify) {
		selected = position;
        int selIndex = reversed ? (count - 1 - selected) : selected;

		for (int i = 0; i < container.getChildCount(); i++) {
			if(i == selIndex) {
				container.getChildAt(i).setEnabled(false);
			} else {
				container.getChildAt(i).setEnabled(true);	
			}
		}
        
        // The delegate receives the logical position, not the child index, after the views are
        // already updated.
        if(notify) delegate.onPageControlPageSelect(selected);
    }
	
	public void setVisibility(int visible) {
    	container.setVisibility(visible);
    }
}

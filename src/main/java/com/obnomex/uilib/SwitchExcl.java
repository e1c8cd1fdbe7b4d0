/*
 * Treats a fixed set of views as mutually exclusive options. The selection is kept only in each
 * view's activated state. The switch registers itself as every view's click listener. A click
 * finds the index of the clicked view and of the previously activated view, asks the optional
 * Callback whether to accept the change, and if accepted activates only the clicked view.
 * setSelection changes the activated state directly and can notify the callback, but it ignores
 * the callback's return value.
 */
package com.obnomex.uilib;

import android.view.View;

public class SwitchExcl implements View.OnClickListener{
	public static final int NONE=-1;
	
	protected View mOptionViews[];
	protected Callback mListener;
	protected boolean mCallbackEveryClick=false;
	
	/**
	 * A selectionInitial outside the index range, such as NONE, starts with nothing activated. A
	 * null view throws, but every view before it already has this listener attached.
	 */
	public SwitchExcl(int selectionInitial,View... optionViews){
		mOptionViews=new View[optionViews.length];
		for(int i=0;i<optionViews.length;i++){
			mOptionViews[i]=optionViews[i];
			if(optionViews[i]==null){
				throw new IllegalArgumentException("SwitchExcl: optionView["+i+"] is NULL!");
			}
			mOptionViews[i].setOnClickListener(this);
			mOptionViews[i].setActivated(i==selectionInitial);
		}
	}
	
	public int getSelection(){
		for(int i=0;i<mOptionViews.length;i++){
			if(mOptionViews[i].isActivated()){
				return i;
			}
		}
		return NONE;
	}

	@Override
	public void onClick(View v) {
		int optionClicked=NONE;
		int optionPrev=NONE;
		for(int i=0;i<mOptionViews.length;i++){
			if(mOptionViews[i]==v){
				optionClicked=i;
			}
			if(mOptionViews[i].isActivated()){
				optionPrev=i;
			}
		}
		try{
			boolean selectionAllowed=true; 
			if(mListener!=null){
				// By default the callback is skipped when the already activated option is clicked
				// again. setCallbackEveryClick(true) makes the callback fire on every click. When
				// the callback is skipped or no listener is set, selectionAllowed stays true.
				if(optionClicked!=optionPrev || mCallbackEveryClick ){
					selectionAllowed=mListener.onSwitchExclOptionSelected(SwitchExcl.this, optionClicked,optionPrev);
				}
			}
			if(selectionAllowed){
				for(int i=0;i<mOptionViews.length;i++){
					mOptionViews[i].setActivated(i==optionClicked);
				}
			}
		}catch(Throwable t){
			// An exception thrown by the callback is printed and dropped, and the activated state
			// stays as it was.
			t.printStackTrace();
		}
	}
	
	public void setCallbackEveryClick(boolean enabled){
		mCallbackEveryClick=enabled;
	}

	public void setListener(Callback listener){
		mListener=listener;
	}
	
	/**
	 * Passing NONE or any out-of-range index activates nothing, which clears the selection.
	 */
	public void setSelection(int option,boolean sendCallback){
		int prev=getSelection();
		for(int i=0;i<mOptionViews.length;i++){
			mOptionViews[i].setActivated(i==option);
		}
		if(sendCallback){
			if(mListener!=null){
				mListener.onSwitchExclOptionSelected(SwitchExcl.this, option, prev);
			}
		}
	}
	
	public interface Callback{
		public boolean onSwitchExclOptionSelected(SwitchExcl switchExcl,int optionNew,int optionOld);
	}
}

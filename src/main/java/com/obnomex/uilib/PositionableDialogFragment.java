package com.obnomex.uilib;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obnomex.p4p.P4PDialogFragment;
import com.obnomex.p4plib.R;

/**
 * Dialog fragment that positions its window at a point taken from a container view. The requests
 * are stored in the arguments as well as in the fields.
 */
public abstract class PositionableDialogFragment extends P4PDialogFragment {

	/**
	 * Argument keys. Integer.MIN_VALUE in a field or argument means "not requested".
	 */
	public static final String ARG_REQUESTED_X = "REQUESTED_X";
	public static final String ARG_REQUESTED_Y = "REQUESTED_Y";
	public static final String ARG_REQUESTED_WIDTH = "REQUESTED_WIDTH";
	public static final String ARG_REQUESTED_HEIGHT = "REQUESTED_HEIGHT";
	public static final String ARG_REQUESTED_GRAVITY = "REQUESTED_GRAVITY";
	
	/**
	 * X position specified in the frame's shape at the moment when 
	 * the start position was set
	 */
	private int requestedX = Integer.MIN_VALUE;
	
	/** Y position specified in the frame's shape at the moment when 
	 * the start position was set
	 */
	private int requestedY = Integer.MIN_VALUE;
	
	/** Height specified in the frame's shape at the moment when 
	 * the height was set
	 */
	private int requestedHeight = Integer.MIN_VALUE;

	/** Width specified in the frame's shape at the moment when 
	 * the width was set
	 */
	
	private int requestedWidth = Integer.MIN_VALUE;

	/** Gravity at the moment when gravity was set */
	private int requestedGravity = Integer.MIN_VALUE;
	
	/**
	 * Position of the frame and its view in screen coordinates
	 */
	private Rect horizontalBounds;
	/**
	 * Position of the frame and its view in screen coordinates
	 */
	private Rect verticalBounds;


	/**
	 * Creates and attaches an empty arguments Bundle on first use, so the setters can always
	 * write.
	 */
	private Bundle ensureArguments() {
		Bundle args = getArguments();
		if (args == null) {
			args = new Bundle();
			setArguments(args);
		}
		return args;
	}
	
	protected int getStyle() {
		return R.style.PositionableDialogTheme;
	}

	public abstract boolean isSmartphone();

	
	public boolean isTablet() {
		return ! isSmartphone();
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		
		// On tablets, cancelling also dismisses the fragment.
		if ( isTablet() ) {
			this.dismiss();
		}
	}
	
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must run in onCreate, before the dialog is created, to take effect.
		setStyle(STYLE_NO_FRAME, getStyle());
		
		Bundle b = getArguments();
		if (b != null) {
			requestedX = b.getInt(ARG_REQUESTED_X, Integer.MIN_VALUE);
			requestedY =  b.getInt(ARG_REQUESTED_Y, Integer.MIN_VALUE);
	
			requestedWidth = b.getInt(ARG_REQUESTED_WIDTH, Integer.MIN_VALUE);
			requestedHeight = b.getInt(ARG_REQUESTED_HEIGHT, Integer.MIN_VALUE);
			
			requestedGravity = b.getInt(ARG_REQUESTED_GRAVITY, Integer.MIN_VALUE);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		Dialog d = getDialog();
		
		if (d != null) {
			
			// Makes the dialog close automatically when user taps out beyond the frame.
			d.setCanceledOnTouchOutside(true);


			View v = getView();
			
			
			// Positioning is applied only if at least one value was requested.
			if (requestedX != Integer.MIN_VALUE
					|| requestedY != Integer.MIN_VALUE
					|| requestedGravity != Integer.MIN_VALUE
					|| requestedWidth != Integer.MIN_VALUE
					|| requestedHeight !=Integer.MIN_VALUE
					) {
				
				
				// The bounds are set only by setPositionX/setPositionY on this instance and are
				// not kept in the arguments. If either is null, for example after recreation or
				// with only gravity set, the dialog is dismissed.
				if (horizontalBounds != null && verticalBounds != null) {
					Window w = getDialog().getWindow();
					
					if (requestedGravity != Integer.MIN_VALUE) {
						w.setGravity(requestedGravity);
					}
					else {
						w.setGravity(Gravity.TOP | Gravity.LEFT);
					}
					
					
					WindowManager.LayoutParams lp = w.getAttributes();
					
					// Unrequested coordinates and sizes keep the window's current values.
					lp.x =  requestedX == Integer.MIN_VALUE ? lp.x : requestedX;
					lp.y =  requestedY == Integer.MIN_VALUE ? lp.y : requestedY;
					
					lp.width =  requestedWidth == Integer.MIN_VALUE ? lp.width : requestedWidth;
					lp.height =  requestedHeight == Integer.MIN_VALUE ? lp.height : requestedHeight;
					
					// Room left to the frame's right and bottom edges, as an AT_MOST limit. With a
					// frame from 0 to 1080 and lp.x 200, the width is at most 880.
					int strictWidth = horizontalBounds.right - horizontalBounds.left - lp.x;
					int strictHeight = verticalBounds.bottom - verticalBounds.top - lp.y;
					
							
                    w.setAttributes(lp);
                    
                    if (v instanceof StrictBoundsRelativeLayout) {
                    	StrictBoundsRelativeLayout rl = (StrictBoundsRelativeLayout) v;
                    	rl.setStrictHeight(View.MeasureSpec.makeMeasureSpec(strictHeight, View.MeasureSpec.AT_MOST));
                    	rl.setStrictWidth(View.MeasureSpec.makeMeasureSpec(strictWidth, View.MeasureSpec.AT_MOST));
                    }
					
				}
				else {
					this.dismiss();
				}
			}
		}
	}
	
	public void setGravity(int gravity) {
		requestedGravity  = gravity;
		
		Bundle b = ensureArguments();
		
		b.putInt(ARG_REQUESTED_GRAVITY, gravity);		
	}
	
	public void setHeight(int height) {
		requestedHeight = height;
		Bundle b = ensureArguments();
		
		b.putInt(ARG_REQUESTED_HEIGHT, height);		
	}
	
	public void setPositionX(int x, @NonNull View container) {

		if (container == null) {
			throw new IllegalArgumentException();
		}
		
		horizontalBounds = new Rect();
		container.getWindowVisibleDisplayFrame(horizontalBounds);
		
		Rect visibleBounds = new Rect();
		container.getGlobalVisibleRect(visibleBounds);
		
		// Only the top is moved to 0; the left edge and thus requestedX are unchanged.
		if (! horizontalBounds.contains(visibleBounds)) {
			// the visible part of the view lies outside the frame, move the frame to the top
			horizontalBounds.offsetTo(horizontalBounds.left, 0);
		}

		requestedX=  x - horizontalBounds.left;
		
		Bundle b = ensureArguments();
		
		b.putInt(ARG_REQUESTED_X, requestedX);		
	}
	
	public void setPositionY(int y, @NonNull View container) {
		if (container == null) {
			throw new IllegalArgumentException();
		}

		verticalBounds = new Rect();
		container.getWindowVisibleDisplayFrame(verticalBounds);
		
		Rect visibleBounds = new Rect();
		container.getGlobalVisibleRect(visibleBounds);
		
		// The top becomes 0, so requestedY equals y.
		if (! verticalBounds.contains(visibleBounds)) {
			// the visible part of the view lies outside the frame, move the frame to the top
			verticalBounds.offsetTo(verticalBounds.left, 0);
		}

		// Stored relative to the visible frame: y 500 with a frame top of 60 gives 440.
		requestedY = y - verticalBounds.top;
		
		Bundle b = ensureArguments();
		
		b.putInt(ARG_REQUESTED_Y, requestedY);		
	}
	
	public void setWidth(int width) {
		requestedWidth = width;
		Bundle b = ensureArguments();
		
		b.putInt(ARG_REQUESTED_WIDTH, width);		
	}	
	
	/**
	 * Override this method to handle custom back press button behavior.
	 */
	public boolean handleBackPressed() {
		// Returning false leaves back-press handling to the caller.
		return false;
	}
}

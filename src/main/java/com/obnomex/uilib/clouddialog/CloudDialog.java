/*
 * A popup dialog with an arrow background, placed next to an anchor view by setting the window's
 * gravity and its x/y offsets. The constructor stores the fixed sizes and the gravity, then builds
 * the layout through initInternalLayout, which subclasses override. Only after that does it look
 * up viewFlipper and push the given ViewContainter as the root controller. showFromAnchor converts
 * the anchor's position into offsets measured from the gravity's display edges, then shows the
 * dialog. A back press first pops the controller stack to its root before the dialog closes.
 */
package com.obnomex.uilib.clouddialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.obnomex.p4plib.R;

public class CloudDialog extends Dialog {
	/**
	 * Gravity flags. They choose the arrow background and decide which display edges lp.x and lp.y
	 * are measured from.
	 */
	protected int anchor = 0;
	/**
	 * Content height in pixels. The value -1 leaves the layout's own height in place.
	 */
	protected int fixedContentHeight = 0;
	/**
	 * Read only by FloatingCloudDialog, where -1 means the default width dimension is used.
	 */
	protected int fixedContentWidth = ViewGroup.LayoutParams.MATCH_PARENT;
	protected NavigationViewContainer viewFlipper;
	/**
	 * Tag of the anchor view most recently passed to showFromAnchor; null until then.
	 */
	protected Object anchorTag;
	
	
	public CloudDialog(Context context, ViewContainter container, int gravity) {
		this(context, container, gravity, -1);
	}
	
	
	public CloudDialog(Context context, ViewContainter container, int gravity, int fixedH) {
		this(context, container, gravity, fixedH, -1);
	}
	
	
	/**
	 * The fields must be assigned before initInternalLayout runs, because it reads them. An
	 * overriding version runs before the subclass's own constructor body.
	 */
	public CloudDialog(Context context, ViewContainter container, int gravity, int fixedH, int fixedW) {
		super(context, R.style.PopupWindowTheme);
		fixedContentHeight = fixedH;
		fixedContentWidth = fixedW;
		anchorTag = null;
		anchor = gravity;
		initInternalLayout();
		viewFlipper = findViewById(R.id.CloudDialog_ViewFlipper);
		viewFlipper.pushViewController(container, false);
	}

	
	public Object getAnchorTag() {
		return anchorTag;
	}


	protected void initInternalLayout() {
		setContentView(R.layout.cloud_dialog);
		
		FrameLayout contentLayout = findViewById(R.id.CloudDialog_ContentLayout);
		
		// Bottom-right and top-right each get their own arrow drawable. Any other gravity
		// containing TOP gets the top arrow. Everything else, including centered gravities, gets
		// the bottom arrow.
		if ((anchor & Gravity.BOTTOM) == Gravity.BOTTOM && (anchor & Gravity.RIGHT) == Gravity.RIGHT) {
			contentLayout.setBackgroundResource(R.drawable.popover_arrow_bottom_right);
		} else if ((anchor & Gravity.TOP) == Gravity.TOP && (anchor & Gravity.RIGHT) == Gravity.RIGHT) {
			contentLayout.setBackgroundResource(R.drawable.popover_arrow_top_right);
		} else if ((anchor & Gravity.TOP) == Gravity.TOP) {
			contentLayout.setBackgroundResource(R.drawable.popover_arrow_top);
		} else {
			contentLayout.setBackgroundResource(R.drawable.popover_arrow_bottom);
		} 
		
		// With a fixed height, the main layout takes that height. The content frame is then pinned
		// to the top or bottom of its RelativeLayout parent, on the same side as the arrow.
		if (fixedContentHeight != -1) {
			View mainLayout = findViewById(R.id.CloudDialog_MainLayout);
			ViewGroup.LayoutParams layoutParams = mainLayout.getLayoutParams();
			if (null == layoutParams) {
				layoutParams = new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, 
						ViewGroup.LayoutParams.WRAP_CONTENT
						);
			}
			layoutParams.height = fixedContentHeight;
			mainLayout.setLayoutParams(layoutParams);
			
			RelativeLayout.LayoutParams relLayoutParams = (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();
			if (null == relLayoutParams) {
				relLayoutParams = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, 
						ViewGroup.LayoutParams.WRAP_CONTENT
						);
			}
			if ((anchor & Gravity.TOP) == Gravity.TOP) {
				relLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			} else {
				relLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			}
			contentLayout.setLayoutParams(relLayoutParams);
		}
	}
	
	
	@Override
	public void onBackPressed() {
		// When more than one controller is stacked, back returns to the root controller instead of
		// closing. At the root, back falls through to the default Dialog handling.
		if (viewFlipper.getViewControllers().size() > 1) {
			viewFlipper.popToRootViewController(true);
		}
		else {
			super.onBackPressed();
		}
	}
	
	
	public void showFromAnchor(View anchorView, Object parentContext) {
		// A verticalOffset of -1 selects the cloud_dialog_arrow_offset_y dimension instead of an
		// explicit value.
		showFromAnchor(anchorView, parentContext, -1);
	}

	
	/**
	 * Show dialog from anchor view
	 * @param anchorView
	 */
	@SuppressLint("NewApi")
	public void showFromAnchor(View anchorView, Object parentContext, int verticalOffset) {
		anchorTag = anchorView.getTag();
		
		int[] anchorXY = new int[2];
		// The location is relative to the anchor's own window. When the anchor sits inside another
		// Dialog, that dialog's decor-view screen position is added to it.
		anchorView.getLocationInWindow(anchorXY);
		
		if (parentContext instanceof Dialog) {
			Dialog dialog = (Dialog)parentContext;
			dialog.onWindowAttributesChanged(
					dialog.getWindow().getAttributes()
					);
			
			View dialogRootView = dialog.getWindow().getDecorView();
			if (null != dialogRootView) {
				int[] dialogRootViewXY = new int[2];
				dialogRootView.getLocationOnScreen(dialogRootViewXY);
				anchorXY[0] += dialogRootViewXY[0]; 
				anchorXY[1] += dialogRootViewXY[1]; 
			}
		}
		
		Rect displayRect = new Rect();
		// The visible display frame gives the usable area. displayMaxX and displayMaxY are its
		// right and bottom edges. For example, top 48 and height 1872 give displayMaxY 1920.
		anchorView.getWindowVisibleDisplayFrame(displayRect);

		int displayW = displayRect.width();
		int displayH = displayRect.height();
		int displayMaxX = displayW + displayRect.left;
		int displayMaxY = displayH + displayRect.top;
		
		// The window uses this gravity, so lp.x and lp.y act as distances from the matching
		// display edges, or from the center when the gravity is centered.
		getWindow().setGravity(anchor);
		WindowManager.LayoutParams lp = getWindow().getAttributes();

		int dimens_cloud_dialog_arrow_offset_y = verticalOffset;
		
		if (-1 == verticalOffset) {
			dimens_cloud_dialog_arrow_offset_y = (int) getContext().getResources().getDimension(R.dimen.cloud_dialog_arrow_offset_y);
		}
		
		// With bottom gravity, y is the distance from the display bottom to the anchor's top, plus
		// the arrow offset. Example: displayMaxY 1920, anchor top 1500 and offset 10 give lp.y
		// 430, which keeps the dialog above the anchor. The result is clamped to 0..displayMaxY.
		if ((anchor & Gravity.BOTTOM) == Gravity.BOTTOM) {
			lp.y = displayMaxY - anchorXY[1] 
					+ dimens_cloud_dialog_arrow_offset_y;
			if (lp.y < 0) {
				lp.y = 0;
			}
			else if (lp.y > displayMaxY) {
				lp.y = displayMaxY;
			}
		}
		else if ((anchor & Gravity.TOP) == Gravity.TOP) {
			// With top gravity, y is the anchor's bottom edge minus the arrow offset, so the
			// dialog opens just below the anchor.
			lp.y = anchorXY[1] + anchorView.getHeight() - dimens_cloud_dialog_arrow_offset_y;
			if (lp.y < 0) {
				lp.y = 0;
			}
			else if (lp.y > displayMaxY) {
				lp.y = displayMaxY;
			}
		}
		else { // Horizontal, GRAVITY_CENTER_VERTICAL
			// Here y is an offset from the display center: the anchor's top minus half the content
			// height. A height of zero or less counts as 0. Example: displayMaxY 1000, anchor top
			// 700 and height 200 give -500+700-100 = 100. The result is clamped to ±(500-100) =
			// ±400.
			int displayCenterY = (displayMaxY / 2);
			int localContentHeight = fixedContentHeight <= 0 ?  0 : fixedContentHeight;
			
			lp.y = 0 - displayCenterY + anchorXY[1] - localContentHeight / 2;
			if (lp.y < 0 - displayCenterY + localContentHeight / 2) {
				lp.y = 0 - displayCenterY + localContentHeight / 2;
			}
			else if (lp.y > displayCenterY - localContentHeight / 2) {
				lp.y = displayCenterY - localContentHeight / 2;
			}
		}
		
		if ((anchor & Gravity.RIGHT) == Gravity.RIGHT) {
			// With right gravity, x is the distance from the display's right edge to the anchor's
			// horizontal center, minus the cloud_dialog_arrow_offset_x dimension.
			lp.x = displayMaxX - anchorXY[0]
					- (anchorView.getWidth() / 2)
					- (int) getContext().getResources().getDimension(R.dimen.cloud_dialog_arrow_offset_x);
			if (lp.x < 0) {
				lp.x = 0;
			}
			else if (lp.x > displayMaxX) {
				lp.x = displayMaxX;
			}
		}
		else if ((anchor & Gravity.LEFT) == Gravity.LEFT) {
			// With left gravity, x is simply the anchor's left edge.
			lp.x = anchorXY[0];
			if (lp.x < 0) {
				lp.x = 0;
			}
			else if (lp.x > displayMaxX) {
				lp.x = displayMaxX;
			}
		}
		else {
			// With horizontal centering, x is the offset of the anchor's center from the display
			// center. It is clamped to ±(display center minus half the anchor width).
			int displayCenterX = (displayMaxX / 2);
			int anchorCenterX = (anchorView.getWidth() / 2);
			lp.x = 0 - displayCenterX + anchorXY[0] + anchorCenterX;
			if (lp.x < 0 - displayCenterX + anchorCenterX) {
				lp.x = 0 - displayCenterX + anchorCenterX;
			}
			else if (lp.x > displayCenterX - anchorCenterX) {
				lp.x = displayCenterX - anchorCenterX;
			}
		}
		
		getWindow().setAttributes(lp);
		// ADJUST_PAN makes the window pan rather than resize when the soft keyboard appears.
		getWindow().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		show();
	}
	
	
	public interface OnActionFinishedListener {
		public void onCloudActionFinished();
	}
}

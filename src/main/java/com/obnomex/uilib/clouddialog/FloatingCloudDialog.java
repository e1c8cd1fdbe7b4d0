/*
 * A CloudDialog variant whose arrow is a separate image. The arrow can slide horizontally inside
 * the dialog, so the cloud can be shifted to stay on screen. initInternalLayout applies the fixed
 * sizes, forces the gravity to LEFT with TOP or BOTTOM, and stacks the arrow and the content using
 * RelativeLayout rules. showFromAnchor centers the cloud over the anchor and clamps it to the
 * display. It then passes the arrow's resulting inner offset to afterWindowLayout before showing
 * the dialog.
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
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obnomex.p4plib.R;

public class FloatingCloudDialog extends CloudDialog {
	/**
	 * Found in initInternalLayout, which the base constructor runs, so it is set before any other
	 * method here can be called.
	 */
	private ImageView arrowView;

	public FloatingCloudDialog(Context context, ViewContainter container, int gravity) {
		// Passes fixedH as -1; the base constructor then also uses -1 for the width.
		super(context, container, gravity, -1);
	}
	
	/**
	 * The parameters are width then height here, the reverse of CloudDialog's order, so they are
	 * swapped when passed up.
	 */
	public FloatingCloudDialog(Context context, ViewContainter container, int gravity, int fixedW, int fixedH) {
		super(context, container, gravity, fixedH, fixedW);
	}

	@Override
	protected void initInternalLayout() {
		setContentView(R.layout.floating_cloud_dialog);
		
		FrameLayout contentLayout = findViewById(R.id.CloudDialog_ContentLayout);

		// Each fixed size overrides that dimension of the main layout. A value of -1 keeps the
		// dimension from the layout file.
		if (fixedContentWidth != -1) {
			View mainLayout = findViewById(R.id.CloudDialog_MainLayout);
			ViewGroup.LayoutParams layoutParams = mainLayout.getLayoutParams();
			if (null == layoutParams) {
				layoutParams = new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, 
						ViewGroup.LayoutParams.WRAP_CONTENT
						);
			}
			layoutParams.width = fixedContentWidth;
			mainLayout.setLayoutParams(layoutParams);
		}
		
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
		}
		
		// Gravity is reduced to LEFT|BOTTOM or LEFT|TOP, so lp.x in showFromAnchor is always
		// measured from the display's left edge.
		if ((anchor & Gravity.BOTTOM) == Gravity.BOTTOM) {
			anchor = Gravity.LEFT|Gravity.BOTTOM;
		} else {
			anchor = Gravity.LEFT|Gravity.TOP;
		}

		arrowView = findViewById(R.id.CloudDialog_ArrowImageView);
		// For bottom gravity, a down arrow sits below the content. For top gravity, an up arrow
		// sits above it and the content is placed below. Either way the gap is
		// floating_cloud_dialog_arrow_margin_vertical pixels.
		if ((anchor & Gravity.BOTTOM) == Gravity.BOTTOM) {
			arrowView.setImageResource(R.drawable.popover_arrow_down);

			RelativeLayout.LayoutParams paramRelative =
					(RelativeLayout.LayoutParams) arrowView.getLayoutParams();
			paramRelative.addRule(RelativeLayout.BELOW, R.id.CloudDialog_ContentLayout);
			paramRelative.topMargin = 
					getContext().getResources().getDimensionPixelOffset(
							R.dimen.floating_cloud_dialog_arrow_margin_vertical
							);
			arrowView.setLayoutParams(paramRelative);
		} else {
			arrowView.setImageResource(R.drawable.popover_arrow_up);

			RelativeLayout.LayoutParams paramRelative =
					(RelativeLayout.LayoutParams) contentLayout.getLayoutParams();
			paramRelative.addRule(RelativeLayout.BELOW, R.id.CloudDialog_ArrowImageView);
			paramRelative.topMargin = 
					getContext().getResources().getDimensionPixelOffset(
							R.dimen.floating_cloud_dialog_arrow_margin_vertical
							);
			contentLayout.setLayoutParams(paramRelative);
		}
	}
	
	
	/**
	 * Places the arrow innerOffsetX pixels from the content frame's left edge, by aligning their
	 * left sides and setting a left margin.
	 */
	protected void afterWindowLayout(int innerOffsetX) {

		RelativeLayout.LayoutParams paramRelative =
				(RelativeLayout.LayoutParams) arrowView.getLayoutParams();
		paramRelative.addRule(RelativeLayout.ALIGN_LEFT, R.id.CloudDialog_ContentLayout);
		paramRelative.leftMargin = innerOffsetX;
		arrowView.setLayoutParams(paramRelative);
		
	}

	@SuppressLint("NewApi")
	@Override
	public void showFromAnchor(View anchorView, Object parentContext, int verticalOffset) {
		anchorTag = anchorView.getTag();
		
		int[] anchorXY = new int[2];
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
		anchorView.getWindowVisibleDisplayFrame(displayRect);

		int displayW = displayRect.width();
		int displayH = displayRect.height();
		int displayMaxX = displayW + displayRect.left;
		int displayMaxY = displayH + displayRect.top;
		
		getWindow().setGravity(anchor);
		WindowManager.LayoutParams lp = getWindow().getAttributes();

		int dimens_cloud_dialog_arrow_offset_y = verticalOffset;
		
		if (-1 == verticalOffset) {
			dimens_cloud_dialog_arrow_offset_y = (int) getContext().getResources().getDimension(R.dimen.cloud_dialog_arrow_offset_y);
		}
		// Adding the visible frame's top to the offset raises lp.y by that amount for bottom
		// gravity and lowers it for top gravity, compared with CloudDialog.
		dimens_cloud_dialog_arrow_offset_y += displayRect.top;
		
		// Uses the same y formulas and the same 0..displayMaxY clamps as CloudDialog. The forced
		// gravity leaves no centered case.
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
		else {
			lp.y = anchorXY[1] + anchorView.getHeight() - dimens_cloud_dialog_arrow_offset_y;
			if (lp.y < 0) {
				lp.y = 0;
			}
			else if (lp.y > displayMaxY) {
				lp.y = displayMaxY;
			}
		}
		
		int dimens_floating_cloud_dialog_arrow_padding_horizontal = (int)getContext().getResources().getDimension(R.dimen.floating_cloud_dialog_arrow_padding_horizontal);

		// Without a fixed width, the cloud_dialog_width dimension is taken as the window width for
		// centering and clamping.
		int dimens_cloud_dialog_width = fixedContentWidth;
		if (fixedContentWidth == -1) {
			dimens_cloud_dialog_width = (int) getContext().getResources().getDimension(R.dimen.cloud_dialog_width);
		}

		int dimens_floating_cloud_dialog_margin = (int)getContext().getResources().getDimension(R.dimen.floating_cloud_dialog_margin);
		int dimens_floating_cloud_dialog_arrow_width = (int)getContext().getResources().getDimension(R.dimen.floating_cloud_dialog_arrow_width);

		int offset_x = 0;
		
		// Centers the cloud on the anchor. Example: anchor left 40, anchor width 100 and cloud
		// width 600 give lp.x = 40+50-300 = -210.
		lp.x = anchorXY[0] + (anchorView.getWidth() / 2) - (dimens_cloud_dialog_width / 2); // Left

		// The arrow starts centered in the cloud, less the margin. Example: cloud 600, arrow 40
		// and margin 20 give 300-20-20 = 260.
		offset_x = (dimens_cloud_dialog_width/2) - (dimens_floating_cloud_dialog_arrow_width/2) - dimens_floating_cloud_dialog_margin;
		
		// Off the left edge, the window moves right to 0 and the arrow shifts left by the same
		// amount. In the example, offset_x becomes 260-210 = 50.
		if (lp.x < 0) {
			offset_x += lp.x;
			
			lp.x = 0;
		}
		else if (lp.x + dimens_cloud_dialog_width > displayMaxX) {
			// Past the right edge, the window is pulled back so it ends at displayMaxX, and the
			// arrow shifts right by the overflow. Example: lp.x 500, width 600 and displayMaxX
			// 1080 overflow by 20.
			offset_x += lp.x + dimens_cloud_dialog_width - displayMaxX;
			
			lp.x = displayMaxX - dimens_cloud_dialog_width;
		}
		
		getWindow().setAttributes(lp);
		getWindow().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

		// The arrow's margin is set before show(), so it is already in place when the dialog first
		// lays out.
		afterWindowLayout(offset_x);
		show();
	}
}

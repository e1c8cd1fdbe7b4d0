package com.obnomex.uilib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * RelativeLayout that never measures itself beyond the bounds set as AT_MOST measure specs
 * (PositionableDialogFragment sets the room left between the dialog's position and the frame's
 * edges). A bound of 0 means none.
 */
public class StrictBoundsRelativeLayout extends RelativeLayout {

    protected int mStrictWidthSpec = 0;
    protected int mStrictHeightSpec = 0;

    public StrictBoundsRelativeLayout(Context context) {
        super(context);
    }

    public StrictBoundsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StrictBoundsRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setStrictWidth(int measureSpec) {
        mStrictWidthSpec = measureSpec;
        requestLayout();
    }

    public void setStrictHeight(int measureSpec) {
        mStrictHeightSpec = measureSpec;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(bound(widthMeasureSpec, mStrictWidthSpec), bound(heightMeasureSpec, mStrictHeightSpec));
    }

    /** The tighter of the parent's spec and the strict bound. */
    static int bound(int spec, int strictSpec) {
        if (strictSpec == 0)
            return spec;
        int max = Math.max(0, MeasureSpec.getSize(strictSpec));
        int mode = MeasureSpec.getMode(spec);
        int size = MeasureSpec.getSize(spec);
        if (mode == MeasureSpec.UNSPECIFIED)
            return MeasureSpec.makeMeasureSpec(max, MeasureSpec.AT_MOST);
        return MeasureSpec.makeMeasureSpec(Math.min(size, max), mode);
    }
}

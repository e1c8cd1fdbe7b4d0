package com.obnomex.uilib;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image view for covers: the image fills the width it is given and the view takes the height
 * that keeps the image's aspect ratio (within the height the parent allows), so a cover is shown
 * whole and unstretched.
 */
public class FitFolderImageView extends ImageView {

    public FitFolderImageView(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
    }

    public FitFolderImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
    }

    public FitFolderImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setScaleType(ScaleType.FIT_CENTER);
    }

    public FitFolderImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setScaleType(ScaleType.FIT_CENTER);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable d = getDrawable();
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0 || widthMode == MeasureSpec.UNSPECIFIED) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int innerWidth = width - getPaddingLeft() - getPaddingRight();
        int height = Math.round(innerWidth * (float) d.getIntrinsicHeight() / d.getIntrinsicWidth()) + getPaddingTop() + getPaddingBottom();
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED)
            height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        setMeasuredDimension(width, height);
    }
}

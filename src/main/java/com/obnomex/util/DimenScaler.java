package com.obnomex.util;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Scales a view's sizes, paddings, margins and text with the screen: designs are made for a
 * screen REFERENCE_WIDTH_DP wide at its smallest side; wider screens get proportionally larger
 * dimensions, smaller ones keep the design's.
 */
public class DimenScaler {

    public static final float REFERENCE_WIDTH_DP = 360f;

    private static float sScale = 0;

    protected boolean mLayoutParamsScaled = false;
    protected int mUnscaledWidth = -1;
    protected int mUnscaledHeight = -1;

    public static DimenScaler create(Context context, View view) {
        return create(context, view, null);
    }

    public static DimenScaler create(Context context, View view, AttributeSet attrs) {
        if (sScale == 0)
            updateConfiguration(context.getResources().getDisplayMetrics(), context.getResources().getConfiguration());
        return new DimenScaler();
    }

    public static void updateConfiguration(DisplayMetrics metrics, Configuration configuration) {
        sScale = Math.max(1f, configuration.smallestScreenWidthDp / REFERENCE_WIDTH_DP);
    }

    public static float getScale() {
        return sScale == 0 ? 1f : sScale;
    }

    protected static int scaled(int px) {
        return Math.round(px * getScale());
    }

    public void setupPaddingScaled(View view) {
        view.setPadding(scaled(view.getPaddingLeft()), scaled(view.getPaddingTop()),
                scaled(view.getPaddingRight()), scaled(view.getPaddingBottom()));
    }

    public void setupTextSizeScaled(TextView view) {
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, view.getTextSize() * getScale());
    }

    /** Scales the layout's fixed width, height and margins, once. */
    public void setupLayoutParams(View view) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp == null || mLayoutParamsScaled)
            return;
        mLayoutParamsScaled = true;
        if (lp.width > 0) {
            mUnscaledWidth = lp.width;
            lp.width = scaled(lp.width);
        }
        if (lp.height > 0) {
            mUnscaledHeight = lp.height;
            lp.height = scaled(lp.height);
        }
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
            mlp.setMargins(scaled(mlp.leftMargin), scaled(mlp.topMargin), scaled(mlp.rightMargin), scaled(mlp.bottomMargin));
        }
    }

    /** The first measure comes before the layout is scaled: an exact unscaled width is scaled here. */
    public int setupWidthMeasureSpec(View view, int measureSpec) {
        return scaledSpec(measureSpec, mLayoutParamsScaled ? mUnscaledWidth : fixedSize(view, true));
    }

    public int setupHeightMeasureSpec(View view, int measureSpec) {
        return scaledSpec(measureSpec, mLayoutParamsScaled ? mUnscaledHeight : fixedSize(view, false));
    }

    protected static int fixedSize(View view, boolean width) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp == null)
            return -1;
        return width ? lp.width : lp.height;
    }

    protected static int scaledSpec(int measureSpec, int unscaled) {
        if (unscaled > 0 && View.MeasureSpec.getMode(measureSpec) == View.MeasureSpec.EXACTLY
                && View.MeasureSpec.getSize(measureSpec) == unscaled)
            return View.MeasureSpec.makeMeasureSpec(scaled(unscaled), View.MeasureSpec.EXACTLY);
        return measureSpec;
    }
}

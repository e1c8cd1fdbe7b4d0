package com.obnomex.uilib.dimenscaled;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;

import com.obnomex.util.DimenScaler;
import com.obnomex.util.gui.CustomFontTextView;

/**
 * Dimension Scaled Custom font TextView
 */
@SuppressWarnings("unused")
public class DSCustomFontTextView extends CustomFontTextView {

    /**
     * Assigned right after super in every constructor, so it is null while the superclass
     * constructor runs.
     */
    protected DimenScaler mDS;

    /**
     * Without attributes the scaler is built from the context alone. Padding and text size are
     * scaled once at construction.
     */
    public DSCustomFontTextView(Context context) {
        super(context);
        mDS = DimenScaler.create(context, this);
        mDS.setupPaddingScaled(this);
        mDS.setupTextSizeScaled(this);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDS.updateConfiguration(getContext().getResources().getDisplayMetrics(), getContext().getResources().getConfiguration());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        widthMeasureSpec = mDS.setupWidthMeasureSpec(this, widthMeasureSpec);
        heightMeasureSpec = mDS.setupHeightMeasureSpec(this, heightMeasureSpec);
        mDS.setupLayoutParams(DSCustomFontTextView.this);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public DSCustomFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDS = DimenScaler.create(context, this, attrs);
        mDS.setupPaddingScaled(this);
        mDS.setupTextSizeScaled(this);
    }

    public DSCustomFontTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mDS = DimenScaler.create(context, this, attrs);
        mDS.setupPaddingScaled(this);
        mDS.setupTextSizeScaled(this);
    }

    @TargetApi(21)
    public DSCustomFontTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mDS = DimenScaler.create(context, this, attrs);
        mDS.setupPaddingScaled(this);
        mDS.setupTextSizeScaled(this);
    }
}

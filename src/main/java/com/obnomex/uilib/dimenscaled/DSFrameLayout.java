package com.obnomex.uilib.dimenscaled;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.obnomex.util.DimenScaler;

/**
 * Dimension Scaled FrameLayout
 */
@SuppressWarnings("unused")
public class DSFrameLayout extends FrameLayout {

    /**
     * Assigned right after super in every constructor, so it is null while the superclass
     * constructor runs.
     */
    protected DimenScaler mDS;

    /**
     * Without attributes the scaler is built from the context alone. Only padding is scaled.
     */
    public DSFrameLayout(Context context) {
        super(context);
        mDS = DimenScaler.create(context, this);
        mDS.setupPaddingScaled(this);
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
        mDS.setupLayoutParams(DSFrameLayout.this);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public DSFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDS = DimenScaler.create(context, this, attrs);
        mDS.setupPaddingScaled(this);
    }

    public DSFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mDS = DimenScaler.create(context, this, attrs);
        mDS.setupPaddingScaled(this);
    }

    @TargetApi(21)
    public DSFrameLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mDS = DimenScaler.create(context, this, attrs);
        mDS.setupPaddingScaled(this);
    }
}

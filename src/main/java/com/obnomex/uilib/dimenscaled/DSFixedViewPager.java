package com.obnomex.uilib.dimenscaled;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;

import com.obnomex.util.DimenScaler;
import com.obnomex.util.gui.FixedViewPager;

/**
 * Dimension Scaled FixedViewPager
 */
@SuppressWarnings("unused")
public class DSFixedViewPager extends FixedViewPager {

    /**
     * Assigned right after super in both constructors; null while the superclass constructor runs.
     */
    protected DimenScaler mDS;

    public DSFixedViewPager(Context context) {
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
        mDS.setupLayoutParams(DSFixedViewPager.this);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public DSFixedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDS = DimenScaler.create(context, this, attrs);
        mDS.setupPaddingScaled(this);
    }
}

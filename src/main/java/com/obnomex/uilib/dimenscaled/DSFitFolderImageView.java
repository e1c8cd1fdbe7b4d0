package com.obnomex.uilib.dimenscaled;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;

import com.obnomex.uilib.FitFolderImageView;
import com.obnomex.util.DimenScaler;

/**
 * Dimension Scaled Fit Folder Image View
 */
@SuppressWarnings("unused")
public class DSFitFolderImageView extends FitFolderImageView {

    /**
     * Assigned right after super in every constructor, so it is null while the superclass
     * constructor runs.
     */
    protected DimenScaler mDS;

    /**
     * Without attributes the scaler is built from the context alone. Only padding is scaled here.
     */
    public DSFitFolderImageView(Context context) {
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
        mDS.setupLayoutParams(DSFitFolderImageView.this);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public DSFitFolderImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDS = DimenScaler.create(context, this, attrs);
        mDS.setupPaddingScaled(this);
    }

    public DSFitFolderImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mDS = DimenScaler.create(context, this, attrs);
        mDS.setupPaddingScaled(this);
    }

    @TargetApi(21)
    public DSFitFolderImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mDS = DimenScaler.create(context, this, attrs);
        mDS.setupPaddingScaled(this);
    }
}

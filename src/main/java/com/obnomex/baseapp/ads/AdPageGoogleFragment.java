package com.obnomex.baseapp.ads;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.obnomex.pdf.engine.PageFragment;
import com.obnomex.pdf.engine.PdfViewPage;

/**
 * A page of the reader that shows an ad of the unit id. Its impression counts when the page is
 * selected (recordImpression); every ad callback goes to the listener with this page.
 */
public class AdPageGoogleFragment extends PageFragment {

    public interface AdPageGoogleListener {
        void onAdClicked(AdPageGoogleFragment adPageGoogleFragment);

        void onAdLoaded(AdPageGoogleFragment adPageGoogleFragment);

        void onAdFailedToLoad(AdPageGoogleFragment adPageGoogleFragment);

        void onAdOpened(AdPageGoogleFragment adPageGoogleFragment);

        void onAdClosed(AdPageGoogleFragment adPageGoogleFragment);

        void onAdLeftApplication(AdPageGoogleFragment adPageGoogleFragment);

        void onAdImpression(AdPageGoogleFragment adPageGoogleFragment);
    }

    protected PdfViewPage mViewPage;
    protected String mUnitId;
    protected AdManager.AD_TYPE mAdType;
    protected AdPageGoogleListener mListener;
    protected PublisherAdView mAdView;

    public static AdPageGoogleFragment newInstance(int position, PdfViewPage page, String unitId,
                                                   AdManager.AD_TYPE adType, AdPageGoogleListener listener) {
        AdPageGoogleFragment f = PageFragment.newInstance(new AdPageGoogleFragment(), position);
        f.mViewPage = page;
        f.mUnitId = unitId;
        f.mAdType = adType;
        f.mListener = listener;
        return f;
    }

    public PdfViewPage getViewPage() {
        return mViewPage;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        mAdView = new PublisherAdView(inflater.getContext());
        mAdView.setAdUnitId(mUnitId);
        mAdView.setAdSizes(AdSize.MEDIUM_RECTANGLE);
        mAdView.setManualImpressionsEnabled(true);
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                if (mListener != null) mListener.onAdLoaded(AdPageGoogleFragment.this);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                if (mListener != null) mListener.onAdFailedToLoad(AdPageGoogleFragment.this);
            }

            @Override
            public void onAdOpened() {
                if (mListener != null) mListener.onAdOpened(AdPageGoogleFragment.this);
            }

            @Override
            public void onAdClosed() {
                if (mListener != null) mListener.onAdClosed(AdPageGoogleFragment.this);
            }

            @Override
            public void onAdLeftApplication() {
                if (mListener != null) mListener.onAdLeftApplication(AdPageGoogleFragment.this);
            }

            @Override
            public void onAdClicked() {
                if (mListener != null) mListener.onAdClicked(AdPageGoogleFragment.this);
            }

            @Override
            public void onAdImpression() {
                if (mListener != null) mListener.onAdImpression(AdPageGoogleFragment.this);
            }
        });
        float density = inflater.getContext().getResources().getDisplayMetrics().density;
        root.addView(mAdView, new FrameLayout.LayoutParams((int) (AdSize.MEDIUM_RECTANGLE.getWidth() * density),
                (int) (AdSize.MEDIUM_RECTANGLE.getHeight() * density), Gravity.CENTER));
        try {
            mAdView.loadAd(new PublisherAdRequest.Builder().build());
        } catch (IllegalStateException noUnit) {
            // a slot without an ad unit has no ad: the page reports it like a failed load (after
            // the pager has finished making its pages)
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (mListener != null) mListener.onAdFailedToLoad(AdPageGoogleFragment.this);
                }
            });
        }
        return root;
    }

    /** Counts the impression of the shown ad (the page is selected). */
    public void recordImpression() {
        if (mAdView != null) {
            mAdView.recordManualImpression();
        }
    }

    @Override
    public void onDestroyView() {
        if (mAdView != null) {
            mAdView.destroy();
            mAdView = null;
        }
        super.onDestroyView();
    }
}

// Stand-in for Google Mobile Ads: com.google.android.gms.ads.doubleclick.PublisherAdView (an ad stand-in).
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;

/**
 * A banner that loads, on the main thread, as a plain placeholder reading "Ad" and reports to its
 * listener: loaded; an impression (at once, or on recordManualImpression() when manual impressions
 * are on); clicked, opened and left application on a tap.
 */
public class PublisherAdView extends FrameLayout {
    private static final String TAG = "Ads";

    private String adUnitId;
    private AdSize[] adSizes;
    private AdListener adListener;
    private boolean manualImpressions;
    private boolean loaded;
    private boolean impressionRecorded;
    private boolean destroyed;

    public PublisherAdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSizes(AdSize... adSizes) {
        this.adSizes = adSizes;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void setManualImpressionsEnabled(boolean enabled) {
        this.manualImpressions = enabled;
    }

    /** As in the real library, the ad size and unit id must be set first. */
    public void loadAd(final PublisherAdRequest request) {
        if (adSizes == null || adSizes.length == 0 || adUnitId == null || adUnitId.isEmpty()) {
            throw new IllegalStateException("The ad size and ad unit ID must be set before loadAd is called.");
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            if (destroyed) {
                return;
            }
            Log.i(TAG, "banner " + adUnitId + " " + adSizes[0] + " loaded: " + request);
            removeAllViews();
            addView(AdPlaceholder.create(getContext(), v -> {
                if (adListener != null) {
                    adListener.onAdClicked();
                    adListener.onAdOpened();
                    adListener.onAdLeftApplication();
                }
            }), new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            loaded = true;
            impressionRecorded = false;
            if (adListener != null) {
                adListener.onAdLoaded();
            }
            if (!manualImpressions) {
                reportImpression();
            }
        });
    }

    /** Counts the impression of a loaded ad once, when manual impressions are on. */
    public void recordManualImpression() {
        if (manualImpressions) {
            reportImpression();
        }
    }

    private void reportImpression() {
        if (loaded && !impressionRecorded) {
            impressionRecorded = true;
            Log.i(TAG, "banner " + adUnitId + " impression");
            if (adListener != null) {
                adListener.onAdImpression();
            }
        }
    }

    public void destroy() {
        destroyed = true;
        loaded = false;
        removeAllViews();
    }
}

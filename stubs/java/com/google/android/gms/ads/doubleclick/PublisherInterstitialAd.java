// Stand-in for Google Mobile Ads: com.google.android.gms.ads.doubleclick.PublisherInterstitialAd (an ad stand-in).
package com.google.android.gms.ads.doubleclick;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;

/**
 * A full-screen ad that loads, on the main thread, as a plain placeholder reading "Ad". show()
 * puts it up in a dialog over the activity: opened; a tap reports clicked and left application;
 * closing it (back) reports closed.
 */
public final class PublisherInterstitialAd {
    private static final String TAG = "Ads";

    private final Context context;
    private String adUnitId;
    private AdListener adListener;
    private boolean loaded;

    public PublisherInterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(final PublisherAdRequest request) {
        if (adUnitId == null || adUnitId.isEmpty()) {
            throw new IllegalStateException("The ad unit ID must be set on InterstitialAd before loadAd is called.");
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            Log.i(TAG, "interstitial " + adUnitId + " loaded: " + request);
            loaded = true;
            if (adListener != null) {
                adListener.onAdLoaded();
            }
        });
    }

    /** Shows a loaded ad once; without one it only logs, as the real library does. */
    public void show() {
        if (!loaded) {
            Log.w(TAG, "The interstitial has not loaded.");
            return;
        }
        loaded = false;
        Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(AdPlaceholder.create(context, v -> {
            if (adListener != null) {
                adListener.onAdClicked();
                adListener.onAdLeftApplication();
            }
        }), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        dialog.setOnDismissListener(d -> {
            if (adListener != null) {
                adListener.onAdClosed();
            }
        });
        dialog.show();
        Log.i(TAG, "interstitial " + adUnitId + " shown");
        if (adListener != null) {
            adListener.onAdOpened();
            adListener.onAdImpression();
        }
    }
}

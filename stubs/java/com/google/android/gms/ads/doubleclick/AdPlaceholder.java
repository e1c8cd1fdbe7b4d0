// Part of the Google Mobile Ads stand-in: the view a loaded ad shows (no Google class of this name).
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/** A plain grey view reading "Ad"; onClick gets its taps. */
final class AdPlaceholder {
    private AdPlaceholder() {
    }

    static TextView create(Context context, View.OnClickListener onClick) {
        TextView view = new TextView(context);
        view.setText("Ad");
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.BLACK);
        view.setBackgroundColor(Color.LTGRAY);
        view.setOnClickListener(onClick);
        return view;
    }
}

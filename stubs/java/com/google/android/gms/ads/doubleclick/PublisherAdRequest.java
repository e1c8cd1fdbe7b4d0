// Stand-in for Google Mobile Ads: com.google.android.gms.ads.doubleclick.PublisherAdRequest.
package com.google.android.gms.ads.doubleclick;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/** One ad request: custom targeting key-values and extras per ad network. */
public final class PublisherAdRequest {
    private final Bundle customTargeting;
    private final Map<Class<?>, Bundle> networkExtras;

    private PublisherAdRequest(Builder builder) {
        this.customTargeting = new Bundle(builder.customTargeting);
        this.networkExtras = new HashMap<>(builder.networkExtras);
    }

    public Bundle getCustomTargeting() {
        return customTargeting;
    }

    public Bundle getNetworkExtrasBundle(Class<?> adapterClass) {
        return networkExtras.get(adapterClass);
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("targeting {");
        for (String key : customTargeting.keySet()) {
            text.append(' ').append(key).append('=').append(customTargeting.get(key));
        }
        text.append(" } extras {");
        for (Map.Entry<Class<?>, Bundle> entry : networkExtras.entrySet()) {
            text.append(' ').append(entry.getKey().getSimpleName()).append(':');
            for (String key : entry.getValue().keySet()) {
                text.append(' ').append(key).append('=').append(entry.getValue().get(key));
            }
        }
        return text.append(" }").toString();
    }

    public static final class Builder {
        private final Bundle customTargeting = new Bundle();
        private final Map<Class<?>, Bundle> networkExtras = new HashMap<>();

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras) {
            this.networkExtras.put(adapterClass, networkExtras);
            return this;
        }

        public Builder addCustomTargeting(String key, String value) {
            customTargeting.putString(key, value);
            return this;
        }

        public PublisherAdRequest build() {
            return new PublisherAdRequest(this);
        }
    }
}

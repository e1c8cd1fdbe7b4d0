// Stand-in for Batch: com.batch.android.Config.
package com.batch.android;

/** The SDK's configuration: the app's API key. */
public final class Config {
    final String apiKey;

    public Config(String apiKey) {
        this.apiKey = apiKey;
    }
}

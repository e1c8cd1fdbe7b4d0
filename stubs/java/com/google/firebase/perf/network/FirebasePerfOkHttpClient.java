// Stand-in for Firebase Performance: com.google.firebase.perf.network.FirebasePerfOkHttpClient.
package com.google.firebase.perf.network;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

/** Hands the call straight to OkHttp; nothing is measured. */
public class FirebasePerfOkHttpClient {
    private FirebasePerfOkHttpClient() {
    }

    public static Response execute(Call call) throws IOException {
        return call.execute();
    }
}

package com.obnomex.util;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.obnomex.p4p.C;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Credentials;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * The app's HTTP calls. Every request goes through resolveUrl, so the setting
 * {@value #SERVER_SETTING} can point all production hosts at one local server.
 */
public class HttpHelper {

    /** System property: a base URL (http://127.0.0.1:PORT) that serves https://HOST/PATH as BASE/HOST/PATH. */
    public static final String SERVER_SETTING = "dailynews.server";

    private static OkHttpClient sClient;

    protected int mCode = -1;

    /** A finished request: its status and its body. */
    public static class Response<T> {
        protected final int mCode;
        protected final T mContent;

        public Response(int code, T content) {
            mCode = code;
            mContent = content;
        }

        /** The server answered at all. */
        public boolean commStatusOk() {
            return mCode > 0;
        }

        public boolean httpOK() {
            return mCode >= 200 && mCode < 300;
        }

        public int getCode() {
            return mCode;
        }

        public T getContent() {
            return mContent;
        }
    }

    /** The url as reached from here: unchanged unless the server setting is set. */
    public static String resolveUrl(String url) {
        String server = System.getProperty(SERVER_SETTING);
        if (server == null || url == null || !url.contains("://"))
            return url;
        String rest = url.substring(url.indexOf("://") + 3);
        String serverRest = server.substring(server.indexOf("://") + 3);
        if (rest.startsWith(serverRest))
            return server + rest.substring(serverRest.length());
        return server + "/" + rest;
    }

    protected static OkHttpClient.Builder newClientBuilder() {
        return new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                        .url(resolveUrl(chain.request().url().toString())).build()));
    }

    public static synchronized OkHttpClient getHttpClient() {
        if (sClient == null)
            sClient = newClientBuilder().build();
        return sClient;
    }

    /** A client that answers the server's authentication challenge with these credentials. */
    public static OkHttpClient getAuthorizedHttpClient(final String user, final String password) {
        if (user == null || user.length() == 0)
            return getHttpClient();
        return newClientBuilder().authenticator((route, response) -> {
            if (response.request().header("Authorization") != null)
                return null; // these credentials were refused already
            return response.request().newBuilder().header("Authorization", Credentials.basic(user, password)).build();
        }).build();
    }

    /** A client that sends basic authentication with every request. */
    public static OkHttpClient getAuthorizedHttpClientBasicAuth(final String user, final String password) {
        final String credentials = Credentials.basic(user, password);
        return newClientBuilder().addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                .header("Authorization", credentials).build())).build();
    }

    public static Response<String> RequestGet(String url) {
        return RequestGet(getHttpClient(), url);
    }

    public static Response<String> RequestGet(OkHttpClient client, String url) {
        return execute(client, new Request.Builder().url(resolveUrl(url)));
    }

    /** POSTs the fields form-encoded. */
    public static Response<String> RequestPost(String url, Map<String, String> fields) {
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, String> field : fields.entrySet())
            form.add(field.getKey(), field.getValue() != null ? field.getValue() : "");
        return execute(getHttpClient(), new Request.Builder().url(resolveUrl(url)).post(form.build()));
    }

    protected static Response<String> execute(OkHttpClient client, Request.Builder request) {
        if (C.get != null)
            request.header("User-Agent", C.get.getHttpUserAgent());
        try (okhttp3.Response response = FirebasePerfOkHttpClient.execute(client.newCall(request.build()))) {
            return new Response<>(response.code(), response.body() != null ? response.body().string() : "");
        } catch (Exception e) {
            FLog.log("HttpHelper", "request failed: " + e);
            return new Response<>(-1, null);
        }
    }

    /** Downloads url into file; commStatusOk() of the result tells whether the whole file came. */
    public static HttpHelper downloadFile(String url, File file) {
        HttpHelper result = new HttpHelper();
        Request.Builder request = new Request.Builder().url(resolveUrl(url));
        if (C.get != null)
            request.header("User-Agent", C.get.getHttpUserAgent());
        try (okhttp3.Response response = FirebasePerfOkHttpClient.execute(getHttpClient().newCall(request.build()))) {
            result.mCode = response.code();
            if (response.isSuccessful() && response.body() != null) {
                File parent = file.getParentFile();
                if (parent != null)
                    parent.mkdirs();
                try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[32 * 1024];
                    for (int n; (n = in.read(buffer)) > 0; )
                        out.write(buffer, 0, n);
                }
            }
        } catch (Exception e) {
            FLog.log("HttpHelper", "download failed: " + e);
            result.mCode = -1;
            file.delete();
        }
        return result;
    }

    public boolean commStatusOk() {
        return mCode >= 200 && mCode < 300;
    }
}

package com.prirovan.connector.sdk.remoting;

import static com.prirovan.connector.sdk.remoting.C1ServicePaths.*;

import android.text.TextUtils;

import com.prirovan.connector.sdk.logging.C1Logger;
import com.prirovan.connector.sdk.model.UserModel;
import com.prirovan.connector.sdk.web.NetworkSecurity;

import java.io.IOException;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okio.Buffer;

/**
 * Adds to every request the standard headers of the settings, the user's tracking id, sessions
 * and tickets (in JWT mode the token instead), and, with the network-security header enabled, the
 * request signature made with the client key and secret.
 */
class ApiRequestInterceptor implements Interceptor {

    private final WebService webService;

    ApiRequestInterceptor(WebService webService) {
        this.webService = webService;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Request.Builder builder = request.newBuilder();

        for (Map.Entry<String, String> header : webService.settings.getHttpHeader().getActiveHeaders().entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }

        UserModel user = webService.modelContext.getUserModel();
        header(builder, HEADER_TRACKING_ID, user.getTrackingId());
        if (webService.settings.getSessionMode() == C1ConnectorSessionMode.JWT) {
            if (!TextUtils.isEmpty(user.getJwt())) {
                builder.header(HEADER_AUTHORIZATION, "Bearer " + user.getJwt());
            }
        } else {
            header(builder, HEADER_GLOBAL_SESSION, user.getSessionId());
            header(builder, HEADER_SERVICE_SESSION, user.getSessionServiceId());
        }
        header(builder, HEADER_SERVICE_TICKET, user.getServiceTicket());
        header(builder, HEADER_LOGIN_TICKET, user.getLoginTicket());

        if (webService.settings.isNetworkSecurityHeaderEnabled()) {
            sign(builder, request);
        }
        return chain.proceed(builder.build());
    }

    private void sign(Request.Builder builder, Request request) throws IOException {
        String key = webService.settings.getClientKey();
        String secret = webService.settings.getClientSecret();
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(secret)) {
            C1Logger.warn("Network security header enabled, but client key or secret missing: request not signed");
            return;
        }
        String body = "";
        if (request.body() != null) {
            Buffer buffer = new Buffer();
            request.body().writeTo(buffer);
            body = buffer.readUtf8();
        }
        HttpUrl url = request.url();
        String pathAndQuery = url.encodedPath() + (url.encodedQuery() != null ? "?" + url.encodedQuery() : "");
        long timestamp = webService.timeProvider.getTime().getTime();

        builder.header(HEADER_CLIENT_KEY, key);
        builder.header(HEADER_TIMESTAMP, String.valueOf(timestamp));
        builder.header(HEADER_SIGNATURE, NetworkSecurity.generateSignature(secret, request.method(), pathAndQuery, timestamp, NetworkSecurity.generateMD5(body)));
    }

    private static void header(Request.Builder builder, String name, String value) {
        if (!TextUtils.isEmpty(value)) {
            builder.header(name, value);
        }
    }
}

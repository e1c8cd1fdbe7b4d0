package com.prirovan.connector.sdk.remoting;

import android.text.TextUtils;

import com.prirovan.connector.sdk.logging.C1Logger;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Takes up a JSON web token the API sends (the connector then runs in JWT mode) and, with API
 * output enabled, logs every answer.
 */
class ApiResponseInterceptor implements Interceptor {

    private static final long LOGGED_BODY_BYTES = 64 * 1024;

    private final WebService webService;

    ApiResponseInterceptor(WebService webService) {
        this.webService = webService;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Response response = chain.proceed(request);

        String jwt = response.header(C1ServicePaths.HEADER_JWT);
        if (!TextUtils.isEmpty(jwt)) {
            webService.modelContext.getUserModel().setJwt(jwt);
            if (webService.settings.getSessionMode() != C1ConnectorSessionMode.JWT) {
                webService.settings.setSessionMode(C1ConnectorSessionMode.JWT);
            }
        }

        if (webService.settings.isApiOutputEnabled()) {
            C1Logger.verbose("[api] " + request.method() + " " + request.url() + " -> " + response.code()
                    + " " + response.peekBody(LOGGED_BODY_BYTES).string());
        }
        return response;
    }
}

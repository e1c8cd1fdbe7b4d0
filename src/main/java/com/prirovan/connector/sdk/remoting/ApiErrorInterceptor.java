package com.prirovan.connector.sdk.remoting;

import com.prirovan.connector.sdk.logging.C1Logger;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Logs every error answer with the description the server sent; the task then reports it as a
 * WebServiceException.
 */
class ApiErrorInterceptor implements Interceptor {

    private static final long LOGGED_BODY_BYTES = 4 * 1024;

    /**
     * The web service is not needed here.
     */
    ApiErrorInterceptor(WebService webService) {
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Response response = chain.proceed(request);
        if (!response.isSuccessful()) {
            C1Logger.error("[api] " + request.method() + " " + request.url().encodedPath() + " failed with HTTP "
                    + response.code() + ": " + response.peekBody(LOGGED_BODY_BYTES).string());
        }
        return response;
    }
}

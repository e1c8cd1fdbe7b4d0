package com.prirovan.connector.sdk.remoting;

/**
 * Result of one web service call. A call ends in exactly one of the three methods; the tasks of
 * CommonAsyncTaskFactory call them on the main thread, while calls answered from the user model
 * call them at once.
 */
public interface WebServiceCallback<T> {

    /**
     * The server answered. The status is OK for a 2xx answer; a status the call tolerates (404 on
     * the terminate calls) arrives here too, with its own status and no data.
     */
    void onSuccess(ApiResponseStatus status, T data);

    void onCancel();

    /**
     * A WebServiceException for an HTTP error, any other exception for a failed transport.
     */
    void onFailure(Exception error);
}

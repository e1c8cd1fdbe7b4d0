package com.prirovan.connector.sdk.remoting;

import android.content.Context;
import android.os.AsyncTask;

import com.prirovan.connector.sdk.logging.C1Logger;
import com.prirovan.connector.sdk.model.C1ConnectorSettings;
import com.prirovan.connector.sdk.ntp.C1ConnectorTimeProvider;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Makes the tasks that run WebService's calls: in the background, one after another, first syncing
 * the time (once per time provider) so that signed requests carry the right time, then the call;
 * the callback runs on the main thread.
 */
public class CommonAsyncTaskFactory {

    /** No status besides 2xx counts as success. */
    private static final int NO_TOLERATED_STATUS = -1;

    public <T> CommonAsyncTask<T> create(Call<T> call, C1ConnectorTimeProvider timeProvider, C1ConnectorSettings settings, Context context, WebServiceCallback<T> callback) {
        return create(call, NO_TOLERATED_STATUS, timeProvider, settings, context, callback);
    }

    /**
     * @param toleratedStatus an HTTP error status that reaches onSuccess with its own status and
     *                        no data, instead of onFailure
     */
    public <T> CommonAsyncTask<T> create(Call<T> call, int toleratedStatus, C1ConnectorTimeProvider timeProvider, C1ConnectorSettings settings, Context context, WebServiceCallback<T> callback) {
        return new CommonAsyncTask<>(call, toleratedStatus, timeProvider, settings, callback);
    }

    public static class CommonAsyncTask<T> extends AsyncTask<Void, Void, Void> {

        private final Call<T> call;
        private final int toleratedStatus;
        private final C1ConnectorTimeProvider timeProvider;
        private final C1ConnectorSettings settings;
        private final WebServiceCallback<T> callback;

        private ApiResponseStatus status;
        private T data;
        private Exception error;

        CommonAsyncTask(Call<T> call, int toleratedStatus, C1ConnectorTimeProvider timeProvider, C1ConnectorSettings settings, WebServiceCallback<T> callback) {
            this.call = call;
            this.toleratedStatus = toleratedStatus;
            this.timeProvider = timeProvider;
            this.settings = settings;
            this.callback = callback;
        }

        /** Starts the task; nothing is sent before. */
        public void executeTask() {
            execute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            if (settings.isNtpTimeSyncEnabled() && timeProvider.isTimeSyncEnabled()) {
                timeProvider.synchronizeTimeIfNeeded();
            }
            try {
                Response<T> response = call.execute();
                if (response.isSuccessful()) {
                    status = ApiResponseStatus.OK;
                    data = response.body();
                } else if (response.code() == toleratedStatus) {
                    status = ApiResponseStatus.fromHttpCode(response.code());
                } else {
                    error = new WebServiceException(response.code(), errorBody(response));
                }
            } catch (Exception e) {
                // IOException for the transport, RuntimeException for a request that cannot be
                // built (a null path parameter) or an answer that cannot be read
                error = e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (call.isCanceled()) {
                callback.onCancel();
            } else if (error != null) {
                if (!(error instanceof WebServiceException)) {
                    // HTTP errors were logged by ApiErrorInterceptor
                    C1Logger.error("Request failed: " + error);
                }
                callback.onFailure(error);
            } else {
                callback.onSuccess(status, data);
            }
        }

        @Override
        protected void onCancelled(Void result) {
            call.cancel();
            callback.onCancel();
        }

        private static String errorBody(Response<?> response) {
            try {
                return response.errorBody() != null ? response.errorBody().string() : response.message();
            } catch (IOException e) {
                return response.message();
            }
        }
    }
}

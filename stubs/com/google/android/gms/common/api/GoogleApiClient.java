/*
 * Stand-in for Google Play services' API client (see README: stubs/). Google's services can't
 * be reached here: the client only holds the APIs and options it was built with, so that the
 * sign-in intent can carry them; it connects to nothing.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;

import java.util.HashMap;
import java.util.Map;

public class GoogleApiClient {

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final Map<Api<?>, Object> apis;
    private final OnConnectionFailedListener failedListener;

    private GoogleApiClient(Map<Api<?>, Object> apis, OnConnectionFailedListener failedListener) {
        this.apis = apis;
        this.failedListener = failedListener;
    }

    /** The options the client was built with for this API, or null when it wasn't added. */
    @SuppressWarnings("unchecked")
    public <O> O getApiOptions(Api<O> api) {
        return (O) apis.get(api);
    }

    public static class Builder {

        private final Map<Api<?>, Object> apis = new HashMap<>();
        private OnConnectionFailedListener failedListener;

        public Builder(Context context) {
        }

        public Builder enableAutoManage(FragmentActivity activity, OnConnectionFailedListener listener) {
            // The listener is kept but never called here, while Google's client reports connection
            // failures to it.
            this.failedListener = listener;
            return this;
        }

        public <O> Builder addApi(Api<O> api, O options) {
            apis.put(api, options);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(apis, failedListener);
        }
    }
}

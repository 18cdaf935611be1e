// Stand-in for com.google.android.gms.common.api.GoogleApiClient: keeps its APIs' options; connects at once, telling its callbacks on the main looper.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class f {
    private final Map<com.google.android.gms.common.api.a_2<?>, Object> options = new HashMap<>();
    private final List<b_2> callbacks = new ArrayList<>();
    private boolean connected;

    // The options added for an API.
    public Object getOptions(com.google.android.gms.common.api.a_2<?> api) {
        return options.get(api);
    }

    // connect()
    public void e() {
        connected = true;
        for (final b_2 callback : callbacks) {
            new Handler(Looper.getMainLooper()).post(() -> callback.a(null));
        }
    }

    // isConnected()
    public boolean j() {
        return connected;
    }

    // registerConnectionCallbacks(callbacks)
    public void a(b_2 callback) {
        // A callback added after e() is never told, while the library calls onConnected at once
        // for a connected client.
        callbacks.add(callback);
    }

    // GoogleApiClient.Builder
    public static class a_2 {
        private final f client = new f();

        public a_2(Context context) {
        }

        // enableAutoManage(activity, listener): the stand-in never fails to connect, so the listener is not called.
        public a_2 a(Activity activity, c_2 listener) {
            // The activity is ignored too. The client is not connected when the activity starts,
            // as in the library, so e() must be called.
            return this;
        }

        // enableAutoManage(activity, clientId, listener)
        public a_2 a(Activity activity, int clientId, c_2 listener) {
            return this;
        }

        // addApi(api, options)
        public <O> a_2 a(com.google.android.gms.common.api.a_2<O> api, O options) {
            client.options.put(api, options);
            return this;
        }

        // build()
        public f b() {
            return client;
        }
    }

    // ConnectionCallbacks: onConnected(hint), onConnectionSuspended(cause)
    public interface b_2 {
        void a(Bundle connectionHint);

        void c_(int cause);
    }

    // OnConnectionFailedListener: onConnectionFailed(result)
    public interface c_2 {
        void a(com.google.android.gms.common.b_2 result);
    }
}

// Stand-in for com.google.android.gms.common.api.PendingResult: a result already known, handed to its callback on the main looper.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    // setResultCallback(callback)
    public void a(final l<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.a(result));
    }
}

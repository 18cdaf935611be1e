// Stand-in for com.google.android.gms.common.api.ResultCallback.
package com.google.android.gms.common.api;

public interface l<R> {
    // onResult(result)
    void a(R result);
}

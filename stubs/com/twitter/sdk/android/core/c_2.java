// Stand-in for com.twitter.sdk.android.core.Callback.
package com.twitter.sdk.android.core;

public abstract class c_2<T> {
    // success(result)
    public abstract void a(k<T> result);

    // failure(exception)
    public abstract void a(w exception);
}

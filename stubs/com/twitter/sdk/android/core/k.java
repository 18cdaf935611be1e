// Stand-in for com.twitter.sdk.android.core.Result.
package com.twitter.sdk.android.core;

public class k<T> {
    // data
    public final T a;

    public k(T data) {
        this.a = data;
    }
}

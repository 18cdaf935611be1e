// Stand-in for com.facebook.FacebookCallback.
package com.facebook;

public interface h<T> {
    // onCancel()
    void a();

    // onError(error)
    void a(j error);

    // onSuccess(result)
    void a(T result);
}

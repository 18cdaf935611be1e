// Stand-in for com.google.android.gms.tasks.Task: a finished result or failure, handed to listeners on the main looper.
package com.google.android.gms.e;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class g<T> {
    private final Exception exception;

    private g(Exception exception) {
        this.exception = exception;
    }

    // The callers never read a task's result, so it is not kept.
    public static <T> g<T> forResult(T result) {
        return new g<>(null);
    }

    public static <T> g<T> forException(Exception exception) {
        return new g<>(exception);
    }

    // isSuccessful()
    public boolean b() {
        return exception == null;
    }

    // getException()
    public Exception e() {
        return exception;
    }

    // addOnCompleteListener(listener)
    public g<T> a(final c_2<T> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.a(this));
        return this;
    }

    // addOnCompleteListener(activity, listener)
    public g<T> a(Activity activity, c_2<T> listener) {
        // The activity is ignored, so the listener still runs after the activity stops, while the
        // library drops it then.
        return a(listener);
    }
}

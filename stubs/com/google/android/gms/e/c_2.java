// Stand-in for com.google.android.gms.tasks.OnCompleteListener.
package com.google.android.gms.e;

public interface c_2<T> {
    // onComplete(task)
    void a(g<T> task);
}

// Stand-in for the Firebase auth service's callbacks interface, passed to the service as a binder.
package com.google.firebase.auth.a.a;

import android.os.IInterface;

public interface v extends IInterface {
}

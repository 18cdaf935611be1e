// Stand-in for the Firebase auth API client that z makes for a context and options.
package com.google.firebase.auth.a.a;

import android.content.Context;

public class h implements s {

    public h(Context context, ab options) {
    }
}

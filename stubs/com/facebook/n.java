// Stand-in for com.facebook.FacebookSdk: nothing to set up.
package com.facebook;

import android.content.Context;

public class n {
    // sdkInitialize(context)
    public static void a(Context context) {
    }
}

// Stand-in for the Firebase auth API's client builder: builds the client through z.
package com.google.firebase.auth.a.a;

import android.content.Context;

class aa extends com.google.android.gms.common.api.a_2.a_3<s, ab> {
    @Override
    public s a(Context context, ab options) {
        return z.a(context, options);
    }
}

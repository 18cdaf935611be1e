/*
 * Defines the public API constant a from the key b, the builder c (an aa) and a fixed name;
 * a(Context, ab) just returns a new h built from its two arguments.
 */
package com.google.firebase.auth.a.a;

import android.content.Context;

public final class z {
    private static final com.google.android.gms.common.api.a_2.g<s> b = new com.google.android.gms.common.api.a_2.g<>();
    private static final com.google.android.gms.common.api.a_2.a_3<s, ab> c = new aa();
    public static final com.google.android.gms.common.api.a_2<ab> a = new com.google.android.gms.common.api.a_2<>("InternalFirebaseAuth.FIREBASE_AUTH_API", c, b);

    public static h a(Context applicationContext, ab options) {
        return new h(applicationContext, options);
    }
}

// Stand-in for com.google.android.gms.auth.api.Auth: the Google sign-in API and its entry points.
package com.google.android.gms.auth.api;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

public final class a_2 {
    // GOOGLE_SIGN_IN_API
    public static final com.google.android.gms.common.api.a_2<GoogleSignInOptions> e = new com.google.android.gms.common.api.a_2<>("Auth.GOOGLE_SIGN_IN_API", null, null);
    // GoogleSignInApi
    public static final GoogleSignInApi h = new GoogleSignInApi();
}

// Stand-in for com.google.firebase.auth.FacebookAuthProvider.
package com.google.firebase.auth;

public class g {
    // getCredential(accessToken)
    public static c_2 a(String accessToken) {
        return new c_2("facebook:" + accessToken);
    }
}

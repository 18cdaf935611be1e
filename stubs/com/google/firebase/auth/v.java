// Stand-in for com.google.firebase.auth.GoogleAuthProvider.
package com.google.firebase.auth;

public class v {
    // getCredential(idToken, accessToken): the user is tied to the id token.
    public static c_2 a(String idToken, String accessToken) {
        // The access token is ignored here, where the real provider also accepts it in place of
        // the id token.
        return new c_2("google:" + idToken);
    }
}

// Stand-in for com.google.firebase.auth.TwitterAuthProvider.
package com.google.firebase.auth;

public class aa {
    // getCredential(token, secret)
    public static c_2 a(String token, String secret) {
        return new c_2("twitter:" + token + ":" + secret);
    }
}

// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInAccount.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String id;
    private final String idToken;

    GoogleSignInAccount(String id, String idToken) {
        this.id = id;
        this.idToken = idToken;
    }

    // getId()
    public String a() {
        return id;
    }

    // getIdToken()
    public String b() {
        return idToken;
    }
}

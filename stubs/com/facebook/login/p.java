// Stand-in for com.facebook.login.LoginResult.
package com.facebook.login;

import com.facebook.a_2;

public class p {
    private final a_2 accessToken;

    public p(a_2 accessToken) {
        this.accessToken = accessToken;
    }

    // getAccessToken()
    public a_2 a() {
        return accessToken;
    }
}

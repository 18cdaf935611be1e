// Stand-in for com.facebook.AccessToken.
package com.facebook;

public class a_2 {
    private final String token;

    public a_2(String token) {
        this.token = token;
    }

    // getToken()
    public String d() {
        return token;
    }
}

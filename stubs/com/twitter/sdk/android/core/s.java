// Stand-in for com.twitter.sdk.android.core.TwitterAuthToken.
package com.twitter.sdk.android.core;

public class s {
    // token
    public final String b;
    // secret
    public final String c;

    public s(String token, String secret) {
        this.b = token;
        this.c = secret;
    }
}

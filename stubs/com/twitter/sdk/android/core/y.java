// Stand-in for com.twitter.sdk.android.core.TwitterSession.
package com.twitter.sdk.android.core;

public class y {
    private final s authToken;

    public y(s authToken) {
        this.authToken = authToken;
    }

    // getAuthToken()
    public s a() {
        return authToken;
    }
}

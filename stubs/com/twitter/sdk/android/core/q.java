// Stand-in for com.twitter.sdk.android.core.TwitterAuthConfig: the stand-in login needs no consumer key.
package com.twitter.sdk.android.core;

public class q {

    /**
     * Both arguments are ignored.
     */
    public q(String consumerKey, String consumerSecret) {
    }
}

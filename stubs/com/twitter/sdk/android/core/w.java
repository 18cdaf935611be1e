// Stand-in for com.twitter.sdk.android.core.TwitterException.
package com.twitter.sdk.android.core;

public class w extends RuntimeException {
    public w(String message) {
        super(message);
    }
}

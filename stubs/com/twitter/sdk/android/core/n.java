// Stand-in for com.twitter.sdk.android.core.Twitter: the kit needs no set-up here.
package com.twitter.sdk.android.core;

public class n {
    // initialize(config)
    public static void a(t config) {
    }
}

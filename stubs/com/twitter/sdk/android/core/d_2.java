// Stand-in for com.twitter.sdk.android.core.DefaultLogger: nothing is logged here.
package com.twitter.sdk.android.core;

public class d_2 {

    /**
     * The level is ignored and nothing is ever logged.
     */
    public d_2(int level) {
    }
}

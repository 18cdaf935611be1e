// Stand-in for com.twitter.sdk.android.core.DefaultLogger: only its log level.
package com.twitter.sdk.android.core;

public class d_2 {
    final int level;

    public d_2(int level) {
        this.level = level;
    }
}

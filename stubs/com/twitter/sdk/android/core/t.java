// Stand-in for com.twitter.sdk.android.core.TwitterConfig: Twitter.initialize needs nothing from it here.
package com.twitter.sdk.android.core;

import android.content.Context;

public class t {

    // TwitterConfig.Builder
    public static class a_2 {

        /**
         * Every builder setting is ignored, and build gives an empty config.
         */
        public a_2(Context context) {
        }

        // logger(logger)
        public a_2 a(d_2 logger) {
            return this;
        }

        // twitterAuthConfig(authConfig)
        public a_2 a(q authConfig) {
            return this;
        }

        // debug(debug)
        public a_2 a(boolean debug) {
            return this;
        }

        // build()
        public t a() {
            return new t();
        }
    }
}

// Stand-in for com.twitter.sdk.android.core.TwitterConfig.
package com.twitter.sdk.android.core;

import android.content.Context;

public class t {
    final d_2 logger;
    final q authConfig;
    final boolean debug;

    t(d_2 logger, q authConfig, boolean debug) {
        this.logger = logger;
        this.authConfig = authConfig;
        this.debug = debug;
    }

    // TwitterConfig.Builder
    public static class a_2 {
        private d_2 logger;
        private q authConfig;
        private boolean debug;

        public a_2(Context context) {
        }

        // logger(logger)
        public a_2 a(d_2 logger) {
            this.logger = logger;
            return this;
        }

        // twitterAuthConfig(authConfig)
        public a_2 a(q authConfig) {
            this.authConfig = authConfig;
            return this;
        }

        // debug(debug)
        public a_2 a(boolean debug) {
            this.debug = debug;
            return this;
        }

        // build()
        public t a() {
            return new t(logger, authConfig, debug);
        }
    }
}

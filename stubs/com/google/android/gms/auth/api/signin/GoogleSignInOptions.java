// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInOptions: the server client id and whether the email is asked for.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
    // DEFAULT_SIGN_IN
    public static final GoogleSignInOptions f = new GoogleSignInOptions(null, false);
    final String serverClientId;
    final boolean requestEmail;

    private GoogleSignInOptions(String serverClientId, boolean requestEmail) {
        this.serverClientId = serverClientId;
        this.requestEmail = requestEmail;
    }

    // GoogleSignInOptions.Builder
    public static class a_2 {
        private String serverClientId;
        private boolean requestEmail;

        public a_2(GoogleSignInOptions options) {
            serverClientId = options.serverClientId;
            requestEmail = options.requestEmail;
        }

        // requestIdToken(serverClientId)
        public a_2 a(String serverClientId) {
            // Any id, even an empty one or one that differs from an earlier call, is stored here;
            // Play services rejects both.
            this.serverClientId = serverClientId;
            return this;
        }

        // requestEmail()
        public a_2 b() {
            requestEmail = true;
            return this;
        }

        // build()
        public GoogleSignInOptions d() {
            return new GoogleSignInOptions(serverClientId, requestEmail);
        }
    }
}

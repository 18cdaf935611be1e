// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInApi: the sign-in request, and the account read from the answer a test hands in.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.f;

public class GoogleSignInApi {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.api.signin.SIGN_IN";
    // Extras of the answer: the account id and its id token (no id token: cancelled).
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_ID_TOKEN = "idToken";

    // getSignInIntent(client): asks for the options the client was built with.
    public Intent getSignInIntent(f client) {
        GoogleSignInOptions options = (GoogleSignInOptions) client.getOptions(com.google.android.gms.auth.api.a_2.e);
        return new Intent(ACTION_SIGN_IN)
                .putExtra("serverClientId", options.serverClientId)
                .putExtra("requestEmail", options.requestEmail);
    }

    // getSignInResultFromIntent(data)
    public d_2 a(Intent data) {
        String idToken = data == null ? null : data.getStringExtra(EXTRA_ID_TOKEN);
        // Without an id token the answer counts as cancelled, even when none was requested. The
        // library then signs in with a null token.
        if (idToken == null) {
            return new d_2(new Status(12501, "Sign-in cancelled"), null);
        }
        return new d_2(new Status(0, "Signed in"), new GoogleSignInAccount(data.getStringExtra(EXTRA_ID), idToken));
    }

    // signOut(client)
    public PendingResult<Status> b(f client) {
        // Always succeeds and clears nothing, and so does c below.
        return new PendingResult<>(new Status(0, "Signed out"));
    }

    // revokeAccess(client)
    public PendingResult<Status> c(f client) {
        return new PendingResult<>(new Status(0, "Access revoked"));
    }
}

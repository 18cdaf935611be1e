// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInResult.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Status;

public class d_2 {
    private final Status status;
    private final GoogleSignInAccount account;

    d_2(Status status, GoogleSignInAccount account) {
        this.status = status;
        this.account = account;
    }

    // isSuccess()
    public boolean c() {
        return status.d();
    }

    // getSignInAccount()
    public GoogleSignInAccount a() {
        return account;
    }

    // getStatus()
    public Status b() {
        return status;
    }
}

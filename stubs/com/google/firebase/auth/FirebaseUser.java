// Stand-in for com.google.firebase.auth.FirebaseUser: an account of the in-memory FirebaseAuth.
package com.google.firebase.auth;

import com.google.android.gms.e.g;

import java.util.UUID;

public class FirebaseUser {
    private final String uid = UUID.randomUUID().toString();
    private final String email;
    boolean verified;

    FirebaseUser(String email, boolean verified) {
        this.email = email;
        this.verified = verified;
    }

    // getUid()
    public String a() {
        return uid;
    }

    // getEmail()
    public String g() {
        return email;
    }

    // sendEmailVerification(): recorded in FirebaseAuth.verificationMails.
    public g<Void> h() {
        FirebaseAuth.verificationMails.add(email);
        return g.forResult(null);
    }

    /**
     * This reads the flag live, so markVerified shows at once, where the real user keeps its
     * cached value until reload().
     */
    public boolean isEmailVerified() {
        return verified;
    }
}

/*
 * Holds one token string and bases equality, hashing and the text form on that token alone, so two
 * instances with equal tokens behave as the same key.
 */
package com.google.firebase.c;

import com.google.android.gms.common.internal.ad;

public class b_2 {
    private String token;

    public b_2(String token) {
        this.token = token;
    }

    public String a() {
        return this.token;
    }

    @Override
    public boolean equals(Object obj) {
        // Any other type, and null, is unequal.
        if (!(obj instanceof b_2)) {
            return false;
        }
        return ad.a(this.token, ((b_2) obj).token);
    }

    @Override
    public int hashCode() {
        return ad.a(new Object[]{this.token});
    }

    @Override
    public String toString() {
        return ad.a(this).a("token", this.token).toString();
    }
}

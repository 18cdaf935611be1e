package com.google.firebase.c;

import com.google.android.gms.common.internal.ad;

public class b_2 {
    private String a;

    public b_2(String token) {
        this.a = token;
    }

    public String a() {
        return this.a;
    }

    @Override
    public boolean equals(Object obj) {
        // A null or foreign object compares unequal. Equality depends only on the token.
        if (!(obj instanceof b_2)) {
            return false;
        }
        return ad.a(this.a, ((b_2) obj).a);
    }

    @Override
    public int hashCode() {
        // The hash is built from the token alone, matching equals.
        return ad.a(new Object[]{this.a});
    }

    @Override
    public String toString() {
        // The token value itself appears in the string form.
        return ad.a(this).a("token", this.a).toString();
    }
}

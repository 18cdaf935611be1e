// Stand-in for com.google.firebase.auth.AuthCredential: the provider's token that names a user.
package com.google.firebase.auth;

public class c_2 {
    final String key;

    c_2(String key) {
        this.key = key;
    }
}

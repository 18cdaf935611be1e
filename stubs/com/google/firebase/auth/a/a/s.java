// Stand-in for the Firebase auth API's client type, named by z's client key.
package com.google.firebase.auth.a.a;

public interface s {
}

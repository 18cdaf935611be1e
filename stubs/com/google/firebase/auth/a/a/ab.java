// Stand-in for the Firebase auth API's options.
package com.google.firebase.auth.a.a;

public class ab {
}

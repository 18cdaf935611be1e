// Stand-in for com.google.firebase.auth.AuthResult (no caller reads it).
package com.google.firebase.auth;

public class d_2 {
}

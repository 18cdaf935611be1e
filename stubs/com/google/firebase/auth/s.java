// Stand-in for com.google.firebase.auth.GetTokenResult (only named by com.google.firebase.c.a_2).
package com.google.firebase.auth;

public class s {
}

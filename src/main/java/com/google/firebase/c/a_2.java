/*
 * Declares a single method that returns a g of s, given a refresh flag.
 */
package com.google.firebase.c;

import com.google.android.gms.e.g;
import com.google.firebase.auth.s;

public interface a_2 {
    g<s> a(boolean refresh);
}

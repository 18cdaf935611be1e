// Stand-in for com.google.android.gms.common.ConnectionResult (the stand-in client never fails to connect).
package com.google.android.gms.common;

public class b_2 {
}

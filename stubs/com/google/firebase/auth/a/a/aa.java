// Stand-in for the Firebase auth API's client builder (the stand-in GoogleApiClient builds no clients).
package com.google.firebase.auth.a.a;

class aa extends com.google.android.gms.common.api.a_2.a_3<s, ab> {
}

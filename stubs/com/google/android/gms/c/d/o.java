// Stand-in for a Parcelable request value of the Firebase auth service (only named by com.google.firebase.auth.a.a.y).
package com.google.android.gms.c.d;

import android.os.Parcel;
import android.os.Parcelable;

public class o implements Parcelable {
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}

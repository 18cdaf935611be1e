// Stand-in for the Play services Parcel helper: writes a Parcelable or an IInterface's binder, null-safe.
package com.google.android.gms.c.d;

import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;

public class q {
    // A 0 marks null; otherwise 1 and the value.
    public static void a(Parcel parcel, Parcelable value) {
        if (value == null) {
            parcel.writeInt(0);
        } else {
            parcel.writeInt(1);
            value.writeToParcel(parcel, 0);
        }
    }

    public static void a(Parcel parcel, IInterface value) {
        parcel.writeStrongBinder(value == null ? null : value.asBinder());
    }
}

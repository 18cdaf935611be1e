/*
 * Sends calls across a binder to the remote interface whose descriptor string is passed to the
 * base class in the constructor. Every method gets a Parcel from the inherited a(), writes its
 * arguments in parameter order, strings through writeString and other objects through q.a, and
 * then hands the parcel to the inherited a(int, Parcel) with a fixed integer code. The remote side
 * tells calls apart by that code, so each code and its argument order must match what that side
 * reads.
 */
package com.google.firebase.auth.a.a;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class y extends com.google.android.gms.c.d.a_2 implements x {
    y(IBinder iBinder) {
        super(iBinder, "com.google.firebase.auth.api.internal.IFirebaseAuthService");
    }

    @Override
    public final void a(com.google.android.gms.c.d.o request, v callbacks) throws RemoteException {
        Parcel parcel = a();
        com.google.android.gms.c.d.q.a(parcel, request);
        com.google.android.gms.c.d.q.a(parcel, callbacks);
        // Each method has its own code: 1, 3, 7, 8, 23, 26, 28 and 29 across the eight methods
        // here.
        a(3, parcel);
    }

    @Override
    public final void a(com.google.firebase.auth.e_2 request, v callbacks) throws RemoteException {
        Parcel parcel = a();
        com.google.android.gms.c.d.q.a(parcel, request);
        com.google.android.gms.c.d.q.a(parcel, callbacks);
        a(29, parcel);
    }

    @Override
    public final void a(com.google.firebase.auth.w request, v callbacks) throws RemoteException {
        Parcel parcel = a();
        com.google.android.gms.c.d.q.a(parcel, request);
        com.google.android.gms.c.d.q.a(parcel, callbacks);
        a(23, parcel);
    }

    @Override
    public final void a(String value, v callbacks) throws RemoteException {
        Parcel parcel = a();
        parcel.writeString(value);
        com.google.android.gms.c.d.q.a(parcel, callbacks);
        a(1, parcel);
    }

    @Override
    public final void a(String value, com.google.firebase.auth.a_2 request, v callbacks) throws RemoteException {
        Parcel parcel = a();
        parcel.writeString(value);
        com.google.android.gms.c.d.q.a(parcel, request);
        com.google.android.gms.c.d.q.a(parcel, callbacks);
        a(26, parcel);
    }

    @Override
    public final void a(String value, String secondValue, v callbacks) throws RemoteException {
        Parcel parcel = a();
        // Both strings are written before the callback, which comes last in every method here.
        parcel.writeString(value);
        parcel.writeString(secondValue);
        com.google.android.gms.c.d.q.a(parcel, callbacks);
        a(7, parcel);
    }

    @Override
    public final void b(String value, com.google.firebase.auth.a_2 request, v callbacks) throws RemoteException {
        Parcel parcel = a();
        parcel.writeString(value);
        com.google.android.gms.c.d.q.a(parcel, request);
        com.google.android.gms.c.d.q.a(parcel, callbacks);
        a(28, parcel);
    }

    @Override
    public final void b(String value, String secondValue, v callbacks) throws RemoteException {
        Parcel parcel = a();
        parcel.writeString(value);
        parcel.writeString(secondValue);
        com.google.android.gms.c.d.q.a(parcel, callbacks);
        a(8, parcel);
    }
}

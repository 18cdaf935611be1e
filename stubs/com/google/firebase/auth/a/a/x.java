// Stand-in for the Firebase auth service interface (IFirebaseAuthService) that y sends over its binder.
package com.google.firebase.auth.a.a;

import android.os.IInterface;
import android.os.RemoteException;

public interface x extends IInterface {
    void a(com.google.android.gms.c.d.o request, v callbacks) throws RemoteException;

    void a(com.google.firebase.auth.e_2 request, v callbacks) throws RemoteException;

    void a(com.google.firebase.auth.w request, v callbacks) throws RemoteException;

    void a(String value, v callbacks) throws RemoteException;

    void a(String value, com.google.firebase.auth.a_2 request, v callbacks) throws RemoteException;

    void a(String value, String secondValue, v callbacks) throws RemoteException;

    void b(String value, com.google.firebase.auth.a_2 request, v callbacks) throws RemoteException;

    void b(String value, String secondValue, v callbacks) throws RemoteException;
}

// Stand-in for com.google.firebase.auth.FirebaseAuth: accounts kept in memory; reset and verification mails recorded, not sent.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.e.g;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Failures here are plain Exceptions, where the real calls give FirebaseAuthException subclasses,
 * such as FirebaseAuthInvalidCredentialsException for a wrong password.
 */
public class FirebaseAuth {
    // Addresses a reset mail (resetMails) or a verification mail (verificationMails) went to, in order.
    public static final List<String> resetMails = new ArrayList<>();
    public static final List<String> verificationMails = new ArrayList<>();
    private static final Map<String, String> passwords = new HashMap<>();
    // Accounts by email, or by the credential key they were created with.
    private static final Map<String, FirebaseUser> accounts = new HashMap<>();
    private static final FirebaseAuth instance = new FirebaseAuth();
    private FirebaseUser currentUser;
    private final List<AuthStateListener> stateListeners = new ArrayList<>();

    // AuthStateListener: told of the signed-in state when added and after each sign-in or sign-out.
    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    public void addAuthStateListener(AuthStateListener listener) {
        stateListeners.add(listener);
        tell(listener);
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        stateListeners.remove(listener);
    }

    private void tell(final AuthStateListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (stateListeners.contains(listener)) {
                listener.onAuthStateChanged(this);
            }
        });
    }

    // For tests: forgets every account, mail, listener and the signed-in user.
    public static void reset() {
        passwords.clear();
        accounts.clear();
        resetMails.clear();
        verificationMails.clear();
        instance.stateListeners.clear();
        instance.currentUser = null;
    }

    public static FirebaseAuth getInstance() {
        return instance;
    }

    // For tests: the user of this email has opened the verification link.
    public static void markVerified(String email) {
        accounts.get(email).verified = true;
    }

    // getCurrentUser()
    public FirebaseUser a() {
        return currentUser;
    }

    // sendPasswordResetEmail(email)
    public g<Void> a(String email) {
        if (!passwords.containsKey(email)) {
            return g.forException(new Exception("There is no account for " + email + "."));
        }
        resetMails.add(email);
        return g.forResult(null);
    }

    // signInWithEmailAndPassword(email, password)
    public g<d_2> a(String email, String password) {
        if (!passwords.containsKey(email)) {
            return g.forException(new Exception("There is no account for " + email + "."));
        }
        if (!passwords.get(email).equals(password)) {
            return g.forException(new Exception("The password is wrong."));
        }
        return signIn(accounts.get(email));
    }

    // createUserWithEmailAndPassword(email, password): a new, unverified account, signed in.
    public g<d_2> b(String email, String password) {
        // The password's strength and the email's form are not checked here, while the real call
        // fails on a password shorter than six characters.
        if (passwords.containsKey(email)) {
            return g.forException(new Exception("The email " + email + " is already in use by another account."));
        }
        passwords.put(email, password);
        accounts.put(email, new FirebaseUser(email, false));
        return signIn(accounts.get(email));
    }

    // signInWithCredential(credential): the user tied to it, created on first use.
    public g<d_2> a(c_2 credential) {
        if (!accounts.containsKey(credential.key)) {
            accounts.put(credential.key, new FirebaseUser(null, true));
        }
        return signIn(accounts.get(credential.key));
    }

    // signOut()
    public void c() {
        currentUser = null;
        stateListeners.forEach(this::tell);
    }

    private g<d_2> signIn(FirebaseUser user) {
        currentUser = user;
        stateListeners.forEach(this::tell);
        return g.forResult(new d_2());
    }
}

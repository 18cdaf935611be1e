/*
 * Holds the shared plumbing that every fragment subclass calls. The auth listener lives from
 * onStart to onStop and hands each sign-in to the subclass's onSignedIn. onAuthSuccess reads the
 * account, routes to verification, profile or the session lookup, and ends in checkSession.
 * Matchmaking writes a looking entry whose key is kept in SessionManager, where onWatchedOnline
 * and stopLooking read it later; invitations arrive through invitationListener and become games
 * through createSession, which also writes each human side's session pointer. Live listeners are
 * kept in fields, each start method removes the previous one first, and only the matching stop
 * method ends them.
 */
package com.torrovel.sharefav;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.torrovel.sharefav.model.Board;
import com.torrovel.sharefav.model.InviteRequest;
import com.torrovel.sharefav.model.LoginParameters;
import com.torrovel.sharefav.model.UserProfile;
import com.torrovel.sharefav.session.SessionManager;
import com.torrovel.sharefav.utilities.RouteUtils;
import com.pww.androidconnect.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Base of every fragment: the signed-in user, this device's id, the routing after sign-in, and the
 * database work behind matchmaking, invitations, sessions and presence.
 */
public abstract class BFragment extends Fragment implements Callbacks {

    private static final String TAG = "BFragment";

    /**
     * Result of getAccount: onLoaded receives null when no account node exists for the id, and
     * onError is called when the read is cancelled.
     */
    public interface AccountCallback {
        void onError(DatabaseError databaseError);

        void onLoaded(UserProfile profile);
    }

    /**
     * Only called when the installed version meets the stored requirement; otherwise checkVersion
     * opens the upgrade screen instead and this is never reached.
     */
    public interface VersionCallback {
        void onVersionOk();
    }

    /**
     * Gets every snapshot delivered through listener(); a cancelled read is only logged, so a
     * handler is never told of a failure and a caller waiting on it gets no answer.
     */
    public interface SnapshotHandler {
        void onSnapshot(DataSnapshot dataSnapshot);
    }

    /**
     * Outcome of stopLooking: onSuccess while this device still holds the user's record, onFailure
     * when signed out or the record is empty.
     */
    public interface WaitCallback {
        void onSuccess();

        void onFailure();
    }

    /**
     * onConfirm runs on OK; onCancel runs only when the dialog was built with a cancel button.
     */
    public interface RewardDialogCallback {
        void onConfirm();

        void onCancel();
    }

    FirebaseAuth auth = FirebaseAuth.getInstance();
    /**
     * Root reference; every path in this class is built from it.
     */
    DatabaseReference database = FirebaseDatabase.a().getReference();
    /**
     * Refreshed by the auth listener, signedIn() and onAuthSuccess; methods that use it after
     * signedIn() returned true rely on that refresh.
     */
    FirebaseUser user;
    /**
     * Set in onAttach; nearly every method goes through it, so the fragment must be attached to a
     * BaseActivity before they are called.
     */
    BaseActivity activity;
    /**
     * Passed to the sign-in screen by navigateBack; it may stay null, which sends a null extra.
     */
    LoginParameters loginParameters;
    /**
     * The last dialog built by showDialog, kept even when it was not shown.
     */
    AlertDialog alertDialog;
    /**
     * Null until loadDeviceId finds a stored id; getUserId fills it on first use.
     */
    private String deviceId;
    /**
     * The live invitation listener; non-null only between startCounterPartyChecking and
     * stopCounterPartyChecking.
     */
    private ValueEventListener counterPartyListener;
    /**
     * Kept with sessionListener so the listener is removed from the same path it was added to,
     * even if the user changed since.
     */
    private DatabaseReference sessionRef;
    private ValueEventListener sessionListener;
    /**
     * Set while an invitation's session is being created and cleared in both outcomes, so one
     * invitation is taken at a time.
     */
    private boolean inviting;

    // Signed in: onSignedIn(). Signed out anywhere but the sign-in screen: back to it. A closing
    // screen does neither.
    private final FirebaseAuth.AuthStateListener authStateListener = new FirebaseAuth.AuthStateListener() {
        @Override
        public void onAuthStateChanged(FirebaseAuth firebaseAuth) {
            // Assigned before the finishing check so user is current even when the screen is
            // closing.
            user = firebaseAuth.a();
            if (activity.isFinishing()) {
                return;
            }
            if (user != null) {
                onSignedIn();
            } else if (!(activity instanceof LoginActivity)) {
                // Skipped on LoginActivity, where navigateBack would sign out and reopen the very
                // screen that is showing.
                navigateBack();
            }
        }
    };

    /**
     * Runs on every auth change that has a user and again after a successful updateProfile, so
     * subclasses must cope with repeated calls.
     */
    public abstract void onSignedIn();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException when the host activity is not a BaseActivity.
        activity = (BaseActivity) context;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only while the fragment is started, so no routing happens for a stopped
        // screen.
        auth.addAuthStateListener(authStateListener);
    }

    @Override
    public void onStop() {
        // Removed before super.onStop so no auth change reaches a stopped fragment.
        auth.removeAuthStateListener(authStateListener);
        super.onStop();
    }

    public void setLoginParameters(LoginParameters loginParameters) {
        this.loginParameters = loginParameters;
    }

    private SharedPreferences preferences() {
        return activity.getSharedPreferences("sharefav", Context.MODE_PRIVATE);
    }

    // The device id is kept in the preferences, so it stays across launches.
    void loadDeviceId() {
        // Null when no id was ever stored; SessionManager receives the same value, null included.
        deviceId = preferences().getString("deviceid", null);
        SessionManager.getInstance().setUserId(deviceId);
    }

    // Makes an id only when none is stored yet.
    void generateDeviceId() {
        loadDeviceId();
        if (deviceId == null) {
            // commit() writes before returning, and the reload then sets deviceId and
            // SessionManager from the stored value, so both match the preferences.
            preferences().edit().putString("deviceid", UUID.randomUUID().toString()).commit();
            loadDeviceId();
        }
    }

    // This device's id (Player.i, du/<id>, counterparties/<id>).
    String getUserId() {
        if (deviceId == null) {
            generateDeviceId();
        }
        return deviceId;
    }

    private boolean signedIn() {
        // Re-reads the current user on every call rather than trusting the field.
        user = auth.a();
        return user != null;
    }

    private String userPath() {
        // Needs a non-null user, so every caller runs signedIn() first; the device part comes from
        // getUserId.
        return "du/" + getUserId() + "/" + user.a();
    }

    /**
     * Cancellations are only logged; the handler is called with data only.
     */
    private ValueEventListener listener(final SnapshotHandler handler) {
        return new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                handler.onSnapshot(dataSnapshot);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.d(TAG, "read cancelled " + databaseError.b());
            }
        };
    }

    // Starts the target screen and closes this one.
    private void open(Class<?> target, String extra, String value) {
        Intent intent = new Intent(activity, target);
        if (extra != null) {
            intent.putExtra(extra, value);
        }
        activity.startActivity(intent);
        // Finishing after starting keeps the closed screen off the back stack, so Back does not
        // return to it.
        activity.finish();
    }

    private long versionCode() {
        try {
            return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // 0 makes any positive requirement fail, so missing package info leads to the upgrade
            // screen.
            return 0;
        }
    }

    // The required version is the "version" node; none means any version will do.
    void checkVersion(final VersionCallback callback) {
        database.a("version").b(listener(new SnapshotHandler() {
            @Override
            public void onSnapshot(DataSnapshot dataSnapshot) {
                Long required = dataSnapshot.getValue(Long.class);
                // Example: a node of 12 with 11 installed opens UpgradeActivity and closes this
                // screen; 12 or more installed, or no node, calls onVersionOk.
                if (required == null || versionCode() >= required) {
                    callback.onVersionOk();
                } else {
                    open(UpgradeActivity.class, null, null);
                }
            }
        }));
    }

    /**
     * Loads the user's account, creating it on first sign-in, and routes: email verification,
     * profile completion, then the saved board (onFound) or the opponent screen (onNone).
     */
    void onAuthSuccess(final LoginCallback callback) {
        // Must be called with a user signed in; user is refreshed here and used unchecked by the
        // rest of the flow, findSession included.
        user = auth.a();
        getAccount(user.a(), new AccountCallback() {
            @Override
            public void onError(DatabaseError databaseError) {
                // A failed read is only logged: no routing follows and the screen stays where it
                // is.
                Log.d(TAG, "account read failed " + databaseError.b());
            }

            @Override
            public void onLoaded(UserProfile account) {
                // First sign-in: a new account is built from the signed-in user and written; the
                // write is not awaited and routing continues with the in-memory object.
                if (account == null) {
                    account = new UserProfile();
                    account.setFbid(user.a());
                    account.setE(user.g());
                    account.setRm(activity.getLoginOption());
                    account.setRegistrationDate(System.currentTimeMillis());
                    database.a("accounts").a(user.a()).a(account);
                }
                // Cached before routing so the next screen can read the profile from
                // SessionManager.
                SessionManager.getInstance().setUserProfile(account);
                // Checks run in order: an unverified email with rm 1 first, then a missing or
                // empty user id or a false tc; only an account passing both reaches the session
                // lookup.
                if (account.getRm() == 1 && !user.isEmailVerified()) {
                    open(VerifyeMailActivity.class, "profileupdate", account.toJson());
                } else if (account.getUserid() == null || account.getUserid().isEmpty() || !account.isTc()) {
                    open(ProfileActivity.class, "profileupdate", account.toJson());
                } else {
                    // Ends in checkSession, which calls onFound with the saved key or onNone.
                    findSession(callback);
                }
            }
        });
    }

    void openSelectCounterParty() {
        open(SelectCounterParty.class, null, null);
    }

    void startBoard(String sessionKey) {
        open(BoardActivity.class, "skey", sessionKey);
    }

    // Signs out and opens the sign-in screen with loginParameters.
    void navigateBack() {
        activity.signOut();
        // Google's revoke signs out only later
        auth.c();
        // With no loginParameters, the extra is sent with a null value.
        open(LoginActivity.class, "loginparameters", loginParameters == null ? null : loginParameters.toJson());
    }

    void updateProfile(final UserProfile profile) {
        // Needs a signed-in user; on success the profile is cached and onSignedIn runs again so
        // the subclass can route with it, and on failure the error is shown in a dialog.
        database.a("accounts").a(auth.a().a()).a(profile).a(new com.google.android.gms.e.c_2<Void>() {
            @Override
            public void a(com.google.android.gms.e.g<Void> task) {
                if (task.b()) {
                    SessionManager.getInstance().setUserProfile(profile);
                    onSignedIn();
                } else {
                    showError(task.e());
                }
            }
        });
    }

    void getAccount(String fbid, final AccountCallback callback) {
        database.a("accounts").a(fbid).b(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Mapping to UserProfile gives null for a missing node, which onAuthSuccess treats
                // as a first sign-in.
                callback.onLoaded(dataSnapshot.getValue(UserProfile.class));
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                callback.onError(databaseError);
            }
        });
    }

    /**
     * Lists this device as looking for a partner under a time-ordered key, and stamps the user on
     * this device (t, and n the device name) for the opponent lists of the others.
     */
    void startMatching(final MatchCallback callback) {
        // Signed out: nothing is written and the callback is never called.
        if (signedIn()) {
            // The key is the current time in milliseconds as text, so an entry made later gets a
            // larger key, e.g. 1000 ms later gives a key 1000 higher.
            final String key = String.valueOf(System.currentTimeMillis());
            // One update writes the looking entry and the user's stamp on this device together.
            Map<String, Object> values = new HashMap<>();
            values.put("lookingforcounterparty/mem/" + key + "/s", getUserId());
            values.put("lookingforcounterparty/mem/" + key + "/o", ServerValue.a);
            values.put("lookingforcounterparty/mem/" + key + "/t", ServerValue.a);
            values.put(userPath() + "/t", ServerValue.a);
            values.put(userPath() + "/n", Build.MODEL);
            database.a(values).a(new com.google.android.gms.e.c_2<Void>() {
                @Override
                public void a(com.google.android.gms.e.g<Void> task) {
                    if (task.b()) {
                        // The key is stored only after the write succeeds; on failure it stays
                        // unset and onMatch is never called.
                        SessionManager.getInstance().setLookingKey(key);
                        callback.onMatch();
                    }
                }
            });
        }
    }

    // Online again: the looking entry is marked online until the connection drops.
    void onWatchedOnline() {
        String key = SessionManager.getInstance().getLookingKey();
        // No stored key means no looking entry, so nothing is marked.
        if (key != null) {
            DatabaseReference online = database.a("lookingforcounterparty/mem/" + key + "/o");
            online.a(ServerValue.a);
            online.c().a();
        }
    }

    /**
     * Stops looking: removes the looking entry, then succeeds while the user is still registered on
     * this device (du/<device>/<uid>) and fails once that record is gone (logged out).
     */
    void stopLooking(final WaitCallback callback) {
        String key = SessionManager.getInstance().getLookingKey();
        // Cleared before the removal so onWatchedOnline and a repeated call never touch the
        // removed entry.
        SessionManager.getInstance().setLookingKey(null);
        if (key != null) {
            database.a("lookingforcounterparty/mem/" + key).b();
        }
        // Signed out: fails at once without reading the user's record.
        if (!signedIn()) {
            callback.onFailure();
            return;
        }
        database.a(userPath()).b(listener(new SnapshotHandler() {
            @Override
            public void onSnapshot(DataSnapshot dataSnapshot) {
                if (dataSnapshot.b() > 0) {
                    callback.onSuccess();
                } else {
                    callback.onFailure();
                }
            }
        }));
    }

    /**
     * An invitation is counterparties/<this device>/<inviter's device> = {f: inviter's uid}. The
     * invited side takes the first one, clears them all and makes the game for both; the callback
     * gets its key.
     */
    private ValueEventListener invitationListener(final CounterPartyCallback callback) {
        // Only the first child is examined; with no children the callback gets onNone.
        return listener(new SnapshotHandler() {
            @Override
            public void onSnapshot(DataSnapshot dataSnapshot) {
                for (DataSnapshot invitation : dataSnapshot.e()) {
                    // a second read of the same invitation, delivered before it was cleared, is dropped
                    if (!inviting) {
                        inviting = true;
                        dataSnapshot.c().b();
                        // Passes white as true, a null session key so a new one is made, and an
                        // empty message, so this side becomes p and moves first.
                        createSession(getUserId(), invitation.d(), invitation.getValue(InviteRequest.class).getF(), "", true,
                                database.a("c").a().e(), null, new ErrorCallback() {
                                    @Override
                                    public void onSuccess(String key) {
                                        inviting = false;
                                        callback.onFound(key);
                                    }

                                    @Override
                                    public void onError(String message) {
                                        inviting = false;
                                        callback.onNone();
                                    }
                                });
                    }
                    // Returns after the first invitation even when it was dropped, so such a
                    // snapshot reports nothing to the callback.
                    return;
                }
                callback.onNone();
            }
        });
    }

    void startCounterPartyChecking(CounterPartyCallback callback) {
        // The previous listener is removed first so at most one stays live per fragment.
        stopCounterPartyChecking();
        counterPartyListener = database.a("counterparties").a(getUserId()).a(invitationListener(callback));
    }

    void checkCounterPartyOnce(CounterPartyCallback callback) {
        // Nothing is stored, so stopCounterPartyChecking does not affect this read.
        database.a("counterparties").a(getUserId()).b(invitationListener(callback));
    }

    void stopCounterPartyChecking() {
        if (counterPartyListener != null) {
            // Removed from the same path it was added to, built from getUserId.
            database.a("counterparties").a(getUserId()).c(counterPartyListener);
            counterPartyListener = null;
        }
    }

    // Watches the user's record on this device (du/<device>/<uid>); its s is the session key.
    void monitorUserSession(SnapshotHandler handler) {
        // Replaces any earlier monitor; when signed out nothing is watched and the handler is
        // never called.
        stopUserSessionMonitor();
        if (signedIn()) {
            sessionRef = database.a(userPath());
            sessionListener = sessionRef.a(listener(handler));
        }
    }

    void monitorUserSessionOnce(SnapshotHandler handler) {
        if (signedIn()) {
            database.a(userPath()).b(listener(handler));
        }
    }

    void stopUserSessionMonitor() {
        if (sessionListener != null) {
            // sessionRef is left set; only sessionListener decides whether a monitor is active.
            sessionRef.c(sessionListener);
            sessionListener = null;
        }
    }

    // The session key saved for a user on a device; "" counts as none.
    void checkSession(String device, String uid, final CounterPartyCallback callback) {
        database.a("du/" + device + "/" + uid + "/s").b(listener(new SnapshotHandler() {
            @Override
            public void onSnapshot(DataSnapshot dataSnapshot) {
                String key = dataSnapshot.getValue(String.class);
                // Example: "" or a missing node (null) gives onNone; "k1" gives onFound("k1").
                if (key == null || key.isEmpty()) {
                    callback.onNone();
                } else {
                    callback.onFound(key);
                }
            }
        }));
    }

    void findSession(LoginCallback callback) {
        // Uses the user set by the caller without re-reading it.
        checkSession(getUserId(), user.a(), callback);
    }

    void saveSessionKey(String sessionKey, final CompletionCallback callback) {
        // The task's result is not examined: onComplete runs whether the write succeeded or
        // failed.
        database.a(userPath() + "/s").a((Object) sessionKey).a(new com.google.android.gms.e.c_2<Void>() {
            @Override
            public void a(com.google.android.gms.e.g<Void> task) {
                callback.onComplete();
            }
        });
    }

    // Makes the chosen session the user's current one.
    void selectSession(String sessionKey, final ActionCallback callback) {
        saveSessionKey(sessionKey, new CompletionCallback() {
            @Override
            public void onComplete() {
                callback.onContinue();
            }
        });
    }

    /**
     * One side's record: i the device, e the user id, c the white flag, m the message.
     */
    private Map<String, Object> player(String device, String uid, boolean white, String message) {
        Map<String, Object> player = new HashMap<>();
        player.put("i", device);
        player.put("e", uid);
        player.put("d", ServerValue.a);
        player.put("c", white);
        player.put("m", message);
        return player;
    }

    /**
     * Writes a new game sessions/<key> (a new key when sessionKey is null) in the starting position:
     * p is this side, o the partner (cpId "r" is the computer), white moves first and both sides
     * get the message. Each human side's du/<device>/<uid>/s becomes the key.
     */
    void createSession(String device, String cpId, String cpFbid, String message, boolean white, String chatKey,
                       String sessionKey, final ErrorCallback callback) {
        // Signed out: returns without writing, and the callback is never called.
        if (!signedIn()) {
            return;
        }
        // A given sessionKey is reused, so the session already stored under it is replaced by the
        // new one.
        final String key = sessionKey != null ? sessionKey : database.a("sessions").a().e();
        Map<String, Object> session = new HashMap<>();
        // A fresh Board packed row by row into 56 numbers.
        session.put("b", new Board().pack());
        // The white side's device: this device when white is true, otherwise cpId.
        session.put("c", white ? device : cpId);
        session.put("d", chatKey);
        session.put("l", new ArrayList<String>());
        session.put("s", -1);
        session.put("p", player(device, user.a(), white, message));
        // The partner gets the opposite colour and the same message.
        session.put("o", player(cpId, cpFbid, !white, message));
        Map<String, Object> values = new HashMap<>();
        // The session and the pointers go in one update, so they are written together or not at
        // all.
        values.put("sessions/" + key, session);
        values.put("du/" + device + "/" + user.a() + "/s", key);
        // The computer has no du record, so in that case only this side's pointer is written.
        if (!RouteUtils.isComputer(cpId)) {
            values.put("du/" + cpId + "/" + cpFbid + "/s", key);
        }
        database.a(values).a(new com.google.android.gms.e.c_2<Void>() {
            @Override
            public void a(com.google.android.gms.e.g<Void> task) {
                if (task.b()) {
                    callback.onSuccess(key);
                } else {
                    callback.onError(task.e().getMessage());
                }
            }
        });
    }

    // Calls onOnline/onOffline on each change of .info/connected; returns the new listener.
    ValueEventListener watchConnection(ValueEventListener old, final SessionCallback callback) {
        // The old listener is removed first; the caller keeps the returned one, e.g. w =
        // watchConnection(w, cb) and later w = unwatchConnection(w).
        unwatchConnection(old);
        return database.a(".info/connected").a(listener(new SnapshotHandler() {
            @Override
            public void onSnapshot(DataSnapshot dataSnapshot) {
                // A null or false value counts as offline.
                if (Boolean.TRUE.equals(dataSnapshot.getValue(Boolean.class))) {
                    callback.onOnline();
                } else {
                    callback.onOffline();
                }
            }
        }));
    }

    ValueEventListener unwatchConnection(ValueEventListener watch) {
        if (watch != null) {
            database.a(".info/connected").c(watch);
        }
        // Always null, so callers clear their stored listener in the same assignment.
        return null;
    }

    /**
     * The OK button always exists; a null ok only closes the dialog, and a null cancel leaves out
     * the cancel button.
     */
    private void showDialog(CharSequence message, DialogInterface.OnClickListener ok, DialogInterface.OnClickListener cancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).a(true).b(message)
                .a(activity.getString(R.string.OK), ok);
        if (cancel != null) {
            builder.b(activity.getString(R.string.canceltext), cancel);
        }
        alertDialog = builder.b();
        // The dialog is built either way but shown only on a screen that is not closing.
        if (!activity.isFinishing()) {
            alertDialog.show();
        }
    }

    // withCancel adds a cancel button.
    void showMessageDialog(String message, boolean withCancel, final RewardDialogCallback callback) {
        showDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.onConfirm();
            }
        }, !withCancel ? null : new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.onCancel();
            }
        });
    }

    // No Twitter posting here: the member confirms the notice.
    void postTweet(String message, RewardDialogCallback callback) {
        // Always offers a cancel button, so the callback gets onConfirm or onCancel.
        showMessageDialog(message, true, callback);
    }

    void prepareBoardSwitch(final ActionCallback callback) {
        // Built without a cancel button, so among the buttons only onConfirm, and through it
        // onContinue, is reachable.
        showMessageDialog(activity.getString(R.string.switchboard), false, new RewardDialogCallback() {
            @Override
            public void onConfirm() {
                callback.onContinue();
            }

            @Override
            public void onCancel() {
                callback.onCancel();
            }
        });
    }

    void showError(Exception error) {
        // Shows the localized message with only an OK button that does nothing more.
        showDialog(error.getLocalizedMessage(), null, null);
    }
}

/*
 * Base activity that runs sign-in through email and password, Google, Facebook and Twitter against
 * one FirebaseAuth instance. onCreate configures the Twitter SDK and crash reporting, then
 * initAuth creates the Facebook callback manager and firebaseAuth, which every later login call
 * relies on. Provider results come back through onActivityResult and are routed by request code;
 * the Google, Facebook and Twitter tokens become credentials that firebaseAuth.a signs in,
 * reporting to this activity's a(g) handler. Each flow sets loginType, which saveLoginOption
 * stores in the activity's preferences, and signOut picks the provider cleanup from the session
 * profile's rm value.
 */
package com.torrovel.sharefav;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.format.Formatter;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.facebook.login.p;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.l;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.aa;
import com.google.firebase.auth.v;
import com.torrovel.sharefav.handlers.AuthCallback;
import com.torrovel.sharefav.session.SessionManager;
import com.pww.androidconnect.R;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;
import com.twitter.sdk.android.core.k;
import com.twitter.sdk.android.core.n;
import com.twitter.sdk.android.core.q;
import com.twitter.sdk.android.core.t;
import com.twitter.sdk.android.core.w;
import com.twitter.sdk.android.core.y;

/**
 * Subclasses must let onCreate run before any login method, since firebaseAuth and
 * facebookCallbackManager are set only there; googleApiClient stays null until initGoogleApi is
 * called.
 */
public abstract class BaseActivity extends AppCompatActivity implements com.google.android.gms.common.api.f.b_2, com.google.android.gms.common.api.f.c_2, com.google.android.gms.e.c_2 {
    private static final String TAG = "BaseActivity";
    protected FirebaseAuth firebaseAuth;
    protected com.google.android.gms.common.api.f googleApiClient;
    /**
     * Set true by the connected callback a(Bundle) and false by c_(int), both registered on
     * googleApiClient in initGoogleApi.
     */
    private boolean connected;
    private com.facebook.f facebookCallbackManager;
    /**
     * Set at the start of each login attempt but written to storage only by saveLoginOption, so a
     * failed attempt still leaves the new value in memory.
     */
    private int loginType = 0; // 1: email; 2: Google; 3: Facebook; 4: Twitter
    /**
     * Created on the first showProgressDialog call and reused after that.
     */
    public ProgressDialog progressDialog;
    /**
     * Kept for callers through setDialog and getDialog, and dismissed in onDestroy so it does not
     * outlive the activity.
     */
    private android.support.v7.app.AlertDialog dialog;
    /**
     * Assigned by setupTwitterLogin; handleActivityResult forwards request code 140 to it only
     * when it is non-null.
     */
    TwitterLoginButton twitterLoginButton;

    /**
     * From API 22 on, all cookies are removed and then flushed to storage. Older versions need a
     * CookieSyncManager created first, and its sync afterwards, so the removal is persisted.
     */
    public static void clearCookies(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(context);
            cookieSyncMngr.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
    }

    /**
     * Turns the session's a().b and a().c into a credential and signs in with it; the result
     * reaches this activity's a(g), which hides the progress dialog shown here.
     */
    private void handleTwitterSession(y session) {
        Log.d(TAG, "handleTwitterSession:" + session);
        loginType = 4;

        showProgressDialog();
        com.google.firebase.auth.c_2 credential = aa.a(
                session.a().b,
                session.a().c
        );
        firebaseAuth.a(credential).a(this, this);
    }

    /**
     * Besides creating the auth objects, it gives the object returned by h() the window background
     * color when that object is non-null, and on API 21 and later paints the status bar black.
     */
    private void initAuth() {
        facebookCallbackManager = com.facebook.f.a_2.a();

        this.firebaseAuth = FirebaseAuth.getInstance();
        ColorDrawable colorDrawable = new ColorDrawable(this.getResources().getColor(R.color.windowbackground));

        if (this.h() != null) {
            this.h().a(colorDrawable);
            this.h().b();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.getWindow().setStatusBarColor(this.getResources().getColor(R.color.black));
        }
    }

    /**
     * Routes by request code: 9001 is read as the Google sign-in result and 140 goes to the
     * Twitter button. Every other code, including ones from unrelated activities, goes to the
     * Facebook callback manager.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 9001) {
            com.google.android.gms.auth.api.signin.d_2 result = com.google.android.gms.auth.api.a_2.h.a(data);
            if (result.c()) {
                // googleApiClient is used here, so initGoogleApi must have run before a 9001
                // result arrives; otherwise this line fails on null.
                googleApiClient.e();
                GoogleSignInAccount account = result.a();
                firebaseAuthWithGoogle(account);
            } else {
                // Failure only logs; the progress dialog is shown later in firebaseAuthWithGoogle,
                // so none is open here.
                Log.d(TAG, "Failed to login with google " + result.b().a());
            }
        } else if (requestCode == 140) {
            if (twitterLoginButton != null)
                twitterLoginButton.a(requestCode, resultCode, data);

        } else {
            facebookCallbackManager.a(requestCode, resultCode, data);
        }
    }

    @Override
    public void a(Bundle bundle) {
        this.connected = true;
    }

    public void setDialog(android.support.v7.app.AlertDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * Public so callers can pass a token directly; only token.d() goes into the credential, and
     * completion goes to a(g).
     */
    public void handleFacebookAccessToken(com.facebook.a_2 token) {
        Log.d(TAG, "handleFacebookAccessToken:" + token);
        loginType = 3;

        showProgressDialog();
        com.google.firebase.auth.c_2 credential = com.google.firebase.auth.g.a(token.d());
        firebaseAuth.a(credential).a(this, this);
    }

    public void setupFacebookLogin(LoginButton loginButton) {
        // Of the three callback overloads, only the success one goes on to Firebase; cancel and
        // error just log. Results reach this callback only because handleActivityResult passes
        // unmatched request codes to facebookCallbackManager.
        loginButton.setReadPermissions("email", "public_profile");
        loginButton.a(facebookCallbackManager, new com.facebook.h<p>() {
            @Override
            public void a() {
                Log.d(TAG, "facebook:onCancel");
            }

            @Override
            public void a(com.facebook.j error) {
                Log.d(TAG, "facebook:onError", error);
            }

            @Override
            public void a(p loginResult) {
                Log.d(TAG, "facebook:onSuccess:" + loginResult);
                handleFacebookAccessToken(loginResult.a());
            }
        });
    }

    public void firebaseAuthWithGoogle(GoogleSignInAccount acct) {
        Log.d(TAG, "firebaseAuthWithGoogle:" + acct.a());
        loginType = 2;

        showProgressDialog();
        // The second credential argument is null, so only acct.b() feeds the credential.
        com.google.firebase.auth.c_2 credential = v.a(acct.b(), null);
        firebaseAuth.a(credential).a(this, this);
    }

    @Override
    public void a(com.google.android.gms.common.b_2 connectionResult) {
        Log.d(TAG, "onConnectionFailed:" + connectionResult);

    }

    @Override
    public void a(com.google.android.gms.e.g task) {
        Log.d(TAG, "signInWithCredential:onComplete:" + task.b());
        hideProgressDialog();
        if (task.b()) {
            saveLoginOption();
        } else {
            Log.w(TAG, "signInWithCredential", task.e());
        }
    }

    public void setupTwitterLogin(TwitterLoginButton tw_button) {
        this.twitterLoginButton = tw_button;
        this.twitterLoginButton.setCallback(new com.twitter.sdk.android.core.c_2<y>() {
            @Override
            public void a(k<y> result) {
                handleTwitterSession(result.a);
            }

            @Override
            public void a(w exception) {
                Log.w(TAG, "twitterLogin:failure", exception);
            }
        });
    }

    /**
     * Uses its own listener instead of a(g): on success it stores loginType 1, on failure it
     * passes the exception's localized message to callback.onError. This listener does not call
     * hideProgressDialog; onStop or the caller hides the dialog.
     */
    public void signInWithEmail(String email, String password, AuthCallback callback) {
        this.loginType = 1;

        showProgressDialog();
        firebaseAuth.a(email, password)
                .a(this, new com.google.android.gms.e.c_2<com.google.firebase.auth.d_2>() {
                    @Override
                    public void a(com.google.android.gms.e.g<com.google.firebase.auth.d_2> task) {
                        if (task.b()) {
                            saveLoginOption();
                        } else {

                            callback.onError(task.e().getLocalizedMessage());
                        }
                    }
                });
    }

    /**
     * saveLoginOption runs before the request is sent, so 1 is stored whether or not the account
     * is created; on failure callback.onError gets the localized message.
     */
    public void createAccountWithEmail(String email, String password, AuthCallback callback) {
        this.loginType = 1;
        saveLoginOption();

        showProgressDialog();
        firebaseAuth.b(email, password)
                .a(this, new com.google.android.gms.e.c_2<com.google.firebase.auth.d_2>() {
                    @Override
                    public void a(com.google.android.gms.e.g<com.google.firebase.auth.d_2> task) {
                        if (task.b()) {
                            // Runs only after creation succeeds; the listener on h() has an empty
                            // body, so its outcome is not acted on here.
                            firebaseAuth.a().h().a(new com.google.android.gms.e.c_2<Void>() {
                                @Override
                                public void a(com.google.android.gms.e.g<Void> task) {

                                }
                            });
                        } else {

                            callback.onError(task.e().getLocalizedMessage());
                        }
                    }
                });
    }

    @Override
    public void c_(int i) {
        this.connected = false;
    }

    /**
     * The dialog is built once, indeterminate and with the R.string.loading text; later calls show
     * the same instance again.
     */
    public void showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.setIndeterminate(true);
        }

        progressDialog.show();
    }

    public void hideProgressDialog() {
        // The null and isShowing checks let callers such as onStop and a(g) call this whether or
        // not a dialog was ever shown.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public android.support.v7.app.AlertDialog getDialog() {
        return dialog;
    }

    /**
     * The sign-in options come from GoogleSignInOptions.f plus the default_web_client_id string,
     * and .a(this, this) registers this activity for both connection and failure callbacks,
     * feeding connected, c_(int) and a(b_2).
     */
    public void initGoogleApi() {
        Log.d(TAG, "init google api for activity" + this.toString());
        GoogleSignInOptions googleSignIn = new GoogleSignInOptions.a_2(GoogleSignInOptions.f)
                .a(getString(R.string.default_web_client_id))
                .b()
                .d();

        googleApiClient = new com.google.android.gms.common.api.f.a_2(this)
                .a(this, this)
                .a(com.google.android.gms.auth.api.a_2.e, googleSignIn)
                .b();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Called after super, so subclasses can override handleActivityResult to change routing
        // without losing the base handling.
        handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Twitter configuration
        t config = new t.a_2(this)
                .a(new com.twitter.sdk.android.core.d_2(3))
                .a(
                        new q(
                                getString(R.string.twitter_consumer_key),
                                getString(R.string.twitter_consumer_secret)
                        )
                ).a(true)
                .a();
        // Applies the Twitter config before initAuth and before any subclass calls
        // setupTwitterLogin; the consumer key and secret come from string resources.
        n.a(config);

        // Crashlytics configuration
        b.a.a.a.c_2.a(this, new com.crashlytics.android.a_2());

        // Init auth
        initAuth();
    }

    @Override
    protected void onDestroy() {
        // Dismissed before super.onDestroy and cleared, so getDialog returns null after
        // destruction.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onStop() {
        super.onStop();

        // Hides any visible progress dialog when the activity stops, including one left open by a
        // pending sign-in.
        hideProgressDialog();
    }

    public void signOut() {
        // rm 3 calls signOutFacebook and then still runs the second check, where any value other
        // than 4 or 2 calls firebaseAuth.c(). Example: rm 3 runs signOutFacebook, then
        // firebaseAuth.c() a second time; rm 4 runs only signOutTwitter; rm 2 only
        // revokeGoogleAccess; a null profile only firebaseAuth.c().
        if (SessionManager.getInstance().getUserProfile() != null && SessionManager.getInstance().getUserProfile().getRm() == 3)
            signOutFacebook();

        if (SessionManager.getInstance().getUserProfile() != null && SessionManager.getInstance().getUserProfile().getRm() == 4)
            signOutTwitter();
        else if (SessionManager.getInstance().getUserProfile() != null && SessionManager.getInstance().getUserProfile().getRm() == 2)
            revokeGoogleAccess();
        else
            firebaseAuth.c();
    }

    /**
     * Signs out of Firebase first, then calls d() on the c() instance of com.facebook.login.n.
     */
    public void signOutFacebook() {
        firebaseAuth.c();
        com.facebook.login.n.c().d();
    }

    /**
     * Builds the same sign-in options as initGoogleApi. Once connected, it runs h.b(client), and
     * only when that Status's d() is true runs h.c(client), whose callback signs out of Firebase
     * whatever its own status.
     */
    public void revokeGoogleAccess() {
        GoogleSignInOptions googleSignIn = new GoogleSignInOptions.a_2(GoogleSignInOptions.f)
                .a(getString(R.string.default_web_client_id))
                .b()
                .d();

        // A separate client is used, so this works even when initGoogleApi was not called. It is
        // managed under its own id 1, as initGoogleApi's client holds the default 0 on this
        // activity. Its connection-failure handler does nothing.
        final com.google.android.gms.common.api.f client = new com.google.android.gms.common.api.f.a_2(this)
                .a(this, 1, new com.google.android.gms.common.api.f.c_2() {
                    @Override
                    public void a(com.google.android.gms.common.b_2 connectionResult) {

                    }
                })
                .a(com.google.android.gms.auth.api.a_2.e, googleSignIn)
                .b();

        // Registered before client.e() is called at the end, and a(Bundle) checks client.j() again
        // before issuing any call.
        client.a(new com.google.android.gms.common.api.f.b_2() {
            @Override
            public void a(Bundle bundle) {
                if (client.j()) {
                    com.google.android.gms.auth.api.a_2.h.b(client).a(new l<Status>() {
                        @Override
                        public void a(Status status) {
                            if (status.d()) {
                                com.google.android.gms.auth.api.a_2.h.c(client).a(new l<Status>() {
                                    @Override
                                    public void a(Status status) {
                                        // Uses FirebaseAuth.getInstance() rather than the field,
                                        // and runs whatever status the second call returns.
                                        FirebaseAuth.getInstance().c();
                                        Log.d(TAG, "Auth.GoogleSignInApi revoke access" + status.e());
                                    }
                                });
                            }
                        }
                    });
                }
            }

            @Override
            public void c_(int i) {
                // Only logs; no retry or sign-out happens on suspension.
                Log.e(TAG, "Google API Client Connection Suspended");
            }
        });

        client.e();
    }

    /**
     * Firebase sign-out always happens; cookie clearing and c() on the session manager run only
     * when a Twitter session is active.
     */
    public void signOutTwitter() {
        firebaseAuth.c();

        y activeSession = com.twitter.sdk.android.core.v.a()
                .f()
                .b();

        if (activeSession != null) {
            clearCookies(this);
            com.twitter.sdk.android.core.v.a().f().c();
        }
    }


    public void saveLoginOption() {
        // getPreferences is per activity class, so each subclass keeps its own value; commit
        // writes synchronously. Example: after a Google sign-in succeeds, SHARELOGINOPTIONS
        // becomes 2.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("SHARELOGINOPTIONS", loginType);
        editor.commit();
    }

    public int getLoginOption() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        // Returns 0 when nothing was saved, the same as loginType's initial value.
        return preferences.getInt("SHARELOGINOPTIONS", 0);
    }
    /**
     * Null until initGoogleApi has been called.
     */
    public com.google.android.gms.common.api.f getGoogleApiClient(){
        return this.googleApiClient;
    }

    public String getIpAddress() {
        WifiManager wifiMgr = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
        // The IPv4 address comes as an int whose low byte is the first part of the address.
        int ip = wifiInfo.getIpAddress();
        return Formatter.formatIpAddress(ip);
    }
}

/*
 * Exercises the sign-in screen, the provider result paths and the verify screen under Robolectric,
 * chaining screens as the app does: each next activity is built from the intent the previous one
 * started, which opened both checks and returns. The static helpers click, text, opened and
 * account are shared with ProfileTest and StartTest. click and account call Fixtures.idle before
 * returning, so callers can assert on the outcome at once. signUp and signInWith start from the
 * real start screen, so a test also covers the route that led there.
 */
package com.torrovel.sharefav;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.f;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.pww.androidconnect.R;
import com.torrovel.sharefav.model.UserProfile;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Email sign-in, sign-up and reset; Google, Facebook and Twitter sign-in; the verify screen. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Before
    public void setUp() throws Exception {
        Fixtures.reset();
    }

    // The sign-in screen as the start opens it for a signed-out user.
    private static Activity signInScreen() {
        Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        Fixtures.idle();
        // The start screen's next started intent is taken as the sign-in intent without checking
        // its class, unlike opened.
        return Robolectric.buildActivity(LoginActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
    }

    private static void type(Activity login, String email, String password) {
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        Fixtures.idle();
    }

    static String text(Activity activity, int id) {
        // Throws ClassCastException if the view is not a TextView, and NullPointerException if the
        // screen has no view with this id.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    // The screen the activity opened, checked to be of the given class.
    static Intent opened(Activity activity, Class<?> screen) {
        // getNextStartedActivity removes the intent it returns, so a second call gives the
        // following start or null; the rotation test relies on this to prove only one screen
        // opened.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(screen.getSimpleName() + " not opened", next);
        // Full class names are compared, so a class with the same simple name in another package
        // still fails.
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    static UserProfile account(String uid) {
        // A one-element array lets the anonymous listener pass the value out, since a captured
        // local variable must be effectively final.
        final UserProfile[] read = new UserProfile[1];
        // A null uid reads the path accounts/null.
        FirebaseDatabase.a().a("accounts/" + uid).b(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                read[0] = dataSnapshot.getValue(UserProfile.class);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        Fixtures.idle();
        // Stays null if no data reached onDataChange by the time idle returns, or if onCancelled
        // ran, so callers get null rather than an exception.
        return read[0];
    }

    private static void signedOutMember() {
        Fixtures.member("ann@example.com", "ann");
        FirebaseAuth.getInstance().c();
        Fixtures.idle();
    }

    // Signs up bob on the sign-in screen; returns that screen.
    private static Activity signUp() {
        // Same fields as a sign-in but the sign-up button; callers then find VerifyeMailActivity
        // queued on the returned screen.
        Activity login = signInScreen();
        type(login, "bob@example.com", "secret1");
        click(login, R.id.signupbutton);
        return login;
    }

    @Test
    public void emailSignInOpensOpponentScreen() {
        signedOutMember();
        Activity login = signInScreen();
        type(login, "ann@example.com", "secret1");
        click(login, R.id.button);
        opened(login, SelectCounterParty.class);
    }

    // A rotated sign-in screen keeps one form: a sign-in opens the next screen once.
    @Test
    public void rotatedSignInScreenOpensOneScreen() {
        signedOutMember();
        // recreate destroys and rebuilds the activity as a rotation does, and the fields are typed
        // into the rebuilt instance; this screen is built without the start screen's intent.
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().recreate().get();
        type(login, "ann@example.com", "secret1");
        click(login, R.id.button);
        opened(login, SelectCounterParty.class);
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void fieldChecksStopTheRequest() {
        signedOutMember();
        Activity login = signInScreen();
        // 'ann.example.com' trips the email check and '12345' the password check, while secret1
        // passes as emailSignInOpensOpponentScreen shows, so each attempt fails on exactly one
        // field.
        type(login, "ann.example.com", "secret1");
        click(login, R.id.button);
        assertEquals(login.getString(R.string.emailhint), text(login, R.id.signinerroreport));
        type(login, "ann@example.com", "12345");
        click(login, R.id.button);
        assertEquals(login.getString(R.string.passwordhint), text(login, R.id.signinerroreport));
        assertNull(FirebaseAuth.getInstance().a());
    }

    @Test
    public void wrongPasswordShowsTheError() {
        signedOutMember();
        Activity login = signInScreen();
        type(login, "ann@example.com", "wrong12");
        click(login, R.id.button);
        assertEquals("The password is wrong.", text(login, R.id.signinerroreport));
        // progressDialog is read straight from BaseActivity: after a failed sign-in it must be
        // dismissed, not left showing.
        assertFalse(((BaseActivity) login).progressDialog.isShowing());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void signUpMakesAccountAndSendsVerification() {
        Activity login = signUp();
        FirebaseUser user = FirebaseAuth.getInstance().a();
        assertEquals("bob@example.com", user.g());
        assertEquals(Collections.singletonList("bob@example.com"), FirebaseAuth.verificationMails);
        // The same call chain that StartTest.emailMember uses for its uid keys the new account,
        // which must hold the email and rm 1, the email method's number.
        UserProfile account = account(user.a());
        assertEquals("bob@example.com", account.getE());
        assertEquals(1, account.getRm());
        opened(login, VerifyeMailActivity.class);
    }

    @Test
    public void forgotPasswordSendsResetOrAsksForEmail() {
        signedOutMember();
        Activity login = signInScreen();
        // Three cases in order: an empty field asks for an email, an unknown address gets the
        // failure text, and the member's address gets the success text; resetMails holding only
        // ann's address shows that the unknown address was never recorded.
        click(login, R.id.forgotpassword);
        assertEquals(login.getString(R.string.enteremailtosentresetinstr), text(login, R.id.signinerroreport));
        type(login, "nobody@example.com", "");
        click(login, R.id.forgotpassword);
        assertEquals(login.getString(R.string.emailsentfailure), text(login, R.id.signinerroreport));
        type(login, "ann@example.com", "");
        click(login, R.id.forgotpassword);
        assertEquals(login.getString(R.string.emailsentsuccess), text(login, R.id.signinerroreport));
        assertEquals(Collections.singletonList("ann@example.com"), FirebaseAuth.resetMails);
    }

    // Clicks the provider's button and hands in its answer as Android delivers it to the screen.
    private static Activity signInWith(int button, int requestCode, Intent answer) {
        Activity login = signInScreen();
        click(login, button);
        // The provider button must start an activity for result, and its request code is checked
        // before the answer goes back.
        ShadowActivity.IntentForResult request = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(requestCode, request.requestCode);
        // receiveResult matches the answer to that request and delivers it to the screen's
        // onActivityResult with RESULT_OK.
        shadowOf(login).receiveResult(request.intent, Activity.RESULT_OK, answer);
        Fixtures.idle();
        return login;
    }

    // A first sign-in: the method is saved and recorded in the new account, then the profile follows.
    private static void assertSignedInBy(Activity login, int method) {
        // The saved login option and the account's rm must both equal the method number the tests
        // pass: 2 Google, 3 Facebook, 4 Twitter.
        assertEquals(method, ((BaseActivity) login).getLoginOption());
        assertEquals(method, account(FirebaseAuth.getInstance().a().a()).getRm());
        opened(login, ProfileActivity.class);
    }

    @Test
    public void googleSignIn() {
        // 9001 and 140 are the request codes the screen must use for Google and Twitter;
        // Facebook's comes from the SDK's constant.
        Activity login = signInWith(R.id.buttonchoice2, 9001,
                new Intent().putExtra(GoogleSignInApi.EXTRA_ID_TOKEN, "g-token").putExtra(GoogleSignInApi.EXTRA_ID, "g1"));
        assertSignedInBy(login, 2);
    }

    @Test
    public void facebookSignIn() {
        Activity login = signInWith(R.id.buttonchoice1, f.REQUEST_CODE, new Intent().putExtra(f.EXTRA_ACCESS_TOKEN, "fb-token"));
        assertSignedInBy(login, 3);
    }

    @Test
    public void twitterSignIn() {
        Activity login = signInWith(R.id.buttonchoice3, 140,
                new Intent().putExtra(TwitterLoginButton.EXTRA_TOKEN, "tw-token").putExtra(TwitterLoginButton.EXTRA_SECRET, "tw-secret"));
        assertSignedInBy(login, 4);
    }

    // The verify screen: resend shows the mail's result; done goes back to sign-in with the message and the email.
    @Test
    public void verifyScreenResendThenDone() {
        // The verify screen is built from the intent the sign-up screen started.
        Activity verify = Robolectric.buildActivity(VerifyeMailActivity.class, opened(signUp(), VerifyeMailActivity.class)).setup().get();
        Fixtures.idle();
        click(verify, R.id.resendverificationemailbutton);
        assertEquals(verify.getString(R.string.emailsentsuccess), text(verify, R.id.resendresult));
        // Sign-up sent the first mail, so the resend adds a second entry for the same address.
        assertEquals(Arrays.asList("bob@example.com", "bob@example.com"), FirebaseAuth.verificationMails);
        click(verify, R.id.doneverifyemail);
        assertNull(FirebaseAuth.getInstance().a());
        // The rebuilt sign-in screen shows the message in its error line and the email in its
        // field, so both must travel on the intent the verify screen started.
        Activity login = Robolectric.buildActivity(LoginActivity.class, opened(verify, LoginActivity.class)).setup().get();
        assertEquals(verify.getString(R.string.pleaserelogin), text(login, R.id.signinerroreport));
        assertEquals("bob@example.com", text(login, R.id.email));
    }

    @Test
    public void verifyScreenAnotherLoginMethod() {
        Activity verify = Robolectric.buildActivity(VerifyeMailActivity.class, opened(signUp(), VerifyeMailActivity.class)).setup().get();
        Fixtures.idle();
        click(verify, R.id.anotherloginmethod);
        assertNull(FirebaseAuth.getInstance().a());
        // Unlike done, this path sends no loginparameters extra, matching the signed-out start in
        // StartTest.
        assertNull(opened(verify, LoginActivity.class).getStringExtra("loginparameters"));
    }
}

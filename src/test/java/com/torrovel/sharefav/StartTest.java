/*
 * Checks where StartActivity sends each kind of user: a test first puts the data for one case in
 * place, then route runs the launcher screen, requires it to finish, and returns the intent it
 * started after checking its class. emailMember is the shared seeding helper, also used by
 * ProfileTest; it writes an account record under accounts/<uid> with the chosen user id and terms
 * flag. The version tests store values either side of the app's own versionCode to pin the upgrade
 * boundary.
 */
package com.torrovel.sharefav;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.torrovel.sharefav.model.UserProfile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.torrovel.sharefav.SignInTest.opened;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Where StartActivity sends a user, one test per routing decision. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        Fixtures.reset();
    }

    // The launcher activity opens this screen and closes itself.
    private static Intent route(Class<?> screen) {
        Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        Fixtures.idle();
        // Every branch must finish the launcher screen, so Back does not return to it.
        assertTrue(start.isFinishing());
        return opened(start, screen);
    }

    // A signed-in email member with the given verification, user id and terms.
    static String emailMember(boolean verified, String userid, boolean tc) {
        FirebaseAuth.getInstance().b("ann@example.com", "secret1");
        if (verified) {
            FirebaseAuth.markVerified("ann@example.com");
        }
        // The uid read back here is both the record key and its fbid, so account(uid) and the
        // start screen find this same record.
        String uid = FirebaseAuth.getInstance().a().a();
        UserProfile profile = new UserProfile();
        profile.setFbid(uid);
        profile.setE("ann@example.com");
        // rm 1 marks the email method, the same value sign-up records in SignInTest.
        profile.setRm(1);
        profile.setUserid(userid);
        profile.setTc(tc);
        FirebaseDatabase.a().a("accounts/" + uid).a(profile);
        Fixtures.idle();
        return uid;
    }

    private static long appVersion() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // versionCode is an int widened to long, so adding 1 to it cannot overflow.
        return app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
    }

    @Test
    public void signedOutUserGoesToSignIn() {
        Intent next = route(LoginActivity.class);
        assertNull(next.getStringExtra("loginparameters"));
    }

    @Test
    public void requiredVersionAboveTheAppsOpensUpgrade() throws Exception {
        Fixtures.member("ann@example.com", "ann");
        // One above the app's versionCode forces the upgrade; completeMemberGoesToOpponentScreen
        // stores exactly the versionCode, so equal passes and greater upgrades.
        FirebaseDatabase.a().a("version").a(appVersion() + 1);
        route(UpgradeActivity.class);
    }

    @Test
    public void unverifiedEmailGoesToVerifyScreen() {
        emailMember(false, "ann", true);
        Intent next = route(VerifyeMailActivity.class);
        // The verify screen gets the profile as JSON in the profileupdate extra, and fromJson must
        // recover the email from it.
        assertEquals("ann@example.com", UserProfile.fromJson(next.getStringExtra("profileupdate")).getE());
    }

    @Test
    public void noUserIdGoesToProfileEdit() {
        emailMember(true, null, true);
        Intent next = route(ProfileActivity.class);
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, next).setup().get();
        // The fragment tag shows which form the profile screen chose: 'pfe' when the user id is
        // missing, 'pf' when only the terms are.
        assertNotNull(profile.getFragmentManager().findFragmentByTag("pfe"));
    }

    @Test
    public void termsNotAcceptedGoesToProfile() {
        emailMember(true, "ann", false);
        Intent next = route(ProfileActivity.class);
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, next).setup().get();
        assertNotNull(profile.getFragmentManager().findFragmentByTag("pf"));
    }

    @Test
    public void savedGameOpensItsBoard() {
        String uid = Fixtures.member("ann@example.com", "ann").a();
        // commit writes synchronously, so the device id is in the private 'sharefav' prefs before
        // StartActivity runs; it must match the dev1 segment of the saved-game path.
        RuntimeEnvironment.getApplication().getSharedPreferences("sharefav", Context.MODE_PRIVATE)
                .edit().putString("deviceid", "dev1").commit();
        // The (Object) cast makes the call pick the Object-parameter overload of a.
        FirebaseDatabase.a().a("du/dev1/" + uid + "/s").a((Object) "game1");
        Intent next = route(BoardActivity.class);
        // The board opens with the saved game's key in the skey extra.
        assertEquals("game1", next.getStringExtra("skey"));
    }

    // The app's own version passes the check.
    @Test
    public void completeMemberGoesToOpponentScreen() throws Exception {
        Fixtures.member("ann@example.com", "ann");
        FirebaseDatabase.a().a("version").a(appVersion());
        route(SelectCounterParty.class);
    }
}

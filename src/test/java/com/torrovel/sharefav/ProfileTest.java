/*
 * Drives ProfileActivity as StartActivity opens it for a verified email member, then checks what
 * the update button saves and which screen follows. Every test builds the screen through
 * profileScreen: it seeds the member with StartTest.emailMember, runs the start screen, and feeds
 * the intent that screen started into a new ProfileActivity. The uid it keeps is what account and
 * assertNothingSaved read back afterwards. The click, text, opened and account helpers are shared
 * from SignInTest, and Fixtures.reset runs before each test.
 */
package com.torrovel.sharefav;

import android.app.Activity;
import android.widget.EditText;

import com.pww.androidconnect.R;
import com.torrovel.sharefav.model.UserProfile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.torrovel.sharefav.SignInTest.account;
import static com.torrovel.sharefav.SignInTest.click;
import static com.torrovel.sharefav.SignInTest.opened;
import static com.torrovel.sharefav.SignInTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Completing the profile (terms, and a user id when there is none), then on to the start. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    /**
     * Set only by profileScreen, so each test must call profileScreen before assertNothingSaved or
     * account(uid) can find the record.
     */
    private String uid;

    @Before
    public void setUp() throws Exception {
        Fixtures.reset();
    }

    // The profile screen the start opens for a verified member with this user id and terms.
    private Activity profileScreen(String userid, boolean tc) {
        uid = StartTest.emailMember(true, userid, tc);
        Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        Fixtures.idle();
        // opened fails the test unless the start screen launched ProfileActivity, so building the
        // profile screen here also checks the routing for an incomplete profile.
        Activity profile = Robolectric.buildActivity(ProfileActivity.class, opened(start, ProfileActivity.class)).setup().get();
        Fixtures.idle();
        return profile;
    }

    /**
     * A refused update leaves the terms flag false and starts no screen; only the flag is checked,
     * not the user id.
     */
    private void assertNothingSaved(Activity profile) {
        assertFalse(account(uid).isTc());
        assertNull(shadowOf(profile).getNextStartedActivity());
    }

    @Test
    public void chooseUserIdAcceptTermsThenOpponentScreen() {
        // No user id and no terms, so both are filled in on screen before the update.
        Activity profile = profileScreen(null, false);
        ((EditText) profile.findViewById(R.id.profileuseridedittext)).setText("ann");
        click(profile, R.id.profiletermsandcondcheckbox);
        click(profile, R.id.profileupdatebuton);
        UserProfile saved = account(uid);
        assertEquals("ann", saved.getUserid());
        assertTrue(saved.isTc());
        // Feeding the intent the profile started back into StartActivity checks that the now
        // complete member is routed to the opponent screen.
        Activity start = Robolectric.buildActivity(StartActivity.class, opened(profile, StartActivity.class)).setup().get();
        Fixtures.idle();
        opened(start, SelectCounterParty.class);
    }

    @Test
    public void termsMustBeTicked() {
        Activity profile = profileScreen("ann", false);
        // The terms error already shows when the screen opens for a member who has not accepted,
        // before any click.
        assertEquals(profile.getString(R.string.mustacceptc), text(profile, R.id.profilerroreport));
        click(profile, R.id.profileupdatebuton);
        assertEquals(profile.getString(R.string.mustacceptc), text(profile, R.id.profilerroreport));
        assertNothingSaved(profile);
        // Ticking the box clears the error text straight away, before any update.
        click(profile, R.id.profiletermsandcondcheckbox);
        assertEquals("", text(profile, R.id.profilerroreport));
        click(profile, R.id.profileupdatebuton);
        assertTrue(account(uid).isTc());
        opened(profile, StartActivity.class);
    }

    @Test
    public void profileEditNeedsUserIdAndTerms() {
        Activity profile = profileScreen(null, false);
        EditText userid = profile.findViewById(R.id.profileuseridedittext);
        click(profile, R.id.profiletermsandcondcheckbox);
        click(profile, R.id.profileupdatebuton);
        // With terms ticked but no user id, the update is refused and the id field's hint is the
        // prompt the test checks.
        assertEquals(profile.getString(R.string.profileuserid), userid.getHint().toString());
        assertNothingSaved(profile);
        userid.setText("ann");
        // The box was ticked earlier, so this click unticks it and the update now fails on the
        // terms instead.
        click(profile, R.id.profiletermsandcondcheckbox);
        click(profile, R.id.profileupdatebuton);
        assertEquals(profile.getString(R.string.mustacceptc), text(profile, R.id.profilerroreport));
        assertNothingSaved(profile);
    }
}

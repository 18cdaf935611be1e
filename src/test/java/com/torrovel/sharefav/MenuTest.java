/*
 * Checks the opponent screen's menu against database contents written before each click: changing
 * the user id in settings, listing saved games to restore, logging out, and the help and page
 * screens. setUp gets the signed-in member ann from OpponentScreenTest.start. Each test then opens
 * the screen, writes accounts or sessions, clicks a menu item and idles the looper. It then reads
 * back the database, the next started activity or the latest dialog.
 */
package com.torrovel.sharefav;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.ServerValue;
import com.pww.androidconnect.R;
import com.torrovel.sharefav.model.SavedSession;
import com.torrovel.sharefav.session.SessionManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import static com.torrovel.sharefav.OpponentScreenTest.account;
import static com.torrovel.sharefav.OpponentScreenTest.open;
import static com.torrovel.sharefav.OpponentScreenTest.read;
import static com.torrovel.sharefav.OpponentScreenTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The opponent screen's menu (help, settings, restore board, log out) and the web pages. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    private FirebaseUser ann;

    @Before
    public void setUp() throws Exception {
        ann = OpponentScreenTest.start();
    }

    private static Intent next(Activity activity, Class<?> expected) {
        // Takes the next started activity off the shadow's queue, so two calls in one test look at
        // two different starts; if nothing was started the intent is null and getComponent fails.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** A game as createSession stores it: p and o sides with device, uid and move time; s its state. */
    private static void game(String key, int state, String pDevice, String pUid, String oDevice, String oUid) {
        Map<String, Object> values = new HashMap<>();
        // All paths go into one write, so the game appears at once with its state s and both
        // sides.
        values.put("sessions/" + key + "/s", state);
        values.put("sessions/" + key + "/p/i", pDevice);
        values.put("sessions/" + key + "/p/e", pUid);
        values.put("sessions/" + key + "/p/d", ServerValue.a);
        values.put("sessions/" + key + "/o/i", oDevice);
        values.put("sessions/" + key + "/o/e", oUid);
        values.put("sessions/" + key + "/o/d", ServerValue.a);
        write(values);
    }

    /** Settings opened from the menu; the member types a new user id into the username preference. */
    private static EditTextPreference changeUserId(SelectCounterParty screen, String userid) {
        shadowOf(screen).clickMenuItem(R.id.about);
        // The about item opens settings, and the settings activity is built from the very intent
        // the screen started.
        Activity settings = Robolectric.buildActivity(SettingsActivity.class, next(screen, SettingsActivity.class)).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        EditTextPreference name = (EditTextPreference) fragment.findPreference("username");
        // Before the change, the summary shows the member's stored user id, annie.
        assertEquals("annie", name.getSummary().toString());
        ((ListView) fragment.getView().findViewById(android.R.id.list)).performItemClick(null, 0, 0);
        name.getEditText().setText(userid);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the database write and the session update land before the caller reads them.
        Fixtures.idle();
        return name;
    }

    @Test
    public void settingsChangeTheUserIdOfAnEmailAccount() {
        EditTextPreference name = changeUserId(open().get(), "annabel");
        // The new id is written to the account, shown as the summary and held by the session's
        // profile.
        assertEquals("annabel", read("accounts/" + ann.a() + "/userid").getValue(String.class));
        assertEquals("annabel", name.getSummary().toString());
        assertEquals("annabel", SessionManager.getInstance().getUserProfile().getUserid());
    }

    @Test
    public void settingsKeepTheUserIdOfOtherSignInMethods() {
        // With rm set to 2 the typed id is dropped, so both the database and the summary keep
        // annie.
        write(Collections.singletonMap("accounts/" + ann.a() + "/rm", (Object) 2));
        EditTextPreference name = changeUserId(open().get(), "annabel");
        assertEquals("annie", read("accounts/" + ann.a() + "/userid").getValue(String.class));
        assertEquals("annie", name.getSummary().toString());
    }

    @Test
    public void restoreBoardListsThisMembersGamesOnThisDeviceAndOpensTheChosenOne() {
        SelectCounterParty screen = open().get();
        String device = SessionManager.getInstance().getUserId();
        // bob's account gives a name to the games he plays in.
        write(Collections.singletonMap("accounts/bob-uid", (Object) account("bob-uid", "bob", 650)));
        // Five games: ann as p and as o on this device, one with state 3, one on another device,
        // and one with state -1 whose other side is r.
        game("g1", 0, device, ann.a(), "bob-device", "bob-uid");
        game("g2", 0, "bob-device", "bob-uid", device, ann.a());
        game("g3", 3, device, ann.a(), "bob-device", "bob-uid");
        game("g4", 0, "other-device", ann.a(), "bob-device", "bob-uid");
        game("g5", -1, device, ann.a(), "r", "r");
        shadowOf(screen).clickMenuItem(R.id.restoreboard);
        Fixtures.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Select a saved game", shadowOf(dialog).getTitle().toString());
        ListView list = (ListView) shadowOf(dialog).getView();
        // Only three of the five games are listed.
        assertEquals(3, list.getAdapter().getCount());
        Set<String> names = new TreeSet<>();
        for (int i = 0; i < 3; i++) {
            // Each row's text is cut at its first space and collected in a set, so rows for the
            // same opponent count once and the three rows give two distinct names.
            names.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString().split(" ")[0]);
        }
        assertEquals("[Android, bob]", names.toString());
        // Clicking the view for row 0 opens the board, and its skey extra must be the session id
        // of adapter item 0.
        list.getAdapter().getView(0, null, list).performClick();
        Fixtures.idle();
        String chosen = ((SavedSession) list.getAdapter().getItem(0)).getSessionid();
        assertEquals(chosen, next(screen, BoardActivity.class).getStringExtra("skey"));
    }

    @Test
    public void restoreBoardWithNoSavedGamesSaysSo() {
        SelectCounterParty screen = open().get();
        shadowOf(screen).clickMenuItem(R.id.restoreboard);
        Fixtures.idle();
        assertEquals("No saved games found.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void logoutRemovesTheMembersDeviceEntryAndReturnsToSignIn() {
        SelectCounterParty screen = open().get();
        String device = SessionManager.getInstance().getUserId();
        shadowOf(screen).clickMenuItem(R.id.logout);
        Fixtures.idle();
        // After logout, the member's device entry and the lookingforcounterparty/mem path both
        // read 0 through b, the user is signed out, and the screen finishes after starting
        // sign-in.
        assertEquals(0, read("du/" + device + "/" + ann.a()).b());
        assertEquals(0, read("lookingforcounterparty/mem").b());
        next(screen, LoginActivity.class);
        assertNull(FirebaseAuth.getInstance().a());
        assertTrue(screen.isFinishing());
    }

    /** Opens the page screen, fails its load as a WebView does offline, and returns both URLs. */
    private static String pages(Class<? extends Activity> type) {
        Activity page = Robolectric.buildActivity(type).setup().get();
        WebView web = page.findViewById(R.id.helpwebview);
        String online = shadowOf(web).getLastLoadedUrl();
        // -2 is WebViewClient.ERROR_HOST_LOOKUP; the screen's client is expected to answer by
        // loading the bundled page, whose URL becomes the last loaded one.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "offline", online);
        return online + " " + shadowOf(web).getLastLoadedUrl();
    }

    @Test
    public void helpFromTheMenuLoadsItsPageAndTheBundledOneAfterAnError() {
        SelectCounterParty screen = open().get();
        shadowOf(screen).clickMenuItem(R.id.chclubhelp);
        next(screen, HelpActivity.class);
        // In English, the online page and the bundled asset share the name help_en.html.
        assertEquals("https://app-pages.example/help_en.html file:///android_asset/html/help_en.html", pages(HelpActivity.class));
    }

    @Test
    @Config(qualifiers = "ru-rUA")
    public void pagesFollowTheLanguage() {
        assertEquals("https://app-pages.example/help_ru.html file:///android_asset/html/help_ru.html", pages(HelpActivity.class));
        assertEquals("https://app-pages.example/terms_ru.html file:///android_asset/html/terms_ru.html", pages(TermsActivity.class));
        assertEquals("https://app-pages.example/upgrade_ru.html file:///android_asset/html/upgrade_ru.html", pages(UpgradeActivity.class));
    }
}

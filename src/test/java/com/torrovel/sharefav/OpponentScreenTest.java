/*
 * Tests the opponent screen: members appear in its list as other devices write looking entries,
 * invitations are sent and received, a member's profile opens from their photo, and the club is
 * notified through a messaging topic. setUp() resets the fixtures and signs ann in, and open()
 * reaches the screen the way the app does, through StartActivity. Other members are simulated with
 * looking(), which writes an account, a device record and a looking entry in one call, while
 * read() and the row helpers check what the screen stored and shows. Every write idles afterwards,
 * so the screen has reacted before the next assertion.
 */
package com.torrovel.sharefav;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.pww.androidconnect.R;
import com.sun.net.httpserver.HttpServer;
import com.torrovel.sharefav.model.LookingRecord;
import com.torrovel.sharefav.session.SessionManager;
import com.torrovel.sharefav.utilities.RouteUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The opponent screen: members looking for a game, invitations, a member's profile, notifying the club. */
@RunWith(RobolectricTestRunner.class)
public class OpponentScreenTest {
    /**
     * Ann, signed in anew for every test by setUp().
     */
    private FirebaseUser ann;

    @Before
    public void setUp() throws Exception {
        ann = start();
    }

    /** A clean state with Ann signed in. */
    static FirebaseUser start() throws Exception {
        Fixtures.reset();
        // Clears the recorded messaging topics, which the notification tests check for
        // checkersclub.
        FirebaseMessaging.a().getTopics().clear();
        return Fixtures.member("ann@example.com", "annie");
    }

    /** Opens the screen as the start does for a signed-in member with no saved game. */
    static ActivityController<SelectCounterParty> open() {
        // The start screen runs first and must choose the opponent screen, which the tests expect
        // only for a member with no saved game.
        ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class).setup();
        Fixtures.idle();
        Intent next = shadowOf(start.get()).getNextStartedActivity();
        assertEquals(SelectCounterParty.class.getName(), next.getComponent().getClassName());
        // Built from the very intent the start screen produced, extras included.
        ActivityController<SelectCounterParty> screen = Robolectric.buildActivity(SelectCounterParty.class, next).setup();
        Fixtures.idle();
        return screen;
    }

    /** A member's account as their app stores it (the e-mail is <userid>@example.com). */
    static Map<String, Object> account(String uid, String userid, int rate) {
        Map<String, Object> account = new HashMap<>();
        account.put("fbid", uid);
        account.put("userid", userid);
        account.put("e", userid + "@example.com");
        account.put("rm", 1);
        account.put("tc", true);
        account.put("r", rate);
        return account;
    }

    /** That member's app opening its opponent screen on a device; returns the looking key. */
    static String looking(Map<String, Object> account, String device) {
        String uid = (String) account.get("fbid");
        // Keys come from the clock plus one; write() sleeps 5 ms after each key is made, so a
        // following looking() gets a later key, such as "1001" then "1006" or above, and as
        // strings they sort the same way while they have the same number of digits.
        String key = String.valueOf(System.currentTimeMillis() + 1);
        Map<String, Object> values = new HashMap<>();
        values.put("accounts/" + uid, account);
        // Device record with a server-set /t stamp and the name "Pixel 7", which the row's device
        // line shows.
        values.put("du/" + device + "/" + uid + "/t", ServerValue.a);
        values.put("du/" + device + "/" + uid + "/n", "Pixel 7");
        // The looking entry names its device in /s; ownEntryListed() matches on the same field.
        values.put("lookingforcounterparty/mem/" + key + "/s", device);
        values.put("lookingforcounterparty/mem/" + key + "/o", ServerValue.a);
        values.put("lookingforcounterparty/mem/" + key + "/t", ServerValue.a);
        write(values);
        return key;
    }

    static void write(Map<String, Object> values) {
        // The 5 ms pause keeps the clock-based keys of back-to-back looking() calls apart.
        sleep(5);
        // All paths go in a single call.
        FirebaseDatabase.a().getReference().a(values);
        Fixtures.idle();
    }

    static DataSnapshot read(String path) {
        // Same one-element array pattern as in OnlineGameTest.read, but the whole snapshot is
        // returned.
        final DataSnapshot[] out = new DataSnapshot[1];
        FirebaseDatabase.a().a(path).b(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                out[0] = dataSnapshot;
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        // Idles only the main looper; out[0] stays null if the listener has not fired by then.
        shadowOf(Looper.getMainLooper()).idle();
        return out[0];
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static ViewGroup row(Activity activity, int index) {
        return (ViewGroup) ((ViewGroup) activity.findViewById(R.id.matchselect)).getChildAt(index);
    }

    private static int stars(View row) {
        int shown = 0;
        // Counts the visible stars among the five, so the result runs from 0 to 5.
        for (int id : new int[]{R.id.ratestar1, R.id.ratestar2, R.id.ratestar3, R.id.ratestar4, R.id.ratestar5}) {
            shown += row.findViewById(id).getVisibility() == View.VISIBLE ? 1 : 0;
        }
        return shown;
    }

    private static int rows(Activity activity) {
        return ((ViewGroup) activity.findViewById(R.id.matchselect)).getChildCount();
    }

    private static boolean ownEntryListed() {
        for (DataSnapshot entry : read("lookingforcounterparty/mem").e()) {
            // Matches the entry's /s against getUserId(), the value these tests use as this device
            // in du/ and counterparties/ paths.
            if (SessionManager.getInstance().getUserId().equals(entry.getValue(LookingRecord.class).getS())) {
                return true;
            }
        }
        return false;
    }

    private static String name(View row) {
        return ((TextView) row.findViewById(R.id.usernameoremail)).getText().toString();
    }

    private static String positive(AlertDialog dialog) {
        // The message is read before the click, since clicking the positive button can close this
        // dialog and bring up the next.
        String message = shadowOf(dialog).getMessage().toString();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Fixtures.idle();
        return message;
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Rethrown unchecked so callers need no throws clause.
            throw new RuntimeException(e);
        }
    }

    @Test
    public void listShowsMembersLookingAndOwnEntryWhileOpen() {
        ActivityController<SelectCounterParty> screen = open();
        SelectCounterParty activity = screen.get();
        // With nobody looking, the screen shows the waiting message and both the notify and
        // play-with-android buttons.
        assertEquals(activity.getString(R.string.pleasewaituntilmembercome), text(activity, R.id.nobodyinclubmessage));
        assertTrue(activity.findViewById(R.id.notifyclubmembers).isShown());
        assertTrue(activity.findViewById(R.id.playwithandroidbutton).isShown());
        // Opening the screen lists ann's own device as looking and stamps its /t.
        assertTrue(ownEntryListed());
        String device = SessionManager.getInstance().getUserId();
        assertNotNull(read("du/" + device + "/" + ann.a() + "/t").getValue(Long.class));

        // A member arrives while the screen is open, and the list updates without reopening.
        looking(account("bob-uid", "bob", 650), "bob-device");
        assertEquals(1, rows(activity));
        View row = row(activity, 0);
        assertEquals("bob", name(row));
        assertEquals("Email: bxx@exxmxxexxox\nDevice: Pixel 7", ((TextView) row.findViewById(R.id.userwaitingsince)).getText().toString());
        // Rate 650 shows four stars, matching the table in rowsShowStarsByRateAndTheMembersPhoto.
        assertEquals(4, stars(row));
        // No photourl in the account, so the row keeps the placeholder image.
        assertEquals(R.drawable.nophotoimage, shadowOf(((ImageView) row.findViewById(R.id.lookinguserphoto)).getDrawable()).getCreatedFromResId());
        // A listed member hides the waiting message and the notify button.
        assertFalse(activity.findViewById(R.id.nobodyinclubmessage).isShown());
        assertFalse(activity.findViewById(R.id.notifyclubmembers).isShown());

        // Destroying the screen removes ann's looking entry.
        screen.pause().stop().destroy();
        Fixtures.idle();
        assertFalse(ownEntryListed());
    }

    @Test
    public void inviteIsWrittenAndTheBoardOpensWithThePartnersGame() {
        // Bob is looking before the screen opens, so his row is at index 0.
        looking(account("bob-uid", "bob", 650), "bob-device");
        SelectCounterParty activity = open().get();
        String device = SessionManager.getInstance().getUserId();
        row(activity, 0).findViewById(R.id.lookinguserselect).performClick();
        Fixtures.idle();
        // The invite lands under bob's device, keyed by ann's device, with ann's a() value in /f.
        assertEquals(ann.a(), read("counterparties/bob-device/" + device + "/f").getValue(String.class));
        // positive() returns the confirmation text and presses its button.
        assertEquals("Your invite has been sent to bob", positive(ShadowAlertDialog.getLatestAlertDialog()));

        // Bob's app takes the invitation and makes the game for both.
        Map<String, Object> values = new HashMap<>();
        values.put("counterparties/bob-device", null);
        values.put("sessions/game1/s", -1);
        values.put("du/bob-device/bob-uid/s", "game1");
        values.put("du/" + device + "/" + ann.a() + "/s", "game1");
        write(values);
        // Once its own /s is set, the screen opens the board with game1 and finishes.
        Intent board = shadowOf(activity).getNextStartedActivity();
        assertEquals(BoardActivity.class.getName(), board.getComponent().getClassName());
        assertEquals("game1", board.getStringExtra("skey"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void invitedSideMakesTheGameForBoth() {
        SelectCounterParty activity = open().get();
        String device = SessionManager.getInstance().getUserId();
        // An invitation written straight under ann's device, as bob's app would write it.
        write(Collections.singletonMap("counterparties/" + device + "/bob-device/f", (Object) "bob-uid"));
        Intent board = shadowOf(activity).getNextStartedActivity();
        assertEquals(BoardActivity.class.getName(), board.getComponent().getClassName());
        // This side creates the session: the key goes to bob's /s, ann's device and a() fill /p,
        // bob's device and uid fill /o.
        String key = board.getStringExtra("skey");
        assertEquals(key, read("du/bob-device/bob-uid/s").getValue(String.class));
        assertEquals(device, read("sessions/" + key + "/p/i").getValue(String.class));
        assertEquals(ann.a(), read("sessions/" + key + "/p/e").getValue(String.class));
        assertEquals("bob-device", read("sessions/" + key + "/o/i").getValue(String.class));
        assertEquals("bob-uid", read("sessions/" + key + "/o/e").getValue(String.class));
        // The last check expects 0 from b() on ann's invitation node once the session is made.
        assertEquals(0, read("counterparties/" + device).b());
    }

    @Test
    public void photoOpensTheMembersProfileAndTheListIsRefreshedOnReturn() {
        Map<String, Object> bob = account("bob-uid", "bob", 650);
        // Extra fields the profile shows: join date, colour preference, wins and losses.
        bob.put("registrationDate", 1500000000000L);
        bob.put("w", true);
        bob.put("tw", 12);
        bob.put("tl", 3);
        looking(bob, "bob-device");
        ActivityController<SelectCounterParty> screen = open();
        SelectCounterParty activity = screen.get();
        row(activity, 0).findViewById(R.id.lookinguserphoto).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // Started for result with request code 10004.
        assertEquals(10004, started.requestCode);
        // The list is paused and stopped, as when the profile covers it.
        screen.pause().stop();
        Activity profile = Robolectric.buildActivity(ViewUserProfileActivity.class, started.intent).setup().get();
        assertEquals("bob", text(profile, R.id.profileusername));
        assertEquals("Member since " + RouteUtils.formatDate(profile, 1500000000000L), text(profile, R.id.profilemembersince));
        assertEquals("Prefers to play white", text(profile, R.id.profilepreference));
        assertEquals("Wins: 12", text(profile, R.id.profilewinscount));
        assertEquals("Losses: 3", text(profile, R.id.profileloosecount));
        assertEquals("Rating: 650", text(profile, R.id.profilerate));

        // Bob's rate rises meanwhile; back on the list his row shows it.
        bob.put("r", 950);
        write(Collections.singletonMap("accounts/bob-uid", bob));
        // Return in Android's order: finish the profile, restart the list, deliver the cancelled
        // result, then resume.
        profile.finish();
        screen.restart();
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        screen.resume();
        Fixtures.idle();
        assertEquals(1, rows(activity));
        // Still one row, not a duplicate, and rate 950 now shows five stars.
        assertEquals(5, stars(row(activity, 0)));
    }

    @Test
    public void dragsScrollMembersBelowTheScreenIntoViewToBeInvited() {
        for (int i = 1; i <= 12; i++) {
            // All at rate 100 so rows differ only by name; twelve are more than the screen shows
            // at once.
            looking(account("uid" + i, "member" + i, 100), "device" + i);
        }
        SelectCounterParty activity = open().get();
        String device = SessionManager.getInstance().getUserId();
        View list = activity.findViewById(R.id.matchselect);
        View last = row(activity, 11);
        assertEquals("member12", name(last));
        // The last row starts off screen: it has no visible rectangle.
        assertFalse(last.getGlobalVisibleRect(new Rect()));
        // four rows fit; each drag up the list moves it by about two
        for (int i = 0; i < 4; i++) {
            // Each drag runs from near the bottom of the list to near its top, 10 pixels in from
            // each edge; four of them are expected to bring member12 into view.
            Fixtures.drag(list, 10, list.getHeight() - 10, 10, 10);
        }
        assertTrue(last.getGlobalVisibleRect(new Rect()));
        assertTrue(last.isShown());
        last.findViewById(R.id.lookinguserselect).performClick();
        Fixtures.idle();
        // Its invite goes to device12, so the row tapped after scrolling is the member it shows.
        assertEquals(ann.a(), read("counterparties/device12/" + device + "/f").getValue(String.class));
    }

    @Test
    public void scrollingNearTheEndAsksForTheNextPageOnce() {
        for (int i = 1; i <= 25; i++) {
            looking(account("uid" + i, "member" + i, 100), "device" + i);
        }
        SelectCounterParty activity = open().get();
        // a page of ten, and a second one as the first fills the list
        assertEquals(20, rows(activity));
        View list = activity.findViewById(R.id.matchselect);
        // Log cleared after the first two pages so only loads made by scrolling are counted.
        ShadowLog.clear();
        for (int i = 0; i < 5; i++) {
            Fixtures.drag(list, 10, list.getHeight() - 10, 10, 10);
        }
        assertEquals(25, rows(activity));
        // Exactly one loadDataFromDatabase log: scrolling near the end asks for the last five
        // once, not once per drag.
        assertEquals(1, ShadowLog.getLogsForTag("LookingUserAdapter").stream().filter(log -> log.msg.startsWith("loadDataFromDatabase")).count());
    }

    @Test
    public void notifyingTheClubSendsTheNoticeAndStampsThePushTimes() {
        SelectCounterParty activity = open().get();
        String device = SessionManager.getInstance().getUserId();
        activity.findViewById(R.id.notifyclubmembers).performClick();
        Fixtures.idle();
        // The first dialog asks for confirmation and shows the notice text; its positive button
        // sends it.
        assertEquals("A Checkers Club member is looking for a game of draughts: ann...", positive(ShadowAlertDialog.getLatestAlertDialog()));
        assertEquals("Your notification has been sent to the club members.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Sending stamps both /c and /l under p/<device> and publishes to the checkersclub topic.
        assertNotNull(read("p/" + device + "/c").getValue(Long.class));
        assertNotNull(read("p/" + device + "/l").getValue(Long.class));
        assertTrue(FirebaseMessaging.a().getTopics().contains("checkersclub"));
    }

    @Test
    public void topicIsCalledOnlyOncePastTheThreshold() {
        SelectCounterParty activity = open().get();
        String device = SessionManager.getInstance().getUserId();
        View notify = activity.findViewById(R.id.notifyclubmembers);
        notify.performClick();
        Fixtures.idle();
        // Time of the first push; a second click right away must leave it unchanged and send
        // nothing.
        long pushed = read("p/" + device + "/l").getValue(Long.class);
        FirebaseMessaging.a().getTopics().clear();
        notify.performClick();
        Fixtures.idle();
        assertTrue(FirebaseMessaging.a().getTopics().isEmpty());
        assertEquals(pushed, (long) read("p/" + device + "/l").getValue(Long.class));
        // Two minutes later.
        write(Collections.singletonMap("p/" + device + "/l", (Object) (pushed - 120000)));
        notify.performClick();
        Fixtures.idle();
        assertTrue(FirebaseMessaging.a().getTopics().contains("checkersclub"));
    }

    @Test
    public void rowsShowStarsByRateAndTheMembersPhoto() throws Exception {
        // Local HTTP server on port 0, so the system picks a free port and the photo URL points at
        // a real loopback address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        // PNG bytes of a 4x4 bitmap, sent with their exact length in the response header.
        final byte[] png = out.toByteArray();
        server.createContext("/photo.png", exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        server.start();
        try {
            // Rates paired with the stars expected below: 950 gives 5, 650 gives 4, 450 gives 3,
            // 250 gives 2, 50 gives 1 and 0 gives none.
            int[] rates = {950, 650, 450, 250, 50, 0};
            for (int i = 0; i < rates.length; i++) {
                Map<String, Object> member = account("uid" + i, "member" + i, rates[i]);
                if (i == 0) {
                    // Only member0 has a photo URL; the other rows keep the placeholder.
                    member.put("photourl", "http://127.0.0.1:" + server.getAddress().getPort() + "/photo.png");
                }
                looking(member, "device" + i);
            }
            SelectCounterParty activity = open().get();
            int[] expected = {5, 4, 3, 2, 1, 0};
            for (int i = 0; i < expected.length; i++) {
                assertEquals("member" + i, name(row(activity, i)));
                assertEquals(expected[i], stars(row(activity, i)));
            }
            final ImageView photo = row(activity, 0).findViewById(R.id.lookinguserphoto);
            // The photo arrives after the list, so the test idles until the ImageView holds a
            // decoded bitmap.
            Fixtures.idleUntil(() -> photo.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) photo.getDrawable()).getBitmap() != null);
        } finally {
            // Stopped in finally so a failed assertion does not leave the port bound.
            server.stop(0);
        }
    }

    @Test
    public void sharedDeviceShowsItsLatestMemberAndOfflineEntriesAreLeftOut() {
        Map<String, Object> values = new HashMap<>();
        values.put("accounts/old-uid", account("old-uid", "older", 100));
        // older has a /t stamp on shared-device but no looking entry of its own.
        values.put("du/shared-device/old-uid/t", ServerValue.a);
        write(values);
        // newer looks from the same device and is expected to be the one shown for it.
        looking(account("new-uid", "newer", 100), "shared-device");
        String gone = looking(account("carol-uid", "carol", 100), "carol-device");
        // Carol's entry loses /o and is expected to be left out of the list.
        write(Collections.singletonMap("lookingforcounterparty/mem/" + gone + "/o", null));
        // a device whose two members have no time stamp shows one of them
        values = new HashMap<>();
        values.put("accounts/dan-uid", account("dan-uid", "dan", 100));
        values.put("du/quiet-device/dan-uid/n", "Tab");
        values.put("du/quiet-device/old-uid/n", "Tab");
        write(values);
        // dan looks from quiet-device and his /t stamp is then removed, leaving its two members
        // with none; the check accepts either name.
        looking(account("dan-uid", "dan", 100), "quiet-device");
        write(Collections.singletonMap("du/quiet-device/dan-uid/t", null));
        SelectCounterParty activity = open().get();
        // One row for shared-device and one for quiet-device.
        assertEquals(2, rows(activity));
        assertEquals("newer", name(row(activity, 0)));
        assertTrue(Arrays.asList("dan", "older").contains(name(row(activity, 1))));
    }

    @Test
    public void memberWhoLeavesDropsOffTheList() {
        String key = looking(account("bob-uid", "bob", 650), "bob-device");
        SelectCounterParty activity = open().get();
        assertEquals(1, rows(activity));
        // Bob closes his opponent screen.
        write(Collections.singletonMap("lookingforcounterparty/mem/" + key, null));
        // The row goes without reopening the screen, and the waiting message returns.
        assertEquals(0, rows(activity));
        assertTrue(activity.findViewById(R.id.nobodyinclubmessage).isShown());
    }

    @Test
    public void inviteSentAsTheMemberAboveLeavesNamesItsMember() {
        String bobKey = looking(account("bob-uid", "bob", 650), "bob-device");
        looking(account("carol-uid", "carol", 650), "carol-device");
        SelectCounterParty activity = open().get();
        String device = SessionManager.getInstance().getUserId();
        // Bob leaves just as Ann taps Carol's row.
        FirebaseDatabase.a().getReference().a(Collections.singletonMap("lookingforcounterparty/mem/" + bobKey, null));
        row(activity, 1).findViewById(R.id.lookinguserselect).performClick();
        Fixtures.idle();
        assertEquals(ann.a(), read("counterparties/carol-device/" + device + "/f").getValue(String.class));
        assertEquals("Your invite has been sent to carol", positive(ShadowAlertDialog.getLatestAlertDialog()));
    }

    @Test
    public void deniedMemberReadsAreSkippedAndTheLoadEnds() {
        looking(account("bob-uid", "bob", 650), "bob-device");
        looking(account("carol-uid", "carol", 650), "carol-device");
        looking(account("dan-uid", "dan", 650), "dan-device");
        // bob's device record and carol's account go on FirebaseDatabase.denied; the screen is
        // expected to skip both, list only dan and still hide its progress dialog.
        FirebaseDatabase.denied.add("du/bob-device");
        FirebaseDatabase.denied.add("accounts/carol-uid");
        SelectCounterParty activity = open().get();
        assertEquals(1, rows(activity));
        assertEquals("dan", name(row(activity, 0)));
        assertFalse(activity.progressDialog.isShowing());
    }

    @Test
    public void deniedPageEndsTheLoad() {
        looking(account("bob-uid", "bob", 650), "bob-device");
        // The whole looking list is denied, yet the load must end and the waiting message show.
        FirebaseDatabase.denied.add("lookingforcounterparty/mem");
        SelectCounterParty activity = open().get();
        assertFalse(activity.progressDialog.isShowing());
        assertTrue(activity.findViewById(R.id.nobodyinclubmessage).isShown());
    }

    @Test
    public void notifyWithNoAccountLoadedSendsNothing() {
        // The screen as Android brings it back after the app's process ended: no account is loaded.
        SelectCounterParty activity = Robolectric.buildActivity(SelectCounterParty.class).setup().get();
        Fixtures.idle();
        activity.findViewById(R.id.notifyclubmembers).performClick();
        Fixtures.idle();
        // No push time is stamped for this device, so nothing was sent.
        assertNull(read("p/" + SessionManager.getInstance().getUserId() + "/c").getValue(Long.class));
    }
}

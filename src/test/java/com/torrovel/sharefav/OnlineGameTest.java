/*
 * Drives one online draughts game on BoardActivity from ann's side, with bob's device simulated by
 * writing straight to the database. Each test starts with invited(), which resets the fixtures,
 * makes both members, saves devA as the device id, opens the opponent screen, writes bob's
 * invitation and opens the board from the intent the screen starts; key holds that intent's
 * session key. Tests then tap CheckView squares through point(), push bob's replies with
 * otherMoves(), and check both the screen and the stored values through read(). Every board
 * controller goes into screens, which close() tears down after each test.
 */
package com.torrovel.sharefav;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.pww.androidconnect.R;
import com.torrovel.sharefav.model.Board;
import com.torrovel.sharefav.model.InviteRequest;
import com.torrovel.sharefav.model.JsonPayload;
import com.torrovel.sharefav.model.Match;
import com.torrovel.sharefav.model.UserProfile;
import com.torrovel.sharefav.session.SessionManager;
import com.torrovel.sharefav.utilities.RouteUtils;
import com.torrovel.sharefav.view.CheckView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The online game on BoardActivity; the other device is played by writing to the database. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OnlineGameTest {
    /**
     * Set by invited(); their a() values are what the tests put into accounts/, du/ and
     * counterparties/ paths.
     */
    FirebaseUser ann;
    FirebaseUser bob;
    /**
     * Session key taken from the board intent's "skey" extra in invitedOn();
     * blackSideWinsOnTheTurnedBoard replaces it with the new game's key.
     */
    String key;
    /**
     * Every board controller opened through open(), kept so close() can destroy each one after the
     * test.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    // ann on device devA is invited by bob on devB while her opponent screen is open; she plays white.
    BoardActivity openBoard() throws Exception {
        return showBoard(invited());
    }

    // The opponent screen's answer to the invitation: the intent of the board it opens.
    Intent invited() throws Exception {
        Fixtures.reset();
        bob = Fixtures.member("bob@x.com", "bob");
        ann = Fixtures.member("ann@x.com", "ann");
        // Must come before the screen opens: invite() writes under counterparties/devA, so this
        // device's id has to read devA for bob's entry to be under it.
        RuntimeEnvironment.getApplication().getSharedPreferences("sharefav", 0).edit().putString("deviceid", "devA").commit();
        // A null intent builds the opponent screen with no extras, as a plain launch would.
        return invitedOn(null);
    }

    // The opponent screen, started by this intent, gets bob's invitation.
    Intent invitedOn(Intent screen) {
        // setup() takes the screen through create, start and resume; the idle lets its start-up
        // work finish before the invitation is written.
        ActivityController<SelectCounterParty> select = Robolectric.buildActivity(SelectCounterParty.class, screen).setup();
        Fixtures.idle();
        invite("devB", bob.a());
        // If the screen started nothing, getNextStartedActivity returns null and the next line
        // throws a NullPointerException.
        Intent intent = shadowOf(select.get()).getNextStartedActivity();
        key = intent.getStringExtra("skey");
        // the screen finished itself on opening the board
        select.pause().stop().destroy();
        return intent;
    }

    // The inviting device's entry: counterparties/<invited device>/<its device> = {f: its member}.
    static void invite(String device, String uid) {
        InviteRequest invite = new InviteRequest();
        invite.setF(uid);
        // Example: invite("devB", uid) writes counterparties/devA/devB; only the invited device is
        // fixed, always devA.
        FirebaseDatabase.a().a("counterparties/devA/" + device).a(invite);
        Fixtures.idle();
    }

    BoardActivity showBoard(Intent intent) {
        // Goes through open() so close() destroys it; the controller made in invitedOn is closed
        // there instead and never enters screens.
        BoardActivity board = open(Robolectric.buildActivity(BoardActivity.class, intent));
        Fixtures.idle();
        return board;
    }

    <T extends Activity> T open(ActivityController<T> screen) {
        // Recorded before setup(), so a screen whose setup throws is still torn down by close().
        screens.add(screen);
        return screen.setup().get();
    }

    // Stops the screens, so nothing of theirs acts in the next test.
    @After
    public void close() {
        for (ActivityController<?> screen : screens) {
            // Pause, stop and destroy, in the order Android uses when a screen goes away.
            screen.pause().stop().destroy();
        }
        // Emptied so a second call destroys nothing twice.
        screens.clear();
    }

    static <T> T read(String path, Class<T> type) {
        // A one-element array lets the anonymous listener hand its value out, since it cannot
        // assign a local variable.
        final Object[] value = new Object[1];
        FirebaseDatabase.a().a(path).b(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // getValue(type) converts the stored value; a path with nothing stored is expected
                // to give null, as in the /o check after the disconnect.
                value[0] = snapshot.getValue(type);
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        // If the listener has not fired by now, value[0] stays null and type.cast passes that null
        // through.
        Fixtures.idle();
        return type.cast(value[0]);
    }

    // The screen point of square (x, y) (column, row as drawn for white), mirrored for black as CheckView does.
    private static float[] point(CheckView view, int x, int y, float inCell) {
        // Integer division: an 800-pixel view gives cells of 100, so square (2,5) at inCell 0.5
        // lands on (250, 550).
        float cell = view.getWidth() / 8;
        float px = (x + inCell) * cell;
        float py = (y + inCell) * cell;
        // For black the board is drawn turned, so the point is reflected through the centre: (250,
        // 550) becomes (550, 250) on that 800-pixel view; both axes use the width, so the view is
        // taken to be square.
        if (!SessionManager.getInstance().isWhite()) {
            px = view.getWidth() - px;
            py = view.getWidth() - py;
        }
        return new float[]{px, py};
    }

    private static Bitmap draw(CheckView view) {
        // Renders into an off-screen ARGB bitmap so single pixels can be read, as the highlight
        // check does.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    static void tap(CheckView view, int x, int y) {
        // The view is drawn once before the touch, and only an ACTION_DOWN is sent: each tap is a
        // single press with no move or up event.
        draw(view);
        float[] p = point(view, x, y, 0.5f);
        // Aimed at the middle of the square (inCell 0.5), away from its edges.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
        Fixtures.idle();
    }

    private static String text(BoardActivity board, int id) {
        return ((TextView) board.findViewById(id)).getText().toString();
    }

    private static int icon(BoardActivity board, int id) {
        // Compares by the resource id the drawable was created from, so icons can be checked
        // against R.drawable constants.
        return shadowOf(((ImageView) board.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    // The other device's move as its app writes it (BaseFragment.updateSession).
    private void otherMoves(Board board, String... route) {
        // All seven paths go into one map and are handed over in a single call.
        Map<String, Object> values = new HashMap<>();
        values.put("sessions/" + key + "/b", board.pack());
        values.put("sessions/" + key + "/l", Arrays.asList(route));
        // The tests expect this value to be devA while it is ann's move and devB once she has
        // moved.
        values.put("sessions/" + key + "/c", "devA");
        values.put("sessions/" + key + "/s", 0);
        // The opponent's time of move, which the last-move label later shows formatted.
        values.put("sessions/" + key + "/o/d", ServerValue.a);
        values.put("sessions/" + key + "/p/m", "");
        values.put("sessions/" + key + "/o/m", "");
        FirebaseDatabase.a().getReference().a(values);
        Fixtures.idle();
    }

    @Test
    public void movesTurnsNamesAndPresence() throws Exception {
        BoardActivity board = openBoard();
        assertEquals("Your turn.", text(board, R.id.boardheader));
        assertEquals("ann", text(board, R.id.boardusernameparty));
        assertEquals("bob", text(board, R.id.boardopponentusername));
        assertEquals("White", text(board, R.id.boardcolorparty));
        assertEquals("Black", text(board, R.id.boardopponentcolor));
        // Before bob's presence is written, ann's icon is green and bob's is red.
        assertEquals(R.drawable.online_status_green, icon(board, R.id.onlinestatusparty));
        assertEquals(R.drawable.online_status_red, icon(board, R.id.onlinestatusopponent));
        // Writing bob's /o entry under devB is what turns his icon green.
        FirebaseDatabase.a().a("du/devB/" + bob.a() + "/o").a(ServerValue.a);
        Fixtures.idle();
        assertEquals(R.drawable.online_status_green, icon(board, R.id.onlinestatusopponent));

        // ann moves a man from c3 to d4
        CheckView view = board.findViewById(R.id.checkview);
        tap(view, 2, 5);
        tap(view, 3, 4);
        // Waits until the session names devB, the sign in these tests that ann's move was stored.
        Fixtures.idleUntil(() -> "devB".equals(read("sessions/" + key + "/c", String.class)));
        assertEquals(Arrays.asList("5,3,1", "4,3,1"), read("sessions/" + key + "/l", List.class));
        assertEquals(Long.valueOf(0), read("sessions/" + key + "/s", Long.class));
        Board saved = new Board();
        // The stored board is unpacked into a fresh Board to check the man left [5][3] and now
        // stands on [4][3].
        saved.unpack(read("sessions/" + key, Match.class).getB());
        assertEquals(0, saved.getField()[5][3]);
        assertEquals(1, saved.getField()[4][3]);
        assertEquals("Waiting for your partner's move.", text(board, R.id.boardheader));

        // bob answers: his man goes from (3,2) to (3,3), screen square (4,3)
        saved.getField()[3][2] = 0;
        saved.getField()[3][3] = 4;
        otherMoves(saved, "3,2,4", "3,3,4");
        assertEquals("Your turn.", text(board, R.id.boardheader));
        // A tenth of a cell into square (4,3), near its corner, where the marking of bob's last
        // move is expected to show green.
        float[] corner = point(view, 4, 3, 0.1f);
        assertEquals(Color.GREEN, draw(view).getPixel((int) corner[0], (int) corner[1]));
        // Both last-move labels are checked against the stored /p/d and /o/d times run through the
        // same RouteUtils.formatTime.
        assertEquals("Last move: " + RouteUtils.formatTime(board, read("sessions/" + key + "/p/d", Long.class)),
                text(board, R.id.boardusernamepartytimeofmove));
        assertEquals("Last move: " + RouteUtils.formatTime(board, read("sessions/" + key + "/o/d", Long.class)),
                text(board, R.id.boardopponentimeofmove));

        // The second call on bob's /o path turns his icon red again.
        FirebaseDatabase.a().a("du/devB/" + bob.a() + "/o").b();
        Fixtures.idle();
        assertEquals(R.drawable.online_status_red, icon(board, R.id.onlinestatusopponent));

        // ann's connection drops: her online mark goes, her last-seen time is set, her icon turns red
        String ann = "du/devA/" + FirebaseAuth.getInstance().a().a();
        // Her /o must exist before the drop, or the null check after it would prove nothing.
        assertNotNull(read(ann + "/o", Long.class));
        // Simulated loss of connection; the checks that follow expect /o gone and /l set for ann.
        FirebaseDatabase.disconnect();
        Fixtures.idle();
        assertNull(read(ann + "/o", Long.class));
        assertNotNull(read(ann + "/l", Long.class));
        assertEquals(R.drawable.online_status_red, icon(board, R.id.onlinestatusparty));
    }

    // An empty board but for the given men (row, col, code).
    static Board boardWith(int... men) {
        Board board = new Board();
        // Every square the loops visit, except those holding 16, is set to 0 before any man is
        // placed.
        for (int r = 0; r < 8; r++) {
            for (int c = 0; c < 7; c++) {
                if (board.getField()[r][c] != 16) {
                    board.getField()[r][c] = 0;
                }
            }
        }
        // Reads men in triples: boardWith(5, 3, 1, 4, 3, 4) puts 1 at [5][3] and 4 at [4][3]; a
        // length that is not a multiple of three throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < men.length; i += 3) {
            board.getField()[men[i]][men[i + 1]] = (byte) men[i + 2];
        }
        return board;
    }

    @Test
    public void defeatSavesResultsCountersAndHistory() throws Exception {
        BoardActivity board = openBoard();
        // Counters seeded at 4 and 2 so the test sees them rise to 5 and 3, values that could not
        // come from an empty account.
        FirebaseDatabase.a().a("accounts/" + ann.a() + "/tw").a((Object) 4L);
        FirebaseDatabase.a().a("accounts/" + bob.a() + "/tl").a((Object) 2L);
        // bob's last man steps in front of ann's last man, who takes it: c3 x e5
        otherMoves(boardWith(5, 3, 1, 4, 3, 4), "3,3,4", "4,3,4");
        CheckView view = board.findViewById(R.id.checkview);
        tap(view, 2, 5);
        tap(view, 4, 3);
        // The end of the game is awaited through the history node h appearing.
        Fixtures.idleUntil(() -> read("h", Map.class) != null);
        Match match = read("sessions/" + key, Match.class);
        // Status 2 is what these tests expect once a game is decided.
        assertEquals(2, match.getS());
        assertEquals("You won!", JsonPayload.getSessionMessage(board, match.getP().getM()));
        assertEquals("You lost.", JsonPayload.getSessionMessage(board, match.getO().getM()));
        assertEquals(5, read("accounts/" + ann.a(), UserProfile.class).getTw());
        assertEquals(3, read("accounts/" + bob.a(), UserProfile.class).getTl());
        Map<String, Map<String, Object>> history = read("h", Map.class);
        // Exactly one history entry, so the finished game is recorded once.
        assertEquals(1, history.size());
        Map<String, Object> entry = history.values().iterator().next();
        assertEquals(ann.a(), entry.get("w"));
        assertEquals(bob.a(), entry.get("l"));
        assertTrue(entry.get("t") instanceof Long);
        assertEquals("You won!", text(board, R.id.boardheader));
    }

    @Test
    public void newBoardInTheOtherColour() throws Exception {
        BoardActivity board = openBoard();
        // Asks for a new board with ann as black.
        board.findViewById(R.id.boardbuttonblack).performClick();
        Fixtures.idle();
        // Ann's /s now holds the new session key, which must differ from the old one and match
        // bob's.
        String next = read("du/devA/" + ann.a() + "/s", String.class);
        assertTrue(!key.equals(next));
        assertEquals(next, read("du/devB/" + bob.a() + "/s", String.class));
        // The old session is left with status 3.
        assertEquals(Long.valueOf(3), read("sessions/" + key + "/s", Long.class));
        Match match = read("sessions/" + next, Match.class);
        assertEquals("devA", match.getP().getI());
        assertEquals(false, match.getP().isC());
        assertEquals("devB", match.getC());
        // Colours swap, and as black ann waits for white's first move.
        assertEquals("Black", text(board, R.id.boardcolorparty));
        assertEquals("White", text(board, R.id.boardopponentcolor));
        assertEquals("Waiting for your partner's move.", text(board, R.id.boardheader));
        assertEquals("A new board was requested by ann", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void partnerGoneNotice() throws Exception {
        BoardActivity board = openBoard();
        // bob went back to his opponent screen
        FirebaseDatabase.a().a("du/devB/" + bob.a() + "/s").a((Object) "");
        Fixtures.idle();
        // Asked for after bob left, the new board is not made: ann stays on the same session, its
        // status becomes -1 and the notice is shown.
        board.findViewById(R.id.boardbuttonwhite).performClick();
        Fixtures.idle();
        assertEquals("Your partner has left the game.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(key, read("du/devA/" + ann.a() + "/s", String.class));
        assertEquals(Long.valueOf(-1), read("sessions/" + key + "/s", Long.class));
    }

    @Test
    public void backToTheOpponentScreen() throws Exception {
        BoardActivity board = openBoard();
        board.findViewById(R.id.boardbuttonselectcp).performClick();
        Fixtures.idle();
        // Leaving opens the opponent screen, finishes the board and sets ann's /s to the empty
        // string.
        assertEquals(SelectCounterParty.class.getName(), shadowOf(board).getNextStartedActivity().getComponent().getClassName());
        assertTrue(board.isFinishing());
        assertEquals("", read("du/devA/" + ann.a() + "/s", String.class));
    }

    @Test
    public void quietMoveIsRefusedWhileACaptureIsDue() throws Exception {
        BoardActivity board = openBoard();
        // A capture is open to ann on this board; the taps below ask for a plain step instead.
        otherMoves(boardWith(5, 3, 1, 5, 5, 1, 4, 3, 4), "3,3,4", "4,3,4");
        CheckView view = board.findViewById(R.id.checkview);
        tap(view, 4, 7);
        tap(view, 5, 6);
        // The refusal in the header is awaited; the extra idle lets any write that might follow
        // land before the session is checked.
        Fixtures.idleUntil(() -> text(board, R.id.boardheader).startsWith("You must capture"));
        Fixtures.idle();
        // Session unchanged: /c still names devA and /l still holds bob's route.
        assertEquals("devA", read("sessions/" + key + "/c", String.class));
        assertEquals(Arrays.asList("3,3,4", "4,3,4"), read("sessions/" + key + "/l", List.class));
    }

    @Test
    public void sideToMoveWithBlockedMenLoses() throws Exception {
        BoardActivity board = openBoard();
        // ann's last man (4,0) is stuck at the edge behind bob's man (3,0)
        otherMoves(boardWith(4, 0, 1, 3, 0, 4, 2, 3, 4), "1,3,4", "2,3,4");
        // No tap is made: the game ends as soon as bob's move arrives and ann has no move left.
        Fixtures.idleUntil(() -> read("h", Map.class) != null);
        Match match = read("sessions/" + key, Match.class);
        assertEquals(2, match.getS());
        // Decided with /c on devB and bob recorded as the winner.
        assertEquals("devB", match.getC());
        assertEquals("You lost.", JsonPayload.getSessionMessage(board, match.getP().getM()));
        assertEquals("You won!", JsonPayload.getSessionMessage(board, match.getO().getM()));
        assertEquals(1, read("accounts/" + ann.a(), UserProfile.class).getTl());
        assertEquals(1, read("accounts/" + bob.a(), UserProfile.class).getTw());
        Map<String, Object> entry = ((Map<String, Map<String, Object>>) read("h", Map.class)).values().iterator().next();
        assertEquals(bob.a(), entry.get("w"));
        assertEquals(ann.a(), entry.get("l"));
        assertEquals("You lost.", text(board, R.id.boardheader));
    }

    @Test
    public void blackSideWinsOnTheTurnedBoard() throws Exception {
        BoardActivity board = openBoard();
        board.findViewById(R.id.boardbuttonblack).performClick();
        Fixtures.idle();
        // The new game's key replaces key so that otherMoves and read target it.
        key = read("du/devA/" + ann.a() + "/s", String.class);
        // bob's white man steps in front of ann's black man (3,3), who takes it
        otherMoves(boardWith(3, 3, 4, 4, 3, 1), "5,3,1", "4,3,1");
        CheckView view = board.findViewById(R.id.checkview);
        // Taps use white's coordinates; point() turns them for black.
        tap(view, 4, 3);
        tap(view, 2, 5);
        Fixtures.idleUntil(() -> read("h", Map.class) != null);
        Match match = read("sessions/" + key, Match.class);
        assertEquals(2, match.getS());
        assertEquals("You won!", JsonPayload.getSessionMessage(board, match.getP().getM()));
        assertEquals(1, read("accounts/" + ann.a(), UserProfile.class).getTw());
        assertEquals(1, read("accounts/" + bob.a(), UserProfile.class).getTl());
    }

    @Test
    public void invitationOnTheBoardSwitchesToTheNewGame() throws Exception {
        BoardActivity board = openBoard();
        UserProfile carol = new UserProfile();
        carol.setFbid("carol-uid");
        carol.setUserid("carol");
        // Carol's account is stored first so her name can appear once the board switches to her
        // game.
        FirebaseDatabase.a().a("accounts/carol-uid").a(carol);
        // An invitation from devC arrives while the board is open.
        invite("devC", "carol-uid");
        android.app.AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        // The notice shows no negative button; button1 is its positive one.
        assertFalse(notice.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).isShown());
        shadowOf(notice).clickOn(android.R.id.button1);
        Fixtures.idle();
        // Accepting moves ann to a new session whose opponent device is devC, with her to move.
        String next = read("du/devA/" + ann.a() + "/s", String.class);
        assertEquals("devC", read("sessions/" + next, Match.class).getO().getI());
        assertEquals("carol", text(board, R.id.boardopponentusername));
        assertEquals("Your turn.", text(board, R.id.boardheader));
    }
}

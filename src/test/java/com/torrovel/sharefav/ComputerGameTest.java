/*
 * Robolectric tests that play against the computer through the board screen. Each test reaches or
 * seeds a session, records every value sessions/<key> takes and drives CheckView with touch
 * events. It then checks the saved moves, the board the adapter holds, the header text and the
 * final dialog. record must run before show, so that saved[0] is the starting state. The helpers
 * wait on the adapter's isComputing and on the size of saved, because the computer's reply arrives
 * later.
 */
package com.torrovel.sharefav;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.pww.androidconnect.R;
import com.torrovel.sharefav.model.Board;
import com.torrovel.sharefav.model.Match;
import com.torrovel.sharefav.model.Piece;
import com.torrovel.sharefav.model.Position;
import com.torrovel.sharefav.session.SessionManager;
import com.torrovel.sharefav.view.CheckView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.torrovel.sharefav.EngineTest.at;
import static com.torrovel.sharefav.EngineTest.board;
import static com.torrovel.sharefav.EngineTest.set;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A game against the computer on the board screen, played by touches on CheckView. */
@RunWith(RobolectricTestRunner.class)
public class ComputerGameTest {
    /**
     * Static, so each sign-in uses a new address (computergame1, computergame2, and so on), even
     * across the three games of one test.
     */
    private static int members;
    /**
     * Every recorded value in the order it arrived: index 0 is the state when recording began,
     * then one entry per delivered change.
     */
    private final List<Match> saved = new ArrayList<>();
    /**
     * Every text the header shows after show, so a header that only passes by, such as
     * computerthinking, can still be checked later.
     */
    private final List<String> headers = new ArrayList<>();
    private BoardActivity screen;
    private CheckView view;

    // The member signs in and reaches the opponent screen.
    private Activity opponents() throws Exception {
        Fixtures.reset();
        Fixtures.member("computergame" + (++members) + "@example.org", "ann");
        Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        Fixtures.idle();
        // The opponent screen is built from the intent that StartActivity started, not opened
        // directly.
        Activity opponents = Robolectric.buildActivity(SelectCounterParty.class, shadowOf(start).getNextStartedActivity()).setup().get();
        Fixtures.idle();
        return opponents;
    }

    @Test
    public void theMenuItemStartsAGameWithTheComputer() throws Exception {
        Activity opponents = opponents();
        shadowOf(opponents).clickMenuItem(R.id.playwithandroid);
        Fixtures.idle();
        Intent next = shadowOf(opponents).getNextStartedActivity();
        assertEquals(BoardActivity.class.getName(), next.getComponent().getClassName());
        record(next.getStringExtra("skey"));
        // o.i "r" is the computer's id, the same value RouteUtils.isComputer tests for.
        assertEquals("r", saved.get(0).getO().getI());
    }

    @Test
    public void playsAgainstTheComputerFromTheOpponentScreen() throws Exception {
        Activity opponents = opponents();
        opponents.findViewById(R.id.playwithandroidbutton).performClick();
        Fixtures.idle();
        Intent next = shadowOf(opponents).getNextStartedActivity();
        assertEquals(BoardActivity.class.getName(), next.getComponent().getClassName());
        String key = next.getStringExtra("skey");
        record(key);
        Match created = saved.get(0);
        assertEquals("r", created.getO().getI());
        // At the start the member's device is to move (c equals p.i), on the starting board.
        assertEquals(created.getP().getI(), created.getC());
        assertEquals(new Board().pack(), created.getB());

        show(next);
        assertEquals(new Board().pack(), view.getBoardAdapter().getBoard().pack());
        assertEquals("ann", text(R.id.boardusernameparty));
        assertEquals("White", text(R.id.boardcolorparty));
        assertEquals("Android", text(R.id.boardopponentusername));
        assertEquals("Black", text(R.id.boardopponentcolor));
        assertEquals(string(R.string.yourturn), text(R.id.boardheader));

        // The first tap selects the man and the second picks the target. Stored cells differ from
        // screen cells: screen (2,5) is saved as "5,3" and (3,4) as "4,3".
        tap(2, 5);
        tap(3, 4);
        // Waits for three values: the start, the member's move and the computer's reply.
        Fixtures.idleUntil(() -> saved.size() >= 3);
        // the move saved with the board, the move, the computer to play and status 0
        Match mine = saved.get(1);
        assertEquals("r", mine.getC());
        assertEquals(0, mine.getS());
        assertEquals(Arrays.asList("5,3,1", "4,3,1"), mine.getL());
        Board after = new Board();
        set(after, 2, 5, 0);
        set(after, 3, 4, 1);
        assertEquals(after.pack(), mine.getB());

        // the computer answers with a black man's step (down or right), saved the same way
        Match reply = saved.get(2);
        assertEquals(created.getP().getI(), reply.getC());
        int[] from = cell(reply.getL().get(0));
        int[] to = cell(reply.getL().get(1));
        // Row plus column rises by exactly 1 from start to end, which for a two-cell move means a
        // single step; for example, 2,3 to 3,3 gives 6 - 5 = 1. from[2] == 4 requires the moved
        // piece to be a black man.
        assertTrue(reply.getL().size() == 2 && from[2] == 4 && to[0] + to[1] - from[0] - from[1] == 1);
        after.getField()[from[0]][from[1]] = 0;
        after.getField()[to[0]][to[1]] = 4;
        assertEquals(after.pack(), reply.getB());
        Fixtures.idleUntil(() -> string(R.string.yourturn).equals(text(R.id.boardheader)));
        // The header showed computerthinking at some point while the reply was pending, and has
        // since returned to yourturn.
        assertTrue(headers.contains(string(R.string.computerthinking)));
        draw();
        assertEquals(after.pack(), view.getBoardAdapter().getBoard().pack());
    }

    // A saved game of this member (white) against the computer, opened as StartFragment.startBoard opens it.
    private void open(Board position, boolean myTurn) throws Exception {
        Fixtures.reset();
        FirebaseUser user = Fixtures.member("computergame" + (++members) + "@example.org", "ann");
        // Sets deviceid to dev1, the same id written below as p.i and as c.
        RuntimeEnvironment.getApplication().getSharedPreferences("sharefav", Context.MODE_PRIVATE).edit()
                .putString("deviceid", "dev1").commit();
        Map<String, Object> session = new HashMap<>();
        session.put("b", position.pack());
        session.put("c", myTurn ? "dev1" : "r");
        session.put("d", "chat1");
        session.put("s", 0);
        session.put("p", player("dev1", user.a(), true));
        session.put("o", player("r", "r", false));
        FirebaseDatabase.a().a("sessions/g1").a(session);
        // Links the member's device and uid to g1 under du, next to the session itself.
        FirebaseDatabase.a().a("du/dev1/" + user.a() + "/s").a("g1");
        Fixtures.idle();
        // Clears earlier dialogs, so finalMessage sees only this game's dialog; one test calls
        // open three times.
        ShadowAlertDialog.reset();
        // Recording starts before the screen opens, so saved[0] is the seeded state.
        record("g1");
        show(new Intent(RuntimeEnvironment.getApplication(), BoardActivity.class).putExtra("skey", "g1"));
    }

    private static int[] cell(String packed) {
        String[] v = packed.split(",");
        // Parses a packed "row,col,type" string the way Position.unpack does, but into ints;
        // "5,3,1" gives {5, 3, 1}.
        return new int[]{Integer.parseInt(v[0]), Integer.parseInt(v[1]), Integer.parseInt(v[2])};
    }

    private static Map<String, Object> player(String device, String uid, boolean white) {
        Map<String, Object> player = new HashMap<>();
        // The keys mirror Player's fields; a is not written.
        player.put("i", device);
        player.put("e", uid);
        player.put("d", 0);
        player.put("c", white);
        player.put("m", "");
        return player;
    }

    @Test
    public void severalRoutesAreNumberedAndATapOnANumberPicksOne() throws Exception {
        open(board(
                ".......b",
                "........",
                ".b.b....",
                "........",
                ".b.b....",
                "..w.....",
                "........",
                "........"), true);
        tap(2, 5);
        // Two taps on the same white man must lead to the movemultiple header with two candidate
        // routes.
        tap(2, 5);
        assertEquals(string(R.string.movemultiple), text(R.id.boardheader));
        assertEquals(2, view.getBoardAdapter().getCandidates().size());
        String second = view.getBoardAdapter().getCandidates().get(1).getRouteToTarget().get(1).pack();
        // Marker 1 in the piece map belongs to candidate 1, whose second cell must appear as the
        // saved route's second cell.
        Piece marker = view.getBoardAdapter().getPieceMap().get(1);
        touch(marker.getCenterx(), marker.getCentery());
        Fixtures.idleUntil(() -> saved.size() >= 2);
        Match mine = saved.get(1);
        assertEquals("r", mine.getC());
        // Nine cells: the start, plus one jumped cell and one landing cell for each of four
        // captures (1 + 2 × 4). The board afterwards has all four middle black men gone and the
        // white man back on its start cell.
        assertEquals(9, mine.getL().size());
        assertEquals(second, mine.getL().get(1));
        assertEquals(board(
                ".......b",
                "........",
                "........",
                "........",
                "........",
                "..w.....",
                "........",
                "........").pack(), mine.getB());
    }

    @Test
    public void aQuietMoveIsRefusedWhileACaptureExistsAndTheForcedRoutesAreShown() throws Exception {
        open(board(
                "........",
                "........",
                "........",
                "........",
                "...b.b..",
                "..w...w.",
                "........",
                "w......."), true);
        // A quiet step by the man at (0,7) while other white men can capture must be refused with
        // pleasedoenforced, and the man must stay where it is.
        tap(0, 7);
        tap(1, 6);
        assertEquals(string(R.string.pleasedoenforced), text(R.id.boardheader));
        assertEquals(1, at(view.getBoardAdapter().getBoard(), 0, 7));
        assertEquals(2, view.getBoardAdapter().getCandidates().size());
        Piece marker = view.getBoardAdapter().getPieceMap().get(1);
        String chosen = EngineTest.screen(view.getBoardAdapter().getCandidates().get(1).getRouteToTarget());
        touch(marker.getCenterx(), marker.getCentery());
        Fixtures.idleUntil(() -> saved.size() >= 2);
        List<Position> route = new ArrayList<>();
        for (String p : saved.get(1).getL()) {
            Position q = new Position();
            q.unpack(p);
            route.add(q);
        }
        // The route rebuilt from the saved move list must match the chosen candidate in
        // EngineTest.screen's form. The regex accepts either man, with 36 (black man 4 plus 32)
        // marking the jumped cell.
        assertEquals(chosen, EngineTest.screen(route));
        assertTrue(chosen.matches("[26],5:1 [35],4:36 4,3:1"));
    }

    @Test
    public void aSideWithNoPiecesOrNoMoveLoses() throws Exception {
        open(board(
                "........",
                "........",
                "........",
                "........",
                "...b....",
                "..w.....",
                "........",
                "........"), true);
        tap(2, 5);
        // Capturing the only black man leaves black with no pieces, so the expected message is
        // youwon.
        tap(4, 3);
        assertEquals(string(R.string.youwon), finalMessage());

        open(board(
                "........",
                "........",
                "........",
                "........",
                "........",
                "b.......",
                ".w......",
                "..w....."), false);
        // Opened with the computer to move. The expected youwon holds only if black has no move in
        // this position, which ends the game without any touch.
        assertEquals(string(R.string.youwon), finalMessage());

        open(board(
                "........",
                "........",
                "........",
                "........",
                "........",
                "..b.....",
                ".b......",
                "w......."), true);
        // Here the member is to move, and the white man at (0,7) is expected to have no move, so
        // the member loses.
        assertEquals(string(R.string.youlost), finalMessage());
    }

    // The game ends (status 2) and its message is shown to the user.
    private String finalMessage() {
        // Waits for both conditions: status 2 in the latest saved value and an alert dialog being
        // shown.
        Fixtures.idleUntil(() -> saved.get(saved.size() - 1).getS() == 2 && ShadowAlertDialog.getLatestAlertDialog() != null);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    // Keeps every value sessions/<key> takes.
    private void record(String key) {
        saved.clear();
        FirebaseDatabase.a().a("sessions/" + key).a(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // Each delivered value adds one Match. The Fixtures.idle call after the listener
                // is attached lets the first delivery land before the test goes on.
                saved.add(snapshot.getValue(Match.class));
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        Fixtures.idle();
    }

    private void show(Intent intent) {
        // setup runs the activity through create, start and resume, and Fixtures.idle then lets
        // pending work finish before the view is read.
        screen = Robolectric.buildActivity(BoardActivity.class, intent).setup().get();
        Fixtures.idle();
        view = (CheckView) screen.findViewById(R.id.checkview);
        headers.clear();
        ((TextView) screen.findViewById(R.id.boardheader)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                headers.add(s.toString());
            }
        });
        draw();
    }

    // What the screen shows of the board: CheckView draws on a canvas of its own size.
    private void draw() {
        // Needs a laid-out view: a width or height of zero makes createBitmap throw.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    // Touches the dark square at screen column x, row y: CheckView.onDraw puts square (x, y) at
    // cellSize * (x, y) with cellSize = width / 8, and turns the board by 180° for black.
    private void tap(int x, int y) {
        // Example: a width of 800 gives a cell of 100, so tap(2, 5) touches (250, 550), and for
        // black that becomes (550, 250). Both axes use the width, so the board is taken to be
        // square.
        int cell = view.getWidth() / 8;
        float px = (x + 0.5f) * cell;
        float py = (y + 0.5f) * cell;
        if (!SessionManager.getInstance().isWhite()) {
            px = view.getWidth() - px;
            py = view.getWidth() - py;
        }
        touch(px, py);
    }

    private void touch(float px, float py) {
        // Sends only ACTION_DOWN; the tests rely on that single down event being enough for
        // CheckView to act.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, px, py, 0));
        // Waits until the adapter has finished searching before redrawing, so the next check sees
        // the finished result.
        Fixtures.idleUntil(() -> !view.getBoardAdapter().isComputing());
        draw();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}

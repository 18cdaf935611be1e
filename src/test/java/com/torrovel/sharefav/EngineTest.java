/*
 * Drives the draughts rules through a MoveHelper wired to a real CheckView, with positions drawn
 * as eight text rows and routes read back as screen coordinates. Each test builds a Board with
 * board and set, hands it to the helper through move or computer, and waits on the main looper
 * until the background search or hint is done. It then compares the routes, the last listener
 * message and the squares of getBoard. A move is checked in two steps: move finds the candidate
 * routes, and validate runs startValidation on the first of them, so validate must follow a move
 * that found at least one route.
 */
package com.torrovel.sharefav;

import com.pww.androidconnect.R;
import com.torrovel.sharefav.adapter.MoveHelper;
import com.torrovel.sharefav.model.Board;
import com.torrovel.sharefav.model.Position;
import com.torrovel.sharefav.model.Route;
import com.torrovel.sharefav.view.CheckView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The game rules as the board screen runs them: MoveHelper's route search (selectStart /
 * selectTarget), its validation (startValidation) and the computer's move (requestHint), on
 * positions drawn as the screen shows them (white moving up).
 */
@RunWith(RobolectricTestRunner.class)
public class EngineTest {
    /**
     * Every text the helper's message listener receives, in order; move clears it, so last reads
     * the message of the current move.
     */
    private final List<String> messages = new ArrayList<>();
    private MoveHelper helper;
    /**
     * Null until the validation callback fires; validate resets it first, so idleUntil waits for
     * this run's answer and not a stale one.
     */
    private Boolean rejected;
    private Route answer;
    /**
     * Set in the same callback as answer; computer waits on this flag rather than on answer, so
     * the wait ends even if the callback passes null.
     */
    private boolean answered;

    @Before
    public void setUp() throws Exception {
        // Clears the database, auth and session state left by an earlier test before anything
        // reads them.
        Fixtures.reset();
        // The view and the helper are linked both ways, with the view taking the helper as its
        // board adapter; white is set to move because every move call taps a white piece.
        CheckView view = new CheckView(RuntimeEnvironment.getApplication());
        helper = new MoveHelper(view);
        view.setBoardAdapter(helper);
        helper.setMessageListener(m -> messages.add(m.toString()));
        helper.setWhiteToMove(true);
    }

    // 8 screen rows, top first, a char a square: w/W white man/king, b/B black man/king; dark squares have x + y odd.
    static Board board(String... rows) {
        Board b = new Board();
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                // Only dark squares (x + y odd) are stored, so characters on light squares are
                // never read, and any character other than w, W, b or B leaves the square at 0.
                if ((x + y) % 2 == 1) {
                    char c = rows[y].charAt(x);
                    set(b, x, y, c == 'w' ? 1 : c == 'W' ? 3 : c == 'b' ? 4 : c == 'B' ? 12 : 0);
                }
            }
        }
        return b;
    }

    static void set(Board b, int x, int y, int code) {
        // Maps a dark screen square to the field's two indices: for screen (2, 5) the first index
        // is (5 - 2 + 7) / 2 = 5 and the second is (2 + 5 - 1) / 2 = 3; at and screen use the same
        // mapping.
        b.getField()[(y - x + 7) / 2][(x + y - 1) / 2] = (byte) code;
    }

    static int at(Board b, int x, int y) {
        return b.getField()[(y - x + 7) / 2][(x + y - 1) / 2];
    }

    // A route as screen squares with their codes, e.g. "2,5:1 3,4:36 4,3:1" (36 = a jumped black man).
    static String screen(List<Position> route) {
        StringBuilder sb = new StringBuilder();
        for (Position p : route) {
            // Inverts set's mapping: getRow 5 and getCol 3 give x = 3 - 5 + 4 = 2 and y = 5 + 3 -
            // 3 = 5, back to screen (2, 5).
            sb.append(sb.length() == 0 ? "" : " ").append(p.getCol() - p.getRow() + 4).append(',')
                    .append(p.getRow() + p.getCol() - 3).append(':').append(p.getType());
        }
        return sb.toString();
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private String last() {
        return messages.get(messages.size() - 1);
    }

    // White taps a start and a target square; returns the routes found, one per line.
    private String move(Board b, int x0, int y0, int x1, int y1) {
        // The same board is given as both current and original; later calls pass the same b again
        // and expect its men where they were drawn, such as the man still on 2,5 after it has
        // moved once.
        helper.setBoard(b);
        helper.setOriginalBoard(b);
        messages.clear();
        // selectStart must accept the square; selectTarget may leave a background search running,
        // so the helper is idled until isComputing turns false before the candidates are read.
        assertTrue(helper.selectStart(x0, y0));
        helper.selectTarget(x1, y1);
        Fixtures.idleUntil(() -> !helper.isComputing());
        return routes(helper.getCandidates());
    }

    private static String routes(List<Route> routes) {
        StringBuilder sb = new StringBuilder();
        for (Route r : routes) {
            // Several routes come out one per line, and no routes give the empty string that the
            // refused-move assertions expect.
            sb.append(sb.length() == 0 ? "" : "\n").append(screen(r.getRouteToTarget()));
        }
        return sb.toString();
    }

    // Validates the single route found, as BoardFragment.submitMove does; true = refused.
    private boolean validate() {
        rejected = null;
        // Only the first candidate is validated, so this suits moves with a single route; get(0)
        // fails when the move found none.
        helper.startValidation(helper.getBoard(), helper.getCandidates().get(0).getRouteToTarget(), r -> rejected = r);
        Fixtures.idleUntil(() -> rejected != null);
        return rejected;
    }

    // The computer (black) answers on this board.
    private Route computer(Board b) {
        answered = false;
        // The pending-hint flag is set before requestHint, which must return true for the wait
        // below to be reached.
        helper.setPendingHint(true);
        assertTrue(helper.requestHint(b, r -> {
            answer = r;
            answered = true;
        }));
        Fixtures.idleUntil(() -> answered);
        return answer;
    }

    @Test
    public void menStepForwardAndAreCrownedOnTheFarRow() {
        Board b = board(
                "........",
                "..w.....",
                "........",
                "........",
                "........",
                "..w.....",
                "........",
                "........");
        // From 2,5 to 1,4 is one step up and to the left, so the route has just its two squares
        // and the man moves on getBoard.
        assertEquals("2,5:1 1,4:1", move(b, 2, 5, 1, 4));
        assertEquals(text(R.string.moveaccepted), last());
        assertEquals(1, at(helper.getBoard(), 1, 4));
        assertEquals(0, at(helper.getBoard(), 2, 5));
        assertFalse(validate());

        // A step down to 3,6 and a two-square slide to 0,3 with nothing jumped both yield no
        // routes; moveinvalid is the message for the first.
        assertEquals("", move(b, 2, 5, 3, 6));
        assertEquals(text(R.string.moveinvalid), last());
        assertEquals("", move(b, 2, 5, 0, 3));

        // Reaching the top row turns code 1 into 3, both on the route's last square and on the
        // board.
        assertEquals("2,1:1 1,0:3", move(b, 2, 1, 1, 0));
        assertEquals(3, at(helper.getBoard(), 1, 0));
    }

    @Test
    public void captureIsCompulsoryAndGoesAnyWay() {
        Board b = board(
                "........",
                "........",
                "........",
                "..w.....",
                "...b....",
                "........",
                ".....w..",
                "........");
        // The quiet step is found as a route, but validation refuses it because the man on 2,3 can
        // jump the black man below it, backwards for white.
        assertEquals("5,6:1 6,5:1", move(b, 5, 6, 6, 5));
        assertTrue(validate());
        assertEquals(text(R.string.pleasedoenforced), last());
        assertEquals("2,3:1 3,4:36 4,5:1", routes(helper.getEnforcedRoutes()));
        // After the refusal, getBoard shows the stepped man back on 5,6.
        assertEquals(1, at(helper.getBoard(), 5, 6));

        // The enforced capture, played as a move, removes the jumped man on 3,4 and passes
        // validation.
        assertEquals("2,3:1 3,4:36 4,5:1", move(b, 2, 3, 4, 5));
        assertEquals(0, at(helper.getBoard(), 3, 4));
        assertFalse(validate());
    }

    @Test
    public void aCaptureChainMustBeCompleted() {
        Board b = board(
                "........",
                "........",
                ".....b..",
                "........",
                "...b....",
                "..w.....",
                "........",
                "........");
        // Two jumps, over 3,4 to 4,3 and then over 5,2 to 6,1; each jumped square carries 36 in
        // the route.
        assertEquals("2,5:1 3,4:36 4,3:1 5,2:36 6,1:1", move(b, 2, 5, 6, 1));
        assertFalse(validate());

        // Stopping after the first jump is found as a route but refused while the second jump is
        // still open, and the full chain is offered as the enforced route.
        assertEquals("2,5:1 3,4:36 4,3:1", move(b, 2, 5, 4, 3));
        assertTrue(validate());
        assertEquals(text(R.string.pleasedoenforcedmore), last());
        assertEquals("2,5:1 3,4:36 4,3:1 5,2:36 6,1:1", routes(helper.getEnforcedRoutes()));
    }

    // Stopping on the crowning square is refused when the new king can go on capturing at range
    // (MoveGenerator.pushChain treats a king route position as multi-step).
    @Test
    public void aManCrownedMidCaptureGoesOnAsKing() {
        Board b = board(
                "........",
                "....b...",
                ".b...w..",
                "........",
                "........",
                "........",
                "........",
                "........");
        // The man lands on the top row at 3,0 and is crowned (3); stopping there is refused with
        // the message asking for more captures.
        assertEquals("5,2:1 4,1:36 3,0:3", move(b, 5, 2, 3, 0));
        assertTrue(validate());
        assertEquals(text(R.string.pleasedoenforcedmore), last());

        // The full route goes on as a king from 3,0 through 2,1, over the black man on 1,2, to
        // 0,3, where the king stays.
        assertEquals("5,2:1 4,1:36 3,0:3 2,1:3 1,2:36 0,3:3", move(b, 5, 2, 0, 3));
        assertFalse(validate());
        assertEquals(3, at(helper.getBoard(), 0, 3));
    }

    @Test
    public void kingsMoveAndCaptureAtRange() {
        Board b = board(
                ".......b",
                "........",
                "........",
                "........",
                "........",
                "........",
                "........",
                "W.......");
        // On the empty diagonal from 0,7 to 5,2, the king's route lists every square it passes.
        assertEquals("0,7:3 1,6:3 2,5:3 3,4:3 4,3:3 5,2:3", move(b, 0, 7, 5, 2));
        assertFalse(validate());

        set(b, 3, 4, 4);
        // With a black man put on 3,4, the same pair of taps becomes a capture at range: the route
        // marks 3,4 with 36 and the man is removed from the board.
        assertEquals("0,7:3 1,6:3 2,5:3 3,4:36 4,3:3 5,2:3", move(b, 0, 7, 5, 2));
        assertEquals(0, at(helper.getBoard(), 3, 4));
        assertFalse(validate());
    }

    // The computer takes the longest capture, crowns when it need not capture, and does not step
    // into a capture when a safe move exists.
    @Test
    public void theComputersChoice() {
        // Black's man on 4,1 can take twice, over 3,2 to 2,3 and then over 3,4 to 4,5, and the
        // computer plays the whole chain.
        assertEquals("4,1:4 3,2:33 2,3:4 3,4:33 4,5:4", screen(computer(board(
                "........",
                "....b...",
                "...w....",
                "........",
                "...w....",
                "........",
                "........",
                "........")).getRouteToTarget()));
        // With no capture open, the black man on 1,6 steps to the bottom row and is crowned (12);
        // either landing square, 0,7 or 2,7, is accepted.
        Route crown = computer(board(
                "........",
                "........",
                "........",
                "........",
                "....b...",
                "........",
                ".b......",
                "........"));
        assertTrue(screen(crown.getRouteToTarget()).matches("1,6:4 [02],7:12"));
        // With both a capture and the crowning step on 1,6 available, the computer takes the
        // single jump over 3,2.
        assertEquals("4,1:4 3,2:33 2,3:4", screen(computer(board(
                "........",
                "....b...",
                "...w....",
                "........",
                "........",
                "........",
                ".b......",
                "........")).getRouteToTarget()));
        // Stepping 3,2 to 4,3 would put the black man next to white's 5,4, which could then jump
        // it into the just-vacated 3,2, so the computer must play something else.
        assertFalse(screen(computer(board(
                ".......b",
                "........",
                "...b....",
                "........",
                ".....w..",
                "........",
                "........",
                "........")).getRouteToTarget()).endsWith("4,3:4"));
    }

    @Test
    public void aPackedBoardComesBackAndDefeatIsTold() {
        Board b = board(
                "........",
                "....b...",
                "...W....",
                "......B.",
                "........",
                ".w......",
                "........",
                "........");
        // A pack and unpack round trip into a fresh board must pack to the same value.
        Board copy = new Board();
        copy.unpack(b.pack());
        assertEquals(b.pack(), copy.pack());
        // checkDefeat gives 0 both for an empty board and when both sides have pieces.
        assertEquals(0, new Board().checkDefeat());
        assertEquals(0, b.checkDefeat());
        // The copy loses both white pieces, on 1,5 and 3,2, and reports 1; removing both black
        // pieces, on 4,1 and 6,3, from b reports 2.
        Board noWhite = new Board(b);
        set(noWhite, 1, 5, 0);
        set(noWhite, 3, 2, 0);
        assertEquals(1, noWhite.checkDefeat());
        set(b, 4, 1, 0);
        set(b, 6, 3, 0);
        assertEquals(2, b.checkDefeat());
    }
}

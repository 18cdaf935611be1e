/*
 * Robolectric tests of in-game chat, driven through the board screen's views, with the other
 * player's messages written straight into the database under c/<chatKey>. Each test takes an
 * online game from the OnlineGameTest fixture, writes or sends messages and lets pending work run
 * with Fixtures.idle. It then checks the stored messages, the chat list's rows and their layout,
 * and whether the BoardPanel is open. The @After method closes the fixture's game after every
 * test.
 */
package com.torrovel.sharefav;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.pww.androidconnect.R;
import com.torrovel.sharefav.view.BoardPanel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Chat during an online game, on the chat panel of BoardActivity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatTest {
    /**
     * One fixture per test instance: key, openBoard, invited, showBoard and invitedOn all act on
     * it.
     */
    private final OnlineGameTest game = new OnlineGameTest();

    @After
    public void close() {
        game.close();
    }

    private String chat() {
        // The chat key is the d child of the game's session, so that game's messages live at
        // c/<that key>.
        return OnlineGameTest.read("sessions/" + game.key + "/d", String.class);
    }

    // bob's device sends a message as its app does (BaseFragment.sendChatMessage)
    private void bobSays(String text) {
        bobSays(text, ServerValue.a);
    }

    /**
     * The keys i, m and t are the ones RemoteMessage reads: the sender's device, the text and the
     * time. Passing the time in lets a test order messages by t, whatever order they were written
     * in.
     */
    private void bobSays(String text, Object time) {
        Map<String, Object> message = new HashMap<>();
        message.put("i", "devB");
        message.put("m", text);
        message.put("t", time);
        FirebaseDatabase.a().a("c").a(chat()).a().a((Object) message);
        Fixtures.idle();
    }

    private static String row(ViewGroup list, int i) {
        // Row i of the chat list, counted from the top, read from its chtmessage text.
        return ((TextView) list.getChildAt(i).findViewById(R.id.chtmessage)).getText().toString();
    }

    // A drag across the middle of the board panel; left to right opens the chat.
    private static void swipe(BoardActivity board, boolean toRight) {
        View panel = board.findViewById(R.id.boardframe);
        // Stays 10 px inside both edges at mid-height, so the drag starts and ends on the panel; a
        // 480 px wide panel, for example, is dragged between 10 and 470.
        float y = panel.getHeight() / 2f;
        float left = 10;
        float right = panel.getWidth() - 10;
        Fixtures.drag(panel, toRight ? left : right, y, toRight ? right : left, y);
    }

    // Types and sends as the member does, so only from a shown input.
    private static void send(BoardActivity board, String text) {
        assertTrue(board.findViewById(R.id.send2Board).isShown());
        ((EditText) board.findViewById(R.id.input4Board)).setText(text);
        board.findViewById(R.id.send2Board).performClick();
        Fixtures.idle();
    }

    @Test
    public void sendAndReceive() throws Exception {
        BoardActivity board = game.openBoard();
        BoardPanel panel = board.findViewById(R.id.boardframe);
        // The panel starts closed, and the first incoming message must open it without any drag.
        assertFalse(panel.isOpen());
        bobSays("hi ann");
        assertTrue(panel.isOpen());

        // The surrounding spaces check that the stored text is trimmed to "hello bob" and that the
        // input is then emptied.
        send(board, "  hello bob ");
        assertEquals("", ((EditText) board.findViewById(R.id.input4Board)).getText().toString());
        Map<String, Map<String, Object>> messages = OnlineGameTest.read("c/" + chat(), Map.class);
        assertEquals(2, messages.size());
        // Exactly two messages are stored: the incoming one and this one, told apart by the sender
        // id devA.
        Map<String, Object> mine = messages.values().stream().filter(m -> "devA".equals(m.get("i"))).findFirst().get();
        assertEquals("hello bob", mine.get("m"));
        assertTrue(mine.get("t") instanceof Long);

        // newest first; ann's bubble at the start of its row, bob's at the end
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ViewGroup list = board.findViewById(R.id.chtlist);
        assertEquals(2, list.getChildCount());
        assertEquals("hello bob", row(list, 0));
        assertEquals("hi ann", row(list, 1));
        View own = list.getChildAt(0).findViewById(R.id.chtcontainer);
        View other = list.getChildAt(1).findViewById(R.id.chtcontainer);
        // Compares each bubble's left gap with its right gap; for example, in a 400 px list a
        // bubble spanning 8 to 200 has gaps of 8 and 200, so it sits at the start.
        assertTrue(own.getLeft() < list.getWidth() - own.getRight());
        assertTrue(other.getLeft() > list.getWidth() - other.getRight());
    }

    @Test
    public void dragOpensTheChatForTheFirstMessageAndBack() throws Exception {
        BoardActivity board = game.openBoard();
        // With no message yet the input is hidden, so the drag is the only way to reach it here.
        assertFalse(board.findViewById(R.id.input4Board).isShown());
        swipe(board, true);
        assertTrue(board.findViewById(R.id.input4Board).isShown());

        send(board, "hello bob");
        Map<String, Map<String, Object>> messages = OnlineGameTest.read("c/" + chat(), Map.class);
        assertEquals("hello bob", messages.values().iterator().next().get("m"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ViewGroup list = board.findViewById(R.id.chtlist);
        View own = list.getChildAt(0).findViewById(R.id.chtcontainer);
        assertEquals("hello bob", row(list, 0));
        assertTrue(own.getLeft() < list.getWidth() - own.getRight());

        // the strip of board left at the right edge takes the drag back
        swipe(board, false);
        assertFalse(((BoardPanel) board.findViewById(R.id.boardframe)).isOpen());
        // Closing must show the board view again and hide the input.
        assertTrue(board.findViewById(R.id.checkview).isShown());
        assertFalse(board.findViewById(R.id.input4Board).isShown());
    }

    @Test
    public void earlierMessagesShowOnceNewestFirst() throws Exception {
        // The board only opens later through showBoard, so these messages already exist when the
        // screen starts.
        Intent intent = game.invited();
        // sent before ann's board opens, in key order not time order
        bobSays("second", 2000L);
        bobSays("first", 1000L);
        bobSays("third", 3000L);
        BoardActivity board = game.showBoard(intent);
        ViewGroup list = board.findViewById(R.id.chtlist);
        // Three rows, not more, show that each earlier message appears once; they are ordered by
        // t, highest first, not in the order they were written.
        assertEquals(3, list.getChildCount());
        assertEquals("third", row(list, 0));
        assertEquals("second", row(list, 1));
        assertEquals("first", row(list, 2));
        assertTrue(((BoardPanel) board.findViewById(R.id.boardframe)).isOpen());
    }

    @Test
    public void blankTextIsNotSent() throws Exception {
        BoardActivity board = game.openBoard();
        swipe(board, true);
        send(board, "   ");
        // Nothing may be stored for whitespace-only text, so reading the chat node gives null.
        assertEquals(null, OnlineGameTest.read("c/" + chat(), Map.class));
    }

    @Test
    public void noChatWithTheComputer() throws Exception {
        // Starts from a fresh state with a single member, so the game created below has the
        // computer as its opponent.
        Fixtures.reset();
        Fixtures.member("solo@x.com", "solo");
        // the start routes the member to the opponent screen, where the menu starts a game with the computer
        StartActivity start = game.open(Robolectric.buildActivity(StartActivity.class));
        Fixtures.idle();
        SelectCounterParty select = game.open(Robolectric.buildActivity(SelectCounterParty.class, shadowOf(start).getNextStartedActivity()));
        Fixtures.idle();
        shadowOf(select).clickMenuItem(R.id.playwithandroid);
        Fixtures.idle();
        BoardActivity board = game.showBoard(shadowOf(select).getNextStartedActivity());
        swipe(board, true);
        send(board, "hello");
        // The text stays in the input and no c node exists at all, so no message was stored
        // anywhere.
        assertEquals("hello", ((EditText) board.findViewById(R.id.input4Board)).getText().toString());
        assertEquals(null, OnlineGameTest.read("c", Map.class));
    }

    @Test
    public void nextGamesFirstMessageOpensThePanel() throws Exception {
        BoardActivity board = game.openBoard();
        bobSays("hi ann");
        bobSays("how are you");
        // This button leaves for the opponent screen, and the intent it starts is passed to
        // invitedOn to set up the next game.
        board.findViewById(R.id.boardbuttonselectcp).performClick();
        Fixtures.idle();
        Intent select = shadowOf(board).getNextStartedActivity();
        game.close();
        board = game.showBoard(game.invitedOn(select));
        bobSays("again?");
        // The panel must open for the new game's first message, even though two messages were
        // already seen in the previous game.
        assertTrue(((BoardPanel) board.findViewById(R.id.boardframe)).isOpen());
    }
}

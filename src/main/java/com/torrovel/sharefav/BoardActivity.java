/*
 * Hosts a game screen made of a board fragment and a chat fragment inside a sliding BoardPanel.
 * onCreate reads the game key from the intent and applies the current orientation to the action
 * bar. It reuses either fragment if one already sits under its tag, or creates it. Later status,
 * player, move time, online and computer updates fan out to both fragments, board first. Incoming
 * chat messages go to the chat fragment, and its boolean answer decides whether the panel opens or
 * closes.
 */
package com.torrovel.sharefav;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SlidingPaneLayout;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.torrovel.sharefav.model.Match;
import com.torrovel.sharefav.model.RemoteMessage;
import com.torrovel.sharefav.session.SessionManager;
import com.torrovel.sharefav.view.BoardPanel;
import com.pww.androidconnect.R;

public class BoardActivity extends BaseActivity {

    /**
     * Both fragment fields are assigned only in onCreate, so every method that uses them directly
     * must run after it.
     */
    private BoardFragment boardFragment;
    private ChatFragment chatFragment;

    private BoardPanel boardPanel;
    /**
     * Game key read from the "skey" intent extra; null when the extra is absent.
     */
    private String gameKey;

    /**
     * Landscape and portrait each make a different pair of action bar calls. Any other orientation
     * value leaves the bar alone, and a null action bar is skipped.
     */
    private void applyOrientation(Configuration config) {
        ActionBar ac = h();
        // Checks the orientation of the screen
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE){
            if (ac != null) {
                ac.a(false);
                ac.c();
            }
        } else if (config.orientation == Configuration.ORIENTATION_PORTRAIT){
            if (ac != null) {
                ac.a(true);
                ac.b();
            }
        }
    }

    /**
     * Unlike the fan-out methods, this one, showRewardDialog and chooseColor look the board up by
     * tag each time, and do nothing when no BoardFragment is found there.
     */
    public void leaveBoard() {
        Fragment currentFragment = f().a("boardfragmentag");
        if (currentFragment instanceof BoardFragment) {
            ((BoardFragment)currentFragment).leaveBoard();
        }
    }

    public void openChat() {
        boardPanel.openPanel();
    }

    public void showRewardDialog() {
        Fragment currentFragment = f().a("boardfragmentag");
        if (currentFragment instanceof BoardFragment) {
            ((BoardFragment)currentFragment).showRewardDialog();
        }
    }

    public void showStatus(CharSequence text) {
        boardFragment.setHeader(text);
        chatFragment.setHeader(text);
    }

    /**
     * True from postMessage opens the panel and false closes it, so every routed message forces
     * one of the two states.
     */
    public void routeChatMessage(String messageKey, RemoteMessage m) {
        if (chatFragment.postMessage(messageKey, m)) {
            boardPanel.openPanel();
        } else {
            boardPanel.closePanel();
        }
    }

    public void updateMatch(String lastMove, Match m) {
        // An exception from the board update skips the chat update, and no exception reaches the
        // caller.
        try {
            boardFragment.updatePlayers(lastMove, m);
            chatFragment.updatePlayers(lastMove, m);
        } catch (Exception e) {}
    }

    public void showMoveTimes(String ownerTime, String partyTime) {
        boardFragment.setMoveTimeTexts(ownerTime, partyTime);
        chatFragment.setMoveTimeTexts(ownerTime, partyTime);
    }

    public void setOnline(boolean enabled) {
        SessionManager.getInstance().setOnline(enabled);
        boardFragment.setPartyOnline(enabled);
        chatFragment.setPartyOnline(enabled);
    }

    public void setCounterpartyOnline(boolean enabled) {
        SessionManager.getInstance().setCounterpartyOnline(enabled);
        boardFragment.setOpponentOnline(enabled);
        chatFragment.setOpponentOnline(enabled);
    }

    public void chooseColor(boolean reverse) {
        Fragment currentFragment = f().a("boardfragmentag");
        if (currentFragment instanceof BoardFragment) {
            ((BoardFragment) currentFragment).requestNewBoard(reverse);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gameKey = getIntent().getStringExtra("skey");
        setContentView(R.layout.boardlayout);
        boardPanel = (BoardPanel) findViewById(R.id.boardframe);
        boardPanel.setPanelSlideListener(new PanelListener());
        FragmentTransaction transaction = f().a();

        // A board fragment already found under the tag is reused, so a rebuilt activity keeps that
        // instance instead of creating a new one.
        Fragment currentFragment = f().a("boardfragmentag");
        if (currentFragment != null && currentFragment instanceof BoardFragment) {
            boardFragment = (BoardFragment) currentFragment;
        } else {
            boardFragment = new BoardFragment();
        }
        // The orientation is applied once here; nothing in this class applies it again after
        // creation.
        Configuration config = getResources().getConfiguration();
        applyOrientation(config);

        // leaveBoard, showRewardDialog and chooseColor use the same tag string, so it must change
        // everywhere at once.
        transaction.b(R.id.boardframelayout, boardFragment, "boardfragmentag");

        // Same reuse-or-create step for the chat fragment under its own tag. Both placements go
        // into the one transaction, and b() is then called on it once.
        currentFragment = f().a("chtfragmentag");
        if (currentFragment != null && currentFragment instanceof ChatFragment) {
            chatFragment = (ChatFragment) currentFragment;
        } else {
            chatFragment = new ChatFragment();
        }
        transaction.b(R.id.chtframelayout, chatFragment, "chtfragmentag");
        transaction.b();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Hides any open keyboard and requests focus for the board, then the chat list;
        // focusChatList does nothing while its list is unset.
        hideKeyboard();
        boardFragment.focusBoard();
        chatFragment.focusChatList();
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager)getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // With no focused view, a new unattached View is used so the call still has a view to read
        // a window token from.
        View view = getCurrentFocus();
        if (view == null) {
            view = new View(this);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public String getGameKey() {
        return gameKey;
    }

    public void setCounterpartyComputer() {
        boardFragment.setOpponentComputer();
        chatFragment.setOpponentComputer();
    }

    /**
     * The slide callbacks only write debug log lines; opening, closing or sliding the panel has no
     * other effect here.
     */
    private class PanelListener implements SlidingPaneLayout.PanelSlideListener {
        @Override
        public void b(View panel) {
            Log.d("BoardActivity", "Panel closed");
        }

        @Override
        public void a(View panel) {
            Log.d("BoardActivity", "Panel opened");
        }

        @Override
        public void a(View panel, float slideOffset) {
            Log.d("BoardActivity", "Panel sliding");
        }
    }
}

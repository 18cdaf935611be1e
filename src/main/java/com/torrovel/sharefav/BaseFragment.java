/*
 * Base fragment for a two-player board screen that keeps the header, player names, colours, move
 * times, status icons and buttons in step with SessionManager, and writes game results to the
 * database. A result starts in checkDefeatAsync, which runs DefeatCheckTask: board.checkDefeat is
 * evaluated on a background thread, the outcome is packed into an UpdateData, and on the main
 * thread it is passed to updateSession. SessionUpdateTask builds the same UpdateData through
 * MoveGenerator and returns it to a ResultCallback instead. updateSession collects the session
 * fields into one path-keyed map; after that write reports success with a win/loss flag set, it
 * loads both accounts and writes counters and a history entry.
 */
package com.torrovel.sharefav;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.database.ServerValue;
import com.torrovel.sharefav.model.Board;
import com.torrovel.sharefav.model.ChatMessage;
import com.torrovel.sharefav.model.JsonPayload;
import com.torrovel.sharefav.model.Match;
import com.torrovel.sharefav.model.Player;
import com.torrovel.sharefav.model.Position;
import com.torrovel.sharefav.model.UserProfile;
import com.torrovel.sharefav.session.SessionManager;
import com.torrovel.sharefav.solver.MoveGenerator;
import com.torrovel.sharefav.utilities.RouteUtils;
import com.pww.androidconnect.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Subclasses inherit the view bindings made in d(Bundle) and the database write path; UI setters
 * do nothing for any view that stayed null.
 */
public abstract class BaseFragment extends BFragment {

    /**
     * Expects exactly five execute arguments in this order: session key, first user id, second
     * user id, Board, List<Position>; another order or type fails the casts with
     * ClassCastException, and fewer arguments fail with ArrayIndexOutOfBoundsException.
     */
    class DefeatCheckTask extends AsyncTask<Object, Void, UpdateData> {
        public DefeatCheckTask() {
        }

        /**
         * Status starts at -1, becomes 0 when moves is non-empty, and becomes 2 when checkDefeat
         * returns 1 or 2; any other return leaves both payloads as empty strings and all four
         * flags false, so updateSession writes no counters. The side marked as loser depends on
         * isWhite: for example, a return of 1 with isWhite true sets firstLost and secondWon,
         * while the same return with isWhite false sets firstWon and secondLost; a return of 2 is
         * the mirror.
         */
        protected UpdateData computeDefeat(Object... params) {
            String sessionKey = (String) params[0];
            String firstUserId = (String) params[1];
            String secondUserId = (String) params[2];
            Board board = (Board) params[3];
            List<Position> moves = (List<Position>) params[4];
            UpdateData update = new UpdateData();
            update.status = -1;

            // The two objects differ only in the value passed to setR (2 and 3); in every case
            // below the losing side receives the JSON of the setR(3) object and the winning side
            // that of the setR(2) object.
            JsonPayload firstPayload = new JsonPayload();
            firstPayload.setU("");
            firstPayload.setR(2);
            JsonPayload secondPayload = new JsonPayload();
            secondPayload.setU("");
            secondPayload.setR(3);
            update.firstPayload = "";
            update.secondPayload = "";
            update.board = board;
            update.sessionKey = sessionKey;
            update.moves = moves;
            update.firstUserId = firstUserId;
            update.secondUserId = secondUserId;

            // A null or empty move list keeps status at -1 unless a defeat later raises it to 2.
            if (moves != null && moves.size() > 0) {
                update.status = 0;
            }

            // board is never null here when started from checkDefeatAsync, which skips a null
            // board.
            switch (board.checkDefeat()) {
                case 1:
                    if (SessionManager.getInstance().isWhite()) {
                        update.firstPayload = secondPayload.toJson();
                        update.secondPayload = firstPayload.toJson();
                        update.firstLost = true;
                        update.secondWon = true;
                        update.status = 2;
                    } else {
                        update.firstPayload = firstPayload.toJson();
                        update.secondPayload = secondPayload.toJson();
                        update.firstWon = true;
                        update.secondLost = true;
                        update.status = 2;
                    }
                    break;
                case 2:
                    if (SessionManager.getInstance().isWhite()) {
                        update.firstPayload = firstPayload.toJson();
                        update.secondPayload = secondPayload.toJson();
                        update.firstWon = true;
                        update.secondLost = true;
                        update.status = 2;
                    } else {
                        update.firstPayload = secondPayload.toJson();
                        update.secondPayload = firstPayload.toJson();
                        update.firstLost = true;
                        update.secondWon = true;
                        update.status = 2;
                    }
                    break;
            }
            return update;
        }

        /**
         * Runs on the main thread via onPostExecute, so updateSession starts its database write
         * from the main thread.
         */
        protected void deliverResult(UpdateData result) {
            super.onPostExecute(result);
            updateSession(result);
        }

        @Override
        protected UpdateData doInBackground(Object... params) {
            // Runs off the main thread, so computeDefeat must not touch views.
            return computeDefeat(params);
        }

        @Override
        protected void onPostExecute(UpdateData result) {
            deliverResult(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Like DefeatCheckTask, but it decides defeat through MoveGenerator.isBlocked. It hands the
     * result to the callback instead of writing it directly.
     */
    class SessionUpdateTask extends AsyncTask<Object, Void, UpdateData> {

        /**
         * Must be non-null: deliverResult calls it without a check.
         */
        private ResultCallback callback;

        public SessionUpdateTask(ResultCallback callback) {
            this.callback = callback;
        }

        /**
         * Fills every field exactly as computeDefeat does; only the defeat test differs, and a
         * defeat found here always marks the first side as the loser.
         */
        protected UpdateData buildUpdate(Object... params) {
            String sessionKey = (String) params[0];
            String firstUserId = (String) params[1];
            String secondUserId = (String) params[2];
            Board board = (Board) params[3];
            List<Position> moves = (List<Position>) params[4];
            UpdateData update = new UpdateData();
            update.status = -1;

            JsonPayload firstPayload = new JsonPayload();
            firstPayload.setU("");
            firstPayload.setR(2);
            JsonPayload secondPayload = new JsonPayload();
            secondPayload.setU("");
            secondPayload.setR(3);
            update.firstPayload = "";
            update.secondPayload = "";
            update.board = board;
            update.sessionKey = sessionKey;
            update.moves = moves;
            update.firstUserId = firstUserId;
            update.secondUserId = secondUserId;

            if (moves != null && moves.size() > 0) {
                update.status = 0;
            }

            // The generator is created lazily on the background thread and kept in the fragment
            // field, so later tasks reuse the same instance.
            if (moveGenerator == null) {
                moveGenerator = new MoveGenerator();
            }

            // defeat only when every cell of both groups passes the check
            boolean isDefeat = true;
            // The two byte values scanned depend on isWhite: 1 and then 3 when white, 4 and then
            // 12 otherwise. The second scan runs only when the first found no unblocked cell, and
            // if findCells returns no cells for both values isDefeat stays true.
            if (SessionManager.getInstance().isWhite()) {
                for (Position cell : moveGenerator.findCells(board, (byte) 1)) {
                    if (!moveGenerator.isBlocked(board, cell)) {
                        isDefeat = false;
                        break;
                    }
                }

                if (isDefeat) {
                    for (Position cell : moveGenerator.findCells(board, (byte) 3)) {
                        if (!moveGenerator.isBlocked(board, cell)) {
                            isDefeat = false;
                            break;
                        }
                    }
                }

            } else {
                for (Position cell : moveGenerator.findCells(board, (byte) 4)) {
                    if (!moveGenerator.isBlocked(board, cell)) {
                        isDefeat = false;
                        break;
                    }
                }

                if (isDefeat) {
                    for (Position cell : moveGenerator.findCells(board, (byte) 12)) {
                        if (!moveGenerator.isBlocked(board, cell)) {
                            isDefeat = false;
                            break;
                        }
                    }
                }
            }

            // Sets all four flags explicitly, so hasChanges is true here and the winner/loser
            // pairing is always firstLost with secondWon.
            if (isDefeat) {
                update.firstPayload = secondPayload.toJson();
                update.secondPayload = firstPayload.toJson();
                update.firstWon = false;
                update.firstLost = true;
                update.secondLost = false;
                update.secondWon = true;
                update.status = 2;
            }
            return update;
        }

        protected void deliverResult(UpdateData result) {
            super.onPostExecute(result);
            // Called on the main thread with the same object buildUpdate returned.
            callback.onResult(result);
        }

        @Override
        protected UpdateData doInBackground(Object... params) {
            return buildUpdate(params);
        }

        @Override
        protected void onPostExecute(UpdateData result) {
            deliverResult(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Carries one result from a task to updateSession or a callback; the flags default to false,
     * so a result with no defeat reports no changes.
     */
    class UpdateData {
        String firstPayload;
        String secondPayload;
        int status;
        String sessionKey;
        Board board;
        List<Position> moves;
        String firstUserId;
        String secondUserId;
        boolean firstWon = false;
        boolean secondWon = false;
        boolean firstLost = false;
        boolean secondLost = false;

        /**
         * Uses non-short-circuit OR over the four flags; true when any one is set, which is what
         * gates the counter and history writes.
         */
        boolean hasChanges() {
            return firstWon | secondWon | firstLost | secondLost;
        }
    }

    interface ResultCallback {
        void onResult(UpdateData data);
    }

    /**
     * Subclasses supply both addresses; the layout shelp must contain a WebView with id
     * helpwebview or the cast and calls below fail.
     */
    public static abstract class WebActivity extends Activity {

        WebView webView;

        public abstract String getFallbackUrl();

        public abstract String getHelpUrl();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.shelp);
            webView = (WebView) findViewById(R.id.helpwebview);
            webView.getSettings().setSupportZoom(true);
            webView.getSettings().setBuiltInZoomControls(true);
            webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
            webView.setScrollbarFadingEnabled(true);
            webView.getSettings().setLoadsImagesAutomatically(true);
            // Needed for JS support
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    // A load error on the help page switches to the fallback address; an error on
                    // the fallback itself is not loaded again.
                    if (!getFallbackUrl().equals(failingUrl)) {
                        webView.loadUrl(getFallbackUrl());
                    }
                }
            });
            // The help address is tried first; the fallback is loaded only through onReceivedError
            // above.
            webView.loadUrl(getHelpUrl());
        }
    }

    private ImageView opponentStatusImage;
    private ImageView partyStatusImage;
    private TextView opponentNameText;
    private TextView partyNameText;
    protected TextView header;
    private TextView opponentMoveTimeText;
    private TextView partyMoveTimeText;
    private Button whiteButton;
    private Button blackButton;
    private Button selectCpButton;
    private Button chatButton;
    private TextView opponentColorText;
    private TextView partyColorText;
    /**
     * Shared by every SessionUpdateTask run from this fragment; null until the first task needs
     * it.
     */
    private MoveGenerator moveGenerator;

    /**
     * Returns null, after logging the id, when the view is missing or is not of the requested
     * type, so each field set through it may be null and is checked before use.
     */
    private <T> T findView(int id, Class<T> type) {
        View view = activity.findViewById(id);
        if (view == null || !type.isInstance(view)) {
            Log.d("BaseFragment", "Could not get resource for object " + id);
            return null;
        }
        return type.cast(view);
    }

    /**
     * Converts each Position with pack; a null or empty list gives an empty list, so the /l path
     * is always written with a list value.
     */
    private List<String> packMoves(List<Position> moves) {
        List<String> result = new ArrayList<>();
        if (moves != null && moves.size() > 0) {
            for (Position move : moves) {
                result.add(move.pack());
            }
        }
        return result;
    }

    private void goToLogin() {
    }

    /**
     * Paths c, d, l and s are always written, b only when a board is present. When a match exists,
     * the current user is compared with match.getP().getI(): on a match firstPayload goes to p/m
     * and secondPayload to o/m, otherwise the two are swapped and o/d is set. With a null match
     * only the base session fields are written.
     */
    protected void updateSession(final UpdateData update) {
        SessionManager.getInstance().getMatch();

        Map<String, Object> updates = new HashMap<String, Object>();

        if (update.board != null) {
            updates.put("sessions/" + update.sessionKey + "/b", update.board.pack());
        }
        updates.put("sessions/" + update.sessionKey + "/c", update.secondUserId);
        updates.put("sessions/" + update.sessionKey + "/d", SessionManager.getInstance().getChatKey());
        updates.put("sessions/" + update.sessionKey + "/l", packMoves(update.moves));
        updates.put("sessions/" + update.sessionKey + "/s", update.status);

        Match match = SessionManager.getInstance().getMatch();
        if (match != null) {
            if (RouteUtils.isComputer(match.getC())) {
                // Written when RouteUtils.isComputer accepts match.getC(), independent of which
                // branch follows.
                updates.put("sessions/" + update.sessionKey + "/o/d", ServerValue.a);
            }
            SessionManager.getInstance().isWhite();
            if (match.getP() != null && match.getP().getI().equals(getUserId())) {
                updates.put("sessions/" + update.sessionKey + "/p/d", ServerValue.a);
                updates.put("sessions/" + update.sessionKey + "/p/m", update.firstPayload);
                updates.put("sessions/" + update.sessionKey + "/o/m", update.secondPayload);

                if (RouteUtils.isComputer(match.getC())) {
                    SessionManager.getInstance().isWhite();
                }
            } else {
                updates.put("sessions/" + update.sessionKey + "/o/d", ServerValue.a);
                updates.put("sessions/" + update.sessionKey + "/p/m", update.secondPayload);
                updates.put("sessions/" + update.sessionKey + "/o/m", update.firstPayload);
            }

        }

        // When task.b() is true the method logs success, may write counters, and returns; only the
        // other case reaches the failure log below.
        database.a(updates).a(new com.google.android.gms.e.c_2<Void>() {
            @Override
            public void a(com.google.android.gms.e.g<Void> task) {
                if (task.b()) {
                    Log.d("BaseFragment", "Session updated");
                    // Counters and history are written only when some win/loss flag is set and
                    // both users have distinct fbids, the second not the computer. This stops a user from being
                    // scored against themselves.
                    if (update.hasChanges()) {
                        final UserProfile firstUser = SessionManager.getInstance().getUserProfile();
                        final UserProfile secondUser = SessionManager.getInstance().getProfile();
                        if (firstUser != null && secondUser != null && firstUser.getFbid() != null && secondUser.getFbid() != null
                                && !firstUser.getFbid().equals(secondUser.getFbid()) && !RouteUtils.isComputer(secondUser.getFbid())) {
                            // The first account is loaded before the second; an onError from
                            // either load, or a null profile, ends the chain with nothing further
                            // written.
                            getAccount(firstUser.getFbid(), new BFragment.AccountCallback() {
                                @Override
                                public void onError(com.google.firebase.database.DatabaseError databaseError) {
                                }

                                @Override
                                public void onLoaded(UserProfile profile) {
                                    if (profile != null) {
                                        final UserProfile firstProfile = profile;
                                        getAccount(secondUser.getFbid(), new BFragment.AccountCallback() {
                                            @Override
                                            public void onError(com.google.firebase.database.DatabaseError databaseError) {
                                            }

                                            @Override
                                            public void onLoaded(UserProfile profile) {
                                                if (profile != null) {
                                                    // Counters come from the freshly loaded account
                                                    // profiles, not the cached SessionManager ones: a
                                                    // loaded tw of 4 for a winner is written as 5. Only
                                                    // the flags that are set produce entries.
                                                    Map<String, Object> allUpdates = new HashMap<String, Object>();
                                                    if (update.firstWon) {
                                                        allUpdates.put("accounts/" + firstUser.getFbid() + "/tw", firstProfile.getTw() + 1);
                                                    }
                                                    if (update.firstLost) {
                                                        allUpdates.put("accounts/" + firstUser.getFbid() + "/tl", firstProfile.getTl() + 1);
                                                    }
                                                    if (update.secondWon) {
                                                        allUpdates.put("accounts/" + secondUser.getFbid() + "/tw", profile.getTw() + 1);
                                                    }
                                                    if (update.secondLost) {
                                                        allUpdates.put("accounts/" + secondUser.getFbid() + "/tl", profile.getTl() + 1);
                                                    }
                                                    allUpdates.put("r", ServerValue.a);
                                                    // A history entry under this key is written only
                                                    // when the flags pair as win/loss for opposite
                                                    // sides; any other combination writes the counters
                                                    // and r alone.
                                                    String hid = database.a("h").a().e();
                                                    if (update.firstWon && update.secondLost) {
                                                        allUpdates.put("h/" + hid + "/w", firstProfile.getFbid());
                                                        allUpdates.put("h/" + hid + "/l", profile.getFbid());
                                                        allUpdates.put("h/" + hid + "/t", ServerValue.a);
                                                    } else if (update.firstLost && update.secondWon) {
                                                        allUpdates.put("h/" + hid + "/w", profile.getFbid());
                                                        allUpdates.put("h/" + hid + "/l", firstProfile.getFbid());
                                                        allUpdates.put("h/" + hid + "/t", ServerValue.a);
                                                    }
                                                    database.a(allUpdates).a(new com.google.android.gms.e.c_2<Void>() {
                                                        @Override
                                                        public void a(com.google.android.gms.e.g<Void> task) {
                                                            Log.d("BaseFragment", task.b() ? "Update profiles with w/l counters succeed" : "Failure in profiles with w/l counters update ");
                                                        }
                                                    });
                                                }
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    }
                    return;
                }
                Log.d("BaseFragment", "Failure in session update ");
            }
        });
    }

    /**
     * Does nothing unless l() is non-null, q() is true and the header view was bound.
     */
    public void setHeader(CharSequence text) {
        if (l() != null && q() && this.header != null) {
            this.header.setText(text);
        }
    }

    /**
     * The owner id is matched first against the party and then against the opponent; the matching
     * side's colour is stored with setWhite and the other side's id becomes the counterparty. If
     * neither matches, SessionManager is left unchanged, and the name colours below use whatever
     * isWhite already held.
     */
    public void updatePlayers(String owner, Match session) throws Exception {
        if (l() != null && q()) {
            Player party = session.getP();
            Player opp = session.getO();
            if (!(SessionManager.getInstance().getProfile() == null || SessionManager.getInstance().getProfile().getUserid() == null || this.opponentNameText == null)) {
                this.opponentNameText.setText(SessionManager.getInstance().getProfile().getUserid());
            }
            if (party.getI().equals(owner)) {
                if (this.opponentColorText != null) {
                    this.opponentColorText.setText(opp.isC() ? a(R.string.colorwhite) : a(R.string.colorblack));
                    this.opponentColorText.setTextColor(opp.isC() ? m().getColor(R.color.white) : m().getColor(R.color.black));
                }
                if (this.partyColorText != null) {
                    this.partyColorText.setText(party.isC() ? a(R.string.colorwhite) : a(R.string.colorblack));
                    this.partyColorText.setTextColor(party.isC() ? m().getColor(R.color.white) : m().getColor(R.color.black));
                }
                // setWhite must run before the name texts are coloured below, since they read
                // isWhite.
                SessionManager.getInstance().setWhite(party.isC());
                SessionManager.getInstance().setCounterpartyId(opp.getI());
            } else if (opp.getI().equals(owner)) {
                if (this.opponentColorText != null) {
                    this.opponentColorText.setText(party.isC() ? a(R.string.colorwhite) : a(R.string.colorblack));
                    this.opponentColorText.setTextColor(party.isC() ? m().getColor(R.color.white) : m().getColor(R.color.black));
                }
                if (this.partyColorText != null) {
                    this.partyColorText.setText(opp.isC() ? a(R.string.colorwhite) : a(R.string.colorblack));
                    this.partyColorText.setTextColor(opp.isC() ? m().getColor(R.color.white) : m().getColor(R.color.black));
                }
                SessionManager.getInstance().setWhite(opp.isC());
                SessionManager.getInstance().setCounterpartyId(party.getI());
            }
            if (!(SessionManager.getInstance().getUserProfile() == null || SessionManager.getInstance().getUserProfile().getUserid() == null || this.partyNameText == null)) {
                this.partyNameText.setText(SessionManager.getInstance().getUserProfile().getUserid());
                // The party name takes the white colour when isWhite is true, and the opponent
                // name below takes the opposite colour.
                this.partyNameText.setTextColor(SessionManager.getInstance().isWhite() ? m().getColor(R.color.white) : m().getColor(R.color.black));
            }
            if (!(SessionManager.getInstance().getProfile() == null || SessionManager.getInstance().getProfile().getUserid() == null || this.opponentNameText == null)) {
                this.opponentNameText.setText(SessionManager.getInstance().getProfile().getUserid());
                this.opponentNameText.setTextColor(!SessionManager.getInstance().isWhite() ? m().getColor(R.color.white) : m().getColor(R.color.black));
            }
        }
    }

    /**
     * Same guard as setHeader; the party time is coloured by isWhite and the opponent time by its
     * opposite, so the two are always in different colours.
     */
    public void setMoveTimeTexts(String current, String opp) {
        if (l() != null && q()) {
            if (this.partyMoveTimeText != null) {
                this.partyMoveTimeText.setText(current);
                this.partyMoveTimeText.setTextColor(SessionManager.getInstance().isWhite() ? m().getColor(R.color.white) : m().getColor(R.color.black));
            }
            if (this.opponentMoveTimeText != null) {
                this.opponentMoveTimeText.setText(opp);
                this.opponentMoveTimeText.setTextColor(!SessionManager.getInstance().isWhite() ? m().getColor(R.color.white) : m().getColor(R.color.black));
            }
        }
    }

    /**
     * A null board starts no task, so no session write happens for that call.
     */
    protected void checkDefeatAsync(String sessionKey, String firstUserId, String secondUserId, final Board board, List<Position> moves) {
        if (board != null) {
            new DefeatCheckTask().execute(sessionKey, firstUserId, secondUserId, board, moves);
        }
    }

    /**
     * Green when online, red when offline; the opponent icon uses the same pair plus blue from
     * setOpponentComputer.
     */
    public void setPartyOnline(boolean isOnline) {
        if (l() != null && q() && this.partyStatusImage != null) {
            if (isOnline) {
                this.partyStatusImage.setImageResource(R.drawable.online_status_green);
            } else {
                this.partyStatusImage.setImageResource(R.drawable.online_status_red);
            }
        }
    }

    public void setOpponentComputer() {
        if (l() != null && q() && this.opponentStatusImage != null) {
            this.opponentStatusImage.setImageResource(R.drawable.online_status_blue);
        }
    }

    public void setOpponentOnline(boolean isOnline) {
        if (l() != null && q() && this.opponentStatusImage != null) {
            if (isOnline) {
                this.opponentStatusImage.setImageResource(R.drawable.online_status_green);
            } else {
                this.opponentStatusImage.setImageResource(R.drawable.online_status_red);
            }
        }
    }

    /**
     * The user is cached from auth.a() on first use; if it is still null the message is silently
     * dropped. On a successful task.b() the send is logged, otherwise task.e() is passed to
     * showError.
     */
    public void sendChatMessage(String msg) {
        this.user = this.user == null ? this.auth.a() : this.user;
        if (this.user != null) {
            ChatMessage chatMessage = new ChatMessage();
            chatMessage.setI(getUserId());
            chatMessage.setM(msg);
            // The same ServerValue.a used for the session and history time fields is set through
            // setT here.
            chatMessage.setT(ServerValue.a);
            this.database.a("c").a(SessionManager.getInstance().getChatKey()).a().a(chatMessage).a(new com.google.android.gms.e.c_2<Void>() {
                @Override
                public void a(com.google.android.gms.e.g<Void> task) {
                    if (task.b()) {
                        Log.d("BaseFragment", "sendIMessage " + BaseFragment.this.user.a() + " done");
                    } else {
                        BaseFragment.this.showError(task.e());
                    }
                }
            });
        }
    }

    @Override
    public void d(Bundle bundle) {
        // The superclass call comes first so that activity is available to findView.
        super.d(bundle);
        this.opponentStatusImage = findView(R.id.onlinestatusopponent, ImageView.class);
        this.opponentNameText = findView(R.id.boardopponentusername, TextView.class);
        this.opponentMoveTimeText = findView(R.id.boardopponentimeofmove, TextView.class);
        this.opponentColorText = findView(R.id.boardopponentcolor, TextView.class);

        this.partyNameText = findView(R.id.boardusernameparty, TextView.class);
        this.partyMoveTimeText = findView(R.id.boardusernamepartytimeofmove, TextView.class);
        this.partyColorText = findView(R.id.boardcolorparty, TextView.class);

        this.whiteButton = findView(R.id.boardbuttonwhite, Button.class);
        this.blackButton = findView(R.id.boardbuttonblack, Button.class);
        this.selectCpButton = findView(R.id.boardbuttonselectcp, Button.class);
        this.chatButton = findView(R.id.boardbuttonchat, Button.class);

        this.partyStatusImage = findView(R.id.onlinestatusparty, ImageView.class);
        this.header = findView(R.id.boardheader, TextView.class);
        if (this.header != null) {
            // The initial board message is shown until setHeader replaces it.
            this.header.setText(d(R.string.initialmessageonboard));
        }

        // Each button handler casts l() to BoardActivity, so a host activity of any other type
        // fails with ClassCastException on click.
        if (this.whiteButton != null) {
            this.whiteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((BoardActivity) BaseFragment.this.l()).chooseColor(true);
                }
            });
        }
        if (this.blackButton != null) {
            this.blackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((BoardActivity) BaseFragment.this.l()).chooseColor(false);
                }
            });
        }
        if (this.selectCpButton != null) {
            this.selectCpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((BoardActivity) BaseFragment.this.l()).leaveBoard();
                }
            });
        }
        if (this.chatButton != null) {
            this.chatButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((BoardActivity) BaseFragment.this.l()).openChat();
                }
            });
        }
        // The chat button is shown or hidden from isChatEnabled once, at binding time; later
        // changes to that setting do not update it here.
        if (SessionManager.getInstance().isChatEnabled()) {
            if (this.chatButton != null) {
                this.chatButton.setVisibility(View.VISIBLE);
            }
        } else if (this.chatButton != null) {
            this.chatButton.setVisibility(View.GONE);
        }
        goToLogin();
    }
}

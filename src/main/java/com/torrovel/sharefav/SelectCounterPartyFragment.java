/*
 * Drives the screen where the user picks someone to play. It lists users who are looking, restores
 * saved games, starts a game against the computer and posts a message through postTweet. onResume
 * calls startWatching and onPause calls stopWatching, which pair up the inherited matching,
 * counterparty checking, connection watching and session monitoring. Any session snapshot carrying
 * a non-empty key goes through openBoardFromSnapshot, which opens BoardActivity at most once per
 * onActivityCreated and finishes the host. restoreBoard hands a RestoreBoardListener to the
 * database, and that listener calls showSavedSessions once its count is done.
 */
package com.torrovel.sharefav;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog.Builder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.google.android.gms.e.c_2;
import com.google.android.gms.e.g;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.torrovel.sharefav.adapter.LookingUserAdapter;
import com.torrovel.sharefav.adapter.SavedSessionAdapter;
import com.torrovel.sharefav.session.SessionManager;
import com.torrovel.sharefav.model.JsonPayload;
import com.torrovel.sharefav.model.LookingRecord;
import com.torrovel.sharefav.model.PushTimes;
import com.torrovel.sharefav.model.SavedSession;
import com.torrovel.sharefav.model.UserProfile;
import com.torrovel.sharefav.utilities.ExecutorConfig;
import com.pww.androidconnect.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SelectCounterPartyFragment extends BFragment {

    private AdView adView;
    /**
     * Set in onViewCreated. A null or finishing host skips the finish in openBoardFromSnapshot and
     * keeps both saved-session dialogs from showing.
     */
    private SelectCounterParty hostActivity;
    private LookingUserAdapter adapter;
    /**
     * Null after onActivityCreated; afterwards it holds whatever watchConnection or
     * unwatchConnection last returned.
     */
    private ValueEventListener connectionListener;
    private Button notifyButton;
    private Button playWithAndroidButton;
    /**
     * Keeps openBoardFromSnapshot from starting BoardActivity twice, since both the continuous
     * monitor and the one-shot check in onSignedIn feed it.
     */
    private boolean sessionStarted;

    /**
     * A record whose S value is null or empty is ignored. Example: a first snapshot with S "k1"
     * starts BoardActivity with extra skey "k1" and sets sessionStarted; a later snapshot with a
     * non-empty key starts nothing and only finishes the host if it is still running.
     */
    private void openBoardFromSnapshot(DataSnapshot statusSnapshot) {
        LookingRecord record = statusSnapshot.getValue(LookingRecord.class);

        if ((record != null) && (record.getS() != null) && !record.getS().isEmpty()) {

            if (!sessionStarted) {
                Intent intent = new Intent(hostActivity, BoardActivity.class);
                intent.putExtra("skey", record.getS());
                SessionManager.getInstance().setGameKey(null);
                startActivity(intent);
                sessionStarted = true;
            }

            if ((hostActivity != null) && !hostActivity.isFinishing()) {
                hostActivity.finish();
            }

        }
    }

    /**
     * Called from RestoreBoardListener when its pending count reaches zero. A non-empty list
     * becomes a selectable dialog, and an empty one gets a message dialog with only an OK button.
     * Either dialog is stored in alertDialog and shown only while the host is present and not
     * finishing.
     */
    void showSavedSessions(final ArrayList<SavedSession> sessions) {
        if (sessions.size() > 0) {
            // The adapter's own selection listener and the dialog's item click further down run
            // the same steps, so a pick through either path selects the same session.
            SavedSessionAdapter sessionlist = new SavedSessionAdapter(activity, sessions, new SavedSessionAdapter.SelectionListener() {
                @Override
                public void onSelected(int pos) {
                    Log.d("SelectCPFragment", " SavedSessionAdapter selected counterparty = " + pos);
                    // pos indexes the same list the adapter was built from, so order matches what
                    // the user sees.
                    final SavedSession thissession = sessions.get(pos);
                    selectSession(thissession.getSessionid(), new ActionCallback() {
                        @Override
                        public void onContinue() {
                            SessionManager.getInstance().setGameKey(thissession.getCpid());
                        }
                    });
                }
            });
            Builder builder = new Builder(activity, R.style.CheckersClubDialogStyle);
            builder.a(true);
            builder.a(getString(R.string.selectsavedsession));
            builder.a(sessionlist, -1, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    Log.d("SelectCPFragment", "builder SavedSessionAdapter selected counterparty = " + id);
                    // The clicked item index is used directly as a position in sessions, relying
                    // on the adapter showing the list in order.
                    final SavedSession thissession = sessions.get(id);
                    selectSession(thissession.getSessionid(), new ActionCallback() {
                        @Override
                        public void onContinue() {
                            SessionManager.getInstance().setGameKey(thissession.getCpid());
                        }
                    });
                }
            }).a(true).b(getString(R.string.canceltext), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            alertDialog = builder.b();
            if ((hostActivity != null) && !hostActivity.isFinishing()) {
                alertDialog.show();
            }
        } else {
            Builder builder = new Builder(activity, R.style.CheckersClubDialogStyle);
            builder.a(true).b(getString(R.string.nosavedsessionsfound));
            builder.a(getString(R.string.OK), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            alertDialog = builder.b();
            if ((hostActivity != null) && !hostActivity.isFinishing()) {
                alertDialog.show();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.selectcounterparty, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        hostActivity = (SelectCounterParty) getActivity();
    }

    /**
     * Returns the looking-user adapter created in onActivityCreated.
     * It is null until then.
     */
    public LookingUserAdapter getAdapter() {
        return adapter;
    }

    /**
     * Called from onResume. It starts matching, then starts the adapter and online checking, and
     * watches the user's session so a session key opens the board. stopWatching undoes this in
     * onPause.
     */
    public void startWatching() {
        startMatching(new MatchCallback() {
            @Override
            public void onMatch() {
                SelectCounterPartyFragment.this.getAdapter().start();
                // The returned listener is kept so stopWatching can hand it back to
                // unwatchConnection.
                connectionListener = watchConnection(connectionListener, new SessionCallback() {
                    @Override
                    public void onOnline() {
                        Log.d("SelectCPFragment", "SelectCP online checking");
                        onWatchedOnline();
                    }

                    @Override
                    public void onOffline() {
                        Log.d("SelectCPFragment", "SelectCP offline");
                    }
                });
            }
        });
        // Neither counterparty outcome triggers anything on this screen.
        startCounterPartyChecking(new CounterPartyCallback() {
            @Override
            public void onNone() {

            }

            @Override
            public void onFound(String counterPartyId) {

            }
        });
        monitorUserSession(new SnapshotHandler() {
            @Override
            public void onSnapshot(DataSnapshot dataSnapshot) {
                openBoardFromSnapshot(dataSnapshot);
            }
        });
    }

    /**
     * Counterpart of startWatching, called from onPause. The adapter stops listening only when
     * stopLooking succeeds.
     */
    public void stopWatching() {
        stopLooking(new WaitCallback() {
            @Override
            public void onSuccess() {
                SelectCounterPartyFragment.this.getAdapter().stopListening();
            }

            @Override
            public void onFailure() {

            }
        });
        stopCounterPartyChecking();
        stopUserSessionMonitor();
        // The field takes whatever unwatchConnection returns. The next startWatching passes that
        // value to watchConnection.
        connectionListener = unwatchConnection(connectionListener);
    }

    public void restoreBoard() {

        // The cached user is kept if present; otherwise auth.a() is asked, and a null result skips
        // the restore.
        user = (user == null) ? auth.a() : user;
        if (user != null) {
            database.a("sessions").a(true);
            // A new listener on each call gives every restore its own empty list and count, so an
            // earlier restore cannot add entries to this dialog.
            database.a("sessions").b(new RestoreBoardListener(this));
        }
    }

    /**
     * Stops the counterparty check and session monitor first, then runs the chain on path
     * du/<userId>/<user.a()>, so user must already be set. The callback given to that chain calls
     * stopLooking without looking at the task it receives, so stopLooking runs whatever that
     * task's outcome.
     */
    public void clearUserData() {
        stopCounterPartyChecking();
        stopUserSessionMonitor();
        FirebaseDatabase.a().a("du/" + getUserId() + "/" + user.a()).b().a(new c_2<Void>() {
            @Override
            public void a(g<Void> task) {
                stopLooking(new WaitCallback() {
                    @Override
                    public void onSuccess() {
                        getAdapter().stopListening();
                    }

                    @Override
                    public void onFailure() {
                        // If stopLooking fails, the screen is left through navigateBack instead of
                        // stopping the adapter.
                        navigateBack();
                    }
                });
            }
        });
    }

    /**
     * Does nothing without a user profile in SessionManager. Otherwise it switches SessionManager
     * to a computer game: key and type both become "r" and the profile becomes a computer
     * UserProfile. That profile's fbid goes to createSession with a payload whose U is empty and R
     * is 0.
     */
    public void startAndroidGame() {
        if (SessionManager.getInstance().getUserProfile() != null) {
            SessionManager.getInstance().setGameKey("r");
            SessionManager.getInstance().setProfile(new UserProfile(true, getContext()));
            SessionManager.getInstance().setGameType("r");
            String fbid = SessionManager.getInstance().getProfile().getFbid();
            JsonPayload jsonPayload = new JsonPayload();
            jsonPayload.setU("");
            jsonPayload.setR(0);
            createSession(getUserId(), "r", fbid, jsonPayload.toJson(), true, SessionManager.getInstance().getGameKey(), null, new ErrorCallback() {
                @Override
                public void onError(String errorMsg) {
                    // Clearing the profile on error means the next attempt builds a fresh one; key
                    // and type are rewritten on every call anyway.
                    SessionManager.getInstance().setProfile(null);
                }
            });
        }
    }

    /**
     * On sign-in, runs one-shot versions of startWatching's counterparty and session checks, so an
     * existing session key opens the board immediately.
     */
    @Override
    public void onSignedIn() {

        checkCounterPartyOnce(new CounterPartyCallback() {
            @Override
            public void onNone() {

            }

            @Override
            public void onFound(String counterPartyId) {

            }
        });

        monitorUserSessionOnce(new SnapshotHandler() {
            @Override
            public void onSnapshot(DataSnapshot dataSnapshot) {
                openBoardFromSnapshot(dataSnapshot);
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        connectionListener = null;
        // Reset so that the next session key after a re-creation can open the board again.
        sessionStarted = false;
        RecyclerView recyclerView = (RecyclerView) getActivity().findViewById(R.id.matchselect);
        recyclerView.setVisibility(View.GONE);
        TextView textView = (TextView) getActivity().findViewById(R.id.nobodyinclubmessage);
        notifyButton = (Button) getActivity().findViewById(R.id.notifyclubmembers);
        notifyButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // As in startAndroidGame, nothing is sent while no account is set.
                if (SessionManager.getInstance().getUserProfile() == null) {
                    return;
                }
                String userid = SessionManager.getInstance().getUserProfile().getUserid();
                // At most three characters of the user id are shown, followed by "...": "abcdef"
                // gives "abc..." and "ab" gives "ab...". Math.min keeps substring in range for
                // short ids.
                final String tweetMessage = getString(R.string.tweetnotification) + " " + userid.substring(0, Math.min(3, userid.length())) + "...";
                final String yournotificationsend = getString(R.string.yournotificationsend);
                // The confirmation dialog appears only from postTweet's onConfirm; cancelling
                // shows nothing further.
                postTweet(tweetMessage, new RewardDialogCallback() {
                    @Override
                    public void onConfirm() {
                        showMessageDialog(yournotificationsend, false, new RewardDialogCallback() {
                            @Override
                            public void onConfirm() {

                            }

                            @Override
                            public void onCancel() {

                            }
                        });
                    }

                    @Override
                    public void onCancel() {

                    }
                });
                // This database part runs in the same click whichever postTweet callback fires. It
                // writes ServerValue.a under p/<userId>/c and then reads back the p/<userId> node.
                user = (user == null) ? auth.a() : user;
                if (user != null) {
                    Map taskData = new HashMap();
                    taskData.put("p/" + getUserId() + "/c", ServerValue.a);
                    database.a(taskData).a(new c_2<Void>() {
                        @Override
                        public void a(g<Void> task) {
                            // The p/<userId> node is read only when task.b() is true.
                            if (task.b()) {
                                database.a("p").a(getUserId()).b(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(DataSnapshot dataSnapshot) {
                                        Log.d("SelectCPFragment", "onAuthSuccess onDataChange = " + dataSnapshot.toString());
                                        // A snapshot whose b() is zero, or one that maps to no
                                        // PushTimes, ends the chain here.
                                        if ((dataSnapshot != null) && (dataSnapshot.b() > 0)) {
                                            PushTimes pushTimes = dataSnapshot.getValue(PushTimes.class);
                                            if (pushTimes != null) {
                                                // Example: servertime 90000 and pushtime 30000 give
                                                // a delta of 60000. Only a delta strictly above
                                                // ExecutorConfig.pushThresholdMillis leads to the
                                                // FirebaseMessaging call on pushTopic and to writing
                                                // ServerValue.a under p/<userId>/l.
                                                Long pushTimeDelta = pushTimes.getServertime() - pushTimes.getPushtime();
                                                if (pushTimeDelta > ExecutorConfig.pushThresholdMillis) {
                                                    FirebaseMessaging.a().a(ExecutorConfig.pushTopic)
                                                            .a(new c_2<Void>() {
                                                                @Override
                                                                public void a(g<Void> task) {
                                                                }
                                                            });
                                                    Map taskData = new HashMap();
                                                    taskData.put("p/" + getUserId() + "/l", ServerValue.a);
                                                    database.a(taskData).a(new c_2<Void>() {
                                                        @Override
                                                        public void a(g<Void> task) {
                                                        }
                                                    });
                                                }
                                            }
                                        }
                                    }

                                    @Override
                                    public void onCancelled(DatabaseError databaseError) {

                                    }
                                });
                            }
                        }
                    });
                }
            }
        });

        playWithAndroidButton = (Button) getActivity().findViewById(R.id.playwithandroidbutton);
        playWithAndroidButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                startAndroidGame();
            }
        });

        textView.setVisibility(View.VISIBLE);
        notifyButton.setVisibility(View.VISIBLE);
        playWithAndroidButton.setVisibility(View.VISIBLE);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter receives the recycler, the message text and both buttons along with the user
        // id, after all of them have been set visible or hidden above.
        adapter = new LookingUserAdapter((SelectCounterParty) getActivity(), recyclerView, getUserId(), textView, notifyButton,playWithAndroidButton);
        recyclerView.setAdapter(adapter);

        // The looking screen starts with restoring off and no game profile; startAndroidGame sets
        // a new profile when it is used.
        SessionManager.getInstance().setRestoring(false);
        SessionManager.getInstance().setProfile(null);

        adView = new AdView(getContext(), "YOUR_FACEBOOK_PLACEMENT_ID", AdSize.c);

        LinearLayout adContainer = (LinearLayout) getActivity().findViewById(R.id.adView);
        adContainer.addView(adView);
        adView.a();
    }

    @Override
    public void onResume() {
        super.onResume();
        startWatching();
    }

    @Override
    public void onPause() {
        super.onPause();
        // onPause undoes what onResume started through startWatching. The adapter is reset first.
        adapter.reset();
        stopWatching();
    }
}

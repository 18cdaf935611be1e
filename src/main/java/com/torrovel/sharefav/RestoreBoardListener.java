/*
 * Collects the user's saved games that are not in state 3 from one database snapshot and shows
 * them in a dialog. processSnapshot sets pendingCount. Each child then either counts down at once
 * or becomes a SavedSession. Sessions against the computer are added immediately; the others wait
 * for an account lookup whose callback calls addSession. countDown hands the shared sessions list
 * to fragment.showSavedSessions when pendingCount reaches zero, so the dialog waits for the last
 * lookup to return.
 */
package com.torrovel.sharefav;

import android.content.Intent;
import android.util.Log;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.torrovel.sharefav.model.Match;
import com.torrovel.sharefav.model.SavedSession;
import com.torrovel.sharefav.model.UserProfile;
import com.torrovel.sharefav.utilities.RouteUtils;

import java.util.ArrayList;
import java.util.List;

class RestoreBoardListener implements ValueEventListener {
    final SelectCounterPartyFragment fragment;
    /**
     * Shared by every callback of one restore, and each shown caller of addSession passes this
     * same list back in.
     */
    final ArrayList<SavedSession> sessions;
    /**
     * Outstanding children, set in processSnapshot and lowered by countDown. Example: three
     * children, one against the computer, one not involving the user and one needing a lookup, go
     * 3, 2, 1, and reach 0 when the lookup returns, which shows the dialog.
     */
    long pendingCount;


    RestoreBoardListener(SelectCounterPartyFragment fragment) {
        this.fragment = fragment;
        this.sessions = new ArrayList<>();
    }

    // Shows the dialog once every child of the snapshot has been handled.
    private void countDown() {
        pendingCount -= 1;
        if (pendingCount <= 0) {
            fragment.showSavedSessions(sessions);
        }
    }

    /**
     * A null otherProfile leaves the session's own profile untouched. The count drops only after
     * the session is in the list, so the dialog never misses the last one.
     */
    final void addSession(List<SavedSession> sessions, SavedSession savedSession, UserProfile otherProfile) {
        if (otherProfile != null) {
            savedSession.setCprofile(otherProfile);
        }
        synchronized (sessions) {
            sessions.add(savedSession);
        }
        countDown();
    }

    private void processSnapshot(DataSnapshot dataSnapshot) {
        pendingCount = dataSnapshot.b();
        // No saved games at all: nothing will count down.
        if (pendingCount == 0) {
            fragment.showSavedSessions(sessions);
        }
        for (DataSnapshot onesnapshot : dataSnapshot.e()) {
            Match session = onesnapshot.getValue(Match.class);
            if (session != null) {
                // The user is on the P side when S is not 3 and P matches on both I (the user id)
                // and E (fragment.user.a()); the counterparty is then the O side.
                if (!(session.getS() == 3) && (session.getP().getI() != null) && session.getP().getI().equals(fragment.getUserId()) && (session.getP().getE() != null) && session.getP().getE().equals(fragment.user.a())) {

                    final SavedSession savedSession = new SavedSession();
                    savedSession.setSessionid(onesnapshot.d());
                    savedSession.setTimeinmillisec(session.getP().getD());
                    savedSession.setCpid(session.getP().getI());
                    // A computer opponent needs no lookup, so this session is added and counted
                    // down within the same loop pass.
                    if (RouteUtils.isComputer(session.getO().getI())) {
                        addSession(sessions,savedSession, new UserProfile(true, fragment.getContext()));
                    } else {
                        fragment.getAccount(session.getO().getE(), new SessionProfileCallback(this, savedSession));
                    }

                } else if (!(session.getS() == 3) && (session.getO().getI() != null) && session.getO().getI().equals(fragment.getUserId()) && (session.getO().getE() != null) && session.getO().getE().equals(fragment.user.a())) {

                    // Mirror of the branch above with the user on the O side: time and cpid come
                    // from O, and the opponent profile comes from P.
                    final SavedSession savedSession = new SavedSession();
                    savedSession.setSessionid(onesnapshot.d());
                    savedSession.setTimeinmillisec(session.getO().getD());
                    savedSession.setCpid(session.getO().getI());
                    if (RouteUtils.isComputer(session.getP().getI())) {
                        addSession(sessions,savedSession, new UserProfile(true, fragment.getContext()));
                    } else {
                        fragment.getAccount(session.getP().getE(), new OpponentProfileCallback(this, savedSession));
                    }

                } else {
                    // Matches that do not involve this user still use up one pending slot.
                    countDown();
                }
            }
        }
    }

    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {
        Log.d("SelectCPFragment", "Restore Board  = " + dataSnapshot.toString());
        pendingCount = 0;
        if (dataSnapshot != null) {
            processSnapshot(dataSnapshot);
        }
    }

    @Override
    public void onCancelled(DatabaseError databaseError) {
        Log.d("SelectCPFragment", "Restore Board onCancelled = " + databaseError.b());
        // A cancelled read sends the user back to StartActivity and shows no dialog.
        fragment.startActivity(new Intent(fragment.activity, StartActivity.class));
    }
}

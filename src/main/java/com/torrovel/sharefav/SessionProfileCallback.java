/*
 * Used by RestoreBoardListener when the user is on a match's P side. The profile loaded for the O
 * side's E value goes with the pending saved session to addSession, which stores the session and
 * counts down.
 */
package com.torrovel.sharefav;

import com.google.firebase.database.DatabaseError;
import com.torrovel.sharefav.model.SavedSession;
import com.torrovel.sharefav.model.UserProfile;

class SessionProfileCallback implements BFragment.AccountCallback {
    final RestoreBoardListener listener;
    final SavedSession session;

    SessionProfileCallback(RestoreBoardListener listener, SavedSession session) {
        this.listener = listener;
        this.session = session;
    }

    @Override
    public void onError(DatabaseError databaseError) {

    }

    @Override
    public void onLoaded(UserProfile otherProfile) {
        listener.addSession(listener.sessions,session, otherProfile);
    }
}

/*
 * Passes the profile loaded for a saved game's P side E value, used when the user is on the O
 * side, to RestoreBoardListener.addSession with the saved session it was made for, so that session
 * is stored and counted down.
 */
package com.torrovel.sharefav;

import com.google.firebase.database.DatabaseError;
import com.torrovel.sharefav.model.SavedSession;
import com.torrovel.sharefav.model.UserProfile;

class OpponentProfileCallback implements BFragment.AccountCallback {
    final RestoreBoardListener listener;
    final SavedSession session;

    OpponentProfileCallback(RestoreBoardListener listener, SavedSession session) {
        this.listener = listener;
        this.session = session;
    }

    @Override
    public void onError(DatabaseError databaseError) {

    }

    @Override
    public void onLoaded(UserProfile otherProfile) {
        listener.addSession(listener.sessions, session, otherProfile);
    }
}

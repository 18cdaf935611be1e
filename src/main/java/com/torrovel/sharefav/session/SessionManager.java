/*
 * Keeps one process-wide object, reached through getInstance, so every screen that reads or writes
 * the current game sees the same fields. Values are plain references set by callers. Nothing here
 * loads from or saves to the database; getDatabase only hands out a reference.
 */
package com.torrovel.sharefav.session;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.torrovel.sharefav.model.Match;
import com.torrovel.sharefav.model.SavedSession;
import com.torrovel.sharefav.model.UserProfile;

import java.util.List;

/**
 * State shared by the screens of one process: the signed-in user's profile and device id, and the
 * current game (match, chat key, counterparty and colour). A value that nothing reads is not kept
 * (its setter is empty); one that nothing sets has its default value.
 */
public class SessionManager {

    private static SessionManager instance;

    private UserProfile userProfile;
    private UserProfile profile;
    private String userId;
    private String counterpartyId;
    private String gameKey;
    private String chatKey;
    private String lookingKey;
    private Match match;
    /**
     * Defaults to false until setWhite(true) is called, so ComputerGameTest.tap flips its touch
     * coordinates for the board turned for black.
     */
    private boolean white;
    private CharSequence lastMessage;
    /**
     * Starts at 0, and only setMessageCount changes it.
     */
    private int messageCount;

    /**
     * Synchronized, so two threads asking at the same time cannot each create an instance; every
     * later call returns the same object.
     */
    public static synchronized SessionManager getInstance() {
        if (instance == null) {
            instance = new SessionManager();
        }
        return instance;
    }

    public DatabaseReference getDatabase() {
        // Fetches the reference on every call; nothing is cached in this class.
        return FirebaseDatabase.a().getReference();
    }

    // The signed-in user's own account.
    public UserProfile getUserProfile() {
        return userProfile;
    }

    public void setUserProfile(UserProfile userProfile) {
        this.userProfile = userProfile;
    }

    // The counterparty's account (the computer's profile in a game with the computer).
    public UserProfile getProfile() {
        return profile;
    }

    public void setProfile(UserProfile profile) {
        this.profile = profile;
    }

    // This device's id, the sender id of its chat messages.
    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getCounterpartyId() {
        return counterpartyId;
    }

    public void setCounterpartyId(String counterpartyId) {
        this.counterpartyId = counterpartyId;
    }

    public String getGameKey() {
        return gameKey;
    }

    public void setGameKey(String gameKey) {
        this.gameKey = gameKey;
    }

    public void setGameType(String gameType) {
    }

    public String getChatKey() {
        return chatKey;
    }

    public void setChatKey(String chatKey) {
        this.chatKey = chatKey;
    }

    public String getLookingKey() {
        return lookingKey;
    }

    public void setLookingKey(String lookingKey) {
        this.lookingKey = lookingKey;
    }

    public Match getMatch() {
        return match;
    }

    /**
     * Stores the caller's object, not a copy, so later changes to it or to its lists show through
     * getMatch. Match.clone gives a separate object, but that copy still shares its lists and
     * players with the original.
     */
    public void setMatch(Match match) {
        this.match = match;
    }

    // True when the local player has the white pieces; the board is then drawn unrotated.
    public boolean isWhite() {
        return white;
    }

    public void setWhite(boolean white) {
        this.white = white;
    }

    public void setRestoring(boolean restoring) {
    }

    public void setOnline(boolean online) {
    }

    public void setCounterpartyOnline(boolean counterpartyOnline) {
    }

    public boolean isChatEnabled() {
        return false;
    }

    public List<SavedSession> getSavedSessions() {
        return null;
    }

    public CharSequence getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(CharSequence lastMessage) {
        // Stores the sequence as given; if a mutable CharSequence is changed later, getLastMessage
        // returns the changed text.
        this.lastMessage = lastMessage;
    }

    public int getMessageCount() {
        return messageCount;
    }

    public void setMessageCount(int messageCount) {
        this.messageCount = messageCount;
    }

    public int getRewardAmount() {
        return 0;
    }

    public boolean isTimeLimitEnabled() {
        return false;
    }

    public boolean isTimeLimitActive() {
        return false;
    }

    public void setTimeCheckPending(boolean timeCheckPending) {
    }

    public long getTimeLimitStart() {
        return 0;
    }

    public long getTimeLimitHours() {
        return 0;
    }

    // Seconds a move may take.
    public long getMoveTimeLimit() {
        return 0;
    }
}

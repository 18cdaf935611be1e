/*
 * Plain mutable bean with no logic: a session key, a time in milliseconds, and cpid with the
 * UserProfile kept alongside it. SessionManager.getSavedSessions is typed as a list of these.
 */
package com.torrovel.sharefav.model;

// A game of this user that can be restored.
public class SavedSession {
    private String sessionid;
    private long timeinmillisec;
    private String cpid;
    private UserProfile cprofile;

    public String getSessionid() {
        return sessionid;
    }

    public void setSessionid(String sessionid) {
        this.sessionid = sessionid;
    }

    public long getTimeinmillisec() {
        return timeinmillisec;
    }

    public void setTimeinmillisec(long timeinmillisec) {
        this.timeinmillisec = timeinmillisec;
    }

    public String getCpid() {
        return cpid;
    }

    public void setCpid(String cpid) {
        this.cpid = cpid;
    }

    public UserProfile getCprofile() {
        return cprofile;
    }

    public void setCprofile(UserProfile cprofile) {
        // Keeps the reference it is given, so later changes to that profile show here.
        this.cprofile = cprofile;
    }
}

/*
 * Holds a member's account and converts it to and from JSON with Gson. Gson maps JSON keys to the
 * field names, so renaming a field changes the stored JSON. The second constructor builds the
 * computer's profile, whose fbid "r" is the id RouteUtils.isComputer tests for.
 */
package com.torrovel.sharefav.model;

import android.content.Context;

import com.google.gson.Gson;
import com.pww.androidconnect.R;

// A member's account at accounts/<fbid>.
public class UserProfile {
    private String userid; // display name
    private boolean tc; // terms accepted
    private int rm; // sign-in method: 1 email, 2 Google, 3 Facebook, 4 Twitter
    private String fbid;
    private String e; // email
    private String photourl;
    private int r; // rating
    private long tw; // games won
    private long tl; // games lost
    private boolean w; // prefers white
    /**
     * Boxed, so it can be null, while the other numbers default to 0.
     */
    private Long registrationDate;

    public UserProfile() {
    }

    // the computer player ("r")
    public UserProfile(boolean computer, Context context) {
        // With false nothing is set, which gives the same all-default profile as the no-argument
        // constructor.
        if (computer) {
            userid = context.getString(R.string.androidplayer);
            fbid = "r";
        }
    }

    public static UserProfile fromJson(String json) {
        // Each call builds a new Gson. Keys missing from the JSON keep the defaults the
        // no-argument constructor leaves, for example rm 0 and registrationDate null.
        return new Gson().fromJson(json, UserProfile.class);
    }

    public String toJson() {
        return new Gson().toJson(this);
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public boolean isTc() {
        return tc;
    }

    public void setTc(boolean tc) {
        this.tc = tc;
    }

    public int getRm() {
        return rm;
    }

    public String getFbid() {
        return fbid;
    }

    public void setFbid(String fbid) {
        this.fbid = fbid;
    }

    public void setE(String e) {
        this.e = e;
    }

    public void setRm(int rm) {
        this.rm = rm;
    }

    public void setRegistrationDate(Long registrationDate) {
        this.registrationDate = registrationDate;
    }

    public String getE() {
        return e;
    }

    public String getPhotourl() {
        return photourl;
    }

    public int getR() {
        return r;
    }

    public long getTw() {
        return tw;
    }

    public long getTl() {
        return tl;
    }

    public boolean isW() {
        return w;
    }

    public Long getRegistrationDate() {
        return registrationDate;
    }
}

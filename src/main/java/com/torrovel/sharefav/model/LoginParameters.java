/*
 * Travels between screens as an Intent extra in JSON: navigateBack sends toJson(), and fromJson
 * rebuilds an instance from that text.
 */
package com.torrovel.sharefav.model;

import com.google.gson.Gson;

// What the sign-in screen is opened with: a message and the email to fill in.
public class LoginParameters {
    private String errormessage;
    private String loginame;

    /**
     * Gson returns null for a null string, so a null extra yields no parameters object.
     */
    public static LoginParameters fromJson(String json) {
        return new Gson().fromJson(json, LoginParameters.class);
    }

    public String toJson() {
        return new Gson().toJson(this);
    }

    public String getErrormessage() {
        return errormessage;
    }

    public void setErrormessage(String errormessage) {
        this.errormessage = errormessage;
    }

    public String getLoginame() {
        return loginame;
    }

    public void setLoginame(String loginame) {
        this.loginame = loginame;
    }
}

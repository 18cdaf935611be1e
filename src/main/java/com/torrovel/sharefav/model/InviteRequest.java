/*
 * invitationListener reads it back and passes f to createSession as the partner's user id.
 */
package com.torrovel.sharefav.model;

// Written to counterparties/<partnerDevice>/<myDevice>.
public class InviteRequest {
    private String f; // inviter's uid

    public String getF() {
        return f;
    }

    public void setF(String f) {
        this.f = f;
    }
}

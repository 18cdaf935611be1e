/*
 * Read-only holder for one side of a game, filled from the p or o child; ComputerGameTest writes
 * the same keys i, e, d, c and m when it seeds a session.
 */
package com.torrovel.sharefav.model;

// One side of sessions/<key>: p or o.
public class Player {
    private String i; // device id, or "r" for the computer
    private String e; // account uid
    private long d; // time of the last move
    private String m; // JsonPayload message for this side, or ""
    private boolean c; // plays white
    private Long a;

    public String getI() {
        return i;
    }

    public String getE() {
        return e;
    }

    public long getD() {
        return d;
    }

    public String getM() {
        return m;
    }

    public boolean isC() {
        return c;
    }

    public Long getA() {
        return a;
    }
}

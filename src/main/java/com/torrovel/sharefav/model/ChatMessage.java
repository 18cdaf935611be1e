/*
 * Write-only bean: only setters exist, and t is typed Object, so it can take a value that is not a
 * number.
 */
package com.torrovel.sharefav.model;

// A chat message as written to c/<chatKey>/<push>.
public class ChatMessage {
    private String i;
    private String m;
    private Object t;

    public void setI(String i) {
        this.i = i;
    }

    public void setM(String m) {
        this.m = m;
    }

    public void setT(Object t) {
        this.t = t;
    }
}

/*
 * Read-only chat message with sender id i, text m and time t, the same keys ChatTest writes under
 * c/<chatKey>.
 */
package com.torrovel.sharefav.model;

// A chat message as read from c/<chatKey>/<key>.
public class RemoteMessage {
    private String i;
    private String m;
    private long t;

    public String getI() {
        return i;
    }

    public String getM() {
        return m;
    }

    public long getT() {
        return t;
    }
}

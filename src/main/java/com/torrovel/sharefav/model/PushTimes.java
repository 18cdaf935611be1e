/*
 * Read-only pair of times: getServertime returns c and getPushtime returns l, even though the
 * names differ.
 */
package com.torrovel.sharefav.model;

// p/<deviceId>: c = server time of the last check, l = time of the last push subscription.
public class PushTimes {
    private long c;
    private long l;

    public long getServertime() {
        return c;
    }

    public long getPushtime() {
        return l;
    }
}

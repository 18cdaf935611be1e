/*
 * Read-only bean with no setters; every field is a boxed type or a string, so an absent value
 * reads as null rather than 0.
 */
package com.torrovel.sharefav.model;

// An entry of lookingforcounterparty/mem (s = device id) or of du/<dev>/<uid> (s = session key).
public class LookingRecord {
    private String s;
    private Long o;
    private Long t;
    private String n;

    public String getS() {
        return s;
    }

    public Long getO() {
        return o;
    }

    public Long getT() {
        return t;
    }

    public String getN() {
        return n;
    }
}

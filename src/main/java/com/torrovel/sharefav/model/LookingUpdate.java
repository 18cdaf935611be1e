/*
 * Write-only bean; t is typed Object, so any value can be stored in it, not only a number.
 */
package com.torrovel.sharefav.model;

// Written to lookingforcounterparty/mem/<key>.
public class LookingUpdate {
    private String s;
    private Object t;

    public void setS(String s) {
        this.s = s;
    }

    public void setT(Object t) {
        this.t = t;
    }
}

/*
 * Row for the opponent list: seqnumber and deviceid are fixed when the row is made, while the
 * profile and device name are set afterwards and read null until then.
 */
package com.torrovel.sharefav.model;

// A row of the list of members looking for a game.
public class LookingEntry {
    private final Long seqnumber;
    private final String deviceid;
    private UserProfile uprofile;
    private String devicename;

    public LookingEntry(Long seqnumber, String deviceid) {
        this.seqnumber = seqnumber;
        this.deviceid = deviceid;
    }

    public Long getSeqnumber() {
        return seqnumber;
    }

    public String getDeviceid() {
        return deviceid;
    }

    public UserProfile getUprofile() {
        return uprofile;
    }

    public void setUprofile(UserProfile uprofile) {
        this.uprofile = uprofile;
    }

    public String getDevicename() {
        return devicename;
    }

    public void setDevicename(String devicename) {
        this.devicename = devicename;
    }
}

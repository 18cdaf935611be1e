/*
 * Builds the message one session side receives: the setters fill u and r, toJson serializes the
 * object with Gson, and getSessionMessage turns stored JSON back into localized text.
 */
package com.torrovel.sharefav.model;

import android.content.Context;

import com.google.gson.Gson;
import com.pww.androidconnect.R;

// The message left for one side of a session (p/m, o/m): u a member's name, r what happened.
public class JsonPayload {
    private String u;
    private int r; // 0 new game with the computer, 1 new board requested by u, 2 won, 3 lost

    public void setU(String u) {
        this.u = u;
    }

    public void setR(int r) {
        this.r = r;
    }

    public String toJson() {
        return new Gson().toJson(this);
    }

    // the text for a stored payload; "" when there is none
    public static String getSessionMessage(Context context, String json) {
        if (json == null || json.isEmpty()) {
            return "";
        }
        JsonPayload payload = new Gson().fromJson(json, JsonPayload.class);
        // JSON without r maps to 0 and gives the new-game text; {"r":1,"u":"X"} gives the
        // new-board text followed by " X"; any r outside 0 to 3 gives "".
        switch (payload.r) {
            case 0:
                return context.getString(R.string.newgamewithandroid);
            case 1:
                return context.getString(R.string.newboardrequested) + " " + payload.u;
            case 2:
                return context.getString(R.string.youwon);
            case 3:
                return context.getString(R.string.youlost);
            default:
                return "";
        }
    }
}

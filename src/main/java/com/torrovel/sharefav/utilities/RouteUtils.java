/*
 * Static helpers with no state: the computer-id check, date and time formatting for the device's
 * locale, and a count of the captures in a route.
 */
package com.torrovel.sharefav.utilities;

import android.content.Context;
import android.text.format.DateFormat;

import com.torrovel.sharefav.model.Position;

import java.util.Date;
import java.util.List;

public class RouteUtils {

    // The computer ("Android") player's id.
    public static boolean isComputer(String id) {
        // Called on the constant, so a null id gives false instead of throwing.
        return "r".equals(id);
    }

    public static String formatDate(Context context, long millis) {
        return DateFormat.getDateFormat(context).format(new Date(millis));
    }

    public static String formatTime(Context context, long millis) {
        return DateFormat.getTimeFormat(context).format(new Date(millis));
    }

    // Number of pieces a route captures: its positions marked jumped (type 32 and up).
    public static int weight(List<Position> route) {
        int captured = 0;
        // Example: a start cell, one jumped cell of type 36 and a landing cell give 1; an empty
        // list gives 0.
        for (Position position : route) {
            if (position.getType() >= 32) {
                captured++;
            }
        }
        return captured;
    }
}

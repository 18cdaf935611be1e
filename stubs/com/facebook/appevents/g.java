// Stand-in for com.facebook.appevents.AppEventsLogger: app events are not sent anywhere.
package com.facebook.appevents;

import android.content.Context;

public class g {
    // activateApp(context)
    public static void a(Context context) {
    }
}

// Stand-in for com.crashlytics.android.Crashlytics: a kit that reports nothing.
package com.crashlytics.android;

public class a_2 {
}

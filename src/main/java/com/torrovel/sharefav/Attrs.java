package com.torrovel.sharefav;

/**
 * Attribute sets read by the app's own views, in ascending id order.
 */
public final class Attrs {
    public static final class Styleable {
        // CheckView: 0 title (string), 3 text appearance (resource id).
        public static final int[] CheckView = {
                android.R.attr.title,
                android.R.attr.summary,
                android.R.attr.subtitle,
                android.R.attr.titleTextAppearance
        };
    }
}

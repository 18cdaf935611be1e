// Stand-in for com.facebook.ads.AdSize: a banner height in dp.
package com.facebook.ads;

public class AdSize {
    // BANNER_HEIGHT_50
    public static final AdSize c = new AdSize(50);
    final int height;

    private AdSize(int height) {
        this.height = height;
    }
}

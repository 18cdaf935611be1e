// Stand-in for com.facebook.ads.AdView: a plain banner-sized view that shows a placeholder once loaded.
package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
    public AdView(Context context, String placementId, AdSize size) {
        // The placement id is ignored, and no ad is requested.
        super(context);
        setHeight(Math.round(size.height * getResources().getDisplayMetrics().density));
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.LTGRAY);
    }

    // loadAd()
    public void a() {
        setText("Ad");
    }
}

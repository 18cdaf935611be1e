// Stand-in for android.support.v7.app.ActionBar: hands on to android.app.ActionBar.
package android.support.v7.app;

import android.graphics.drawable.Drawable;

public class ActionBar {
    private final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    public void a(Drawable background) {
        bar.setBackgroundDrawable(background);
    }

    public void a(boolean showTitle) {
        bar.setDisplayShowTitleEnabled(showTitle);
    }

    public void b() {
        bar.show();
    }

    public void c() {
        bar.hide();
    }
}

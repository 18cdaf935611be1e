// Stand-in for android.support.v7.app.AppCompatActivity: the framework activity's own action bar.
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

public class AppCompatActivity extends FragmentActivity {

    public ActionBar h() {
        android.app.ActionBar bar = getActionBar();
        // Makes a new wrapper around the framework action bar on every call.
        return bar == null ? null : new ActionBar(bar);
    }
}

// Stand-in for android.support.v4.app.FragmentActivity: a framework Activity with the framework fragment manager.
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {

    /**
     * Wraps the framework manager anew on each call.
     */
    public FragmentManager f() {
        return new FragmentManager(getFragmentManager());
    }
}

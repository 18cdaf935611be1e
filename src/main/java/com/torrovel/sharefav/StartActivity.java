/*
 * Calls n.a with the application context and g.a with this activity, both from the Facebook SDK
 * packages, before setting the layout. It then places a StartFragment, reusing the one found under
 * its tag if present.
 */
package com.torrovel.sharefav;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.facebook.appevents.g;
import com.facebook.n;
import com.pww.androidconnect.R;

public class StartActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        n.a(getApplicationContext());
        g.a(this);
        setContentView(R.layout.activity_st);
        FragmentTransaction transaction = f().a();

        Fragment currentFragment = f().a("startfragmentag");
        Fragment startFragment;

        // The reused fragment keeps the plain Fragment type, since nothing else is called on it.
        if (currentFragment != null && currentFragment instanceof StartFragment) {
            startFragment = currentFragment;
        } else {
            startFragment = new StartFragment();
        }

        transaction.b(R.id.startfragment, startFragment, "startfragmentag");
        transaction.b();
    }
}

/*
 * Shows email verification by placing a VerifyEmailFragment in the layout, reused from the "vt"
 * tag when present. The profile is parsed from the "profileupdate" extra before the layout is set,
 * so the extras must not be null.
 */
package com.torrovel.sharefav;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.torrovel.sharefav.model.UserProfile;
import com.pww.androidconnect.R;

public class VerifyeMailActivity extends BaseActivity {

    private UserProfile profile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle b = getIntent().getExtras();
        profile = UserProfile.fromJson(b.getString("profileupdate"));

        setContentView(R.layout.verifyem);

        FragmentTransaction transaction = f().a();

        Fragment currentFragment = f().a("vt");
        VerifyEmailFragment verifyeMailFragment;

        if (currentFragment != null && currentFragment instanceof VerifyEmailFragment) {
            verifyeMailFragment = (VerifyEmailFragment) currentFragment;
        } else {
            verifyeMailFragment = new VerifyEmailFragment();
        }

        transaction.b(R.id.verifyemailfragment, verifyeMailFragment, "vt");
        transaction.b();
    }
}

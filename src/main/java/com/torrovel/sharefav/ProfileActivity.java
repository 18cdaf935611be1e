/*
 * Chooses between viewing and editing a profile from the JSON in the "profileupdate" extra. A
 * profile with a non-empty user id gets a ProfileFragment tagged "pf", and any other gets a
 * ProfileEditFragment tagged "pfe". Either fragment is reused from its tag when present and
 * receives the whole extras bundle through g.
 */
package com.torrovel.sharefav;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.torrovel.sharefav.model.UserProfile;
import com.pww.androidconnect.R;

public class ProfileActivity extends BaseActivity {

    private UserProfile profile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getString is called on the extras without a null check, so they must be present. The
        // profile returned by fromJson is dereferenced for the user id test, so it must not be
        // null either.
        Bundle b = getIntent().getExtras();
        profile = UserProfile.fromJson(b.getString("profileupdate"));

        setContentView(R.layout.activity_pr);

        FragmentTransaction transaction = f().a();

        String tag;
        BFragment profileFragment;

        if (profile.getUserid() != null && !profile.getUserid().isEmpty()) {
            tag = "pf";
            Fragment currentFragment = f().a(tag);
            if (currentFragment != null && currentFragment instanceof ProfileFragment) {
                profileFragment = (ProfileFragment) currentFragment;
            } else {
                profileFragment = new ProfileFragment();
            }
            profileFragment.g(b);
        } else {
            tag = "pfe";
            Fragment currentFragment = f().a(tag);
            if (currentFragment != null && currentFragment instanceof ProfileEditFragment) {
                profileFragment = (ProfileEditFragment) currentFragment;
            } else {
                profileFragment = new ProfileEditFragment();
            }
            profileFragment.g(b);
        }
        transaction.b(R.id.activityprofilefragment, profileFragment, tag);
        transaction.b();
    }
}

/*
 * Shows a user profile parsed from the JSON in the "useridbundle" extra. Each text view gets a
 * label string, a space and one profile field. The photo button either loads the photo URL through
 * a BitmapLoadTask or shows a blank portrait.
 */
package com.torrovel.sharefav;

import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.TextView;

import com.torrovel.sharefav.adapter.BitmapLoadTask;
import com.torrovel.sharefav.model.UserProfile;
import com.torrovel.sharefav.utilities.RouteUtils;
import com.pww.androidconnect.R;

public class ViewUserProfileActivity extends BaseActivity {

    UserProfile profile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String json = getIntent().getStringExtra("useridbundle");
        // The parsed profile and its registration date are dereferenced without checks, so both
        // must be non-null or onCreate throws.
        profile = UserProfile.fromJson(json);
        // Each line below builds label plus " " plus value: for a wins label L and getTw() of 7,
        // the view shows "L 7". isW() true picks the white preference text, false the black one.
        setContentView(R.layout.userprofile);
        ((TextView)findViewById(R.id.profileusername)).setText(profile.getUserid());
        ((TextView)findViewById(R.id.profilemembersince)).setText(
                new StringBuilder(getString(R.string.membersince)).append(" ").append(RouteUtils.formatDate(this, profile.getRegistrationDate().longValue())).toString());
        ((TextView)findViewById(R.id.profilepreference)).setText(
                getString(profile.isW()?R.string.prefertoplaywhite:R.string.prefertoplayblack));
        ((TextView)findViewById(R.id.profilewinscount)).setText(
                new StringBuilder(getString(R.string.totalnumberofwins)).append(" ").append(profile.getTw()).toString());
        ((TextView)findViewById(R.id.profileloosecount)).setText(
                new StringBuilder(getString(R.string.totalnumberofloose)).append(" ").append(profile.getTl()).toString());
        ((TextView)findViewById(R.id.profilerate)).setText(
                new StringBuilder(getString(R.string.memberate)).append(" ").append(profile.getR()).toString());
        ImageButton imgBtn = (ImageButton)(findViewById(R.id.profileuserphoto));
        // A null or empty photo URL skips the download and sets the blank portrait as the
        // background.
        if (profile.getPhotourl() != null && !profile.getPhotourl().isEmpty()) {
            BitmapLoadTask task = new BitmapLoadTask(imgBtn);
            task.execute(profile.getPhotourl());
        } else {
            imgBtn.setBackgroundResource(R.drawable.com_facebook_profile_picture_blank_portrait);
        }
    }
}

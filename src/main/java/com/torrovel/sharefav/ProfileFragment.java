/*
 * Terms-only variant of the profile screen: the user id appears in a welcome line instead of being
 * edited, and accepting the terms is the only requirement. The profile comes from the
 * "profileupdate" argument JSON. Once the box is checked, the update button saves it through
 * updateProfile, and onSignedIn then opens StartActivity and finishes this activity.
 */
package com.torrovel.sharefav;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.torrovel.sharefav.model.UserProfile;
import com.pww.androidconnect.R;

public class ProfileFragment extends BFragment {

  /**
   * True only after a save with the terms accepted; read by onSignedIn.
   */
  boolean profileUpdated = false;

  private TextView errorReport;

  private UserProfile profile;

  private CheckBox termsCheckBox;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    return inflater.inflate(R.layout.activity_profile, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
  }

  @Override
  public void onSignedIn() {
    if (profileUpdated) {
      activity.startActivity(new Intent(activity, StartActivity.class));
      activity.finish();
    }
  }

  @Override
  public void d(Bundle savedInstanceState) {
    super.d(savedInstanceState);

    // Reset so a recreated screen does not act on an earlier save.
    profileUpdated = false;

    profile = UserProfile.fromJson(getArguments().getString("profileupdate"));

    TextView headerTextView = (TextView) getActivity().findViewById(R.id.profileheadermessage);
    TextView userIdTextView = (TextView) getActivity().findViewById(R.id.profileuseridheader);
    errorReport = (TextView) getActivity().findViewById(R.id.profilerroreport);

    TextView termsandcondTextView = (TextView) getActivity().findViewById(R.id.profiletermsandcondcheckboxlink);

    termsCheckBox = (CheckBox) getActivity().findViewById(R.id.profiletermsandcondcheckbox);
    // The checkbox starts from the stored flag, and an unaccepted profile shows the warning right
    // away.
    termsCheckBox.setChecked(profile.isTc());
    if (!profile.isTc())
      errorReport.setText(R.string.mustacceptc);

    headerTextView.setText(getString(R.string.profilebannertexttconly));
    // Joins the welcome string and the user id with one space.
    userIdTextView.setText(getString(R.string.profilewellcomeuser)+" "+profile.getUserid());

    // Live feedback: checking the box clears the warning, and unchecking restores it.
    termsCheckBox.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        CheckBox cb = (CheckBox) v;
        if (cb.isChecked())
          errorReport.setText("");
        else
          errorReport.setText(R.string.mustacceptc);
      }
    });

    Button button = (Button) getActivity().findViewById(R.id.profileupdatebuton);
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        // Unlike the edit screen, tc is written to the profile only on success, so an unchecked
        // submit leaves the profile unchanged.
        if (termsCheckBox.isChecked()) {
          profile.setTc(termsCheckBox.isChecked());
          profileUpdated = true;
          updateProfile(profile);
        } else {
          errorReport.setText(R.string.mustacceptc);
        }
      }
    });

    Button anotherLoginMethodButton = (Button) getActivity().findViewById(R.id.profileanotherloginmethod);
    anotherLoginMethodButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        navigateBack();
      }
    });

    termsandcondTextView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent termsIntent = new Intent(activity, TermsActivity.class);
        activity.startActivity(termsIntent);
      }
    });

  }

}

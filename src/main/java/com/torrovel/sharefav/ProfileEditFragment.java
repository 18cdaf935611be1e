/*
 * Edit screen that requires accepting the terms and entering a user id before the profile is
 * saved. d parses the profile from the "profileupdate" argument JSON, sets the checkbox and hints
 * from it, and wires the buttons. The update button writes both fields back into the profile and
 * calls updateProfile only when both are filled. profileUpdated ties that save to onSignedIn,
 * which then moves to StartActivity.
 */
package com.torrovel.sharefav;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.torrovel.sharefav.model.UserProfile;
import com.pww.androidconnect.R;

public class ProfileEditFragment extends BFragment {

  /**
   * Set only by a valid submit; until then onSignedIn does nothing.
   */
  boolean profileUpdated = false;

  private TextView errorReport;

  private UserProfile profile;

  private EditText userIdEdit;

  private CheckBox termsCheckBox;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    return inflater.inflate(R.layout.activity_profile_edit, container, false);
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

    // Reset on each setup so a recreated screen does not inherit an earlier submit.
    profileUpdated = false;

    // Requires the "profileupdate" argument; with no arguments set, getArguments() is null and
    // this line throws.
    profile = UserProfile.fromJson(getArguments().getString("profileupdate"));

    TextView headerTextView = (TextView) getActivity().findViewById(R.id.profileheadermessage);
    errorReport = (TextView) getActivity().findViewById(R.id.profilerroreport);

    TextView termsandcondTextView = (TextView) getActivity().findViewById(R.id.profiletermsandcondcheckboxlink);

    userIdEdit = (EditText) getActivity().findViewById(R.id.profileuseridedittext);

    termsCheckBox = (CheckBox) getActivity().findViewById(R.id.profiletermsandcondcheckbox);
    termsCheckBox.setChecked(profile.isTc());
    if (!profile.isTc())
      errorReport.setText(R.string.mustacceptc);

    if (profile.getUserid() != null && !profile.getUserid().isEmpty())
      userIdEdit.setHint("");
    else
      userIdEdit.setHint(R.string.profileuserid);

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

        // Both the terms and a user id are required
        int errors = 2;
        // The profile takes the entered values even when the submit fails validation.
        profile.setTc(termsCheckBox.isChecked());
        if (termsCheckBox.isChecked()) {
          errors--;
          errorReport.setText("");
        } else {
          errorReport.setText(R.string.mustacceptc);
        }

        profile.setUserid(userIdEdit.getText().toString());
        if (profile.getUserid() != null && !profile.getUserid().isEmpty()) {
          errors--;
          userIdEdit.setHint("");
        } else {
          userIdEdit.setHint(R.string.profileuserid);
        }

        if (errors <= 0) {
          // Set before updateProfile, so the flag is already true if onSignedIn runs as a result.
          profileUpdated = true;
          updateProfile(profile);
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

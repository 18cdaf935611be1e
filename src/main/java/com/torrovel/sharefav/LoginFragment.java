/*
 * Runs a sign-in screen: email and password fields with sign-in, sign-up and password-reset
 * actions, plus Google, Facebook and Twitter buttons whose flows are handed to the host
 * BaseActivity. onCreateView only inflates the layout, and d later looks up and wires the views
 * through the activity's findViewById, so they must already be attached by then. Both email
 * actions first pass validateInputs, which writes its own messages into errorView, and errors come
 * back through AuthCallback.onError. onSignedIn picks the next screen through onAuthSuccess.
 */
package com.torrovel.sharefav;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.login.widget.LoginButton;
import com.google.android.gms.e.c_2;
import com.google.android.gms.e.g;
import com.torrovel.sharefav.handlers.AuthCallback;
import com.pww.androidconnect.R;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;

public class LoginFragment extends BFragment {

  /**
   * Shared message line that validation, auth errors, reset results and loginParameters all
   * overwrite.
   */
  private TextView errorView;
  private EditText emailField;
  private EditText passwordField;

  private void setupGoogleButton() {
    // Initialize Google Sign In Button
    getActivity().findViewById(R.id.buttonchoice2).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The cast requires the host to be a BaseActivity; any other host throws
        // ClassCastException when the button is clicked.
        Intent signInIntent = com.google.android.gms.auth.api.a_2.h.getSignInIntent(((BaseActivity)getActivity()).getGoogleApiClient());
        getActivity().startActivityForResult(signInIntent, 9001);
      }
    });
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_login, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
  }

  private void setupFacebookButton() {
    LoginButton facebookButton = getActivity().findViewById(R.id.buttonchoice1);
    ((BaseActivity)getActivity()).setupFacebookLogin(facebookButton);
  }

  private void setupTwitterButton() {
    TwitterLoginButton twitterButton = getActivity().findViewById(R.id.buttonchoice3);
    ((BaseActivity)getActivity()).setupTwitterLogin(twitterButton);
  }

  @Override
  public void onSignedIn() {
    // The callback given to onAuthSuccess picks the destination: onNone opens counterparty
    // selection, onFound starts the board with the supplied session key.
    onAuthSuccess(new LoginCallback() {
      @Override
      public void onNone() {
        openSelectCounterParty();
      }

      @Override
      public void onFound(String sessionKey) {
        startBoard(sessionKey);
      }
    });
  }

  private void attemptSignIn() {
    errorView.setText("");
    // A validation failure leaves its message in errorView and returns before the activity is
    // called.
    if (!validateInputs())
      return;

    ((BaseActivity)getActivity()).signInWithEmail(emailField.getText().toString(), passwordField.getText().toString(),
            new AuthCallback() {
              // Only the error path is handled here: it hides the activity's progress dialog, then
              // shows the message.
              @Override
              public void onError(String error) {
                ((BaseActivity)getActivity()).hideProgressDialog();
                errorView.setText(error);
              }
            });
  }

  private void attemptSignUp() {
    // Same flow as attemptSignIn, except the activity creates an account instead of signing in.
    errorView.setText("");

    if (!validateInputs())
      return;

    ((BaseActivity)getActivity()).createAccountWithEmail(emailField.getText().toString(), passwordField.getText().toString(),
            new AuthCallback() {
              @Override
              public void onError(String error) {
                ((BaseActivity)getActivity()).hideProgressDialog();
                errorView.setText(error);
              }
            });
  }

  private boolean validateInputs() {
    String emailval = emailField.getText().toString();

    String passwdval = passwordField.getText().toString();

    // The && short-circuits, so the password is checked only once the email passes, and
    // validateEmail has cleared errorView by then. Example: "a@b" with "12345" passes the email
    // check, then fails on length 5 and shows passwordhint.
    return (validateEmail(emailval) && validatePassword(passwdval));
  }

  private void showSignInHeader() {
    TextView headertextView = getActivity().findViewById(R.id.signinmethodheader);
    headertextView.setText(R.string.signheader);
  }

  private static final String[] testAccounts = new String[]{"foo@example.com:hello", "bar@example.com:world"};
  @Override
  public void d(Bundle savedInstanceState) {
    super.d(savedInstanceState);

    showSignInHeader();

    emailField = getActivity().findViewById(R.id.email);
    passwordField = getActivity().findViewById(R.id.password);

    // Submit on the keyboard's login action or Enter
    passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
        // Either the R.id.login action or IME_NULL (sent for the Enter key) submits; returning
        // true consumes the event, and other actions get default handling.
        if (id == R.id.login || id == EditorInfo.IME_NULL) {
          attemptSignIn();
          return true;
        }
        return false;
      }
    });

    errorView = (TextView) getActivity().findViewById(R.id.signinerroreport);
    // When loginParameters is set, it prefills the error line and the email field.
    if (loginParameters != null) {
      errorView.setText(loginParameters.getErrormessage());
      emailField.setText(loginParameters.getLoginame());
    }

    Button button = (Button) getActivity().findViewById(R.id.button);
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        attemptSignIn();
      }
    });

    Button signupbutton = getActivity().findViewById(R.id.signupbutton);
    signupbutton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        attemptSignUp();
      }
    });

    // Open the help screen
    TextView helpontextView =  getActivity().findViewById(R.id.helponlogin);
    helpontextView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        startActivity(new Intent( getActivity(), HelpActivity.class));
      }
    });

    TextView forgotPwd = (TextView) getActivity().findViewById(R.id.forgotpassword);

    forgotPwd.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        String email = emailField.getText().toString();
        // On an invalid email, validateEmail has already written emailhint, which this branch then
        // replaces with the reset prompt.
        if (validateEmail(email)) {
          // The listener receives the finished task and shows the success text when task.b() is
          // true, the failure text otherwise.
          auth.a(email).a(new c_2<Void>() {
            @Override
            public void a(g<Void> task) {
              if (task.b()) {
                errorView.setText(R.string.emailsentsuccess);
              } else {
                errorView.setText(R.string.emailsentfailure);
              }
            }
          });
        } else {
          errorView.setText(R.string.enteremailtosentresetinstr);
        }
      }
    });

    setupGoogleButton();
    setupFacebookButton();
    setupTwitterButton();
  }

  /**
   * Accepts any non-empty string containing '@', so "x@" passes; success clears errorView, erasing
   * any earlier message.
   */
  private boolean validateEmail(String email) {
    if (email == null || email.isEmpty() || !email.contains("@")) {
      errorView.setText(R.string.emailhint);
      return false;
    }

    errorView.setText("");
    return true;
  }

  private boolean validatePassword(String password) {
    // At least six characters are needed. The message goes into errorView only when it is empty,
    // so an email error shown first is kept; the field hint is set either way.
    if (password == null || password.length() <= 5) {
      if (errorView.getText() == null || errorView.getText().length() <= 0)
        errorView.setText(R.string.passwordhint);
      passwordField.setHint(R.string.passwordhint);
      return false;
    }

    passwordField.setHint("");
    return true;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // Only logs the request code; no result is acted on here.
    Log.d("LoginFragment", "onActivityResult requestCode = "+requestCode);

  }

  @Override
  public void w() {
    super.w();
  }
}

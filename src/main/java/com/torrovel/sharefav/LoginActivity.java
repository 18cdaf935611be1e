/*
 * Shows the login screen after calling initGoogleApi, placing a LoginFragment in the layout and
 * reusing one from its tag when present.
 */
package com.torrovel.sharefav;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.torrovel.sharefav.model.LoginParameters;
import com.pww.androidconnect.R;

public class LoginActivity extends BaseActivity {

    private static final String[] sampleCredentials = new String[]{
            "foo@example.com:hello", "bar@example.com:world"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The "loginparameters" extra is optional. With no extras or no such string, the fragment
        // gets no parameters. Otherwise the JSON is parsed and set on whichever fragment, reused
        // or new, is about to be placed.
        Bundle b = getIntent().getExtras();
        String loginParameters = null;
        if(b != null)
            loginParameters = b.getString("loginparameters");

        setContentView(R.layout.activity_login);
        initGoogleApi();

        FragmentTransaction transaction = f().a();
        LoginFragment loginFragment;
        Fragment currentFragment = f().a("loginfragmentag");
        if (currentFragment != null && currentFragment instanceof LoginFragment) {
            loginFragment = (LoginFragment) currentFragment;
        } else {
            loginFragment = new LoginFragment();
        }
        if (loginParameters != null)
            loginFragment.setLoginParameters(LoginParameters.fromJson(loginParameters));
        transaction.b(R.id.loginoreport, loginFragment, "loginfragmentag");
        transaction.b();
    }
}

/*
 * Handles three buttons. One runs auth.a().h() and shows emailsentsuccess or emailsentfailure
 * depending on task.b(). One fills loginParameters with the pleaserelogin message and the current
 * user's g() value before navigateBack. One calls navigateBack alone. onSignedIn leaves for
 * StartActivity only when shouldRedirect is true.
 */
package com.torrovel.sharefav;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.e.c_2;
import com.google.android.gms.e.g;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.torrovel.sharefav.model.LoginParameters;
import com.pww.androidconnect.R;

public class VerifyEmailFragment extends BFragment {


    /**
     * Reset to false in onActivityCreated; while it is false, a sign-in leaves this screen where
     * it is.
     */
    boolean shouldRedirect = false;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.verifyemail, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    }

    @Override
    public void onSignedIn() {
        // Finishing the host after starting StartActivity removes this screen from the back stack.
        if (shouldRedirect) {
            startActivity(new Intent(activity, StartActivity.class));
            activity.finish();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        shouldRedirect = false;

        Button buttonResend = (Button) getActivity().findViewById(R.id.resendverificationemailbutton);
        final TextView resendResult = (TextView) getActivity().findViewById(R.id.resendresult);

        buttonResend.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                auth.a().h().a(new c_2<Void>() {
                    @Override
                    public void a(g<Void> task) {
                        resendResult.setText(task.b() ? R.string.emailsentsuccess : R.string.emailsentfailure);
                    }
                });
            }
        });

        Button buttonDone = (Button) getActivity().findViewById(R.id.doneverifyemail);
        buttonDone.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                FirebaseUser user = FirebaseAuth.getInstance().a();
                // With no current user the click does nothing. Otherwise loginParameters is
                // replaced with a new object on each click, not updated.
                if (user != null) {
                    loginParameters = new LoginParameters();
                    loginParameters.setErrormessage(getString(R.string.pleaserelogin));
                    loginParameters.setLoginame(user.g());
                    navigateBack();
                }
            }
        });

        Button buttonBack = (Button) getActivity().findViewById(R.id.anotherloginmethod);
        buttonBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike the done button, this leaves loginParameters as they are.
                navigateBack();
            }
        });
    }
}

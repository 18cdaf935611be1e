// Stand-in for com.facebook.login.widget.LoginButton: a button that asks for a Facebook login by startActivityForResult.
package com.facebook.login.widget;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.f;
import com.facebook.h;
import com.facebook.login.p;

public class LoginButton extends Button {
    private String[] permissions = new String[0];

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(view -> {
            Context activity = getContext();
            while (!(activity instanceof Activity)) {
                activity = ((ContextWrapper) activity).getBaseContext();
            }
            // The library logs in through LoginManager and its own activity. Here a click only
            // starts this intent, and its result must reach f.
            Intent request = new Intent("com.facebook.login.LOGIN").putExtra("permissions", permissions);
            ((Activity) activity).startActivityForResult(request, f.REQUEST_CODE);
        });
    }

    public void setReadPermissions(String... permissions) {
        this.permissions = permissions;
    }

    // registerCallback(callbackManager, callback)
    public void a(f callbackManager, h<p> callback) {
        callbackManager.a(callback);
    }
}

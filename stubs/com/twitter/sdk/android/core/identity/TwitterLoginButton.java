// Stand-in for com.twitter.sdk.android.core.identity.TwitterLoginButton: asks for a Twitter login by startActivityForResult and reads the answer a test hands in.
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.util.AttributeSet;
import android.widget.Button;

import com.twitter.sdk.android.core.c_2;
import com.twitter.sdk.android.core.k;
import com.twitter.sdk.android.core.s;
import com.twitter.sdk.android.core.v;
import com.twitter.sdk.android.core.w;
import com.twitter.sdk.android.core.y;

public class TwitterLoginButton extends Button {
    public static final int REQUEST_CODE = 140;
    // Extras of the answer: the token and its secret.
    public static final String EXTRA_TOKEN = "token";
    public static final String EXTRA_SECRET = "secret";
    private c_2<y> callback;

    public TwitterLoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // No check that a callback is set, unlike the real button, which throws when clicked
        // without one.
        setOnClickListener(view -> {
            Context activity = getContext();
            while (!(activity instanceof Activity)) {
                activity = ((ContextWrapper) activity).getBaseContext();
            }
            ((Activity) activity).startActivityForResult(new Intent("com.twitter.sdk.android.core.identity.LOGIN"), REQUEST_CODE);
        });
    }

    public void setCallback(c_2<y> callback) {
        this.callback = callback;
    }

    // onActivityResult(requestCode, resultCode, data): the session becomes the active one.
    public void a(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE) {
            return;
        }
        String token = data == null ? null : data.getStringExtra(EXTRA_TOKEN);
        String secret = data == null ? null : data.getStringExtra(EXTRA_SECRET);
        if (resultCode != Activity.RESULT_OK || token == null || secret == null) {
            callback.a(new w("The Twitter login was cancelled or gave no token."));
            return;
        }
        y session = new y(new s(token, secret));
        v.a().f().a(session);
        callback.a(new k<>(session));
    }
}

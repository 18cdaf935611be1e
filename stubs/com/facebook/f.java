// Stand-in for com.facebook.CallbackManager: reads the login answer a test hands in as an activity result.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.p;

public class f {
    public static final int REQUEST_CODE = 0xface;
    // Extra of the answer: the access token.
    public static final String EXTRA_ACCESS_TOKEN = "accessToken";
    private h<p> callback;

    // registerCallback(callback), for LoginButton
    public void a(h<p> callback) {
        this.callback = callback;
    }

    // onActivityResult(requestCode, resultCode, data): true when the result was the login's.
    public boolean a(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE || callback == null) {
            return false;
        }
        String token = data == null ? null : data.getStringExtra(EXTRA_ACCESS_TOKEN);
        if (resultCode == Activity.RESULT_CANCELED) {
            callback.a();
        } else if (token == null) {
            callback.a(new j("The login answer has no access token."));
        } else {
            // The result holds only the token; the library's LoginResult also lists granted and
            // denied permissions.
            callback.a(new p(new com.facebook.a_2(token)));
        }
        return true;
    }

    // CallbackManager.Factory
    public static class a_2 {
        // create()
        public static f a() {
            return new f();
        }
    }
}

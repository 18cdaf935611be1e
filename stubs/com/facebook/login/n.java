// Stand-in for com.facebook.login.LoginManager: the stand-in keeps no Facebook session, so logging out has nothing to clear.
package com.facebook.login;

public class n {
    private static final n instance = new n();

    // getInstance()
    public static n c() {
        return instance;
    }

    // logOut()
    public void d() {
    }
}

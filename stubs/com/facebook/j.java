// Stand-in for com.facebook.FacebookException.
package com.facebook;

public class j extends RuntimeException {
    public j(String message) {
        super(message);
    }
}

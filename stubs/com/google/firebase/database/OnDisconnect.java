// Stand-in for com.google.firebase.database.OnDisconnect: writes kept until FirebaseDatabase.disconnect().
package com.google.firebase.database;

public class OnDisconnect {
    private final String path;

    OnDisconnect(String path) {
        this.path = path;
    }

    // removeValue()
    public void a() {
        FirebaseDatabase.onDisconnect(path, null);
    }

    // setValue(value)
    public void a(Object value) {
        FirebaseDatabase.onDisconnect(path, value);
    }
}

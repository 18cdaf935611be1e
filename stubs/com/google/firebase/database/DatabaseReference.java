// Stand-in for com.google.firebase.database.DatabaseReference: a path in the in-memory tree of FirebaseDatabase.
package com.google.firebase.database;

import com.google.android.gms.e.g;

import java.util.Collections;
import java.util.Map;

public class DatabaseReference extends Query {

    DatabaseReference(String path) {
        super(path);
    }

    // child(path)
    public DatabaseReference a(String child) {
        // Any characters are accepted in the path here, while the real child() throws on '#', '$',
        // '[' or ']'.
        return new DatabaseReference(FirebaseDatabase.path(path, child));
    }

    // push()
    public DatabaseReference a() {
        return a(FirebaseDatabase.pushKey());
    }

    // getKey()
    public String e() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    // setValue(value)
    public g<Void> a(Object value) {
        return FirebaseDatabase.write(path, Collections.singletonMap("", value));
    }

    // updateChildren(paths -> values)
    public g<Void> a(Map<String, Object> values) {
        return FirebaseDatabase.write(path, values);
    }

    // removeValue()
    public g<Void> b() {
        return a((Object) null);
    }

    // onDisconnect()
    public OnDisconnect c() {
        return new OnDisconnect(path);
    }

    // keepSynced(keep): everything is local already.
    public void a(boolean keep) {
    }
}

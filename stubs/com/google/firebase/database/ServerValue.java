// Stand-in for com.google.firebase.database.ServerValue: the placeholder FirebaseDatabase fills in with the time of the write.
package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;

public class ServerValue {
    // TIMESTAMP
    public static final Map<String, String> a = Collections.singletonMap(".sv", "timestamp");
}

// Stand-in for com.google.firebase.messaging.FirebaseMessaging: records the subscribed topics.
package com.google.firebase.messaging;

import com.google.android.gms.e.g;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private final Set<String> topics = Collections.synchronizedSet(new LinkedHashSet<>());

    // getInstance()
    public static FirebaseMessaging a() {
        return INSTANCE;
    }

    // subscribeToTopic(topic)
    public g<Void> a(String topic) {
        // The topic is only added to this set, whereas the real class registers it with the
        // messaging server.
        topics.add(topic);
        return g.forResult(null);
    }

    public Set<String> getTopics() {
        return topics;
    }
}

// Stand-in for Google's Firebase Cloud Messaging entry point (the push service is not available here):
// subscribeToTopic only remembers the topic.
package com.google.firebase.messaging;

import java.util.LinkedHashSet;
import java.util.Set;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private final Set<String> topics = new LinkedHashSet<String>();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public synchronized void subscribeToTopic(String topic) {
        topics.add(topic);
    }

    /** The topics subscribed so far (not in the real API; for tests). */
    public synchronized Set<String> getTopics() {
        return new LinkedHashSet<String>(topics);
    }
}

// Stand-in for Firebase Analytics (the Firebase client needs Google's servers): records the logged
// events and user properties, which a test reads with getLoggedEvents() and getUserProperties().
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    private final List<Pair<String, Bundle>> loggedEvents = new ArrayList<>();
    private final Map<String, String> userProperties = new HashMap<>();

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public synchronized void logEvent(String name, Bundle params) {
        // Any name is recorded; real Analytics rejects invalid names.
        loggedEvents.add(Pair.create(name, params));
    }

    public synchronized void setUserProperty(String name, String value) {
        // A null value is kept as an entry; real Analytics clears the property instead.
        userProperties.put(name, value);
    }

    /** Stand-in only: the events logged so far (name, params), oldest first. */
    public synchronized List<Pair<String, Bundle>> getLoggedEvents() {
        return new ArrayList<>(loggedEvents);
    }

    /** Stand-in only: the user properties set so far. */
    public synchronized Map<String, String> getUserProperties() {
        return new HashMap<>(userProperties);
    }
}

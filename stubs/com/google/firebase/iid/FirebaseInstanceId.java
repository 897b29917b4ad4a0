// Stand-in for Firebase Instance ID (the Firebase client needs Google's servers): a made-up token,
// replaced after deleteInstanceId(); a test may set its own with setToken().
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    private String token;

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    /**
     * Unlike Firebase, which can return null while a token is still being fetched, this stub
     * always returns a token at once.
     */
    public synchronized String getToken() {
        if (token == null) {
            token = "token-" + UUID.randomUUID();
        }
        return token;
    }

    public synchronized void deleteInstanceId() throws java.io.IOException {
        token = null;
    }

    /** Stand-in only: the token getToken() returns from now on (null: a new made-up one). */
    public synchronized void setToken(String token) {
        this.token = token;
    }
}

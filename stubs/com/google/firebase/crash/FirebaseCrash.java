// Stand-in for Firebase Crash Reporting (the Firebase client needs Google's servers): logcat writes
// to Android's log only.
package com.google.firebase.crash;

import android.util.Log;

public class FirebaseCrash {
    private FirebaseCrash() {
    }

    public static void logcat(int level, String tag, String message) {
        Log.println(level, tag, message);
    }
}

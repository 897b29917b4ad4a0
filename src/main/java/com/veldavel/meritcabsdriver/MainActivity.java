/*
 * The entry screen. onCreate stores the static instance and tries resumeSession. That only goes
 * ahead once VeldavelApp reports the session ready; otherwise VeldavelApp calls it again when its
 * services are bound. onNewIntent replaces the intent, so SessionManager reads the latest push
 * when it resumes.
 */
package com.veldavel.meritcabsdriver;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * The launcher, and the screen a push opens (FcmMessagingService): it hands its
 * intent (a push action with the socket_data extra, or MAIN) to SessionManager.resumeSession,
 * which reads it from instance and opens LoginActivity or HomeScreen, then closes this screen.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * The last MainActivity; kept after it closes, as SessionManager reads its intent and
     * HomeScreen clears it.
     */
    public static MainActivity instance;

    public static void closeMainActivity() {
        if (instance != null) {
            // The static reference is kept after finishing, because its intent is still read after
            // that.
            instance.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        resumeSession();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, getIntent would still return the first intent, and a new push would
        // be missed.
        setIntent(intent);
    }

    /**
     * Runs once VeldavelApp has bound RetrofitService and SessionManager: from onCreate, or else
     * from VeldavelApp when the binding completes. A logout clears sessionManager, so a new
     * start sets it again.
     */
    void resumeSession() {
        VeldavelApp app = VeldavelApp.instance;
        // If the services are not ready yet, this call does nothing and the later call from
        // VeldavelApp does the work. A finishing screen is skipped too.
        if (!app.sessionReady || isFinishing()) {
            return;
        }
        if (app.sessionManager == null) {
            // A null sessionManager, for example after a logout, is taken again from the bound
            // instance before resumeSession runs.
            app.sessionManager = app.boundSessionManager;
        }
        app.sessionManager.resumeSession();
    }
}

/*
 * Application object that publishes itself in four static fields as soon as the process starts,
 * then sets up DBFlow and Firebase and binds the two services. Screens reach the services through
 * the public fields retrofitService and sessionManager, which stay null until their bindings
 * complete asynchronously. When the second binding arrives, the app calls
 * MainActivity.instance.resumeSession; that is how a waiting MainActivity learns the session can
 * proceed.
 */
package com.veldavel.meritcabsdriver;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.raizlabs.android.dbflow.config.FlowConfig;
import com.raizlabs.android.dbflow.config.FlowManager;
import com.veldavel.meritcabsdriver.callback.PushListener;
import com.veldavel.meritcabsdriver.data.AppConfig;
import com.veldavel.meritcabsdriver.data.DriverSession;
import com.veldavel.meritcabsdriver.data.TripDatabase;
import com.veldavel.meritcabsdriver.data.TripResponse;
import com.veldavel.meritcabsdriver.services.RetrofitService;
import com.veldavel.meritcabsdriver.session.SessionManager;

/**
 * The app state every screen and service reads, under four names (instance, AppState, appState,
 * state: the same object). It opens the database and binds RetrofitService and SessionManager,
 * which the whole app calls through retrofitService and sessionManager.
 */
public class VeldavelApp extends Application {

    public static VeldavelApp instance, AppState, appState, state;

    public DriverSession currentBooking;
    public TripResponse currentTrip;
    public RetrofitService retrofitService;
    /**
     * Cleared at logout; MainActivity sets it again from boundSessionManager.
     */
    public SessionManager sessionManager;
    public PushListener pushListener;
    public AppConfig appSettings;
    /**
     * sessionReady: RetrofitService and SessionManager are both bound. updatePending: the update
     * prompt was given in this process (RetrofitService.checkAppVersion).
     */
    public boolean sessionReady, updatePending;

    SessionManager boundSessionManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so the static fields are non-null for any code that runs during the rest of
        // onCreate.
        instance = AppState = appState = state = this;
        // The database is initialised here, before any screen loads or saves a DriverSession or
        // AppConfig row.
        FlowManager.init(new FlowConfig.Builder(this).addDatabaseHolder(TripDatabase.Holder.class).build());
        FirebaseApp.initializeApp(this);
        FirebaseAnalytics.getInstance(this);
        bindServices();
    }

    /**
     * Binds RetrofitService and SessionManager; each is stored as its binding completes (on the
     * main thread), and once both are there a waiting MainActivity hands its intent on.
     */
    private void bindServices() {
        // Each binding gets its own connection object. BIND_AUTO_CREATE starts the service if it
        // is not already running, and the two services may connect in either order.
        bindService(new Intent(this, RetrofitService.class), connection(), BIND_AUTO_CREATE);
        bindService(new Intent(this, SessionManager.class), connection(), BIND_AUTO_CREATE);
    }

    private ServiceConnection connection() {
        return new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // instanceof decides which service this binder belongs to, so one connection body
                // serves both bindings.
                if (binder instanceof RetrofitService.LocalBinder) {
                    retrofitService = ((RetrofitService.LocalBinder) binder).getService();
                }
                if (binder instanceof SessionManager.LocalBinder) {
                    sessionManager = boundSessionManager = ((SessionManager.LocalBinder) binder).getService();
                }
                // Checked against boundSessionManager, which logout leaves in place, rather than
                // sessionManager. Example: RetrofitService connects first and sessionReady stays
                // false; SessionManager connects next, sessionReady becomes true, and
                // resumeSession runs if a MainActivity exists.
                sessionReady = retrofitService != null && boundSessionManager != null;
                if (sessionReady && MainActivity.instance != null) {
                    MainActivity.instance.resumeSession();
                }
            }

            // Nothing is cleared here, so after a service disconnects its field still points at
            // the old instance and sessionReady stays true.
            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
    }
}

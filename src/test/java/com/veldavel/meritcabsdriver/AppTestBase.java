/*
 * Sets up every Robolectric test: before each one, a fresh CabServer with one seeded driver,
 * cleared statics and granted location permissions; after it, the trip screens are removed and the
 * server is shut down. The helpers drive the real app through its own paths: login saves the
 * session, openHome goes from MainActivity to HomeScreen after a GPS fix, and setLocation feeds
 * fixes through the location manager shadow. Server replies come on other threads, so tests wait
 * with await, which keeps idling the main looper until a condition holds.
 */
package com.veldavel.meritcabsdriver;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.View;

import cabservice.stub.CabServer;

import com.veldavel.meritcabsdriver.callback.LoginCallback;
import com.veldavel.meritcabsdriver.data.DriverSession;
import com.veldavel.meritcabsdriver.services.LocationService;
import com.veldavel.meritcabsdriver.services.SocketConnectionService;

import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * What every test of the app starts from: the server stand-in with one driver, and the app as it
 * starts (Robolectric binds its services for real: robolectric.bindRealServices in the pom). The
 * app keeps state in statics, which a new process would start without: they are reset here.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * The seeded driver's credentials; login and every server lookup key on PHONE.
     */
    protected static final String PHONE = "9876543210";
    protected static final String PASSWORD = "secret";
    protected CabServer server;
    protected VeldavelApp app;

    @Before
    public void startServerAndServices() throws Exception {
        // A new server per test, so nothing one test served or stored is seen by the next.
        server = CabServer.start();
        server.seedDriver(PHONE, PASSWORD);
        // These statics live as long as the class loader, so without this reset a value left by
        // the previous test would be read.
        MainActivity.instance = null;
        DriverStandbyFragment.driverMode = null;
        SocketConnectionService.listener = null;
        LocationService.lastLocation = null;
        ActiveTripFragment.isShowing = ActiveTripFragment.isTripActive = false;
        HomeScreen.locationService = null;
        HomeScreen.lastKnownLatLng = null;
        HomeScreen.locationServiceConnection = null;
        HomeScreen.socketConnections.clear();
        app = (VeldavelApp) RuntimeEnvironment.getApplication();
        // Runs the tasks the application posted while starting; the assert below then requires
        // sessionReady.
        idle();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        assertTrue(app.sessionReady);
    }

    /**
     * A trip screen left open polls the server on its own thread, which would reach the next
     * test's trip; the end of the process would stop it, removing the screen does here.
     */
    @After
    public void stopServer() throws Exception {
        // commitNowAllowingStateLoss removes the screen at once, even when the activity has
        // already saved its state.
        for (Fragment screen : new Fragment[] {TripAcceptedFragment.instance, TripStartedFragment.instance}) {
            if (screen != null && screen.isAdded()) screen.getFragmentManager().beginTransaction().remove(screen).commitNowAllowingStateLoss();
        }
        server.shutdown();
    }

    protected static void idle() {
        // Runs every task due on the paused main looper, including tasks those tasks post.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (the server answers on other threads). */
    protected static void await(String what, Callable<Boolean> condition) throws Exception {
        // The condition is checked first, so one that already holds returns without sleeping; each
        // miss sleeps 20 ms for the other threads, then idles to run what they posted.
        long end = System.currentTimeMillis() + 10000;
        while (!Boolean.TRUE.equals(condition.call())) {
            // Fails the test with the description once 10 s have passed.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
            idle();
        }
    }

    protected Intent nextStartedActivity() throws Exception {
        final AtomicReference<Intent> next = new AtomicReference<>();
        await("an activity to start", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // getNextStartedActivity removes the intent it returns, so each call to this
                // helper yields the next started activity in order.
                next.set(shadowOf(app).getNextStartedActivity());
                return next.get() != null;
            }
        });
        return next.get();
    }

    /** Logs in through RetrofitService.login, as LoginActivity does, and stores the session. */
    protected DriverSession login() throws Exception {
        final AtomicReference<Object> result = new AtomicReference<>();
        // Either outcome fills the holder: a DriverSession on success, the message on failure.
        app.retrofitService.login(PHONE, PASSWORD, new LoginCallback() {
            @Override
            public void onSuccess(DriverSession session) {
                result.set(session);
            }

            @Override
            public void onFailure(String message) {
                result.set(message);
            }
        });
        await("login", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return result.get() != null;
            }
        });
        // A failure message makes this cast throw, so the test fails here.
        DriverSession session = (DriverSession) result.get();
        // Saved to the DBFlow table that SocketConnectionService.connect reads its token from.
        session.save();
        app.currentBooking = session;
        return session;
    }

    /** The app's start with a stored session: MainActivity routes to HomeScreen, which opens. */
    protected HomeScreen openHome() throws Exception {
        login();
        // The fix is set before MainActivity is built, so the app starts with a location
        // available.
        setLocation(13.0827, 80.2707);
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        // Robolectric records started activities but does not launch them, so HomeScreen is built
        // by hand from the intent MainActivity started.
        Intent home = nextStartedActivity();
        HomeScreen screen = Robolectric.buildActivity(HomeScreen.class, home).setup().get();
        idle();
        return screen;
    }

    /** The view of the standby screen HomeScreen shows. */
    protected static View standby(HomeScreen home) {
        return home.getSupportFragmentManager().findFragmentByTag(DriverStandbyFragment.class.getName()).getView();
    }

    /**
     * A GPS fix the Robolectric way, at driving speed a minute after the last one, so that every
     * location request takes it (Robolectric drops fixes that come faster than a request asks).
     */
    protected static void setLocation(double lat, double lng) {
        // Accuracy defaults to 5 m.
        setLocation(lat, lng, 5);
    }

    protected static void setLocation(double lat, double lng, float accuracy) {
        // Advancing the shadow clock by a minute first keeps every fix newer than the last, even
        // when two calls come back to back.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(accuracy);
        location.setSpeed(10);
        location.setTime(System.currentTimeMillis());
        // Read after the advance, so the elapsed time matches the fix's wall time.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).simulateLocation(location);
        idle();
    }

    /** The app's process in the background, where FcmMessagingService hands pushes on. */
    protected void inBackground() {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), android.os.Process.myPid(), new String[]{app.getPackageName()});
        // IMPORTANCE_CACHED marks the app's only listed process as out of the foreground for code
        // that reads the running processes.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
    }
}

package com.veldavel.meritcabsdriver;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import cabservice.stub.CabServer;

import com.veldavel.meritcabsdriver.callback.LoginCallback;
import com.veldavel.meritcabsdriver.data.DriverSession;
import com.veldavel.meritcabsdriver.services.LocationService;
import com.veldavel.meritcabsdriver.services.RetrofitService;
import com.veldavel.meritcabsdriver.services.SocketConnectionService;
import com.veldavel.meritcabsdriver.session.SessionManager;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/**
 * What every test of the app starts from: the server stand-in with one driver, and the app's
 * bound services. Robolectric hands a bound service only the binder set for its intent when
 * bindService is called, so the binders are set here and VeldavelApp binds again.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static final String PHONE = "9876543210";
    protected static final String PASSWORD = "secret";
    protected CabServer server;
    protected VeldavelApp app;

    @Before
    public void startServerAndServices() throws Exception {
        server = CabServer.start();
        server.seedDriver(PHONE, PASSWORD);
        app = (VeldavelApp) RuntimeEnvironment.getApplication();
        idle();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        bindable(RetrofitService.class);
        bindable(SessionManager.class);
        bindable(LocationService.class);
        app.bindServices();
        idle();
        assertTrue(app.sessionReady);
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    private void bindable(Class<? extends Service> service) {
        Intent intent = new Intent(app, service);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, service),
                Robolectric.setupService(service).onBind(intent));
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (the server answers on other threads). */
    protected static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!Boolean.TRUE.equals(condition.call())) {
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
                next.set(shadowOf(app).getNextStartedActivity());
                return next.get() != null;
            }
        });
        return next.get();
    }

    /** Logs in through RetrofitService.login, as LoginActivity does, and stores the session. */
    protected DriverSession login() throws Exception {
        final AtomicReference<Object> result = new AtomicReference<>();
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
        DriverSession session = (DriverSession) result.get();
        session.save();
        app.currentBooking = session;
        // The realtime channel opens with the stored session when HomeScreen binds it (going online).
        bindable(SocketConnectionService.class);
        return session;
    }

    /** The app's start with a stored session: MainActivity routes to HomeScreen, which opens. */
    protected HomeScreen openHome() throws Exception {
        login();
        setLocation(13.0827, 80.2707);
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        Intent home = nextStartedActivity();
        HomeScreen screen = Robolectric.buildActivity(HomeScreen.class, home).setup().get();
        idle();
        return screen;
    }

    /** A GPS fix the Robolectric way; the fused location stand-in hands it on. */
    protected static void setLocation(double lat, double lng) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).simulateLocation(location);
        idle();
    }
}

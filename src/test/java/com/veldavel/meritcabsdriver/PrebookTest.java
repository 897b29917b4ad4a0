/*
 * Tests the pre-booking request by having the test server create a pre-booked trip, which records
 * an FCM push for PHONE. homeFromPush replays that push through FcmMessagingService, then builds
 * the MainActivity and the HomeScreen each starts in turn, keeping the HomeScreen controller in a
 * field so tests can hand it new intents or destroy it. Before each test the alert sound is
 * registered and the app goes to the background. The Geocoder shadow answers only the pickup point
 * that prebook sends to the server. Outcomes are read from dialogs, the vibrator shadow and the
 * trip's fields on the server.
 */
package com.veldavel.meritcabsdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import cabservice.stub.CabServer;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.veldavel.meritcabsdriver.fcm.FcmMessagingService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;

/**
 * Pre-bookings pushed by the stand-in reach the app as an FCM push while it is in the background:
 * MainActivity opens HomeScreen with the push, which shows PrebookRequestFragment.
 */
@Config(shadows = PrebookTest.PickupGeocoder.class)
public class PrebookTest extends AppTestBase {

    /**
     * Replaced on every homeFromPush call, so it always holds the latest HomeScreen;
     * acceptAndLeave destroys that one.
     */
    private ActivityController<HomeScreen> homeController;
    /**
     * Compared with == in the geocoder, so only these exact values get an address.
     */
    static final double PICKUP_LAT = 13.0901, PICKUP_LNG = 80.2801;

    /** The Geocoder the app makes in ReverseGeocodeTask: an address for the pickup point only. */
    @Implements(Geocoder.class)
    public static class PickupGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            List<Address> found = new ArrayList<>();
            // Matches only if the pickup coordinates reach the geocoder unchanged from the
            // pre-booking; any other point, the drop included, gets an empty list.
            if (lat == PICKUP_LAT && lng == PICKUP_LNG) {
                Address address = new Address(Locale.US);
                address.setAddressLine(0, "12 Beach Road, Chennai");
                found.add(address);
            }
            return found;
        }
    }

    @Before
    public void alarmSoundAndBackground() {
        // MediaPlayer.create(R.raw.alert) needs the sound registered; FCM delivers only in the background.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.alert),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Set before each test, so every push in this class is handled as in the background.
        inBackground();
    }

    @Test
    public void aPushedPrebookingShowsItsAddressAndAcceptingSchedulesIt() throws Exception {
        CabServer.Trip trip = prebook();
        HomeScreen home = homeFromPush();
        // The address comes from reverse geocoding after the screen opens, so it is awaited rather
        // than read at once.
        await("the pickup address", textIs(home, R.id.pickupLocationText, "12 Beach Road, Chennai"));
        assertEquals("Trip ID:" + trip.id, text(home, R.id.orderId));
        // The request alerts the driver by vibrating while it is shown.
        assertTrue(alarm().isVibrating());

        home.findViewById(R.id.accept).performClick();
        await("the accepted dialog", dialogSays("You have accepted the ride."));
        // Accepting marks the trip scheduled on the server, stops the vibration and hides the
        // request container, all before the dialog's OK.
        assertEquals("scheduled", server.trip(trip.id).status);
        assertFalse(alarm().isVibrating());
        assertEquals(View.GONE, home.findViewById(R.id.prebookContainer).getVisibility());
        ShadowDialog.getLatestDialog().findViewById(R.id.okButton).performClick();
        // OK starts HomeScreen with the OFFLINE_MODE action. It is handed to the existing
        // controller as a new intent, so the same screen then shows the ride in its upcoming list.
        Intent back = nextStartedActivity();
        assertEquals(HomeScreen.class.getName(), back.getComponent().getClassName());
        assertEquals("OFFLINE_MODE", back.getAction());
        homeController.newIntent(back);
        idle();
        RecyclerView rides = (RecyclerView) standby(home).findViewById(R.id.upcomingRidesView);
        await("the upcoming ride", () -> rides.getAdapter() != null && rides.getAdapter().getItemCount() == 1);
        // After the new intent the request stays hidden and silent, so it is not shown a second
        // time.
        assertEquals(View.GONE, home.findViewById(R.id.prebookContainer).getVisibility());
        assertFalse(alarm().isVibrating());
    }

    @Test
    public void rejectingShowsTheRejectedDialog() throws Exception {
        CabServer.Trip trip = prebook();
        HomeScreen home = homeFromPush();
        home.findViewById(R.id.reject).performClick();
        // Rejecting marks the trip rejected on the server, shown after the dialog appears.
        await("the rejected dialog", dialogSays("You have rejected the ride."));
        assertEquals("rejected", server.trip(trip.id).status);
    }

    @Test
    public void theEndOfTheCountdownSendsTimeOut() throws Exception {
        CabServer.Trip trip = prebook();
        homeFromPush();
        assertTrue(alarm().isVibrating());
        // Sixty seconds of main-looper time run the countdown's scheduled steps to the end. The
        // server records time_out as the pre-booking response, and the alarm stops.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        await("the time-out dialog", dialogSays("The request has timed out."));
        assertEquals("time_out", server.trip(trip.id).prebookResponse);
        assertFalse(alarm().isVibrating());
    }

    @Test
    public void aCancelledPrebookingShowsItsNoticeAndResumesRideRequests() throws Exception {
        CabServer.Trip trip = prebook();
        // Cancelled before the push is handled, so opening the request shows the rider's
        // cancellation, and OK sends the screen back to waiting for rides.
        server.cancelPrebook(trip.id);
        homeFromPush();
        await("the cancel notice", dialogSays("The rider has cancelled the trip."));
        ShadowDialog.getLatestDialog().findViewById(R.id.okButton).performClick();
        Intent resumed = nextStartedActivity();
        assertEquals(HomeScreen.class.getName(), resumed.getComponent().getClassName());
        assertEquals("OFFLINE_MODE", resumed.getAction());
    }

    /**
     * A reply that comes once HomeScreen is gone, to an accepted pre-booking or to one the rider
     * has cancelled meanwhile, is dropped.
     */
    @Test
    public void aReplyAfterTheScreenIsGoneIsDropped() throws Exception {
        CabServer.Trip trip = prebook();
        acceptAndLeave(homeFromPush());
        assertEquals("scheduled", server.trip(trip.id).status);
        // A second pre-booking at the same pickup, two hours ahead where prebook uses one, so it
        // is a new push and a new trip.
        CabServer.Trip cancelled = server.prebook(PHONE, PICKUP_LAT, PICKUP_LNG, 13.0, 80.2, System.currentTimeMillis() + 7200000);
        HomeScreen home = homeFromPush();
        // Cancelled on the server after the screen shows it but before Accept, so the accept
        // request meets a trip the rider already cancelled, and its status stays rider_canceled.
        server.cancelPrebook(cancelled.id);
        acceptAndLeave(home);
        assertEquals("rider_canceled", server.trip(cancelled.id).status);
    }

    /** Accept, and HomeScreen goes while the stand-in is held from answering; then the reply comes. */
    private void acceptAndLeave(HomeScreen home) throws Exception {
        // Tap and teardown both happen while the server's monitor is held, so the accept reply can
        // only come after HomeScreen is destroyed.
        synchronized (server) {
            home.findViewById(R.id.accept).performClick();
            homeController.pause().stop().destroy();
        }
        // The half-second sleep lets the reply arrive off the main thread. idle then runs whatever
        // it posted against the destroyed screen, and the test fails if that throws.
        Thread.sleep(500);
        idle();
    }

    private CabServer.Trip prebook() throws Exception {
        login();
        setLocation(13.0827, 80.2707);
        // The drop is at 13.0, 80.2, and the pickup is one hour ahead, 3600000 ms. The driver's
        // own fix is set before, for the screens that need a location.
        return server.prebook(PHONE, PICKUP_LAT, PICKUP_LNG, 13.0, 80.2, System.currentTimeMillis() + 3600000);
    }

    private ShadowVibrator alarm() {
        return shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));
    }

    /** The stand-in's last push, as FCM hands it over: MainActivity opens HomeScreen with it. */
    private HomeScreen homeFromPush() throws Exception {
        List<String> pushes = server.pushes(PHONE);
        // The newest push is the one the latest server action recorded. Its data member is passed
        // on as JSON text, the way FCM carries it.
        JsonObject push = JsonParser.parseString(pushes.get(pushes.size() - 1)).getAsJsonObject();
        RemoteMessage message = new RemoteMessage.Builder("driver").addData("action", push.get("action").getAsString())
                .addData("data", push.get("data").toString()).build();
        // The service starts MainActivity, which starts HomeScreen. Each started intent is taken
        // in order and built, so both run as in the app.
        Robolectric.setupService(FcmMessagingService.class).onMessageReceived(message);
        Robolectric.buildActivity(MainActivity.class, nextStartedActivity()).setup();
        homeController = Robolectric.buildActivity(HomeScreen.class, nextStartedActivity()).setup();
        HomeScreen home = homeController.get();
        idle();
        return home;
    }

    private static String text(HomeScreen home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    private static Callable<Boolean> textIs(final HomeScreen home, final int id, final String expected) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Checks for null because the pickup view may not exist yet while the request
                // fragment is still being added.
                return home.findViewById(id) != null && expected.equals(text(home, id));
            }
        };
    }

    private static Callable<Boolean> dialogSays(final String message) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                // The latest dialog may be missing or lack a msg view. The condition then returns
                // false instead of throwing, so await keeps trying.
                TextView msg = dialog == null ? null : (TextView) dialog.findViewById(R.id.msg);
                return dialog != null && dialog.isShowing() && msg != null && message.equals(msg.getText().toString());
            }
        };
    }
}

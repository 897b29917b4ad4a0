/*
 * Walks a trip through HomeScreen's fragments against the CabServer test server. A booking is
 * pushed while the driver is online; each step waits for the next fragment by its tag, clicks its
 * buttons and checks the trip's status and figures on the server. awaitView, awaitDialog and
 * awaitStatus wrap AppTestBase's await, so a click is never made before the reply it depends on;
 * Start Ride, for one, must wait for Arrived's reply. Fixes enter through the shadow
 * LocationManager, and the billed distances are checked against GeoUtils sums over the same
 * points. Steps read the application's currentTrip and currentBooking, HomeScreen.googleMap,
 * TripStartedFragment.tripDistance and the DBFlow tables.
 */
package com.veldavel.meritcabsdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import cabservice.stub.CabServer;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.veldavel.meritcabsdriver.data.TripLeg;
import com.veldavel.meritcabsdriver.data.TripResponse;
import com.veldavel.meritcabsdriver.services.SocketConnectionService;
import com.veldavel.meritcabsdriver.utils.GeoUtils;

import androidx.test.platform.app.InstrumentationRegistry;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The trip (issue 9): a booking pushed over the realtime channel while online, from the request
 * through accept, arrived, start with the OTP and the drive to the bill, and the ways out of it.
 */
public class TripFlowTest extends AppTestBase {

    /**
     * Every booking starts here; a fix at this point opens the measured drive, and routeMetres
     * starts from it.
     */
    private static final double PICKUP_LAT = 13.0850, PICKUP_LNG = 80.2750;

    @Test
    public void aBookingIsTakenFromRequestToBill() throws Exception {
        HomeScreen home = onlineHome();
        // book pushes the offer at once; newTrip followed by offer lets a test change the trip
        // before it is pushed.
        CabServer.Trip trip = server.book(PHONE, PICKUP_LAT, PICKUP_LNG, 13.1250, 80.3150);
        View request = awaitView(home, ActiveTripFragment.class);
        assertEquals(trip.pickupAddress, text(request, R.id.pickupLocationText));
        assertEquals(trip.dropAddress, text(request, R.id.dropLocationText));
        assertTrue(text(request, R.id.riderDetails).contains(trip.riderPhone));
        request.findViewById(R.id.accept).performClick();

        View accepted = awaitView(home, TripAcceptedFragment.class);
        assertEquals("accepted", trip.status);
        accepted.findViewById(R.id.arrived).performClick();
        // The status must be arrived on the server, and Start Ride shown, before Start Ride is
        // pressed.
        awaitStatus(trip, "arrived");
        awaitStartRide(accepted);
        // The third argument is the fix's accuracy, which the server check below expects to be 15.
        setLocation(PICKUP_LAT, PICKUP_LNG, 15);
        // A three-digit OTP is refused: the prompt stays open and the trip stays arrived on the
        // server.
        enterOtp(accepted, "123");
        Dialog otp = ShadowDialog.getLatestDialog();
        assertTrue(otp.isShowing());
        assertEquals("arrived", trip.status);
        ((TextView) otp.findViewById(R.id.pinView)).setText("1234");
        otp.findViewById(R.id.okButton).performClick();

        View started = awaitView(home, TripStartedFragment.class);
        assertEquals("start_ride", trip.status);
        // Every fix at 15 m from the pickup on: each upload carries it whichever request hears a fix first.
        setLocation(PICKUP_LAT, PICKUP_LNG, 15);
        // Pickup, then this midpoint, then the drop: the same three points routeMetres sums.
        setLocation(13.1050, 80.2950, 15);
        setLocation(13.1250, 80.3150, 15);
        await("the fix's accuracy at the server", () -> server.driver(PHONE).accuracy == 15);
        // Three fixes are expected to leave two TripLeg rows, one for each stretch between them.
        assertEquals(2, SQLite.select(new IProperty[0]).from(TripLeg.class).queryList().size());
        started.findViewById(R.id.endRide).performClick();
        // The end-ride confirmation; its OK leads to the summary dialog holding tripDetails.
        ShadowDialog.getLatestDialog().findViewById(R.id.okButton).performClick();
        Dialog bill = awaitDialog(R.id.tripDetails);
        bill.findViewById(R.id.okButton).performClick();

        View invoice = awaitView(home, BillFragment.class);
        assertEquals("end_ride", trip.status);
        // distanceKm must match the fixes' route within 10 m, and the fare follows it: with
        // minFare 50, minKm 2, ratePerKm 10 and 6.4 km, the fare is 50 + 4.4 × 10 = 94.
        assertEquals(routeMetres() / 1000, trip.distanceKm, 0.01);
        assertEquals(server.minFare + (trip.distanceKm - server.minKm) * server.ratePerKm, trip.fare, 0.01);
        // The invoice WebView must show exactly the HTML the server sent for the trip.
        assertEquals(trip.htmlInvoice, shadowOf((WebView) invoice.findViewById(R.id.invoice)).getLastLoadDataWithBaseURL().data);
        // Ride actions served so far; only ride_complete may be added before the next upload
        // arrives.
        int actions = server.served("POST driver/rideactions");
        invoice.findViewById(R.id.completeRide).performClick();
        awaitStatus(trip, "ride_complete");
        backToStandby(home);
        // A fix's upload leaves the app's one-at-a-time client after any ride action sent before it.
        setLocation(13.1260, 80.3160);
        await("the upload after ride_complete", () -> Double.valueOf(13.1260).equals(server.driver(PHONE).lat));
        // One more ride action, ride_complete, had been served by the time the fix arrived, so the
        // upload did not overtake it.
        assertEquals(actions + 1, server.served("POST driver/rideactions"));
    }

    @Test
    public void rejectingLeavesTheDriverOnStandby() throws Exception {
        HomeScreen home = onlineHome();
        CabServer.Trip trip = server.book(PHONE, PICKUP_LAT, PICKUP_LNG, 13.1000, 80.2900);
        awaitView(home, ActiveTripFragment.class).findViewById(R.id.reject).performClick();
        awaitStatus(trip, "rejected");
        backToStandby(home);
        // currentBooking itself must stay set, since getTripId is called on it; only its trip id
        // is cleared.
        assertNull(app.currentBooking.getTripId());
    }

    @Test
    public void aRiderCancelReturnsToStandby() throws Exception {
        HomeScreen home = onlineHome();
        CabServer.Trip trip = server.book(PHONE, PICKUP_LAT, PICKUP_LNG, 13.1000, 80.2900);
        awaitView(home, ActiveTripFragment.class).findViewById(R.id.accept).performClick();
        awaitView(home, TripAcceptedFragment.class);
        server.cancelByRider(trip.id);
        Dialog notice = awaitDialog(R.id.msg);
        // The notice text is read through the dialog's decor view, since the dialog is not a View.
        assertEquals(app.getString(R.string.rider_canceled), text(notice.getWindow().getDecorView(), R.id.msg));
        backToStandby(home);
        // A rider's cancel clears the in-memory trip and deletes the stored TripResponse, so a
        // restart cannot bring the trip back.
        assertNull(app.currentTrip);
        assertNull(SQLite.select(new IProperty[0]).from(TripResponse.class).querySingle());
    }

    @Test
    public void eachFixRedrawsTheRouteToThePickupOfEachTrip() throws Exception {
        HomeScreen home = onlineHome();
        CabServer.Trip trip = server.book(PHONE, PICKUP_LAT, PICKUP_LNG, 13.1000, 80.2900);
        awaitView(home, ActiveTripFragment.class).findViewById(R.id.accept).performClick();
        View accepted = awaitView(home, TripAcceptedFragment.class);
        accepted.findViewById(R.id.cancel).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Cancel was declined above, so the trip goes on, and each fix must replace the route
        // rather than add a second line.
        routeFrom(13.0830, 80.2720);
        routeFrom(13.0835, 80.2730);
        accepted.findViewById(R.id.cancel).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the cancel sends driver_canceled; the OK of the dialog that follows returns
        // to standby.
        awaitStatus(trip, "driver_canceled");
        awaitDialog(R.id.okButton).findViewById(R.id.okButton).performClick();
        backToStandby(home);

        // A second booking after standby must draw its own single route from the next fix, with
        // nothing left of the first trip's.
        server.book(PHONE, PICKUP_LAT, PICKUP_LNG, 13.1250, 80.3150);
        awaitView(home, ActiveTripFragment.class).findViewById(R.id.accept).performClick();
        awaitView(home, TripAcceptedFragment.class);
        routeFrom(13.0840, 80.2740);
    }

    @Test
    public void anOutstationEndKmMustBeAboveTheStartKm() throws Exception {
        HomeScreen home = onlineHome();
        // newTrip does not offer the trip yet, so it can be made outstation before offer pushes
        // it.
        CabServer.Trip trip = server.newTrip(PHONE, PICKUP_LAT, PICKUP_LNG, 13.1000, 80.2900);
        trip.outstationType = "oneway";
        server.offer(trip);
        enterOtp(acceptAndArrive(home, trip), "1234");
        Dialog startKm = ShadowDialog.getLatestDialog();
        // OK on an empty start km is refused with an error on the field.
        startKm.findViewById(R.id.okButton).performClick();
        assertEquals("Please Enter valid number", String.valueOf(((EditText) startKm.findViewById(R.id.startKm)).getError()));
        ((EditText) startKm.findViewById(R.id.startKm)).setText("1200");
        startKm.findViewById(R.id.okButton).performClick();
        View started = awaitView(home, TripStartedFragment.class);
        assertEquals("1200", trip.outstationStart);

        started.findViewById(R.id.endRide).performClick();
        Dialog endKm = awaitDialog(R.id.endKm);
        EditText end = (EditText) endKm.findViewById(R.id.endKm);
        // A closing km equal to the start is refused; it must be strictly greater, and the dialog
        // stays open.
        end.setText("1200");
        endKm.findViewById(R.id.okButton).performClick();
        assertEquals("Closing KM should be more than start KM", String.valueOf(end.getError()));
        assertTrue(endKm.isShowing());
        end.setText("1250");
        endKm.findViewById(R.id.okButton).performClick();
        awaitDialog(R.id.tripDetails).findViewById(R.id.okButton).performClick();
        awaitView(home, BillFragment.class);
        // The outstation distance comes from the readings, 1250 − 1200 = 50 km, not from the
        // fixes.
        assertEquals(50, trip.distanceKm, 0);
        assertEquals("1250", trip.outstationEnd);
    }

    @Test
    public void aStartedTripIsResumedAfterARestart() throws Exception {
        HomeScreen home = onlineHome();
        enterOtp(acceptAndArrive(home, server.book(PHONE, PICKUP_LAT, PICKUP_LNG, 13.1250, 80.3150)), "1234");
        awaitView(home, TripStartedFragment.class);
        setLocation(PICKUP_LAT, PICKUP_LNG);
        setLocation(13.1050, 80.2950);
        // The distance shown after two fixes, to compare once the trip has been rebuilt from
        // storage.
        String driven = text(awaitView(home, TripStartedFragment.class), R.id.tripDistance);

        // The process dies: the trip screen goes and nothing is left in memory but statics
        // (the distance is zeroed so only the database can bring it back).
        home.getSupportFragmentManager().beginTransaction().remove(home.getSupportFragmentManager()
                .findFragmentByTag(TripStartedFragment.class.getName())).commitNow();
        app.currentTrip = null;
        app.currentBooking = null;
        TripStartedFragment.tripDistance = 0;
        // The relaunch must find the started trip in the database and hand HomeScreen the
        // start_ride action.
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        Intent resumed = nextStartedActivity();
        assertEquals("start_ride", resumed.getAction());
        HomeScreen again = Robolectric.buildActivity(HomeScreen.class, resumed).setup().get();
        View started = awaitView(again, TripStartedFragment.class);
        // The same text as before the restart shows the distance came back from storage, since the
        // static was zeroed.
        assertEquals(driven, text(started, R.id.tripDistance));
        setLocation(13.1250, 80.3150);
        // The last fix adds the final stretch on top of the restored distance, giving the whole
        // route within 1 m.
        assertEquals(routeMetres(), app.currentTrip.getDistance(), 1);

        // Android rebuilds the screen from its saved state with the trip no longer in memory.
        String id = app.currentTrip.getTripId();
        app.currentTrip = null;
        // recreate rebuilds the activity from its saved state; the trip must be reloaded with its
        // id and drop although currentTrip was cleared.
        again.recreate();
        idle();
        assertEquals(id, app.currentTrip.getTripId());
        assertEquals(13.1250, app.currentTrip.getDrop().getLatitude(), 0);
    }

    @Test
    public void aDropMovedByTheRiderReachesTheRide() throws Exception {
        HomeScreen home = onlineHome();
        CabServer.Trip trip = server.book(PHONE, PICKUP_LAT, PICKUP_LNG, 13.1000, 80.2900);
        enterOtp(acceptAndArrive(home, trip), "1234");
        View started = awaitView(home, TripStartedFragment.class);
        server.changeDrop(trip.id, 13.1500, 80.3000, "Central Station");
        Dialog notice = awaitDialog(R.id.msg);
        assertEquals("Trip Locations have been updated", text(notice.getWindow().getDecorView(), R.id.msg));
        assertEquals("Central Station", text(started, R.id.dropLocationText));
        TripResponse stored = SQLite.select(new IProperty[0]).from(TripResponse.class).querySingle();
        // The moved drop must also be written to the stored TripResponse, not only shown.
        assertEquals(13.15, stored.getDrop().getLatitude(), 0);
    }

    /**
     * A trip with no drop: the wait billed is the minute stood still, not the drive and the pause
     * of the app after it; a drop the rider adds is the one navigated to; declining the end keeps
     * one wait request; a forgotten start is measured from the pickup.
     */
    @Test
    public void aTripWithoutDropBillsTheWaitAndAForgottenStartFromThePickup() throws Exception {
        HomeScreen home = onlineHome();
        // 0, 0 as the drop makes this the trip with no drop that the test is about.
        CabServer.Trip trip = server.book(PHONE, PICKUP_LAT, PICKUP_LNG, 0, 0);
        enterOtp(acceptAndArrive(home, trip), "1234");
        awaitView(home, TripStartedFragment.class);
        setLocation(PICKUP_LAT, PICKUP_LNG);
        // A minute stood still near the pickup; this 60 s is the only wait the bill may count.
        stand(13.0851, PICKUP_LNG);
        setLocation(13.1050, 80.2950);
        // Ten minutes in the background after the drive, which must not be billed as wait.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
        View started = awaitView(home, TripStartedFragment.class);
        server.changeDrop(trip.id, 13.1500, 80.3000, "Central Station");
        awaitDialog(R.id.msg);
        started.findViewById(R.id.navigateButton).performClick();
        // Navigation goes to the drop the rider added, formatted from doubles as 13.15 and 80.3.
        assertEquals("google.navigation:q=13.15,80.3&mode=d", nextStartedActivity().getDataString());
        ShadowLocationManager gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // Counting GPS listeners before and after shows that cancelling the end neither adds nor
        // drops a location request.
        int requests = gps.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size();
        started.findViewById(R.id.endRide).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick();
        assertEquals(requests, gps.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());

        started.findViewById(R.id.endRide).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.okButton).performClick();
        Dialog bill = awaitDialog(R.id.tripDetails);
        bill.findViewById(R.id.reportProblem).performClick();
        Dialog problem = ShadowDialog.getLatestDialog();
        ((RadioGroup) problem.findViewById(R.id.issueChoiceGroup)).check(R.id.forgotStartTrip);
        // Forgot to start trip is reported before the bill's OK, so the server measures from the
        // pickup.
        problem.findViewById(R.id.okButton).performClick();
        bill.findViewById(R.id.okButton).performClick();
        awaitView(home, BillFragment.class);
        assertEquals(60, trip.waitSeconds);
        // The distance billed is the straight pickup to (13.105, 80.295) distance, within 10 m.
        assertEquals(GeoUtils.distanceBetween(new LatLng(PICKUP_LAT, PICKUP_LNG), new LatLng(13.1050, 80.2950)) / 1000, trip.distanceKm, 0.01);
    }

    /** A fix standing still (speed 0) a minute after the last, as setLocation's. */
    private static void stand(double lat, double lng) {
        // The clock moves first so the fix's wall time and elapsed time both fall a minute after
        // the last fix.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // Delivers the fix to the registered listeners; idle() then runs whatever they posted.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        idle();
    }

    /** The app's start, then online from the standby screen with the realtime channel open. */
    private HomeScreen onlineHome() throws Exception {
        final HomeScreen home = openHome();
        View standby = awaitView(home, DriverStandbyFragment.class);
        // A fix is in place before going online.
        setLocation(13.0827, 80.2707);
        standby.findViewById(R.id.goOnline).performClick();
        await("the driver online with the channel", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both the server's online flag and the channel's listener being this HomeScreen
                // are needed before pushes can arrive.
                return server.driver(PHONE).online && SocketConnectionService.listener == home;
            }
        });
        // Waits up to 10 s for the realtime socket for this phone on the server.
        assertTrue(server.awaitSocket(PHONE, 10000));
        return home;
    }

    /** The pushed request accepted, then Arrived: the accepted-trip screen. */
    private View acceptAndArrive(HomeScreen home, CabServer.Trip trip) throws Exception {
        awaitView(home, ActiveTripFragment.class).findViewById(R.id.accept).performClick();
        View accepted = awaitView(home, TripAcceptedFragment.class);
        accepted.findViewById(R.id.arrived).performClick();
        awaitStatus(trip, "arrived");
        awaitStartRide(accepted);
        return accepted;
    }

    /**
     * Start Ride shows once the app has the server's reply to Arrived, as a driver sees it. The
     * server sets the status before it replies: pressed earlier, the late reply to Arrived took
     * the position start_ride had left for its own reply, which then failed.
     */
    private static void awaitStartRide(final View accepted) throws Exception {
        await("Start Ride", () -> accepted.findViewById(R.id.startRide).getVisibility() == View.VISIBLE);
    }

    /** A fix on the way to the pickup: the route from it to the pickup, the only one on the map. */
    private static void routeFrom(final double lat, double lng) throws Exception {
        setLocation(lat, lng);
        await("the route from " + lat, () -> {
            List<Polyline> routes = HomeScreen.googleMap.getPolylines();
            // The newest polyline must start within 1e-4 degrees of this fix's latitude to count
            // as the route from it.
            return !routes.isEmpty() && Math.abs(routes.get(routes.size() - 1).getPoints().get(0).latitude - lat) < 1e-4;
        });
        // Exactly one line on the map: the old route was removed, not kept next to the new one.
        assertEquals(1, HomeScreen.googleMap.getPolylines().size());
    }

    /** Start Ride, then the OTP typed into the prompt and OK. */
    private static void enterOtp(View accepted, String otp) {
        accepted.findViewById(R.id.startRide).performClick();
        Dialog prompt = ShadowDialog.getLatestDialog();
        ((TextView) prompt.findViewById(R.id.pinView)).setText(otp);
        prompt.findViewById(R.id.okButton).performClick();
        // Runs the work posted by OK, so callers see the OTP's result.
        idle();
    }

    /** SessionManager's refresh starts HomeScreen again, which Android hands to the open one. */
    private void backToStandby(HomeScreen home) throws Exception {
        Intent next = nextStartedActivity();
        assertEquals(HomeScreen.class.getName(), next.getComponent().getClassName());
        assertEquals("ONLINE_MODE", next.getAction());
        // Robolectric only records the started intent, so it is handed to the open HomeScreen by
        // hand.
        home.onNewIntent(next);
        awaitView(home, DriverStandbyFragment.class);
    }

    private void awaitStatus(final CabServer.Trip trip, final String status) throws Exception {
        await(status, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The trip is fetched from the server on each poll, so this waits for the status
                // the app sent.
                return status.equals(server.trip(trip.id).status);
            }
        });
    }

    /** Pickup to (13.105, 80.295) to (13.125, 80.315), the drive of the tests. */
    private static double routeMetres() {
        return GeoUtils.distanceBetween(new LatLng(PICKUP_LAT, PICKUP_LNG), new LatLng(13.1050, 80.2950))
                + GeoUtils.distanceBetween(new LatLng(13.1050, 80.2950), new LatLng(13.1250, 80.3150));
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The latest dialog once it holds the view. */
    private static Dialog awaitDialog(final int id) throws Exception {
        await("a dialog with " + id, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog d = ShadowDialog.getLatestDialog();
                // The dialog must be showing and hold the view, so a stale or different dialog is
                // not taken.
                return d != null && d.isShowing() && d.findViewById(id) != null;
            }
        });
        return ShadowDialog.getLatestDialog();
    }

    /** The view of the fragment HomeScreen shows under the class's name, once it is there. */
    private static View awaitView(final HomeScreen home, final Class<? extends Fragment> type) throws Exception {
        await(type.getSimpleName(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Fragment f = home.getSupportFragmentManager().findFragmentByTag(type.getName());
                // getView is not null only once the fragment's view has been created, not merely
                // when the fragment was added.
                return f != null && f.getView() != null;
            }
        });
        return home.getSupportFragmentManager().findFragmentByTag(type.getName()).getView();
    }
}

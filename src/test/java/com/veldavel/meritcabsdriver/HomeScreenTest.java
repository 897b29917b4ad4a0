/*
 * Drives HomeScreen end to end under Robolectric against a fresh CabServer for each test: views
 * are clicked, and the results are polled with await, both on the server's recorded state and on
 * the screen. Most tests start from openHome and then check both sides: what the server stored,
 * and what the views, dialogs, toasts and started intents show. Activities the screen starts are
 * never launched by Robolectric, so the tests build them or hand back their results themselves.
 * The private helpers find rows, texts, alerts and started services, and awaitRows lays out the
 * list by hand because no window ever draws it.
 */
package com.veldavel.meritcabsdriver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cabservice.stub.CabServer;

import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.veldavel.meritcabsdriver.data.DriverSession;
import com.veldavel.meritcabsdriver.services.SocketConnectionService;
import com.veldavel.meritcabsdriver.services.TrackingService;

import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * HomeScreen's jobs from the app's start against the server stand-in: the standby screen's go
 * online / go offline with its wallet check and socket, the location permission path, the upcoming
 * rides, the drawer's pages, logout and the deactivated-account alert.
 */
public class HomeScreenTest extends AppTestBase {

    /**
     * Compared for exact equality with an alert's msg text, so it must match the app's string
     * character for character.
     */
    private static final String INSUFFICIENT = "You have insufficient balance in your Wallet.Please Recharge to continue.";

    @Test
    public void goesOnlineAndOffline() throws Exception {
        HomeScreen home = openHome();
        // HomeScreen's own request hears a fix before LocationService does, so its upload
        // carries the accuracy of the fix before: two fixes at 12 m.
        setLocation(13.0927, 80.2807, 12);
        // Waits for the first fix to reach the server before the second is sent.
        await("the first upload", () -> Double.valueOf(13.0927).equals(server.driver(PHONE).lat));
        setLocation(13.1027, 80.2907, 12);
        // Only the second 12 m fix makes an upload carry 12; an earlier upload could still carry
        // the 5 m of openHome's fix.
        await("the fix's accuracy at the server", () -> server.driver(PHONE).accuracy == 12);
        View standby = standby(home);
        standby.findViewById(R.id.goOnline).performClick();
        awaitText(standby, R.id.status, "Now, You are Online.");
        assertTrue(server.driver(PHONE).online);
        assertEquals(View.VISIBLE, standby.findViewById(R.id.goOffline).getVisibility());
        assertTrue("socket open", server.awaitSocket(PHONE, 5000));
        // started searches every service start the app made, so TrackingService need not be the
        // latest one.
        assertTrue(started(TrackingService.class));

        // Android rebuilds the screen (the phone turned): the new one binds the socket again and,
        // its intent being ONLINE_MODE, asks once more to be online.
        final HomeScreen old = home;
        // The count is taken before the rebuild, so the await below needs a PUT newer than the one
        // from going online.
        final int statusChanges = server.served("PUT driver/workStatus");
        home.recreate();
        // The listener is set by whichever screen binds, so a value other than the old screen
        // shows that the new one has bound.
        await("the rebuilt screen on the socket", () -> SocketConnectionService.listener != old);
        await("the rebuilt screen's status", () -> server.served("PUT driver/workStatus") > statusChanges);
        // recreate does not return the new activity, so the rebuilt screen is reached through the
        // listener.
        standby = standby((HomeScreen) SocketConnectionService.listener);
        awaitText(standby, R.id.status, "Now, You are Online.");
        // Robolectric's ActivityManager lists no running services unless told, so TrackingService
        // is listed by hand before going offline.
        runningService(TrackingService.class);
        standby.findViewById(R.id.goOffline).performClick();
        awaitText(standby, R.id.status, "Now, You are Offline.");
        assertFalse(server.driver(PHONE).online);
        // The socket closes on OkHttp's threads after the status changes, so its state is polled.
        await("socket closed", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return !server.awaitSocket(PHONE, 0);
            }
        });
        // getNextStoppedService returns the earliest stop not yet taken, here the one going
        // offline made.
        assertEquals(new ComponentName(app, TrackingService.class), shadowOf(app).getNextStoppedService().getComponent());
    }

    @Test
    public void aRidePushedOverTheSocketWhileOnlineOpensTheRequest() throws Exception {
        final HomeScreen home = openHome();
        setLocation(13.0827, 80.2707);
        View standby = standby(home);
        standby.findViewById(R.id.goOnline).performClick();
        awaitText(standby, R.id.status, "Now, You are Online.");
        // The booking reaches the app only through the socket that going online opened.
        final CabServer.Trip trip = server.book(PHONE, 13.09, 80.28, 13.0, 80.2);
        // acknowledged is written on the server's threads, hence the polling.
        await("the ride request acknowledged", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return trip.acknowledged;
            }
        });
        assertNotNull(home.getSupportFragmentManager().findFragmentByTag(ActiveTripFragment.class.getName()));
        // Opening the request also stored the pushed trip's id in the session.
        assertEquals(trip.id, app.currentBooking.getTripId());
    }

    @Test
    public void withoutLocationPermissionItAsksAndThenPointsToSettings() throws Exception {
        // Denied before the app opens, so HomeScreen asks for them on start.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        HomeScreen home = openHome();
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        // The request code HomeScreen passes with its permission request.
        assertEquals(199, request.requestCode);
        // Robolectric never answers a permission request, so the result is delivered by hand with
        // both permissions denied.
        home.onRequestPermissionsResult(199, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent settings = nextStartedActivity();
        // Robolectric records the permission request as a started activity too; those are skipped
        // until the settings intent appears.
        while (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(settings.getAction())) {
            settings = nextStartedActivity();
        }
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // A package: uri naming the app's own package points the settings page at this app.
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
    }

    /**
     * Below the minimum the driver is forced offline and offered the payments screen, also after
     * the offline request the launch replays (which used to skip the check on the next go-online).
     */
    @Test
    public void belowTheMinimumBalanceGoingOnlineEndsOfflineWithThePaymentsOffer() throws Exception {
        // Set before openHome, so the launch's own check already sees the low balance.
        server.driver(PHONE).walletBalance = 50;
        HomeScreen home = openHome();
        setLocation(13.0827, 80.2707);
        // The alert the launch shows is kept, so that awaitAlert below needs a second one caused
        // by the click.
        final Dialog launchOffer = awaitAlert(INSUFFICIENT, null);
        View standby = standby(home);
        standby.findViewById(R.id.goOnline).performClick();
        // Only a dialog other than launchOffer counts as the click's result.
        Dialog offer = awaitAlert(INSUFFICIENT, launchOffer);
        assertFalse(server.driver(PHONE).online);
        assertEquals("Now, You are Offline.", text(standby, R.id.status));
        offer.findViewById(R.id.okButton).performClick();
        assertEquals(PaymentsActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aFailedWalletCheckLeavesGoOnlineToTryAgain() throws Exception {
        HomeScreen home = openHome();
        setLocation(13.0827, 80.2707);
        View goOnline = standby(home).findViewById(R.id.goOnline);
        // With the server down, the wallet check's request fails.
        server.shutdown();
        goOnline.performClick();
        // The toast is matched against the app's own string resource, not a literal.
        await("the failed check's toast", () -> app.getString(R.string.paytm_check_failed).equals(ShadowToast.getTextOfLatestToast()));
        // Still enabled after the failure, so the driver can tap again.
        assertTrue(goOnline.isEnabled());
    }

    @Test
    public void upcomingRidesListTheScheduledRidesAndOneResumes() throws Exception {
        // For days 1 and 2 the drop latitudes are 13.01 and 13.02 and the pickups are one and two
        // days ahead, so the rows can be told apart.
        CabServer.Trip first = scheduled(1), second = scheduled(2);
        final HomeScreen home = openHome();
        RecyclerView list = (RecyclerView) standby(home).findViewById(R.id.upcomingRidesView);
        awaitRows(list, 2);
        // The standby list shows the rides as soon as the home screen opens.
        assertEquals(first.orderId, text(row(list, 0), R.id.rideOrderId));
        assertEquals(second.dropAddress, text(row(list, 1), R.id.rideDrop));

        drawer(home, R.id.upcomingRides);
        // The same rides are listed again on the drawer's own page.
        list = (RecyclerView) home.getSupportFragmentManager().findFragmentByTag(UpcomingRidesFragment.class.getName()).getView().findViewById(R.id.upcomingRidesView);
        awaitRows(list, 2);
        assertEquals(second.orderId, text(row(list, 1), R.id.rideOrderId));
        // Tapping a row resumes that ride: the trip screen opens and the session takes the ride's
        // id.
        row(list, 1).performClick();
        await("the trip screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return home.getSupportFragmentManager().findFragmentByTag(TripAcceptedFragment.class.getName()) != null;
            }
        });
        assertEquals(second.id, app.currentBooking.getTripId());
    }

    @Test
    public void profileShowsTheDriverAndANewPhotoReachesTheServer() throws Exception {
        HomeScreen home = openHome();
        View header = ((NavigationView) home.findViewById(R.id.nav_view)).getHeaderView(0);
        // The name and phone come from the driver the server seeded.
        assertEquals("Driver 3210", text(header, R.id.userName));
        assertEquals(PHONE, text(header, R.id.mobile));
        // The rating container's first child holds one view per star: five in all.
        assertEquals(5, ((ViewGroup) ((ViewGroup) header.findViewById(R.id.ratingContainer)).getChildAt(0)).getChildCount());

        drawer(home, R.id.profile);
        View profile = home.getSupportFragmentManager().findFragmentByTag(ProfileFragment.class.getName()).getView();
        assertEquals("Driver 3210", text(profile, R.id.profileName));
        assertEquals(PHONE, text(profile, R.id.profilePhone));
        assertEquals("TN 01 AB 3210", text(profile, R.id.profileVehicle));

        profile.findViewById(R.id.changePhoto).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
        // The request code HomeScreen uses for the photo picker.
        assertEquals(106, pick.requestCode);
        // The picker activity is built by hand from the intent HomeScreen started for a result.
        CameraPicSelection selection = Robolectric.buildActivity(CameraPicSelection.class, pick.intent).setup().get();
        selection.findViewById(R.id.galleryButton).performClick();
        Uri photo = Uri.parse("content://media/external/images/media/7");
        // An arbitrary short payload; the server must store exactly these bytes.
        final byte[] bytes = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3};
        // The content resolver's shadow serves these bytes for the uri, so the upload reads them.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(photo, () -> new ByteArrayInputStream(bytes));
        // The gallery request the picker started is answered with the photo uri.
        shadowOf(selection).receiveResult(shadowOf(selection).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(photo));
        // The picker's own result is then returned to HomeScreen, matched by the intent it
        // started.
        shadowOf(home).receiveResult(pick.intent, shadowOf(selection).getResultCode(), shadowOf(selection).getResultIntent());
        await("the new photo on the server", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.driver(PHONE).avatar != null;
            }
        });
        assertArrayEquals(bytes, server.driver(PHONE).avatar);
        // After the upload, the session must carry the profile pic url the server now holds.
        await("the session holding the new photo", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.driver(PHONE).profilePicUrl.equals(app.currentBooking.getProfilePicUrl());
            }
        });
    }

    @Test
    public void drawerOpensHelpHomeAndPaymentsOrTheNoWalletAlert() throws Exception {
        HomeScreen home = openHome();
        // Camera moves for one fix before any drawer choice, kept as the baseline for the final
        // check.
        int moves = cameraMovesOfAFix(13.0927, 80.2807);
        View settings = home.findViewById(R.id.settingsContainer);
        drawer(home, R.id.help);
        assertNotNull(home.getSupportFragmentManager().findFragmentByTag(HelpFragment.class.getName()));
        assertEquals(View.VISIBLE, settings.getVisibility());
        // The helper's findViewById also matches the passed view itself, so this reads the toolbar
        // title.
        assertEquals("Help", text(home.findViewById(R.id.toolbar_title), R.id.toolbar_title));

        drawer(home, R.id.home);
        assertEquals(View.GONE, settings.getVisibility());
        // Choosing Home starts HomeScreen again with OFFLINE_MODE instead of swapping a fragment.
        Intent standby = nextStartedActivity();
        assertEquals(HomeScreen.class.getName(), standby.getComponent().getClassName());
        assertEquals("OFFLINE_MODE", standby.getAction());

        drawer(home, R.id.payments);
        assertEquals(PaymentsActivity.class.getName(), nextStartedActivity().getComponent().getClassName());

        // Disabled at the server and followed by a fresh login, so the session in use carries the
        // disabled wallet.
        server.driver(PHONE).walletEnabled = false;
        login();
        drawer(home, R.id.payments);
        awaitAlert("Your account has not configured with Wallet!\n Please contact support for more details.", null);
        // The alert appears in place of PaymentsActivity; no activity was started.
        assertNull(shadowOf(app).getNextStartedActivity());
        // Each choice resets the map; a fix still moves the camera as often as before.
        assertEquals(moves, cameraMovesOfAFix(13.1027, 80.2907));
    }

    private static int cameraMovesOfAFix(double lat, double lng) {
        // Counts the updates HomeScreen.googleMap has recorded; the difference holds only this
        // fix's moves.
        int before = HomeScreen.googleMap.getCameraUpdates().size();
        setLocation(lat, lng);
        return HomeScreen.googleMap.getCameraUpdates().size() - before;
    }

    @Test
    public void logoutReturnsToLoginWithNoStoredSession() throws Exception {
        HomeScreen home = openHome();
        setLocation(13.0827, 80.2707);
        drawer(home, R.id.logout);
        // Unlike idle, idleFor also runs tasks delayed by up to 200 ms, so the confirm dialog can
        // show.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertLoggedOut(home);
    }

    @Test
    public void aDeactivatedAccountIsAlertedAndLoggedOut() throws Exception {
        login();
        // Deactivated after the login, so the login succeeds and the deactivation is found only
        // when HomeScreen opens.
        server.driver(PHONE).active = false;
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class, nextStartedActivity()).setup().get();
        setLocation(13.0827, 80.2707);
        Dialog alert = awaitAlert("Your account is deactivated!\n Please contact support for more details.", null);
        alert.findViewById(R.id.okButton).performClick();
        assertLoggedOut(home);
    }

    private void assertLoggedOut(HomeScreen home) throws Exception {
        assertEquals(LoginActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        assertTrue(home.isFinishing());
        // An empty property array selects all columns; null means no session row is left.
        assertNull(SQLite.select(new IProperty[0]).from(DriverSession.class).querySingle());
        assertNull(app.currentBooking);
    }

    /** A pre-booking the driver accepted, for pickup the given number of days ahead. */
    private CabServer.Trip scheduled(int days) {
        // Pickup is days * 86,400,000 ms from now, which is two days for days = 2, and the drop
        // latitude is 13 + days/100.
        CabServer.Trip trip = server.prebook(PHONE, 13.05, 80.25, 13.0 + days / 100.0, 80.2, System.currentTimeMillis() + days * 86400000L);
        // Marked scheduled on the returned trip after prebook.
        trip.status = "scheduled";
        return trip;
    }

    /**
     * performIdentifierAction fires the item as a tap in the drawer would; idle then runs what it
     * posted.
     */
    private static void drawer(HomeScreen home, int item) {
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        idle();
    }

    private static void awaitRows(final RecyclerView list, final int rows) throws Exception {
        await(rows + " rows", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // No window lays this list out, so each poll measures and lays it out at
                // 1080×1920; only the rows laid out count as children.
                list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
                list.layout(0, 0, 1080, 1920);
                return list.getAdapter() != null && list.getChildCount() == rows;
            }
        });
    }

    private static View row(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so awaitRows
        // must run first.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The text of the TextView with the id: the view itself or one inside it. */
    private static String text(View parent, int id) {
        // View.findViewById also matches the view itself, so a TextView may be passed as parent.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static void awaitText(final View parent, final int id, final String text) throws Exception {
        await(text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(text(parent, id));
            }
        });
    }

    /** Waits for a common_alert dialog other than the given one to show the message. */
    private static Dialog awaitAlert(final String message, final Dialog other) throws Exception {
        final AtomicReference<Dialog> found = new AtomicReference<>();
        await("the alert " + message, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Every dialog shown so far is scanned; when several match, the last match wins.
                for (Dialog d : ShadowDialog.getShownDialogs()) {
                    View msg = d.findViewById(R.id.msg);
                    // Skips other and any dialog no longer showing; a dialog without a msg view is
                    // not a common_alert one.
                    if (d != other && d.isShowing() && msg != null && message.equals(((TextView) msg).getText().toString())) {
                        found.set(d);
                    }
                }
                return found.get() != null;
            }
        });
        return found.get();
    }

    private boolean started(Class<?> service) {
        // getAllStartedServices keeps every start, so an earlier start of the service is still
        // found here.
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            if (new ComponentName(app, service).equals(intent.getComponent())) {
                return true;
            }
        }
        return false;
    }

    /** What ActivityManager reports on Android while the started service runs. */
    private void runningService(Class<?> service) {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, service);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
    }
}

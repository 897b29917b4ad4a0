/*
 * Covers the app's work that runs without a screen. push turns a JsonObject into an FCM
 * RemoteMessage and hands it straight to a new FcmMessagingService, then idles the main looper so
 * anything posted runs before the checks. Trip pushes are taken from what the test server recorded
 * for PHONE through lastPush, and other pushes are composed with message. Location tests feed
 * fixes with setLocation and check the position stored on the server. GPS listener counts show
 * that a service started twice registers once and unregisters when destroyed.
 */
package com.veldavel.meritcabsdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import cabservice.stub.CabServer;

import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.veldavel.meritcabsdriver.data.AppConfig;
import com.veldavel.meritcabsdriver.data.DriverSession;
import com.veldavel.meritcabsdriver.data.StatusUpdateRequest;
import com.veldavel.meritcabsdriver.data.TripResponse;
import com.veldavel.meritcabsdriver.fcm.FCMInstanceIDService;
import com.veldavel.meritcabsdriver.fcm.FcmMessagingService;
import com.veldavel.meritcabsdriver.services.LocationService;
import com.veldavel.meritcabsdriver.services.RetrofitService;
import com.veldavel.meritcabsdriver.services.TrackingService;
import com.veldavel.meritcabsdriver.tracking.LocationService2;
import com.veldavel.meritcabsdriver.utils.ConfirmDialog;
import com.veldavel.meritcabsdriver.utils.ErrorLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import okhttp3.OkHttpClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs without a screen: pushes through FcmMessagingService, the token refresh and the
 * background location reports, each against the server stand-in.
 */
public class PushAndLocationTest extends AppTestBase {

    @Test
    public void aBookingPushOpensTheRequestThroughMainActivity() throws Exception {
        // The session is saved to the database as well as logged in, and the app is in the
        // background, where a booking push opens screens.
        login().save();
        inBackground();
        CabServer.Trip trip = server.book(PHONE, 13.085, 80.27, 13.05, 80.25);
        push(lastPush());

        // The push goes through MainActivity first; HomeScreen is what MainActivity then starts.
        Intent main = nextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // HomeScreen starts its location service only with a fix and GPS on.
        setLocation(13.0827, 80.2707);
        Robolectric.buildActivity(MainActivity.class, main).setup();
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class, nextStartedActivity()).setup().get();
        idle();
        // The request fragment is added under its class name as tag, and the pushed trip becomes
        // the app's current booking.
        assertNotNull(home.getSupportFragmentManager().findFragmentByTag(ActiveTripFragment.class.getName()));
        assertEquals(trip.id, app.currentBooking.getTripId());
    }

    @Test
    public void tripPushesReachTheListeningHomeScreenOnlyInTheBackground() throws Exception {
        HomeScreen home = openHome();
        CabServer.Trip trip = server.book(PHONE, 13.085, 80.27, 13.05, 80.25);
        push(lastPush());
        // In the foreground the screen ignores the push, so no request fragment appears.
        assertNull("in the foreground the socket brings it", fragment(home, ActiveTripFragment.class.getName()));

        inBackground();
        // The same push again, now in the background, reaches the HomeScreen already open and adds
        // the request fragment there.
        push(lastPush());
        assertNotNull(fragment(home, ActiveTripFragment.class.getName()));
        // The trip screens' part (tested with them): the accepted trip is the current one.
        app.currentTrip = new Gson().fromJson(lastPush().get("data"), TripResponse.class);
        // A drop change on the accepted trip pushes an update that shows TripAcceptedFragment.
        server.changeDrop(trip.id, 13.0, 80.2, "Airport");
        push(lastPush());
        assertNotNull(fragment(home, TripAcceptedFragment.class.getName()));
        server.cancelByRider(trip.id);
        push(lastPush());
        // The rider's cancel shows a ConfirmDialog titled with the trip_alert string.
        assertEquals(app.getString(R.string.trip_alert), notice());
    }

    @Test
    public void aMessagePushPostsItsNotificationAndAConfigPushStoresTheSetting() throws Exception {
        login().save();
        push(message("MSG", "title", "Notice", "msg", "Collect your documents"));
        // The message push posts its notification with id 0, with title and text taken from the
        // push's title and msg entries.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals("Notice", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Collect your documents", notification.extras.getString(Notification.EXTRA_TEXT));

        // Both values arrive as strings. min_trip_response is stored both in the in-memory
        // settings and in the single AppConfig row in the database.
        push(message("UPDATE_CONFIG", "min_trip_response", "40", "sms_timer", "60"));
        assertEquals(40, app.appSettings.getMinTripResponse());
        assertEquals(40, SQLite.select(new IProperty[0]).from(AppConfig.class).querySingle().getMinTripResponse());
    }

    @Test
    public void aSyncPushForThisPhoneUploadsTheErrorLog() throws Exception {
        login().save();
        ErrorLog.logMessage(1, "sync", "row");
        // This SYNC names another phone, so nothing is uploaded under k1; only the push for PHONE
        // uploads, under k2.
        push(message("SYNC", "page", "0", "size", "0", "key", "k1", "phone", "9000000000"));
        push(message("SYNC", "page", "0", "size", "0", "key", "k2", "phone", PHONE));
        await("the upload", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
        // The first toast that appears must be the success notice, with none from the other push.
        assertEquals(app.getString(R.string.error_sent), ShadowToast.getTextOfLatestToast());
        assertTrue(server.errorLogs("k1").isEmpty());
        assertFalse(server.errorLogs("k2").isEmpty());
    }

    /**
     * 150 rows logged in one second: a chunk of 10 (not the last, so no notice), then the whole log
     * in batches of 100, each row once and one notice for the two batches.
     */
    @Test
    public void aSyncPushUploadsItsChunkOrEveryRowInBatchesAndReportsOnce() throws Exception {
        login().save();
        // 150 rows written together, so their timestamps fall within about one second, the case
        // the method comment describes.
        for (int i = 0; i < 150; i++) ErrorLog.logMessage(1, "sync", "row " + i);
        push(message("SYNC", "page", "0", "size", "10", "key", "chunk", "phone", PHONE));
        push(message("SYNC", "page", "0", "size", "0", "key", "all", "phone", PHONE));
        // Page 0 of size 10 uploads 10 rows under chunk. The wait ends once that is done and a
        // toast has shown.
        await("the upload", () -> server.errorLogs("chunk").size() == 10 && ShadowToast.shownToastCount() > 0);
        // The sleep and the idle give any second notice time to appear, so the count of one is
        // checked only after both uploads could have reported.
        Thread.sleep(500);
        idle();
        assertEquals(1, ShadowToast.shownToastCount());
        int rows = 0;
        // Only rows tagged sync are counted, since the log may hold other entries. 150 means every
        // written row arrived exactly once.
        for (JsonElement row : server.errorLogs("all")) if (row.toString().contains("\"tag\":\"sync\"")) rows++;
        assertEquals(150, rows);
    }

    /** With the server gone, both the batch and the (last) chunk upload report the failure. */
    @Test
    public void aSyncPushThatCannotReachTheServerReportsTheFailure() throws Exception {
        login().save();
        ErrorLog.logMessage(1, "sync", "row");
        // With the server down, each upload fails. Size 0 takes the whole-log batch path; size 99
        // covers the single row on page 0, so that chunk is the last one and reports too.
        server.shutdown();
        push(message("SYNC", "page", "0", "size", "0", "key", "k", "phone", PHONE));
        await("the batch's notice", () -> ShadowToast.shownToastCount() == 1);
        push(message("SYNC", "page", "0", "size", "99", "key", "k", "phone", PHONE));
        await("the chunk's notice", () -> ShadowToast.shownToastCount() == 2);
        // Both failures give the error_send_failed notice, one toast each.
        assertEquals(app.getString(R.string.error_send_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aForcedLogoutForThisTokenShowsTheLoginScreenWithItsMessage() throws Exception {
        // The session holds token fcm-1. The first push names fcm-0, so it is ignored and the
        // session row stays.
        login().setFcmToken("fcm-1");
        app.currentBooking.save();
        push(message("force_logout", "data", "{\"fcm_token\":\"fcm-0\",\"message\":\"Logged in elsewhere\"}"));
        assertNotNull(SQLite.select(new IProperty[0]).from(DriverSession.class).querySingle());

        // A matching token clears the current booking and the session row and starts
        // LoginActivity, whose intent carries the push's message for display.
        push(message("force_logout", "data", "{\"fcm_token\":\"fcm-1\",\"message\":\"Logged in elsewhere\"}"));
        assertNull(app.currentBooking);
        assertNull(SQLite.select(new IProperty[0]).from(DriverSession.class).querySingle());
        Intent login = nextStartedActivity();
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        assertEquals("Logged in elsewhere", ((TextView) screen.findViewById(R.id.login_message)).getText().toString());
    }

    @Test
    public void aRefreshedTokenIsStoredAndReachesTheServer() throws Exception {
        login().save();
        FirebaseInstanceId.getInstance().setToken("fcm-2");
        // Called directly, as FCM would after a new token; the new token is sent to the server and
        // saved in the session row.
        Robolectric.setupService(FCMInstanceIDService.class).onTokenRefresh();
        await("the token at the server", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "fcm-2".equals(server.driver(PHONE).fcmToken);
            }
        });
        assertEquals("fcm-2", SQLite.select(new IProperty[0]).from(DriverSession.class).querySingle().getFcmToken());
    }

    /** Started online without a fix, the standby screen waits for LocationService's first one. */
    @Test
    public void theFirstFixLocationServiceHandsOnSendsTheStatusTheStartWaitedFor() throws Exception {
        // The server reports the driver online, so the app starts in its online state.
        server.driver(PHONE).online = true;
        login();
        // Clearing the last known fix and enabling GPS makes the screen start the location service
        // and wait for its first fix.
        LocationService.lastLocation = null;
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        Robolectric.buildActivity(HomeScreen.class, nextStartedActivity()).setup();
        idle();
        // The flag is reset here, so seeing it true again at 13.09 proves the status was sent at
        // the fix rather than earlier.
        server.driver(PHONE).online = false;
        setLocation(13.09, 80.28);
        await("the driver online at the fix", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.driver(PHONE).online && Double.valueOf(13.09).equals(server.driver(PHONE).lat);
            }
        });
    }

    /** Started twice, as going online again does: one request for fixes, until the tap. */
    @Test
    public void trackingReportsThePositionUntilItsNotificationStopsIt() throws Exception {
        login().save();
        // Two start commands with ids 1 and 2, as going online twice would send, must still leave
        // a single GPS listener.
        ServiceController<TrackingService> tracking = Robolectric.buildService(TrackingService.class).create().startCommand(0, 1).startCommand(0, 2);
        // The tracking service posts its notification under id 12345.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(12345);
        assertEquals("Location tracking is ON. Click here to close.", notification.extras.getString(Notification.EXTRA_TEXT));
        setLocation(13.1, 80.3);
        awaitPosition(13.1, 80.3);
        assertEquals(1, gpsListeners());

        // Sending the notification's pending intent makes the service stop itself; destroying it
        // then removes the GPS listener.
        notification.contentIntent.send();
        idle();
        assertTrue(shadowOf(tracking.get()).isStoppedBySelf());
        tracking.destroy();
        assertEquals(0, gpsListeners());
    }

    /** Restarted by the system (START_STICKY) before the app has bound RetrofitService. */
    @Test
    public void aRestartedTrackingServiceReportsThroughItsOwnClient() throws Exception {
        DriverSession session = login();
        session.save();
        // The API is kept for the logout below. Nulling retrofitService leaves the service no
        // shared client, so it has to build its own.
        RetrofitService.LocationApi api = app.retrofitService.api;
        app.retrofitService = null;
        Robolectric.buildService(TrackingService.class).create().startCommand(0, 1);
        setLocation(13.1, 80.3);
        awaitPosition(13.1, 80.3);

        // A refused report is closed before the interceptor sends it again (OkHttp throws otherwise).
        final List<String> log = new ArrayList<>();
        Handler responses = new Handler() {
            @Override
            public void publish(LogRecord record) {
                synchronized (log) {
                    if (record.getMessage().startsWith("<-- ")) log.add(record.getMessage());
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        // Logging out on the server with the session's token makes it refuse the service's later
        // reports.
        api.postLogout(new StatusUpdateRequest(session.getToken(), null, false, null, null, null)).execute();
        // The handler is added only after the logout, so the first response line it collects
        // belongs to the service's report. OkHttp's response lines start with "<-- ".
        Logger.getLogger(OkHttpClient.class.getName()).addHandler(responses);
        // The next fix after the request's 10 s interval.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        // A fix at a new point after the interval makes the service report again, and this report
        // is refused.
        setLocation(13.2, 80.4);
        await("the refused report", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                synchronized (log) {
                    return !log.isEmpty();
                }
            }
        });
        Logger.getLogger(OkHttpClient.class.getName()).removeHandler(responses);
        // The first collected response must be a 401, with the whole line as the failure message.
        assertTrue(log.get(0), log.get(0).startsWith("<-- 401"));
    }

    @Test
    public void locationService2ReportsThePositionUntilItsNotificationStopsIt() throws Exception {
        login().save();
        // Started twice like the tracking service, but its notification is the foreground one,
        // read from the service shadow.
        ServiceController<LocationService2> controller = Robolectric.buildService(LocationService2.class).create().startCommand(0, 1).startCommand(0, 2);
        LocationService2 service = controller.get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        setLocation(13.2, 80.4);
        awaitPosition(13.2, 80.4);
        assertEquals(1, gpsListeners());

        shadowOf(service).getLastForegroundNotification().contentIntent.send();
        idle();
        assertTrue(shadowOf(service).isStoppedBySelf());
        controller.destroy();
        assertEquals(0, gpsListeners());
    }

    private int gpsListeners() {
        // Counts only GPS-provider listeners, the provider the services register with.
        return shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size();
    }

    private void awaitPosition(final double lat, final double lng) throws Exception {
        await("the position at the server", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                CabServer.Driver driver = server.driver(PHONE);
                // Double.valueOf(...).equals stays false while the server has no position yet,
                // instead of failing on a null.
                return Double.valueOf(lat).equals(driver.lat) && Double.valueOf(lng).equals(driver.lng);
            }
        });
    }

    private static Fragment fragment(HomeScreen home, String tag) {
        return home.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The title of the ConfirmDialog on screen. */
    private static String notice() {
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The title is read from ConfirmDialog's static contentView, so this checks the dialog
        // that class showed last.
        return ((TextView) ConfirmDialog.contentView.findViewById(R.id.title)).getText().toString();
    }

    private JsonObject lastPush() {
        List<String> pushes = server.pushes(PHONE);
        // The server keeps every push it sent to PHONE in order, and the last one is the newest.
        return JsonParser.parseString(pushes.get(pushes.size() - 1)).getAsJsonObject();
    }

    private static JsonObject message(String action, String... pairs) {
        JsonObject message = new JsonObject();
        message.addProperty("action", action);
        // Arguments are read as key, value pairs; an odd count would throw on the missing value.
        for (int i = 0; i < pairs.length; i += 2) {
            message.addProperty(pairs[i], pairs[i + 1]);
        }
        return message;
    }

    /** Delivers a push as FCM would: each member a data entry, objects as JSON text. */
    private void push(JsonObject message) {
        RemoteMessage.Builder builder = new RemoteMessage.Builder(PHONE);
        for (Map.Entry<String, JsonElement> entry : message.entrySet()) {
            // Primitives go in as their string value and objects as JSON text, so a data object
            // reaches the service as a string, as FCM delivers it.
            builder.addData(entry.getKey(), entry.getValue().isJsonPrimitive() ? entry.getValue().getAsString() : entry.getValue().toString());
        }
        // A fresh service is built for each push, and the main looper is idled so what the handler
        // posted has run before the caller checks.
        Robolectric.setupService(FcmMessagingService.class).onMessageReceived(builder.build());
        idle();
    }
}

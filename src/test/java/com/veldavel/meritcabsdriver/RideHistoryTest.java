/*
 * Checks the home screen's ride history against trips ended on the test server: the first page,
 * paging with the load-more button, the end-of-history notice, and the failure notice once the
 * server is gone. Each test logs in for a token, ends trips by posting ride actions straight to
 * the server with endTrip, then opens the history from the navigation drawer with openHistory.
 * rows reads the order ids laid out in one list, while pages reads every tab's adapter, so trips
 * scrolled off screen still count. The second test changes the default time zone and restores it
 * in a finally block.
 */
package com.veldavel.meritcabsdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import cabservice.stub.CabServer;

import com.veldavel.meritcabsdriver.data.Trip;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * The drawer's ride history over trips the stand-in ended: the first page, and load more.
 */
public class RideHistoryTest extends AppTestBase {

    /**
     * Bearer token from login that endTrip sends, so each test sets it before ending any trip.
     */
    private String token;

    /**
     * Load more belongs to the tab made last (the weekly one, next to the daily tab shown) and asks
     * for the period before the oldest trip loaded, with the same start thirty days back.
     */
    @Test
    public void historyListsEndedTripsAndLoadMoreAsksForTheNextPeriod() throws Exception {
        token = login().getToken();
        // Ended in this order, so the newest-first list shows second above first.
        CabServer.Trip first = endTrip(), second = endTrip();
        final HomeScreen home = openHistory(2);
        RecyclerView daily = (RecyclerView) home.findViewById(R.id.rideHistoryContainer);
        assertEquals(Arrays.asList(second.orderId, first.orderId), rows(daily));
        // The row's date is the UTC end time shown in the device's zone.
        assertEquals(new SimpleDateFormat("MMM dd, hh:mm a").format(new Date(second.endedAt)),
                ((TextView) daily.getChildAt(1).findViewById(R.id.tripDate)).getText().toString());
        // Child 0 of the list is the overview WebView; scrolling to it and idling binds it before
        // its HTML is read.
        daily.scrollToPosition(0);
        idle();
        // The overview counts both ended trips.
        assertTrue(shadowOf((WebView) daily.getChildAt(0)).getLastLoadDataWithBaseURL().data.contains("Rides: 2"));

        final CabServer.Trip older = endTrip();
        // Moves the third trip back 8 days (691,200,000 ms), more than a week, so it shows up only
        // after load more asks for the earlier period.
        older.endedAt -= 8L * 24 * 3600 * 1000;
        home.findViewById(R.id.moreButton).performClick();
        // Load more must append the older trip after the two already held, all in one tab's
        // adapter.
        final List<String> three = Arrays.asList(second.orderId, first.orderId, older.orderId);
        await("the older trip", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pages(home).contains(three);
            }
        });
        // The overview bound last reports one ride in its weekly summary.
        assertTrue(shadowOf(HistoryAdapter.overviewView).getLastLoadDataWithBaseURL().data.contains("Weekly summary</h3><p>Rides: 1"));

        // A second load more finds nothing older, and afterwards the history stays shown with its
        // empty view hidden.
        home.findViewById(R.id.moreButton).performClick();
        await("the notice", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "No more rides".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertEquals(View.GONE, home.findViewById(R.id.historyEmpty).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.historyPager).getVisibility());
    }

    /**
     * The oldest trip's time is UTC: in Honolulu a Sunday 05:00Z trip ended on Saturday, so load
     * more asks for the week before it and gets nothing, not the same trip again. With the server
     * gone, load more says it failed.
     */
    @Test
    public void loadMoreReadsTheOldestTripsTimeInUtc() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // Honolulu is UTC-10, so a 05:00Z trip ends at 19:00 on Saturday local time.
        TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Honolulu"));
        try {
            token = login().getToken();
            // A UTC calendar moved one week back and set to Sunday 05:00 in that week, while
            // minutes and seconds keep their current values.
            Calendar sunday = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
            sunday.add(Calendar.DATE, -7);
            sunday.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
            sunday.set(Calendar.HOUR_OF_DAY, 5);
            // The end time is overwritten after the trip has ended, so the server reports the
            // chosen Sunday.
            endTrip().endedAt = sunday.getTimeInMillis();
            final HomeScreen home = openHistory(1);
            home.findViewById(R.id.moreButton).performClick();
            await("the notice", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return "No more rides".equals(ShadowToast.getTextOfLatestToast());
                }
            });
            // With the server stopped, the same button must report history_failed instead of No
            // more rides.
            server.shutdown();
            home.findViewById(R.id.moreButton).performClick();
            await("the failure", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return app.getString(R.string.history_failed).equals(ShadowToast.getTextOfLatestToast());
                }
            });
        } finally {
            // Restores the original zone even when the test fails, so later tests are not run in
            // Honolulu time.
            TimeZone.setDefault(zone);
        }
    }

    /** Opens the ride history from the drawer and waits for its first page of the given size. */
    private HomeScreen openHistory(final int trips) throws Exception {
        // Choosing myrides in the drawer menu opens the history, and the await ends once the list
        // lays out the expected number of trip rows.
        final HomeScreen home = openHome();
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.myrides, 0);
        await("the first page", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rows(home.findViewById(R.id.rideHistoryContainer)).size() == trips;
            }
        });
        return home;
    }

    /** Order ids of the trip rows on screen. */
    private static List<String> rows(View list) {
        List<String> ids = new ArrayList<>();
        // A null list gives an empty result, and children with no tripOrderId, such as the
        // overview, are skipped.
        for (int i = 0; list != null && i < ((RecyclerView) list).getChildCount(); i++) {
            TextView id = (TextView) ((RecyclerView) list).getChildAt(i).findViewById(R.id.tripOrderId);
            if (id != null) ids.add(id.getText().toString());
        }
        return ids;
    }

    /** Each tab's trips, as its list's adapter holds them. */
    private static List<List<String>> pages(HomeScreen home) {
        List<List<String>> pages = new ArrayList<>();
        ViewGroup pager = (ViewGroup) home.findViewById(R.id.historyPager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            List<String> ids = new ArrayList<>();
            RecyclerView list = (RecyclerView) pager.getChildAt(i).findViewById(R.id.rideHistoryContainer);
            // Reads the adapter's items rather than views, so trips outside the laid-out area
            // count too.
            for (Trip trip : ((HistoryAdapter) list.getAdapter()).items) ids.add(trip.getOrderId());
            pages.add(ids);
        }
        return pages;
    }

    /** Books a trip at the stand-in and takes it to end_ride by plain calls, as the app sends them. */
    private CabServer.Trip endTrip() throws Exception {
        CabServer.Trip trip = server.book(PHONE, 13.0827, 80.2707, 13.0, 80.2);
        // The three actions are posted in the order a ride goes through, and each must succeed
        // before the next is sent.
        for (String action : new String[]{"accepted", "start_ride", "end_ride"}) {
            String body = "{\"request_id\":\"" + trip.id + "\",\"response\":\"" + action
                    + "\",\"latitude\":13.0,\"longitude\":80.2,\"distance\":\"6.5\",\"extra\":\"0\"}";
            Request request = new Request.Builder().url(server.url() + "driver/rideactions").header("Authorization", "bearer " + token)
                    .post(RequestBody.create(MediaType.get("application/json"), body)).build();
            // try-with-resources closes each response.
            try (Response response = new OkHttpClient().newCall(request).execute()) {
                assertTrue(response.isSuccessful());
            }
        }
        return trip;
    }
}

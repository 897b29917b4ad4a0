/*
 * Runs the driver's screen for a trip in progress. It shows pickup and drop, adds up driven
 * distance from fused location updates, runs a wait-time chronometer while the car stands still,
 * and leads into ending the ride and billing. Most state is static: the views, distances, points
 * and dialogs. That lets the static dialog helpers and RouteCalculationTask reach it through
 * `instance`, which onCreateView sets, next to the global VeldavelApp.AppState.currentTrip. A city
 * trip ends like this: End Ride, then a location request, then onLocationUpdate, then
 * RouteCalculationTask, then showEndTripBill, then sendRideAction, and the onResult overloads
 * close the trip. Rental and outstation trips take the same route from the task onward, entering
 * through OutstationEndFragment and onOutstationEnd. The wait time is saved to SharedPreferences
 * on pause, stop and destroy, and onResume restores it.
 */
package com.veldavel.meritcabsdriver;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.veldavel.meritcabsdriver.data.LocationUpdate;
import com.veldavel.meritcabsdriver.data.Placeholder;
import com.veldavel.meritcabsdriver.data.PushMessage;
import com.veldavel.meritcabsdriver.data.TripLeg;
import com.veldavel.meritcabsdriver.data.TripRecordQuery;
import com.veldavel.meritcabsdriver.data.TripResponse;
import com.veldavel.meritcabsdriver.callback.RideActionCallback;
import com.veldavel.meritcabsdriver.services.LocationService;
import com.veldavel.meritcabsdriver.utils.AnalyticsHelper;
import com.veldavel.meritcabsdriver.utils.ConfirmDialog;
import com.veldavel.meritcabsdriver.utils.GeoUtils;
import com.veldavel.meritcabsdriver.utils.PromptDialog;
import com.veldavel.meritcabsdriver.utils.PushAction;
import com.veldavel.meritcabsdriver.utils.RequestType;
import com.veldavel.meritcabsdriver.utils.RingtonePlayer;
import com.veldavel.meritcabsdriver.utils.ErrorLog;
import com.raizlabs.android.dbflow.sql.language.SQLOperator;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TripStartedFragment extends Fragment implements RideActionCallback, LocationService.LocationListener {

    /**
     * Views are held in static fields so the static dialog helpers and RouteCalculationTask can
     * update them; each onCreateView replaces them with the new layout's views.
     */
    private static TextView tripDistanceText;
    private static Button endRideButton;
    private static Button navigateButton;
    private static LinearLayout endRideContainer;
    private static Chronometer tripChronometer;
    public static FirebaseAnalytics analytics;
    /**
     * Public flag that this class only ever clears, in the successful end-of-trip onResult.
     */
    public static boolean tripEnded;
    /**
     * The live fragment, used by every static helper for its context, strings and activity; set in
     * onCreateView and again in onResume if it is null.
     */
    static TripStartedFragment instance;
    /**
     * Shows at most two decimals and drops trailing zeros: 1500 m / 1000 gives "1.5", 2000 m gives
     * "2".
     */
    static DecimalFormat distanceFormat = new DecimalFormat("####.##");
    /**
     * The most recent computed distance in metres: the trip's stored distance at start, a
     * report-problem recalculation, or the sum RouteCalculationTask builds from stored legs.
     */
    static double routeDistance;
    /**
     * Kept static so onDestroy and onDetach can dismiss the bill dialog if it is still showing.
     */
    static AlertDialog billDialog;
    /**
     * The support dialog is only reached through this reference; its buttons call get().dismiss().
     */
    static WeakReference<AlertDialog> supportDialog;
    private static TripMapCallbacks listener;
    /**
     * Set by either recalculation in the report-problem dialog, written onto the trip when the
     * bill is confirmed, and cleared in onDestroy.
     */
    private static boolean distanceRecalculated = false;
    /**
     * When true, the next onResume zeroes the chronometer instead of restoring the saved wait
     * time, and clears the flag.
     */
    public static boolean resumeReset = false;
    /**
     * Set once the driver confirms ending the ride, so the wait-time callback stops starting and
     * pausing the timer.
     */
    public static boolean locationPaused = false;
    /**
     * Running trip distance in metres; the location callback adds to it and the recalculations
     * overwrite it.
     */
    public static double tripDistance = 0;
    /**
     * Every location callback checks this; it turns false when the driver confirms End Ride and
     * again when the bill's OK is pressed.
     */
    public static boolean trackingEnabled = true;
    /**
     * Wait time in milliseconds captured at the last pause; startTimer resumes from it, and its
     * whole seconds are sent with end_ride for city trips.
     */
    private static long pausedElapsed = 1;
    /**
     * pickupLatLng and dropLatLng are the trip's endpoints, recalcStart its start location, and
     * currentLatLng the last tracked position, which the recalculations read.
     */
    public static LatLng pickupLatLng = null, dropLatLng = null, recalcStart = null, currentLatLng = null, pendingLatLng = null, lastLatLng = null;
    public static boolean mapVisible = true;
    static TextView tripDetailsText = null;
    static AlertDialog reportProblemDialog = null;
    /**
     * While null, the distance callback writes only the seconds since the last leg as the trip
     * duration, instead of adding them to the stored one.
     */
    public static TripLeg lastTrip = null;
    static OutstationEndFragment outstationDialog;
    LinearLayout addressFrame;
    private TextView pickupText, dropText;
    private LinearLayout dropContainer;
    private TextView orderIdText;
    private AlertDialog tripUpdateDialog;
    /**
     * Preferences file named by waitTimePrefKey; it stores the paused wait time under
     * chronometerPrefKey.
     */
    SharedPreferences prefs;
    public LatLng previousLatLng;
    private static long resumeBase = 1;
    private String waitTimePrefKey = "waitTime";
    /**
     * Time of the last recorded leg, in epoch milliseconds; each leg's duration is measured from
     * it.
     */
    public long lastLocationTime = new Date().getTime();
    /**
     * Guards startTimer and pauseTimer, so repeated still or moving readings neither re-base a
     * running timer nor re-capture a stopped one.
     */
    private boolean timerRunning = false;
    private boolean rideStarted = false;
    private long elapsedOffset = 0;
    /**
     * Single thread that runs the drop poll; onDetach shuts it down and startDropPolling makes a
     * new one if needed.
     */
    ScheduledExecutorService scheduler =
            Executors.newSingleThreadScheduledExecutor();
    private String chronometerPrefKey = "chronometer";
    /** The wait-time, distance and low-frequency requests, ended in onDestroy. */
    private LocationCallback waitCallback, tripCallback, lowFrequencyCallback;

    /**
     * Shows the non-cancelable bill dialog. allowDistanceUpdate is false when an end km reading
     * exists; then neither the screen distance nor the trip distance is overwritten from
     * tripDistance. OK saves the trip and sends end_ride with the instance as callback. The wait
     * time is "0" for rental or outstation trips and pausedElapsed in seconds otherwise: 95400 ms
     * sends "95".
     */
    private static void showEndTripBill(final boolean allowDistanceUpdate) {
        AnalyticsHelper.logTripEvent(analytics, "RideEndClicked", "EndTripScreen",
                VeldavelApp.AppState.currentTrip.getTripId(), VeldavelApp.AppState.currentBooking.getUserId(), VeldavelApp.AppState.currentBooking.getUserName());
        // Captured as final so the click listeners below can use it for strings.
        final Context context = instance.getContext();
        if (allowDistanceUpdate) {
            tripDistanceText.setText(distanceFormat.format(tripDistance / 1000) + context.getString(R.string.label_km));
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(instance.getContext());
        builder.setCancelable(false);
        RelativeLayout layout = (RelativeLayout) LayoutInflater.from(instance.getContext()).inflate(R.layout.enter_bill, null);

        tripDetailsText = (TextView) layout.findViewById(R.id.tripDetails);
        // Rental and outstation trips bill the distance stored on the trip, not the tracked total.
        if (VeldavelApp.AppState.currentTrip.getRentalPackage() != null || VeldavelApp.AppState.currentTrip.isOutstation()) {
            tripDistance = VeldavelApp.AppState.currentTrip.getDistance();
        }
        tripDetailsText.setText("Trip Distance: " + distanceFormat.format(tripDistance / 1000) + context.getString(R.string.label_km));
        Button okButton = (Button) layout.findViewById(R.id.okButton);
        Button reportProblemButton = (Button) layout.findViewById(R.id.reportProblem);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stops all location callbacks from changing distance or sending positions while
                // the bill is generated.
                trackingEnabled = false;
                AnalyticsHelper.logTripEvent(analytics, "ShowBillClicked", "EndTripScreen",
                        VeldavelApp.AppState.currentTrip.getTripId(), VeldavelApp.AppState.currentBooking.getUserId(), VeldavelApp.AppState.currentBooking.getUserName());
                // This progress prompt stays up until PromptDialog.dismissAll runs, which the
                // onResult handlers and the catch below do.
                new PromptDialog(instance.getContext()).showMessage(context.getString(R.string.generating_bill), false);
                try {
                    if (allowDistanceUpdate) {
                        VeldavelApp.AppState.currentTrip.setDistance(tripDistance);
                    }
                    VeldavelApp.AppState.currentTrip.setDistanceRecalculated(distanceRecalculated);
                    VeldavelApp.AppState.currentTrip.save();
                    // The end position is HomeScreen.lastKnownLatLng when the callbacks have set
                    // it, and the host's current position otherwise.
                    if (HomeScreen.lastKnownLatLng != null) {
                        if (VeldavelApp.AppState.currentTrip.getRentalPackage() != null || VeldavelApp.AppState.currentTrip.isOutstation()) {
                            VeldavelApp.AppState.sessionManager.sendRideAction(PushAction.end_ride, HomeScreen.lastKnownLatLng, instance, VeldavelApp.AppState.currentTrip, "0");
                        } else {
                            VeldavelApp.AppState.sessionManager.sendRideAction(PushAction.end_ride, HomeScreen.lastKnownLatLng, instance, VeldavelApp.AppState.currentTrip, pausedElapsed / 1000 + "");
                        }
                    } else {
                        if (VeldavelApp.AppState.currentTrip.getRentalPackage() != null || VeldavelApp.AppState.currentTrip.isOutstation()) {
                            VeldavelApp.AppState.sessionManager.sendRideAction(PushAction.end_ride, listener.getCurrentLatLng(), instance, VeldavelApp.AppState.currentTrip, "0");
                        } else {
                            VeldavelApp.AppState.sessionManager.sendRideAction(PushAction.end_ride, listener.getCurrentLatLng(), instance, VeldavelApp.AppState.currentTrip, pausedElapsed / 1000 + "");
                        }
                    }
                } catch (Exception e) {
                    ErrorLog.logException(0, context.getString(R.string.log_show_bill), e);
                    PromptDialog.dismissAll();
                    final ConfirmDialog confirmDialog = new ConfirmDialog(instance.getContext());
                    confirmDialog.setContent(context.getString(R.string.trip_alert), context.getString(R.string.show_bill_failed), false);
                    confirmDialog.showWithButtons(context.getString(R.string.ok), null, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            confirmDialog.dismiss();
                        }
                    }, null);
                }
                // Runs on both the success and failure paths, so the driver gets back to the trip
                // screen either way.
                billDialog.dismiss();
            }
        });

        // Report Problem leaves the bill dialog open; a recalculation rewrites its distance text
        // through tripDetailsText.
        reportProblemButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsHelper.logTripEvent(analytics, "ReportProblemClicked", "EndTripScreen",
                        VeldavelApp.AppState.currentTrip.getTripId(), VeldavelApp.AppState.currentBooking.getUserId(), VeldavelApp.AppState.currentBooking.getUserName());
                showReportProblemDialog();
            }
        });

        builder.setView(layout);
        billDialog = builder.show();
    }

    /**
     * Opens OutstationEndFragment for rental and outstation trips; its end listener calls
     * onOutstationEnd on whatever fragment `instance` holds when it fires.
     */
    static void showOutstationEnd() {
        outstationDialog = new OutstationEndFragment();
        FragmentTransaction fragmentManager = instance.getActivity().getSupportFragmentManager().beginTransaction();
        outstationDialog.endTripListener = new TripEndListener() {
            @Override
            public void onTripEnd() {
                instance.onOutstationEnd();
            }
        };
        outstationDialog.show(fragmentManager, "outstation_end");
    }

    /**
     * Wait-time tracking: asks for high-accuracy updates every 4 s once the device has moved 4 m.
     * Each update starts the timer when the car is nearly still and pauses it when moving. It
     * returns without requesting anything when neither location permission is granted or GPS is
     * off.
     */
    private void startLocationUpdates() {
        // The chronometer fills %s with the elapsed time, e.g. "Wait Time: 01:35".
        tripChronometer.setFormat("Wait Time: %s");
        LocationRequest mLocationRequest;
        FusedLocationProviderClient mFusedLocationClient;
        LocationManager lm = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(4000);
        mLocationRequest.setFastestInterval(4000);
        mLocationRequest.setSmallestDisplacement(4f);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(getActivity());
        if (ActivityCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            // A second call (the driver declined to end the ride) replaces the request.
            if (waitCallback != null) {
                mFusedLocationClient.removeLocationUpdates(waitCallback);
            }
            mFusedLocationClient.requestLocationUpdates(mLocationRequest, waitCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    // Readings are ignored after End Ride is confirmed, without network, or once
                    // the fragment is detached.
                    if (trackingEnabled && HomeScreen.isNetworkAvailable(getActivity()) && isAdded() &&!locationPaused) {
                        Location location = locationResult.getLastLocation();
                        Log.d("locationData",":"+location.getLatitude()+"--"+location.getLongitude()+":::"+location.getSpeed());

                        // Standing still counts as waiting time
                        if (location.getSpeed()<1){
                            Log.d("locationData2",":"+location.getLatitude()+"--"+location.getLongitude()+":::"+location.getSpeed());
                            startTimer();

                        }else{
                            pauseTimer();
                        }

                    }
                }

            }, null);
        }
    }

    /**
     * Sets the chronometer base to now minus pausedElapsed, so the display resumes where it
     * stopped: with 30000 ms saved it shows 00:30 and counts on. Does nothing while already
     * running.
     */
    public void startTimer(){
        if (!timerRunning) {
            Log.d("locationData3", "Here:");

            tripChronometer.setBase(SystemClock.elapsedRealtime() - pausedElapsed);
            tripChronometer.start();
            timerRunning = true;
        }
    }

    /**
     * Distance tracking for city trips and trips with no start km reading: high-accuracy updates
     * every 10 s after 10 m of movement. Each reading is sent to the server, published to the
     * shared position fields and, once a previous point exists, adds a stored TripLeg and grows
     * the trip distance.
     */
    private void startTripTracking() {
        LocationManager lm = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        LocationRequest mLocationRequest;
        FusedLocationProviderClient mFusedLocationClient;

        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(10000);
        mLocationRequest.setFastestInterval(10000);
        mLocationRequest.setSmallestDisplacement(10f);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(getActivity());

        if (ActivityCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            mFusedLocationClient.requestLocationUpdates(mLocationRequest, tripCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    if (trackingEnabled && HomeScreen.isNetworkAvailable(getActivity()) && isAdded()) {
                        Location location = locationResult.getLastLocation();
                        // These shared fields are what showEndTripBill, the recalculations and
                        // onTripUpdateMessage read.
                        LocationService.lastLocation = location;
                        VeldavelApp.AppState.retrofitService.sendLocation(location.getLatitude(), location.getLongitude(), LocationService.trackingKey);

                        final LatLng currentLatLng = new LatLng(location.getLatitude(), location.getLongitude());
                        HomeScreen.lastKnownLatLng = currentLatLng;
                        TripStartedFragment.currentLatLng = currentLatLng;

                        VeldavelApp.AppState.retrofitService.sendLocation(location.getLatitude(), location.getLongitude(), LocationService.trackingKey);

                        // With no previous point (a fresh trip with no stored legs), the first
                        // reading only sets the baseline and adds no distance.
                        if (previousLatLng != null) {
                            // Example: with 3400 m so far and a 120 m step, the total becomes 3520
                            // m and the screen shows "3.52 km".
                            tripDistance += GeoUtils.distanceBetween(previousLatLng, currentLatLng);
                            // Each leg is saved against the trip's id; onCreateView and
                            // RouteCalculationTask query these legs back.
                            TripLeg trip = new TripLeg();
                            trip.setTripResponseId(VeldavelApp.AppState.currentTrip.getId());
                            trip.setTimestamp(new Date());
                            trip.setAccuracy(location.getAccuracy());
                            trip.setDistance(tripDistance);
                            trip.setDuration(TimeUnit.MILLISECONDS.toSeconds(new Date().getTime() - lastLocationTime));
                            trip.setLocation(location);
                            trip.setTrackingKey(LocationService.trackingKey);
                            trip.save();
                            VeldavelApp.AppState.currentTrip.setDistance(tripDistance);

                            // With lastTrip null the stored duration is replaced by the gap alone:
                            // a 10 s gap gives 10. Otherwise the gap is added to the saved value,
                            // so 600 plus 10 gives 610.
                            long duration;
                            if (lastTrip == null) {
                                duration = TimeUnit.MILLISECONDS.toSeconds(new Date().getTime() - lastLocationTime);
                            } else {
                                duration = VeldavelApp.AppState.currentTrip.getDuration().intValue();
                                duration = duration + TimeUnit.MILLISECONDS.toSeconds(new Date().getTime() - lastLocationTime);
                            }
                            VeldavelApp.AppState.currentTrip.setDuration(duration);
                            VeldavelApp.AppState.currentTrip.save();
                            // Starts the next leg's interval from this reading.
                            lastLocationTime = new Date().getTime();
                        }
                        tripDistanceText.setText(distanceFormat.format(tripDistance / 1000) + "\t" + getString(R.string.label_km));
                        // Set on every accepted reading, so the next one measures from here.
                        previousLatLng = currentLatLng;
                    }
                }

            }, null);
        }
    }

    /**
     * Used for rental and outstation trips that have a start km reading: one high-accuracy update
     * every 2 minutes after 500 m. It only publishes and sends the position; distance comes from
     * the km readings, not from tracking.
     */
    private void startLowFrequencyTracking() {
        LocationManager lm = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        LocationRequest mLocationRequest;
        FusedLocationProviderClient mFusedLocationClient;

        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(120000);
        mLocationRequest.setFastestInterval(120000);
        mLocationRequest.setSmallestDisplacement(500f);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(getActivity());


        if (ActivityCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            mFusedLocationClient.requestLocationUpdates(mLocationRequest, lowFrequencyCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    if (trackingEnabled && HomeScreen.isNetworkAvailable(getActivity()) && isAdded()) {
                        Location location = locationResult.getLastLocation();

                        LocationService.lastLocation = location;
                        HomeScreen.lastKnownLatLng  =new LatLng(location.getLatitude(), location.getLongitude());
                        VeldavelApp.AppState.retrofitService.sendLocation(location.getLatitude(), location.getLongitude(), LocationService.trackingKey);
                    }
                }

            }, null);
        }
    }

    private void setupNavigation() {
    }

    /**
     * Every 9 s, starting after 3 s, asks the server for the trip. When the drop has moved, it
     * updates the drop text, the saved trip and dropLatLng, then redraws the route and navigation.
     */
    private void startDropPolling() {
        Log.d("got it","1");
        Runnable pollTask = new Runnable() {
            @Override
            public void run() {
                // Fetch the latest trip from the server
                VeldavelApp.AppState.retrofitService.api.getTripStatus(VeldavelApp.AppState.currentTrip.getId())
                        .enqueue(new Callback<TripResponse>() {
                            @Override
                            public void onResponse(Call<TripResponse> call, Response<TripResponse> response) {
                                if (response.isSuccessful()) {
                                    TripResponse trip = response.body();
                                    // Drop location changed, update it
                                    if (dropLatLng.latitude!= trip.getDrop().getLatitude()) {
                                        Log.d("got it","2");
                                        dropText.setText(trip.getAddressInfo().getDropAddress());
                                        VeldavelApp.AppState.currentTrip.setDrop(trip.getDrop());
                                        VeldavelApp.AppState.currentTrip.getAddress().setDropAddress(trip.getAddressInfo().getDropAddress());
                                        VeldavelApp.AppState.currentTrip.save();
                                        dropLatLng = new LatLng(trip.getDrop().getLatitude(), trip.getDrop().getLongitude());
                                        updateNavigationButton();
                                    }
                                }
                            }
                            @Override
                            public void onFailure(Call<TripResponse> call, Throwable t) {}
                        });
            }
        };
        // onDetach shuts the scheduler down, so a later call needs a new one.
        if(scheduler==null || scheduler.isShutdown())
            scheduler = Executors.newSingleThreadScheduledExecutor();
        scheduler.scheduleAtFixedRate(pollTask, 3, 9, TimeUnit.SECONDS);
    }

    /**
     * Report-problem dialog. Each radio choice re-labels OK and swaps its click action, and OK is
     * enabled only after a choice. Both recalculations replace the tracked total with one GeoUtils
     * distance. "Forgot to start" measures pickup to the current position, and "incorrect
     * distance" measures the start location to the current position. The drop point stands in when
     * there is no position.
     */
    private static void showReportProblemDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(instance.getContext());
        LinearLayout layout = (LinearLayout) LayoutInflater.from(instance.getContext()).inflate(R.layout.report_problem_dialog, null);
        final Button okButton = (Button) layout.findViewById(R.id.okButton);
        Button cancelButton = (Button) layout.findViewById(R.id.cancel);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reportProblemDialog.dismiss();
            }
        });
        RadioGroup radioGroup = (RadioGroup) layout.findViewById(R.id.issueChoiceGroup);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // Logs the chosen option's view id before acting on it.
                ErrorLog.logMessage(1, instance.getString(R.string.log_issue_select), checkedId + "");
                switch (checkedId) {
                    case R.id.forgotStartTrip:
                        okButton.setText(R.string.re_calc);
                        okButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                distanceRecalculated = true;
                                // With no tracked position yet, the drop point is used, so the
                                // result is the pickup-to-drop distance.
                                if (currentLatLng == null) {
                                    currentLatLng = dropLatLng;
                                }
                                // Example: if GeoUtils gives 8250 m here, the total becomes 8250
                                // and both texts show "8.25 km".
                                routeDistance = GeoUtils.distanceBetween(pickupLatLng, currentLatLng);

                                tripDistance = routeDistance;
                                tripDetailsText.setText("Trip Distance: " + distanceFormat.format(tripDistance / 1000) + instance.getString(R.string.label_km));
                                tripDistanceText.setText(distanceFormat.format(tripDistance / 1000) + instance.getString(R.string.label_km));
                                Toast.makeText(instance.getContext(), instance.getString(R.string.re_calc_complete), Toast.LENGTH_SHORT).show();
                                reportProblemDialog.dismiss();
                            }
                        });
                        break;
                    case R.id.incorrectDistance:
                        okButton.setText(R.string.re_calc);
                        okButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                distanceRecalculated = true;
                                // recalcStart is normally the trip's start location; pickup is the
                                // fallback when it was never set.
                                if (recalcStart == null) {
                                    recalcStart = pickupLatLng;
                                }
                                if (TripStartedFragment.currentLatLng == null) {
                                    currentLatLng = TripStartedFragment.dropLatLng;
                                }
                                routeDistance = GeoUtils.distanceBetween(recalcStart, TripStartedFragment.currentLatLng);

                                TripStartedFragment.tripDistance = routeDistance;
                                TripStartedFragment.tripDetailsText.setText("Trip Distance: " + TripStartedFragment.distanceFormat.format(tripDistance / 1000) + instance.getString(R.string.label_km));
                                TripStartedFragment.tripDistanceText.setText(distanceFormat.format(tripDistance / 1000) + instance.getString(R.string.label_km));
                                Toast.makeText(instance.getContext(), instance.getString(R.string.re_calc_complete), Toast.LENGTH_SHORT).show();
                                reportProblemDialog.dismiss();
                            }
                        });
                        break;

                    case R.id.otherIssue:
                        okButton.setText(R.string.contact_support);
                        okButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Opens the support dialog before closing this one; the bill
                                // dialog underneath stays open.
                                showSupportDialog();
                                reportProblemDialog.dismiss();
                            }
                        });
                        break;
                }
                okButton.setEnabled(true);
            }
        });
        builder.setView(layout);
        builder.setCancelable(false);
        reportProblemDialog = builder.show();
    }

    /**
     * Support dialog that appends the trip id and current coordinates to the layout's labels.
     * Confirming calls the host's contactSupport and clears lastTrip. A "Network error" toast is
     * shown each time the dialog opens.
     */
    private static void showSupportDialog() {
        ErrorLog.logMessage(0, instance.getString(R.string.log_issue_select), instance.getString(R.string.other_issue));
        AlertDialog.Builder builder = new AlertDialog.Builder(instance.getContext());
        builder.setTitle(instance.getString(R.string.contact_support_to_end_trip));
        builder.setCancelable(false);
        LinearLayout layout = (LinearLayout) LayoutInflater.from(instance.getContext()).inflate(R.layout.support_dialog, null);
        TextView tripId = (TextView) layout.findViewById(R.id.tripId);
        TextView latLng = (TextView) layout.findViewById(R.id.latLng);
        String tripIdString = VeldavelApp.AppState.currentTrip.getTripId();
        tripId.setText(tripId.getText().toString() + tripIdString);
        // Reading the host's position is guarded, so a failure only logs and the coordinates are
        // left out.
        try {
            latLng.setText(latLng.getText().toString() + listener.getCurrentLatLng().latitude + " , " + listener.getCurrentLatLng().longitude);
        } catch(Exception e){
            ErrorLog.logException(2, "support_dialog", e);
        }
        Button yesButton = (Button) layout.findViewById(R.id.ok);
        Button cancelButton = (Button) layout.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                supportDialog.get().dismiss();
            }
        });
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.contactSupport();
                supportDialog.get().dismiss();
                lastTrip = null;
            }
        });

        builder.setView(layout);
        // Only this weak reference holds the dialog, and its two buttons use it.
        supportDialog = new WeakReference<>(builder.show());
        Toast.makeText(instance.getContext(), "Network error", Toast.LENGTH_SHORT).show();
    }

    /**
     * With no drop location (none, or latitude 0), only End Ride is shown. Otherwise both buttons
     * share the row equally (weight 1 each), the pickup-to-drop route is drawn, and navigation
     * opens Google Maps in driving mode to the current drop point.
     */
    private void updateNavigationButton() {
        // This branch only hides Navigate; it leaves End Ride's layout as it was, unlike
        // onCreateView and onResume, which widen it.
        if (VeldavelApp.AppState.currentTrip != null && (VeldavelApp.AppState.currentTrip.getDropLocation() == null || VeldavelApp.AppState.currentTrip.getDropLocation().getLatitude().equals(0d))) {
            navigateButton.setVisibility(View.GONE);
        } else {
            navigateButton.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams endRideParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
            endRideParams.setMargins(2, 0, 2, 0);
            endRideButton.setLayoutParams(endRideParams);
            navigateButton.setLayoutParams(endRideParams);
            endRideButton.requestLayout();
            endRideContainer.requestLayout();
            Log.d("AppFlow","10001");
            // Draws pickup to the current drop with the live flag set; this method runs again
            // whenever the drop changes.
            listener.showRoute(pickupLatLng, dropLatLng, R.color.dark_blue,true);
            navigateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String uri="google.navigation:q="+dropLatLng.latitude+","+dropLatLng.longitude+"&mode=d";
                    Toast.makeText(getContext(), getString(R.string.starting_navigation), Toast.LENGTH_SHORT).show();
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                    mapIntent.setPackage("com.google.android.apps.maps");
                    // Google Maps is launched from the activity with request code 17, so any
                    // result goes to the activity.
                    getActivity().startActivityForResult(mapIntent,17);
                }
            });
        }
    }

    /**
     * Sets up the trip screen from VeldavelApp.AppState.currentTrip and starts the tracking that
     * fits the trip type.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Set first, since the static helpers reached from the listeners below all use `instance`.
        instance = this;
        VeldavelApp.AppState.sessionReady = true;
        HomeScreen.currentScreen = "EndTripScreen";
        analytics = FirebaseAnalytics.getInstance(getActivity());
        final FrameLayout layout = (FrameLayout) inflater.inflate(R.layout.fragment_trip_started, container, false);
        // Opens the same file that the lifecycle methods write the wait time into.
        prefs = VeldavelApp.instance.getSharedPreferences(waitTimePrefKey, 0);
        try {
            pickupText = (TextView) layout.findViewById(R.id.pickupLocationText);
            dropText = (TextView) layout.findViewById(R.id.dropLocationText);
            dropContainer = (LinearLayout) layout.findViewById(R.id.dropLocationContainer);
            addressFrame = (LinearLayout) layout.findViewById(R.id.addressFrame);
            orderIdText = (TextView) layout.findViewById(R.id.orderId);
            tripDistanceText = (TextView) layout.findViewById(R.id.tripDistance);
            endRideButton = (Button) layout.findViewById(R.id.endRide);
            navigateButton = (Button) layout.findViewById(R.id.navigateButton);
            endRideContainer = (LinearLayout) layout.findViewById(R.id.endRideContainer);

            tripChronometer = (Chronometer) layout.findViewById(R.id.chronometer);

            dropContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            });
            // City trips pause the wait timer and ask for confirmation; rental and outstation
            // trips go straight to the outstation end screen.
            endRideButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Logs the chronometer's current elapsed milliseconds when End Ride is tapped.
                    Log.d("checkTime", String.valueOf(SystemClock.elapsedRealtime() - tripChronometer.getBase()));
                    if (VeldavelApp.AppState.currentTrip.getRentalPackage() == null && !VeldavelApp.AppState.currentTrip.isOutstation()) {
                        pauseTimer();
                        final ConfirmDialog confirmDialog = new ConfirmDialog(getContext());
                        confirmDialog.setContent(getString(R.string.trip_alert), getString(R.string.confirm_end_ride), false);
                        confirmDialog.showWithButtons(getString(R.string.yes), getString(R.string.no), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                // Yes stops distance and wait tracking and asks the host for a
                                // position within 30. The fragment is passed as the listener, and
                                // onLocationUpdate continues the ending from there.
                                trackingEnabled = false;
                                locationPaused = true;
                                confirmDialog.dismiss();
                                new PromptDialog(getContext()).showMessage(getString(R.string.getting_location), false);
                                listener.requestLocationFix(30,TripStartedFragment.this);
                            }
                        }, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // No re-requests wait-time updates, replacing the old callback;
                                // the timer stays paused until a still reading arrives.
                                startLocationUpdates();
                                confirmDialog.dismiss();
                            }
                        });
                    } else {
                        showOutstationEnd();
                    }
                }
            });

            pickupText.setText(VeldavelApp.AppState.currentTrip.getAddress().getPickupAddress());
            // The drop row is hidden when there is no drop point, its latitude is 0, or its
            // address is null or empty.
            if(VeldavelApp.AppState.currentTrip.getDropLocation()==null || VeldavelApp.AppState.currentTrip.getDropLocation().getLatitude().equals(0d)
                    || VeldavelApp.AppState.currentTrip.getAddress().getDropAddress()==null
                    ||VeldavelApp.AppState.currentTrip.getAddress().getDropAddress().isEmpty()) {
                dropContainer.setVisibility(View.GONE);
            }else {
                dropText.setText(VeldavelApp.AppState.currentTrip.getAddress().getDropAddress());
                dropContainer.setVisibility(View.VISIBLE);
            }

            // After 500 ms the address frame has usually been laid out; its height plus 10 goes to
            // the host as padding. If the height is still 0, the host is not called.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(addressFrame.getHeight()>0)
                    listener.startLocationUpdates(addressFrame.getHeight()+10);
                }
            },500);

            listener.registerLocationListener(this, VeldavelApp.AppState.currentTrip.getId());
            if (VeldavelApp.AppState.currentTrip.getTripId() != null) {
                orderIdText.setVisibility(View.VISIBLE);
                orderIdText.setText(getString(R.string.label_trip_id) + " " + VeldavelApp.AppState.currentTrip.getTripId());
            }else
                orderIdText.setVisibility(View.GONE);

            // Starts from the saved trip distance, so reopening the screen continues the total.
            routeDistance = VeldavelApp.AppState.currentTrip.getDistance();
            tripDistance = routeDistance;
            // The last stored leg becomes the previous point, so the first new reading adds the
            // gap since the screen was last open.
            List<TripLeg> legs = (List<TripLeg>) SQLite.select(new IProperty[0]).from(TripLeg.class)
                    .where(new SQLOperator[]{TripRecordQuery.tripResponseId.eq(VeldavelApp.AppState.currentTrip.getId())}).queryList();
            if (legs != null && legs.size() > 0) {
                previousLatLng = legs.get(legs.size()-1).getLatLng();
            }

            Log.d("FlowCameThisWay1", "Here" + distanceFormat.format(tripDistance / 1000));
            tripDistanceText.setText(distanceFormat.format(tripDistance / 1000) + "\t" + getString(R.string.label_km));
            // The start location holds its coordinates as strings, so they are parsed here.
            recalcStart = new LatLng(Double.parseDouble(VeldavelApp.AppState.currentTrip.getStartLocation().getLatitude()), Double.parseDouble(VeldavelApp.AppState.currentTrip.getStartLocation().getLongitude()));

            // Reads as (city trip) OR (no start km reading). A rental without a start reading
            // therefore gets full tracking, and one with a reading gets low-frequency tracking,
            // with the chronometer hidden and the km reading shown.
            if (VeldavelApp.AppState.currentTrip.getRentalPackage() == null && !VeldavelApp.AppState.currentTrip.isOutstation()
                    || VeldavelApp.AppState.currentTrip.getStartKmReading() == null) {
                trackingEnabled = true;
                startTripTracking();
                startLocationUpdates();
            }
            else {
                tripDistanceText.setText("Start KM reading: "+ VeldavelApp.AppState.currentTrip.getStartKmReading());
                trackingEnabled = true;
                tripChronometer.setVisibility(View.GONE);
                startLowFrequencyTracking();
            }

            // Every trip's pickup, which the forgotten-start recalculation measures from.
            pickupLatLng = new LatLng(VeldavelApp.AppState.currentTrip.getPickupLocation().getLatitude(), VeldavelApp.AppState.currentTrip.getPickupLocation().getLongitude());
            // Here a zero longitude marks a missing drop, whereas the checks above and in
            // updateNavigationButton test the latitude.
            if (VeldavelApp.AppState.currentTrip.getDropLocation() != null && !VeldavelApp.AppState.currentTrip.getDropLocation().getLongitude().equals(0d)) {
                dropText.setText(VeldavelApp.AppState.currentTrip.getAddress().getDropAddress());
                dropContainer.setVisibility(View.VISIBLE);

                dropLatLng = new LatLng(VeldavelApp.AppState.currentTrip.getDropLocation().getLatitude(), VeldavelApp.AppState.currentTrip.getDropLocation().getLongitude());
                // Drop polling runs only when the trip has a drop point to compare with.
                startDropPolling();
                navigateButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String uri="google.navigation:q="+dropLatLng.latitude+","+dropLatLng.longitude+"&mode=d";
                        Toast.makeText(getContext(), getString(R.string.starting_navigation), Toast.LENGTH_SHORT).show();
                        Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                        mapIntent.setPackage("com.google.android.apps.maps");
                        getActivity().startActivityForResult(mapIntent,17);
                    }
                });

                setupNavigation();
                // Weight 1 each with width 0 splits the row evenly between End Ride and Navigate.
                LinearLayout.LayoutParams endRideParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                endRideParams.setMargins(2, 0, 2, 0);
                endRideButton.setLayoutParams(endRideParams);
                navigateButton.setLayoutParams(endRideParams);
                endRideButton.requestLayout();
            } else {
                dropContainer.setVisibility(View.GONE);
                navigateButton.setVisibility(View.GONE);
                // Alone, End Ride takes weight 2 and so the full row.
                endRideButton.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 2.0f));
                endRideButton.requestLayout();
            }
            endRideContainer.requestLayout();
        } catch (Exception e) {
            ErrorLog.logException(0, getString(R.string.log_trip_accepted), e);
        }
        updateNavigationButton();
        return layout;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof TripMapCallbacks) {
            listener = (TripMapCallbacks) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every new fragment starts with lastTrip cleared, so durations begin from the time since
        // the last leg.
        lastTrip = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("AppFlow","10004"+(SystemClock.elapsedRealtime() - tripChronometer.getBase()) / 1000 + "--" + tripChronometer.getBase());
        SharedPreferences.Editor editor = prefs.edit();
        // The wait time pauseTimer captures is what onResume restores.
        pauseTimer();
        editor.putLong(chronometerPrefKey, pausedElapsed);
        editor.commit();
        distanceRecalculated = false;
        FusedLocationProviderClient locationClient = LocationServices.getFusedLocationProviderClient(getActivity());
        for (LocationCallback callback : new LocationCallback[]{waitCallback, tripCallback, lowFrequencyCallback}) {
            if (callback != null) {
                locationClient.removeLocationUpdates(callback);
            }
        }
        if (billDialog != null) {
            if (billDialog.isShowing()) {
                billDialog.dismiss();
            }
        }
    }

    @Override
    public void onDetach() {
        // Turns off this screen's tracking in the location service, stops the drop poll and closes
        // an open bill dialog.
        super.onDetach();
        if (HomeScreen.locationService != null) {
            HomeScreen.locationService.setTrackingActive(TripStartedFragment.class.getName(), false);
        }
        // The drop poll ends with the screen; left running it acts on the next trip.
        scheduler.shutdownNow();
        if (billDialog != null) {
            if (billDialog.isShowing()) {
                billDialog.dismiss();
            }
        }
    }

    @Override
    public void onIdle() {
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("AppFlow","10006"+(SystemClock.elapsedRealtime() - tripChronometer.getBase()) / 1000 );
        SharedPreferences.Editor editor = prefs.edit();
        pauseTimer();
        editor.putLong(chronometerPrefKey, pausedElapsed);
        editor.commit();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (tripChronometer.getVisibility()==View.VISIBLE) {
            // resumeReset set elsewhere means zero the wait time this time only.
            if (resumeReset) {
                Log.d("AppFlow","10002");
                resumeReset = false;
                resetTimer();
            } else {
                Log.d("AppFlow","10003");
                // Restore the saved wait time and keep it paused
                final SharedPreferences prefs = VeldavelApp.instance.getSharedPreferences(waitTimePrefKey, 0);
                // Without a saved wait time the default is zero.
                tripChronometer.setBase(SystemClock.elapsedRealtime() - prefs.getLong(chronometerPrefKey, 0));
                // Marking the timer running lets pauseTimer recompute pausedElapsed from the
                // restored base and stop it. With 95000 ms saved, pausedElapsed is about 95000 and
                // the display freezes at 01:35.
                timerRunning = true;
                pauseTimer();
            }
        }
        if (instance == null) {
            instance = this;
        }
        if (VeldavelApp.AppState.currentTrip.getDropLocation() != null && !VeldavelApp.AppState.currentTrip.getDropLocation().getLatitude().equals(0d)) {
            endRideButton.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
            endRideButton.requestLayout();
            navigateButton.setVisibility(View.VISIBLE);
            // Refreshes the start point that the incorrect-distance recalculation measures from.
            recalcStart = new LatLng(Double.parseDouble(VeldavelApp.AppState.currentTrip.getStartLocation().getLatitude()), Double.parseDouble(VeldavelApp.AppState.currentTrip.getStartLocation().getLongitude()));

        } else {
            navigateButton.setVisibility(View.GONE);
            endRideButton.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 2.0f));
            endRideButton.requestLayout();
        }
        try {
            // Restarts only when the host reports a position; failures are logged.
            if (listener.getCurrentLatLng() != null) {
                if (HomeScreen.locationService != null) {
                    HomeScreen.locationService.restartLocationUpdates();
                }
            }
        } catch (Exception e) {
            ErrorLog.logException(0,getString(R.string.log_fused_loc), e);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d("AppFlow","10005"+(SystemClock.elapsedRealtime() - tripChronometer.getBase()) / 1000);
        SharedPreferences.Editor editor = prefs.edit();
        pauseTimer();
        editor.putLong(chronometerPrefKey, pausedElapsed);
        editor.commit();
    }

    @Override
    public void onLocationWithStatus(Location location, float accuracy, LocationUpdate locationUpdate) {

    }

    @Override
    public void onLocationUpdate(Location fixedLocation) {
        PromptDialog.dismissAll();
        Toast.makeText(getContext(), getString(R.string.generating_route), Toast.LENGTH_SHORT).show();
        RouteCalculationTask routeCalculationTask = new RouteCalculationTask();
        routeCalculationTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    @Override
    public void onBearingUpdate(Location fixedLocation, final float accuracy) {
        updateNavigationButton();
        if (HomeScreen.locationService != null) {
            HomeScreen.locationService.restartLocationUpdates();
        } else {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    retryRouteDraw(fixedLocation, accuracy);
                }
            }, 1000);
        }
    }

    /**
     * The retry above, on the main thread, until the location service is bound.
     */
    private void retryRouteDraw(Location fixedLocation, float accuracy) {
        onBearingUpdate(fixedLocation, accuracy);
    }

    /**
     * Handles pushed trip updates once a position is known, retrying every 100 ms until then. Only
     * TRIP_UPDATE messages are applied: the new pickup, drop and address are saved, shown,
     * announced with an alert and a notification sound, and the route is redrawn.
     */
    public void onTripUpdateMessage(final PushMessage message) {
        if (LocationService.lastLocation != null) {

            try {
                if (message.getType().equalsIgnoreCase(RequestType.TRIP_UPDATE.getValue())) {
                    final Gson gson = new Gson();
                    TripResponse response;
                    // The payload is first converted as a JSON tree; if that throws, its string
                    // form is parsed as JSON.
                    try {
                        JsonElement element1 = gson.toJsonTree(message.getData());
                        response = gson.fromJson(element1, TripResponse.class);
                    }catch(Exception ex2)
                    {
                        response = gson.fromJson(String.valueOf(message.getData()),TripResponse.class);
                    }
                    VeldavelApp.AppState.currentTrip.setPickup(response.getPickup());
                    VeldavelApp.AppState.currentTrip.setDrop(response.getDrop());
                    // The points the route and navigation below use.
                    pickupLatLng = new LatLng(response.getPickup().getLatitude(), response.getPickup().getLongitude());
                    dropLatLng = new LatLng(response.getDrop().getLatitude(), response.getDrop().getLongitude());
                    // The new address is linked to the current trip's id before it is saved as the
                    // trip's address.
                    response.getAddress().setTripResponseId(VeldavelApp.AppState.currentTrip.getId());
                    VeldavelApp.AppState.currentTrip.setAddress(response.getAddress());
                    VeldavelApp.AppState.currentTrip.getAddress().save();
                    VeldavelApp.AppState.currentTrip.save();

                    pickupText.setText(response.getAddress().getPickupAddress());
                    dropText.setText(response.getAddress().getDropAddress());
                    dropContainer.setVisibility(View.VISIBLE);

                    AlertDialog.Builder builder2 = new AlertDialog.Builder(getContext());
                    LinearLayout layout2 = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.common_alert, null);
                    TextView msg = (TextView) layout2.findViewById(R.id.msg);
                    TextView title = (TextView) layout2.findViewById(R.id.title);
                    msg.setText("Trip Locations have been updated");
                    title.setText("Trip Alert");
                    Button yesButton = (Button) layout2.findViewById(R.id.okButton);
                    Button cancelButton = (Button) layout2.findViewById(R.id.cancel);
                    cancelButton.setVisibility(View.GONE);
                    // With Cancel gone, OK takes the full row.
                    yesButton.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 2.0f));
                    yesButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            tripUpdateDialog.dismiss();
                        }
                    });
                    builder2.setCancelable(false);
                    builder2.setView(layout2);
                    layout2.requestLayout();
                    tripUpdateDialog = builder2.show();
                    RingtonePlayer.playNotification(getContext());
                // Redraws the route between the new pickup and drop points.
                updateNavigationButton();
                }
            }
            catch (Exception ex)
            {
                ErrorLog.logException(0,"trip_update",ex);
            }
        } else {
            // No location yet, retry shortly
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onTripUpdateMessage(message);
                }
            }, 100);
        }
    }

    @Override
    public void onResult(PushAction action, Placeholder responseMessage) {

    }

    @Override
    public void onResult(PushAction action, Object responseMessage) {
        PromptDialog.dismissAll();
        tripDistance = 0.0;
        Toast.makeText(getContext(), getString(R.string.wait), Toast.LENGTH_SHORT).show();
        JsonObject approveObject = (JsonObject) responseMessage;
        VeldavelApp.AppState.currentTrip.setHtmlInvoice(approveObject.get("htmlInvoice").getAsString());
        // The fare the server billed: BillFragment's ride_complete sends it back.
        VeldavelApp.AppState.currentTrip.setAmount(approveObject.get("amount").getAsString());
        VeldavelApp.AppState.currentTrip.setTripStatus(action.getValue());
        VeldavelApp.AppState.currentTrip.save();
        resetTimer();
        final SharedPreferences prefs = VeldavelApp.instance.getSharedPreferences(waitTimePrefKey, 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(chronometerPrefKey, 0);
        // On commit, clear() is applied before the puts regardless of call order. The file
        // therefore keeps only a wait time of zero for the next trip.
        editor.clear();
        editor.commit();
        // The host gets the trip id before currentTrip is set to null below.
        listener.onTripCompleted(VeldavelApp.AppState.currentTrip.getId());
        if (HomeScreen.locationService != null) {
            listener.removeLocationListener(TripStartedFragment.class.getName());
        }
        VeldavelApp.AppState.currentTrip = null;
        tripEnded = false;
        listener.removeLocationListener(TripStartedFragment.class.getName());
    }

    @Override
    public void onResult(PushAction action, String message) {
        PromptDialog.dismissAll();
        final ConfirmDialog dialog = new ConfirmDialog(getContext());
        if (message != null && message.contains("paytm") && message.contains("low_balance")) {
            dialog.setContent(getString(R.string.alert_title), getString(R.string.action_failed) + (message != null ? " : " + message : ""), false);
            dialog.showWithButtons(getString(R.string.ok), null, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            }, null);
        } else {
            dialog.setContent(getString(R.string.alert_title), getString(R.string.action_failed) + (message != null ? " : " + message : ""), false);
            dialog.showWithButtons(getString(R.string.ok), null, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            }, null);
        }
    }

    /**
     * Records how long the chronometer has run and stops it: with the base at now minus 42000,
     * pausedElapsed becomes 42000. Does nothing when already stopped.
     */
    public void pauseTimer() {
        if (timerRunning) {
            pausedElapsed = SystemClock.elapsedRealtime() - tripChronometer.getBase();
            tripChronometer.stop();
            timerRunning = false;
        }
    }

    /**
     * Stops the chronometer, sets its display to 00:00 and zeroes the saved wait time;
     * timerRunning is left as it was.
     */
    public void resetTimer() {
        tripChronometer.stop();
        tripChronometer.setBase(SystemClock.elapsedRealtime());
        pausedElapsed = 0;
    }

    /**
     * Ending path for outstation trips: shows the trip's stored distance, then runs
     * RouteCalculationTask, which opens the bill.
     */
    public void onOutstationEnd() {
        Log.d("FlowCameThisWay2", "Here" + TripStartedFragment.distanceFormat.format(VeldavelApp.AppState.currentTrip.getDistance() / 1000.0));
        TripStartedFragment.tripDistanceText.setText(TripStartedFragment.distanceFormat.format(VeldavelApp.AppState.currentTrip.getDistance() / 1000.0) + TripStartedFragment.instance.getContext().getString(R.string.label_km));
        RouteCalculationTask routeCalculationTask = new RouteCalculationTask();
        routeCalculationTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * What the host activity provides: map markers and routes, the current position, location
     * registration and requests, support contact, and trip completion.
     */
    public interface TripMapCallbacks {
        void addMarker(MarkerOptions start);

        void onTripCompleted(String tripId);

        LatLng getCurrentLatLng();

        void removeLocationListener(String screenName);

        void showRoute(LatLng start, LatLng end, int colorResId, boolean isLive);

        void registerLocationListener(LocationService.LocationListener locationUpdate, String tag);

        void startLocationUpdates(int padding);

        void requestLocationFix(int timeoutSeconds, LocationService.LocationListener listener);

        void contactSupport();
    }

    /**
     * Reads the trip's stored legs off the main thread and sums the distances between consecutive
     * legs into routeDistance. Back on the main thread it places a start marker, saves the leg
     * points as [latitude, longitude] arrays on the trip, and opens the bill. It uses the outer
     * class's static fields, so it needs a live `instance` and `listener`.
     */
    static class RouteCalculationTask extends AsyncTask<Void, Void, Object[]> {
        protected Object[] loadAndComputeRoute(Void... voids) {
            // Reset first, so with fewer than two legs routeDistance stays 0.
            routeDistance = 0;
            List<TripLeg> legs = (List<TripLeg>) SQLite.select(new IProperty[0]).from(TripLeg.class)
                    .where(new SQLOperator[]{TripRecordQuery.tripResponseId.eq(VeldavelApp.AppState.currentTrip.getId())}).queryList();
            Object[] route = new Object[2];
            // With fewer than two legs the result is {null, null}; the waypoint loop in
            // applyRouteResult then throws on the null list, the catch logs it, and no waypoints
            // are saved.
            if (legs != null && legs.size() > 1) {
                route = computeRouteDistance(legs);
                routeDistance = (double) route[0];
            }
            return route;
        }

        // Sums the distance between consecutive legs and collects their points
        private Object[] computeRouteDistance(List<TripLeg> legs) {
            double totalDist = 0;
            Object[] routeInfo = new Object[2];
            TripLeg startLeg = null;
            List<LatLng> waypoints = new ArrayList<>();
            startLeg = legs.remove(0);
            for (TripLeg leg : legs) {
                double distance = 0;
                try {
                    distance = GeoUtils.distanceBetween(startLeg.getLatLng(), leg.getLatLng());
                    waypoints.add(leg.getLatLng());
                } catch (Exception e) {
                    ErrorLog.logException(1, instance.getString(R.string.log_calc_distance), e);
                }
                totalDist = totalDist + distance;
                startLeg = leg;
            }
            routeInfo[0] = totalDist;
            routeInfo[1] = waypoints;
            return routeInfo;
        }

        @Override
        protected Object[] doInBackground(Void... voids) {
            return loadAndComputeRoute(voids);
        }

        @Override
        protected void onPostExecute(Object[] result) {
            applyRouteResult(result);
        }

        protected void applyRouteResult(Object[] result) {
            super.onPostExecute(result);

            // The start marker uses the trip's start location, parsed from its string coordinates.
            MarkerOptions start = new MarkerOptions()
                    .position(new LatLng(Double.valueOf(VeldavelApp.AppState.currentTrip.getStartLocation().getLatitude())
                            , Double.valueOf(VeldavelApp.AppState.currentTrip.getStartLocation().getLongitude())))
                    .title(instance.getString(R.string.title_start_marker));
            listener.addMarker(start);

            boolean isComplete = true;

            try {
                ArrayList<JsonArray> points = new ArrayList<>();
                for (LatLng point :(ArrayList<LatLng>) result[1]) {
                    final JsonArray waypoint = new JsonArray();
                    waypoint.add(point.latitude);
                    waypoint.add(point.longitude);
                    points.add(waypoint);
                }
                // Waypoints are saved as nested JSON arrays so they persist with the trip.
                VeldavelApp.AppState.currentTrip.setWaypoints(points);
                VeldavelApp.AppState.currentTrip.save();
            } catch (Exception ex) {
                ErrorLog.logException(0, "serialize_wp", ex);
            }
            // isComplete is always true here, so the bill may update the distance unless an end km
            // reading was entered.
            showEndTripBill(VeldavelApp.AppState.currentTrip.getEndKmReading() != null ? false : isComplete);
        }


    }


}

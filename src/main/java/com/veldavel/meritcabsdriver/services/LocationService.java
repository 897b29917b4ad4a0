/*
 * A client binds, gets the service through LocationBinder, registers a LocationListener under a
 * key and calls startUpdates or startTracking. From then on, each fused fix arrives at onFix on
 * the main thread. onFix updates the static latest-fix fields that other classes read, gives each
 * key a single onBearingUpdate and, while the one tracking flag is on, calls onLocationWithStatus
 * on every listener. Listeners are called in insertion order, and a key that is added again starts
 * over with a fresh first-fix callback.
 */
package com.veldavel.meritcabsdriver.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.veldavel.meritcabsdriver.data.Location2;
import com.veldavel.meritcabsdriver.data.LocationUpdate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Bound service that follows the driver's position with the fused location client and hands the
 * fixes to the screens registered through addListener, each under its own key.
 */
public class LocationService extends Service {
    private static final String TAG = "LocationService";

    /**
     * The latest fix. The screens' own location requests write it as well.
     */
    public static Location lastLocation;
    /**
     * Accuracy of the latest fix, sent as the third value of the location upload (HomeScreen).
     */
    public static float status;
    /**
     * Accuracy of the latest fix, sent as the third value of the location upload and stored with
     * every trip leg (TripStartedFragment).
     */
    public static float trackingKey;
    /**
     * Bearing of the latest fix, in degrees.
     */
    public static float currentBearing;

    private final IBinder binder = new LocationBinder();
    /**
     * A LinkedHashMap keeps registration order. Putting an existing key replaces its listener but
     * keeps its place in the order.
     */
    private final Map<String, LocationListener> listeners = new LinkedHashMap<>();
    /**
     * Keys whose listener has had its first fix through onBearingUpdate since it was added.
     */
    private final Set<String> readyKeys = new HashSet<>();
    private FusedLocationProviderClient fusedLocationClient;
    private LocationRequest locationRequest;
    /**
     * Set after a successful request; resumeUpdates uses it to skip asking again.
     */
    private boolean updating;
    /**
     * onFix checks this for each listener, so switching it off stops onLocationWithStatus from the
     * next fix on.
     */
    private boolean trackingActive;

    private final LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            // A batched result can hold several fixes; only the newest is passed on and the older
            // ones are dropped.
            Location location = locationResult.getLastLocation();
            if (location != null) {
                onFix(location);
            }
        }
    };

    /**
     * onBind hands this out so that a client bound in the same process can call the service's
     * methods directly.
     */
    public class LocationBinder extends Binder {
        public LocationService getService() {
            return LocationService.this;
        }
    }

    /**
     * Callbacks of the registered screens.
     */
    public interface LocationListener {
        /**
         * A fix asked for once (HomeScreen.requestLocationFix), not every fix.
         */
        void onLocationUpdate(Location location);

        /**
         * The first fix a listener gets after it was added, with the current bearing.
         */
        void onBearingUpdate(Location location, float bearing);

        /**
         * Every fix while tracking is active, with its accuracy.
         */
        void onLocationWithStatus(Location location, float accuracy, LocationUpdate locationUpdate);

        void onIdle();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        // Same request as the home screen's: every 5 s and after at least 5 m, high accuracy.
        locationRequest = new LocationRequest();
        locationRequest.setInterval(5000);
        locationRequest.setFastestInterval(5000);
        locationRequest.setSmallestDisplacement(5);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Without fine location permission no updates are requested.
     */
    public void startUpdates() {
        // Returns quietly and leaves updating false, so a later resumeUpdates tries again once
        // permission has been granted.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // The main looper, because some callers run on a Timer thread. Requesting the same
        // callback again replaces the earlier request.
        fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
        updating = true;
    }

    public void resumeUpdates() {
        if (!updating) {
            startUpdates();
        }
    }

    /**
     * Unlike resumeUpdates, this requests again even when updates are already running.
     */
    public void restartLocationUpdates() {
        startUpdates();
    }

    /**
     * Turns on tracking, which adds onLocationWithStatus to every fix.
     */
    public void startTracking() {
        // The flag is set before updates start, so the very first fix already brings
        // onLocationWithStatus.
        trackingActive = true;
        resumeUpdates();
    }

    /**
     * There is one tracking switch; the key only names the screen that set it.
     */
    public void setTrackingActive(String key, boolean active) {
        Log.d(TAG, "tracking " + active + " from " + key);
        trackingActive = active;
    }

    /**
     * Removing the key from readyKeys makes the next fix call onBearingUpdate for this listener,
     * even if the key was registered before. Nothing is sent right away; the listener waits for
     * the next fix.
     */
    public void addListener(LocationListener listener, String key) {
        listeners.put(key, listener);
        readyKeys.remove(key);
    }

    /**
     * Unknown keys are ignored by both collections.
     */
    public void removeListener(String key) {
        listeners.remove(key);
        readyKeys.remove(key);
    }

    /**
     * Null until a fix is known.
     */
    public LatLng getLastLatLng() {
        if (lastLocation == null) {
            return null;
        }
        return new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
    }

    /**
     * Gives the same result as getLastLatLng: a LatLng, not the static Location of the same name.
     */
    public LatLng getLastLocation() {
        return getLastLatLng();
    }

    /**
     * The latest fix, else the most accurate last known location of the enabled providers, else
     * null.
     */
    public Location getBestLocation() {
        if (lastLocation != null) {
            return lastLocation;
        }
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        // Only enabled providers are checked, and their cached fixes are compared by accuracy
        // radius, smaller winning regardless of age, e.g. 12 m beats 40 m.
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getAccuracy() < best.getAccuracy())) {
                best = location;
            }
        }
        return best;
    }

    private void onFix(Location location) {
        // A fix without its own bearing takes the direction from the previous fix.
        if (location.hasBearing()) {
            currentBearing = location.getBearing();
        } else if (lastLocation != null) {
            // bearingTo gives degrees east of north in the range -180 to 180, so this value can be
            // negative, unlike getBearing. When neither branch applies, as on a first fix without
            // a bearing, the previous value stays (0 at start).
            currentBearing = lastLocation.bearingTo(location);
        }
        // Set before the listeners run, so a listener reading LocationService.lastLocation sees
        // this fix.
        lastLocation = location;
        // A chained assignment, so status and trackingKey always hold the same value.
        status = trackingKey = location.getAccuracy();
        // A copy, because a listener may add or remove listeners while being called.
        for (Map.Entry<String, LocationListener> entry : new ArrayList<>(listeners.entrySet())) {
            LocationListener listener = entry.getValue();
            // Set.add returns true only the first time, so each key gets onBearingUpdate once,
            // until addListener or removeListener clears it.
            if (readyKeys.add(entry.getKey())) {
                listener.onBearingUpdate(location, currentBearing);
            }
            // Checked for each listener, so a listener that turns tracking off also stops the
            // remaining listeners of this round from getting the call.
            if (trackingActive) {
                // Trip legs are not told apart here, so every fix counts for leg 0.
                listener.onLocationWithStatus(location, location.getAccuracy(), new LocationUpdate(0, new Location2(location.getLatitude(), location.getLongitude())));
            }
        }
    }
}

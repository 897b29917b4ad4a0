// Stand-in for Play services' FusedLocationProviderClient (Play services is not on these machines):
// hands each request on to Android's LocationManager, so a run sets positions with ShadowLocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {
    private final LocationManager locationManager;
    /** Shared by every client, as Play services keys a request by its callback alone. */
    private static final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * PRIORITY_HIGH_ACCURACY listens to the GPS provider, other priorities to the network one; the
     * fastest interval and smallest displacement become the minimum time and distance between
     * fixes. A null looper means the calling thread's. A callback requested again is replaced.
     */
    public void requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
            }
        };
        synchronized (listeners) {
            LocationListener old = listeners.put(callback, listener);
            if (old != null) {
                locationManager.removeUpdates(old);
            }
        }
        // Returns void; the real client returns a Task for the request.
        locationManager.requestLocationUpdates(request.provider(), request.getFastestInterval(),
                request.getSmallestDisplacement(), listener, looper);
    }

    /** Ends the callback's request, whichever client made it; an unknown callback is ignored. */
    public void removeLocationUpdates(LocationCallback callback) {
        LocationListener listener;
        synchronized (listeners) {
            listener = listeners.remove(callback);
        }
        if (listener != null) {
            // Returns void here too; the real removeLocationUpdates returns a Task.
            locationManager.removeUpdates(listener);
        }
    }
}

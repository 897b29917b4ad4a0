// Stand-in for Play services' LocationCallback (Play services is not on these machines).
package com.google.android.gms.location;

/**
 * No onLocationAvailability here.
 */
public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}

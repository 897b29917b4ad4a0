// Stand-in for Play services' BitmapDescriptor (Play services is not on these machines): the
// drawable resource a marker shows.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    /** Stand-in only. */
    public int getResourceId() {
        return resourceId;
    }
}

// Stand-in for Play services' Marker (Play services is not on these machines): a marker on a
// stand-in GoogleMap; remove() takes it off the map's recorded markers.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> markers;
    private LatLng position;
    /**
     * Fixed at creation; the real Marker also has setTitle and setIcon.
     */
    private final String title;
    private final BitmapDescriptor icon;

    /** Stand-in only: made by GoogleMap.addMarker, which passes its list of markers. */
    public Marker(MarkerOptions options, List<Marker> markers) {
        this.markers = markers;
        position = options.getPosition();
        title = options.getTitle();
        icon = options.getIcon();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    /** Stand-in only. */
    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void remove() {
        markers.remove(this);
    }
}

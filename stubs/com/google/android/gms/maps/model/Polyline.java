// Stand-in for Play services' Polyline (Play services is not on these machines): a line on a
// stand-in GoogleMap; remove() takes it off the map's recorded polylines.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<Polyline> polylines;
    /**
     * Fixed at creation; the real Polyline also has setPoints, setWidth and setColor.
     */
    private final List<LatLng> points;
    private final float width;
    private final int color;

    /** Stand-in only: made by GoogleMap.addPolyline, which passes its list of polylines. */
    public Polyline(PolylineOptions options, List<Polyline> polylines) {
        this.polylines = polylines;
        points = new ArrayList<>(options.getPoints());
        width = options.getWidth();
        color = options.getColor();
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public float getWidth() {
        return width;
    }

    public int getColor() {
        return color;
    }

    public void remove() {
        polylines.remove(this);
    }
}

// Stand-in for Play services' CameraUpdate (Play services is not on these machines): the bounds to
// show, with the padding and (when given) the size of the area, for a test to read.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    private final LatLngBounds bounds;
    private final int width;
    private final int height;
    private final int padding;

    CameraUpdate(LatLngBounds bounds, int width, int height, int padding) {
        this.bounds = bounds;
        this.width = width;
        this.height = height;
        this.padding = padding;
    }

    /** Stand-in only. */
    public LatLngBounds getBounds() {
        return bounds;
    }

    /** Stand-in only: 0 when the map's own size is meant. */
    public int getWidth() {
        return width;
    }

    /** Stand-in only: 0 when the map's own size is meant. */
    public int getHeight() {
        return height;
    }

    /** Stand-in only. */
    public int getPadding() {
        return padding;
    }
}

/*
 * A latitude/longitude pair that Gson reads from and writes to the "lat" and "lng" keys and that,
 * as a BaseModel, can also be saved as its own row.
 */
package com.veldavel.meritcabsdriver.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.raizlabs.android.dbflow.structure.BaseModel;

/**
 * A point with double lat/lng, stored in `TWLocation` through LocationAdapter. id is the local row
 * id (AUTOINCREMENT, 0 until first saved); it is not one of the JSON keys the server sends.
 */
public class Location2 extends BaseModel {

    int id;
    @SerializedName("lat")
    @Expose
    double lat;
    @SerializedName("lng")
    @Expose
    double lng;

    public Location2() {
    }

    /**
     * Leaves id at 0, so a point built here counts as not yet stored.
     */
    public Location2(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }

    /**
     * Boxed, because callers compare with equals(0d) as well as reading the number.
     */
    public Double getLatitude() {
        // Each call boxes the primitive, so compare values with equals or by unboxing, never with
        // ==.
        return lat;
    }

    public Double getLongitude() {
        return lng;
    }
}

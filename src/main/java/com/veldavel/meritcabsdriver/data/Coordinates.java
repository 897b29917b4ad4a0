/*
 * Gson fills lat and lng from JSON strings and the double constructor converts numbers; both
 * getters return the text as stored, so callers parse it themselves.
 */
package com.veldavel.meritcabsdriver.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.raizlabs.android.dbflow.structure.BaseModel;

/**
 * A point with lat/lng kept as text, stored in `TWLocation2` through Location2Adapter. id is the
 * local row id (AUTOINCREMENT, 0 until first saved).
 */
public class Coordinates extends BaseModel {

    int id;
    @SerializedName("lat")
    @Expose
    String lat;
    @SerializedName("lng")
    @Expose
    String lng;

    /**
     * Leaves id at 0 and both texts null until Gson or the caller fills them.
     */
    public Coordinates() {
    }

    /**
     * The doubles are stored in their String.valueOf form, e.g. 13.0827 becomes "13.0827".
     */
    public Coordinates(double lat, double lng) {
        this.lat = String.valueOf(lat);
        this.lng = String.valueOf(lng);
    }

    public String getLatitude() {
        return lat;
    }

    public String getLongitude() {
        return lng;
    }
}

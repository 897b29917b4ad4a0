/*
 * Pairs a Location2 with a leg index; Gson writes it as "leg_index" plus a nested "position"
 * object with its own lat and lng keys. LocationService builds one with leg 0 for every tracked
 * fix.
 */
package com.veldavel.meritcabsdriver.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A position tagged with the index of the trip leg it belongs to.
 */
public class LocationUpdate {

    @SerializedName("leg_index")
    @Expose
    private int legIndex;
    @SerializedName("position")
    @Expose
    private Location2 position;

    public LocationUpdate() {
    }

    public LocationUpdate(int legIndex, Location2 position) {
        this.legIndex = legIndex;
        this.position = position;
    }

    public int getLegIndex() {
        return legIndex;
    }

    public Location2 getPosition() {
        return position;
    }
}

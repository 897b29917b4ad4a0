/*
 * Request body for one driver position upload: the constructor takes the ids and the position as
 * text, and setAccuracy adds the accuracy afterwards.
 */
package com.veldavel.meritcabsdriver.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Body of driver/updateLocation. lat and lng are text; accuracy is in metres.
 */
public class LocationUpdate2 {

    @SerializedName("driver_id")
    @Expose
    private String driverId;
    @SerializedName("lat")
    @Expose
    private String lat;
    @SerializedName("lng")
    @Expose
    private String lng;
    @SerializedName("vehicle_id")
    @Expose
    private String vehicleId;
    /**
     * Stays 0 when setAccuracy is never called, and that 0 is still written because Gson always
     * emits primitive fields.
     */
    @SerializedName("accuracy")
    @Expose
    private float accuracy;

    public LocationUpdate2(String driverId, String lat, String lng, String vehicleId) {
        this.driverId = driverId;
        this.lat = lat;
        this.lng = lng;
        this.vehicleId = vehicleId;
    }

    public void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }
}

/*
 * Read-only Gson target for a prebook offer: parsing sets every field, and the getters return them
 * with no derived logic.
 */
package com.veldavel.meritcabsdriver.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A prebook offer, read from the same push data as TripResponse, so the shared values use the
 * same JSON keys. getTripId and getRequestId both return the trip's id.
 */
public class TripRequest {
    @SerializedName("requestId")
    @Expose
    private String requestId;
    @SerializedName("special_assistance")
    @Expose
    private String specialAssistance;
    @SerializedName("flight_number")
    @Expose
    private String flightNumber;
    /**
     * Metres from the driver to the pickup.
     */
    @SerializedName("distance")
    @Expose
    private double pickupDistance;
    /**
     * "dd-MM-yyyy HH:mm".
     */
    @SerializedName("tripTime")
    @Expose
    private String pickupTime;
    /**
     * Seconds the offer stays open, or 0 when the key is missing.
     */
    @SerializedName("timeout")
    @Expose
    private int timeoutSeconds;
    @SerializedName("outstationType")
    @Expose
    private String outstationType;
    /**
     * False when the key is missing, so an offer without the flag reads as not rental.
     */
    @SerializedName("is_package_booking")
    @Expose
    private boolean rental;
    /**
     * Null when the key is absent; callers must check before reading lat and lng.
     */
    @SerializedName("pickup_location")
    @Expose
    private Location2 pickupLocation;
    @SerializedName("drop_location")
    @Expose
    private Location2 dropLocation;

    public String getRequestId() {
        return requestId;
    }

    public String getTripId() {
        return requestId;
    }

    public String getSpecialAssistance() {
        return specialAssistance;
    }

    public String getFlightNumber() {
        return flightNumber;
    }

    public double getPickupDistance() {
        return pickupDistance;
    }

    public String getPickupTime() {
        return pickupTime;
    }

    public int getTimeoutSeconds() {
        return timeoutSeconds;
    }

    public String getOutstationType() {
        return outstationType;
    }

    public boolean isRental() {
        return rental;
    }

    public Location2 getPickupLocation() {
        return pickupLocation;
    }

    public Location2 getDropLocation() {
        return dropLocation;
    }
}

/*
 * Holds one fare-rate record that Gson fills from JSON, with each field bound to the key named in
 * its @SerializedName. The class has plain getters and setters and no logic of its own. The
 * numeric fields are boxed Float, so a key missing from the JSON leaves the field null and its
 * getter returns null. Callers that unbox these values into float arithmetic must check for null
 * first.
 */
package com.veldavel.meritcabsdriver.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class FareRate {

    @SerializedName("id")
    @Expose
    private String id;
    @SerializedName("category")
    @Expose
    private String category;
    @SerializedName("rate_per_km")
    @Expose
    private Float ratePerKm;
    @SerializedName("max_free_wait_time")
    @Expose
    private Float maxFreeWaitTime;
    @SerializedName("wait_time_charge")
    @Expose
    private Float waitTimeCharge;
    @SerializedName("min_fare")
    @Expose
    private Float minFare;
    @SerializedName("min_km")
    @Expose
    private Float minKm;
    @SerializedName("long_distance_ride_driver_rate")
    @Expose
    private Float longDistanceRideDriverRate;
    @SerializedName("vendor")
    @Expose
    private String vendor;
    @SerializedName("min_outstation_km")
    @Expose
    private Float minOutstationKm;
    /**
     * This key is camelCase while the keys above are snake_case. Renaming the Java field is
     * harmless, but changing the annotation value breaks the mapping to the JSON.
     */
    @SerializedName("driverId")
    @Expose
    private String driverId;
    @SerializedName("type")
    @Expose
    private String type;

    public String getId() {
        return id;
    }

    /**
     * Getters and setters are interleaved rather than paired, but each one touches only its own
     * field. None of them validates, so a null or negative rate is stored exactly as given.
     */
    public void setRatePerKm(Float ratePerKm) {
        this.ratePerKm = ratePerKm;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCategory() {
        return category;
    }

    public void setMaxFreeWaitTime(Float maxFreeWaitTime) {
        this.maxFreeWaitTime = maxFreeWaitTime;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public Float getRatePerKm() {
        return ratePerKm;
    }

    public void setWaitTimeCharge(Float waitTimeCharge) {
        this.waitTimeCharge = waitTimeCharge;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public Float getMaxFreeWaitTime() {
        return maxFreeWaitTime;
    }

    public void setMinFare(Float minFare) {
        this.minFare = minFare;
    }

    public void setDriverId(String driverId) {
        this.driverId = driverId;
    }

    public Float getWaitTimeCharge() {
        return waitTimeCharge;
    }

    public void setMinKm(Float minKm) {
        this.minKm = minKm;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Float getMinFare() {
        return minFare;
    }

    public void setLongDistanceRideDriverRate(Float longDistanceRideDriverRate) {
        this.longDistanceRideDriverRate = longDistanceRideDriverRate;
    }

    public Float getMinKm() {
        return minKm;
    }

    public void setMinOutstationKm(Float minOutstationKm) {
        this.minOutstationKm = minOutstationKm;
    }

    public Float getLongDistanceRideDriverRate() {
        return longDistanceRideDriverRate;
    }

    public String getVendor() {
        return vendor;
    }

    public Float getMinOutstationKm() {
        return minOutstationKm;
    }

    public String getDriverId() {
        return driverId;
    }

    public String getType() {
        return type;
    }
}

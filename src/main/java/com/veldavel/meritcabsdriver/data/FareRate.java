package com.veldavel.meritcabsdriver.data;

/**
 * Plain holder of fare settings. All numeric fields are boxed Float and start as null. Unboxing an
 * unset one, for example in arithmetic, throws a NullPointerException.
 */
public class FareRate {

    /**
     * Each annotation names its key as a separate string. Renaming the Java field leaves that
     * string unchanged, so edit both together.
     */
    @com.google.a.a.c_2(a = "id")
    @com.google.a.a.a_2
    private String id;
    @com.google.a.a.c_2(a = "category")
    @com.google.a.a.a_2
    private String category;
    /**
     * Holds the rate_per_km value as given; nothing in this class checks range or sign.
     */
    @com.google.a.a.c_2(a = "rate_per_km")
    @com.google.a.a.a_2
    private Float ratePerKm;
    @com.google.a.a.c_2(a = "max_free_wait_time")
    @com.google.a.a.a_2
    private Float maxFreeWaitTime;
    @com.google.a.a.c_2(a = "wait_time_charge")
    @com.google.a.a.a_2
    private Float waitTimeCharge;
    @com.google.a.a.c_2(a = "min_fare")
    @com.google.a.a.a_2
    private Float minFare;
    @com.google.a.a.c_2(a = "min_km")
    @com.google.a.a.a_2
    private Float minKm;
    @com.google.a.a.c_2(a = "long_distance_ride_driver_rate")
    @com.google.a.a.a_2
    private Float longDistanceRideDriverRate;
    @com.google.a.a.c_2(a = "vendor")
    @com.google.a.a.a_2
    private String vendor;
    @com.google.a.a.c_2(a = "min_outstation_km")
    @com.google.a.a.a_2
    private Float minOutstationKm;
    /**
     * Unlike the other keys, which use underscores, this key string is camelCase: "driverId".
     */
    @com.google.a.a.c_2(a = "driverId")
    @com.google.a.a.a_2
    private String driverId;
    @com.google.a.a.c_2(a = "type")
    @com.google.a.a.a_2
    private String type;

    public String getId() {
        return id;
    }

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

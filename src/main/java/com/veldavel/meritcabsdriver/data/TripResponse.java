/*
 * A mutable trip record that passes from parsing through the running ride to the local table.
 * Setters update status, distance, duration, km readings and start position as the ride goes on,
 * and save or completeTrip writes all current field values to the row at once. None of the setters
 * saves by itself. Fields that exist only in JSON, such as eta and paymentType, have no setters
 * and hold only what the last parse gave. The class keeps no checks between fields, so ordering,
 * such as setting the end km before completeTrip, is up to the caller.
 */
package com.veldavel.meritcabsdriver.data;

import com.google.gson.JsonArray;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.raizlabs.android.dbflow.structure.BaseModel;

import java.util.ArrayList;
import java.util.List;

/**
 * One trip, as the server sends it (push data, driver/trip/status) and as the `TripData` table
 * stores it through TripDataAdapter. The fields up to startLocation are the table's columns and
 * their JSON keys are the column names; the fields after it are only carried in JSON.
 * <p>
 * Several names reach the same field: the trip id (getTripId, getId, getRequestId, getReferenceId)
 * is requestId, the table key; orderId is the separate order number. getPickup/getPickupLocation,
 * getDrop/getDropLocation, getAddress/getAddressInfo/getDetails, getLocation/getStartLocation,
 * the km readings (getStartKm/getStartKmReading, getEndKmReading) and getDuration (the time
 * column) are such aliases.
 */
public class TripResponse extends BaseModel {

    /**
     * Null when the key is absent; the pickup getters return it unchecked.
     */
    @SerializedName("pickup_location")
    @Expose
    Location2 pickupLocation;
    @SerializedName("drop_location")
    @Expose
    Location2 dropLocation;
    /**
     * Metres: the pickup distance as sent, then the travelled distance once the ride runs.
     */
    @SerializedName("distance")
    @Expose
    double distance;
    @SerializedName("special_assistance")
    @Expose
    private String specialAssistance;
    @SerializedName("flight_number")
    @Expose
    private String flightNumber;
    @SerializedName("tripDistance")
    @Expose
    double tripDistance;
    /**
     * Trip duration in seconds, written as the ride runs.
     */
    @SerializedName("time")
    @Expose
    double time;
    /**
     * Because this is the table key, saving another object with the same requestId updates that
     * row instead of adding a second one.
     */
    @SerializedName("requestId")
    @Expose
    String requestId;
    /**
     * Kept apart from requestId; getOrderId is its only accessor.
     */
    @SerializedName("orderId")
    @Expose
    String orderId;
    /**
     * The rider's phone and name.
     */
    @SerializedName("phone")
    @Expose
    String phone;
    @SerializedName("name")
    @Expose
    String name;
    @SerializedName("tripTime")
    @Expose
    String tripTime;
    /**
     * A PushAction constant name, e.g. "accepted" or "start_ride".
     */
    @SerializedName("status")
    @Expose
    String status;
    /**
     * Primitive flags read false when the key is missing, with no way to tell absent from false.
     */
    @SerializedName("prebooked")
    @Expose
    boolean prebooked;
    @SerializedName("ongoing")
    @Expose
    boolean ongoing;
    /**
     * The Address2 object under the "address" key; every address getter returns this same
     * reference, not a copy.
     */
    @SerializedName("address")
    @Expose
    Address2 addressRequestId;
    @SerializedName("extraTime")
    @Expose
    String extraTime;
    @SerializedName("rideBill")
    @Expose
    private String rideBill;
    @SerializedName("rideFeedback")
    @Expose
    private String rideFeedback;
    @SerializedName("rating")
    @Expose
    private String rating;
    @SerializedName("outstationType")
    @Expose
    private String outstationType;
    @SerializedName("is_package_booking")
    @Expose
    boolean isPackageBooking;
    /**
     * Start and end odometer readings in km, as typed by the driver.
     */
    @SerializedName("outstationStart")
    @Expose
    private String outstationStart;
    @SerializedName("outstationEnd")
    @Expose
    private String outstationEnd;
    /**
     * Set by setOtp and stored as a column; a null OTP is left out of the JSON.
     */
    @SerializedName("tripOtp")
    @Expose
    String tripOtp;
    /**
     * Where the ride was started, set from the driver's position on start_ride.
     */
    @SerializedName("start_location")
    @Expose
    private Coordinates startLocation;

    /**
     * eta, extraInfo and paymentType have getters only and no column, so they exist only on
     * objects made by parsing, never on rows loaded from the table.
     */
    @SerializedName("eta")
    @Expose
    private Integer eta;
    @SerializedName("extraInfo")
    @Expose
    private String extraInfo;
    @SerializedName("paymentType")
    @Expose
    private String paymentType;
    @SerializedName("amount")
    @Expose
    private String amount;
    @SerializedName("htmlInvoice")
    @Expose
    private String htmlInvoice;
    /**
     * Starts as null, so a trip that was never given waypoints has no waypoints key in its JSON at
     * all, rather than an empty array.
     */
    @SerializedName("waypoints")
    @Expose
    private List<JsonArray> waypoints = null;
    /**
     * A primitive, so false is written even when it was never set.
     */
    @SerializedName("distanceRecalculated")
    @Expose
    private boolean distanceRecalculated;

    public String getTripId() {
        return requestId;
    }

    public String getId() {
        return requestId;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getReferenceId() {
        return requestId;
    }

    public String getOrderId() {
        return orderId;
    }

    public Location2 getPickupLocation() {
        return pickupLocation;
    }

    public Location2 getPickup() {
        return pickupLocation;
    }

    /**
     * setPickup(Location2) replaces the pickup, while setPickup(Coordinates) leaves it unchanged
     * and moves only startLocation. The argument's static type picks the overload, so a bare null
     * must be cast.
     */
    public void setPickup(Location2 pickup) {
        this.pickupLocation = pickup;
    }

    /**
     * A Coordinates pickup is the start position of the ride: it sets startLocation, which
     * getLocation and getStartLocation return.
     */
    public void setPickup(Coordinates start) {
        setStartLocation(start);
    }

    public Location2 getDropLocation() {
        return dropLocation;
    }

    public Location2 getDrop() {
        return dropLocation;
    }

    public void setDrop(Location2 drop) {
        this.dropLocation = drop;
    }

    public Coordinates getStartLocation() {
        return startLocation;
    }

    public void setStartLocation(Coordinates startLocation) {
        this.startLocation = startLocation;
    }

    public Coordinates getLocation() {
        return startLocation;
    }

    public Address2 getAddress() {
        return addressRequestId;
    }

    public Address2 getAddressInfo() {
        return addressRequestId;
    }

    public Address2 getDetails() {
        return addressRequestId;
    }

    public void setAddress(Address2 address) {
        this.addressRequestId = address;
    }

    public double getDistance() {
        return distance;
    }

    /**
     * Overwrites the metres value, so once a running ride sets it, the pickup distance that was
     * sent is gone.
     */
    public void setDistance(double distance) {
        this.distance = distance;
    }

    public void setDistanceRecalculated(boolean distanceRecalculated) {
        this.distanceRecalculated = distanceRecalculated;
    }

    /**
     * Boxes the primitive time field, so the result is never null, e.g. 0.0 for a trip that has
     * not run.
     */
    public Double getDuration() {
        return time;
    }

    /**
     * Widens whole seconds into the double field, e.g. 125 becomes 125.0, so no fraction is ever
     * set this way.
     */
    public void setDuration(long seconds) {
        this.time = seconds;
    }

    /**
     * Boxed, so the result is null when the reply had no eta.
     */
    public Integer getEta() {
        return eta;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Has the same effect as setStatus: it writes only the status field and does not save.
     */
    public void setTripStatus(String status) {
        setStatus(status);
    }

    /**
     * Non-null only for a package (rental) booking, the is_package_booking column.
     */
    public Boolean getRentalPackage() {
        // The ternary mixes Boolean.TRUE with null and so stays boxed, meaning false gives null
        // with no unboxing error. Callers must null-check rather than compare to Boolean.FALSE.
        return isPackageBooking ? Boolean.TRUE : null;
    }

    public Boolean getTripPackage() {
        return getRentalPackage();
    }

    /**
     * True when the trip has an outstation type.
     */
    public boolean isOutstation() {
        // Any non-null value counts, including an empty string.
        return outstationType != null;
    }

    public String getOutstationType() {
        return outstationType;
    }

    public void setOutstationType(String outstationType) {
        this.outstationType = outstationType;
    }

    public String getOutstationStart() {
        return outstationStart;
    }

    public void setOutstationStart(String outstationStart) {
        this.outstationStart = outstationStart;
    }

    public String getOutstationEnd() {
        return outstationEnd;
    }

    public void setOutstationEnd(String outstationEnd) {
        this.outstationEnd = outstationEnd;
    }

    public String getStartKm() {
        return outstationStart;
    }

    public String getStartKmReading() {
        return outstationStart;
    }

    /**
     * There is no numeric check: the typed text is stored as is, so an empty or non-numeric
     * reading passes through.
     */
    public void setStartKm(String startKm) {
        setOutstationStart(startKm);
    }

    public String getEndKmReading() {
        return outstationEnd;
    }

    public void setEndKm(String endKm) {
        setOutstationEnd(endKm);
    }

    /**
     * Stores the readings set just before (end km, distance).
     */
    public void completeTrip() {
        // BaseModel.save inserts or updates this trip's row, so every changed column is written,
        // not just the km reading.
        save();
    }

    public void setOtp(String otp) {
        this.tripOtp = otp;
    }

    public String getHtmlInvoice() {
        return htmlInvoice;
    }

    public void setHtmlInvoice(String htmlInvoice) {
        this.htmlInvoice = htmlInvoice;
    }

    /**
     * Each point is a [latitude, longitude] pair.
     */
    public void setWaypoints(ArrayList<JsonArray> waypoints) {
        // Keeps the given list, not a copy, so later changes to that list show up in this trip.
        this.waypoints = waypoints;
    }

    public String getSpecialAssistance() {
        return specialAssistance;
    }

    public void setSpecialAssistance(String specialAssistance) {
        this.specialAssistance = specialAssistance;
    }

    public String getFlightNumber() {
        return flightNumber;
    }

    public void setFlightNumber(String flightNumber) {
        this.flightNumber = flightNumber;
    }

    public String getFlightNo() {
        return flightNumber;
    }

    public String getRiderName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public String getRiderPhone() {
        return phone;
    }

    public String getRideBill() {
        return rideBill;
    }

    public void setRideBill(String rideBill) {
        this.rideBill = rideBill;
    }

    public String getRideFeedback() {
        return rideFeedback;
    }

    public void setRideFeedback(String rideFeedback) {
        this.rideFeedback = rideFeedback;
    }

    public String getRating() {
        return rating;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    public String getPaymentType() {
        return paymentType;
    }

    /**
     * The fare as numeric text, e.g. "245.50".
     */
    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }
}

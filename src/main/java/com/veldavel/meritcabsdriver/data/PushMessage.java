/*
 * A generic envelope used in both directions. Incoming messages are parsed into an action plus a
 * typed data payload, while an outgoing ride action comes from the four-argument constructor and
 * is then filled by setters with whatever extras that action needs. The two constructors fill
 * separate fields, so an outgoing ride action carries no action key and a message built from an
 * action carries no token. T is fixed by whoever parses or builds the message, and this class
 * never inspects it.
 */
package com.veldavel.meritcabsdriver.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A push or socket message ({action, data}) and also the body of driver/rideactions, which adds
 * the driver's token and vehicle, the ride response and request id and the fields below. Fields
 * left null are not written by Gson.
 */
public class PushMessage<T> {

    /**
     * A PushAction constant name; getType reads the same value.
     */
    @SerializedName("action")
    @Expose
    private String action;
    /**
     * A trip object for trip pushes, the bare trip id for rider_canceled.
     */
    @SerializedName("data")
    @Expose
    private T data;
    @SerializedName("token")
    @Expose
    private String token;
    @SerializedName("vehicle_no")
    @Expose
    private String vehicleNo;
    @SerializedName("response")
    @Expose
    private String response;
    @SerializedName("request_id")
    @Expose
    private String requestId;
    /**
     * Boxed, unlike the setter's double parameter, so the latitude and longitude keys stay out of
     * the body until setLatitude or setLongitude is called.
     */
    @SerializedName("latitude")
    @Expose
    private Double latitude;
    @SerializedName("longitude")
    @Expose
    private Double longitude;
    @SerializedName("coordinates")
    @Expose
    private Coordinates coordinates;
    @SerializedName("outstation")
    @Expose
    private String outstation;
    @SerializedName("extra_info")
    @Expose
    private String extraInfo;
    @SerializedName("special_info")
    @Expose
    private String specialInfo;
    @SerializedName("distance")
    @Expose
    private String distance;
    @SerializedName("extra")
    @Expose
    private String extra;
    @SerializedName("order_id")
    @Expose
    private String orderId;
    @SerializedName("payment_type")
    @Expose
    private String paymentType;
    /**
     * Boxed as well, so setFare(null) removes the key again.
     */
    @SerializedName("fare")
    @Expose
    private Double fare;

    /**
     * Builds a message with only an action; every other field stays null, so Gson writes the
     * action plus data, if setData was called.
     */
    public PushMessage(String action) {
        this.action = action;
    }

    /**
     * Builds a ride-action body; action stays null and is therefore left out of the JSON.
     */
    public PushMessage(String token, String vehicleNo, String response, String requestId) {
        this.token = token;
        this.vehicleNo = vehicleNo;
        this.response = response;
        this.requestId = requestId;
    }

    public String getAction() {
        return action;
    }

    public String getType() {
        return action;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    /**
     * Autoboxes into the Double field, so after this call the key is always written, even for 0.
     */
    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setCoordinates(Coordinates coordinates) {
        this.coordinates = coordinates;
    }

    /**
     * The start or end km reading of an outstation trip.
     */
    public void setOutstation(String outstation) {
        this.outstation = outstation;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    public void setSpecialInfo(String specialInfo) {
        this.specialInfo = specialInfo;
    }

    /**
     * Kilometres as text, e.g. "12.34".
     */
    public void setDistance(String distance) {
        this.distance = distance;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setPaymentType(String paymentType) {
        this.paymentType = paymentType;
    }

    public void setFare(Double fare) {
        this.fare = fare;
    }
}

/*
 * Driver presence body: the constructor takes every value except the push token, which setFcmToken
 * adds afterwards. When no token is set, that key is left out of the JSON.
 */
package com.veldavel.meritcabsdriver.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Body of driver/workStatus and driver/logout; workStatus answers with the same shape. lat and
 * lng are the driver's position as text.
 */
public class StatusUpdateRequest {

    @SerializedName("token")
    @Expose
    private String token;
    @SerializedName("vehicle_no")
    @Expose
    private String vehicleNo;
    /**
     * A primitive, so both true and false are always written, unlike the String fields, which drop
     * out when null.
     */
    @SerializedName("online")
    @Expose
    private boolean online;
    @SerializedName("lat")
    @Expose
    private String lat;
    @SerializedName("lng")
    @Expose
    private String lng;
    @SerializedName("device_id")
    @Expose
    private String deviceId;
    @SerializedName("fcm_token")
    @Expose
    private String fcmToken;

    public StatusUpdateRequest(String token, String vehicleNo, boolean online, String lat, String lng, String deviceId) {
        this.token = token;
        this.vehicleNo = vehicleNo;
        this.online = online;
        this.lat = lat;
        this.lng = lng;
        this.deviceId = deviceId;
    }

    public void setFcmToken(String fcmToken) {
        this.fcmToken = fcmToken;
    }
}

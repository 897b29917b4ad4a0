/*
 * Keeps what the app knows about the signed-in driver in one object that is both the parsed login
 * reply and a DBFlow row keyed by phone. Saving a session for the same number overwrites that row;
 * a different number would add another. Most getters are aliases over a few fields, and the
 * mutable ones (active, online, FCM token, picture URL, active trip id) are changed in memory and
 * written back with persist. currentTrip has no @Column, so it lives only as long as the object.
 */
package com.veldavel.meritcabsdriver.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.raizlabs.android.dbflow.annotation.Column;
import com.raizlabs.android.dbflow.annotation.PrimaryKey;
import com.raizlabs.android.dbflow.annotation.Table;
import com.raizlabs.android.dbflow.structure.BaseModel;

/**
 * The logged-in driver: the driver/login reply, kept as the single stored row so the app can
 * resume after a restart. The driver and vehicle parts are stored as JSON text.
 * <p>
 * One value is read under several names: the token (getToken, getAccessToken), the phone
 * (getPhone, getMobile, getNumber, getUserName: the login user name is the mobile number), the
 * name (getName, getDisplayName, getDriverName), the driver id (getDriverId, getUserId,
 * getDriver().getId()) and the current trip id (activeTripId, getTripId).
 */
@Table(database = TripDatabase.class)
public class DriverSession extends BaseModel {

    /**
     * The primary key, so persist and deleteRecord act on the row with this phone number.
     */
    @PrimaryKey
    @SerializedName("phone")
    @Expose
    private String phone;
    @Column
    @SerializedName("token")
    @Expose
    private String token;
    @Column
    @SerializedName("name")
    @Expose
    private String name;
    /**
     * Nested object from the reply; the getDriverId and getUserId aliases depend on it.
     */
    @Column
    @SerializedName("driver")
    @Expose
    private Driver driver;
    @Column
    @SerializedName("vehicle")
    @Expose
    private Vehicle vehicle;
    @Column
    @SerializedName("device_id")
    @Expose
    private String deviceId;
    @Column
    @SerializedName("fcm_token")
    @Expose
    private String fcmToken;
    /**
     * The account is active; DriverStandbyFragment also sets it on going online and clears it
     * when a go-online fails, and picks the wallet check by it.
     */
    @Column
    @SerializedName("active")
    @Expose
    private boolean active;
    /**
     * Public, so it can be changed directly as well as through setOnline; its JSON key is online.
     */
    @Column
    @SerializedName("online")
    @Expose
    public boolean isOnline;
    @Column
    @SerializedName("wallet_enabled")
    @Expose
    private boolean walletEnabled;
    @Column
    @SerializedName("profile_pic_url")
    @Expose
    private String profilePicUrl;
    /**
     * A Double, so it is null when the reply has no rating; unboxing it without a check would
     * throw.
     */
    @Column
    @SerializedName("rating")
    @Expose
    private Double rating;
    /**
     * Local only: the picture URL last shown, and the id of the trip the driver holds (null when
     * none).
     */
    @Column
    private String cachedPicUrl;
    @Column
    public String activeTripId;
    /**
     * Not stored; the trip itself is in the TripData table under activeTripId.
     */
    private TripResponse currentTrip;

    public String getToken() {
        return token;
    }

    public String getAccessToken() {
        return token;
    }

    /**
     * clearTokens and clearSession both drop the auth token and the FCM token.
     */
    public void clearTokens() {
        // Only the two tokens go; phone, name, driver and activeTripId stay, and nothing is stored
        // until persist is called.
        token = null;
        fcmToken = null;
    }

    public void clearSession() {
        clearTokens();
    }

    public String getPhone() {
        return phone;
    }

    public String getMobile() {
        return phone;
    }

    public String getNumber() {
        return phone;
    }

    public String getUserName() {
        return phone;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return name;
    }

    public String getDriverName() {
        return name;
    }

    public Driver getDriver() {
        return driver;
    }

    public String getDriverId() {
        // Needs the driver object from the login reply; on a session without it, this throws
        // NullPointerException.
        return driver.getId();
    }

    public String getUserId() {
        return driver.getId();
    }

    public Vehicle getVehicle() {
        return vehicle;
    }

    public String getVehicleId() {
        // Reads the nested Vehicle's private id directly, which the outer class is allowed to do;
        // it likewise needs vehicle to be non-null.
        return vehicle.id;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getFcmToken() {
        return fcmToken;
    }

    public void setFcmToken(String fcmToken) {
        this.fcmToken = fcmToken;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isOnline() {
        return isOnline;
    }

    public void setOnline(boolean online) {
        this.isOnline = online;
    }

    public boolean isWalletEnabled() {
        return walletEnabled;
    }

    public String getProfilePicUrl() {
        return profilePicUrl;
    }

    /**
     * The new picture's url after an upload (ProfileFragment), which showProfile then shows.
     */
    public void setProfilePicUrl(String profilePicUrl) {
        this.profilePicUrl = profilePicUrl;
    }

    public void setCachedPicUrl(String cachedPicUrl) {
        this.cachedPicUrl = cachedPicUrl;
    }

    public Double getRating() {
        return rating;
    }

    public String getTripId() {
        return activeTripId;
    }

    /**
     * Only the in-memory value changes; persist stores it so the trip can be resumed after a
     * restart.
     */
    public void setTripId(String tripId) {
        this.activeTripId = tripId;
    }

    public void setCurrentTrip(TripResponse trip) {
        this.currentTrip = trip;
    }

    public void setTrip(TripResponse trip) {
        setCurrentTrip(trip);
    }

    /**
     * persist and deleteRecord are save and delete under other names.
     */
    public void persist() {
        // save inserts or updates by phone, so repeated calls after changes keep one row for this
        // driver.
        save();
    }

    public void deleteRecord() {
        delete();
    }

    /**
     * The "driver" object of the login reply.
     */
    public static class Driver {
        /**
         * Filled only by Gson from the reply; there is no setter.
         */
        @SerializedName("id")
        @Expose
        private String id;

        public String getId() {
            return id;
        }
    }

    /**
     * The "vehicle" object of the login reply: its id and registration number.
     */
    public static class Vehicle {
        @SerializedName("id")
        @Expose
        private String id;
        /**
         * The vehicle's registration number, read through getNumber; the id beside it is read only
         * by DriverSession.getVehicleId.
         */
        @SerializedName("number")
        @Expose
        private String number;

        public String getNumber() {
            return number;
        }
    }
}

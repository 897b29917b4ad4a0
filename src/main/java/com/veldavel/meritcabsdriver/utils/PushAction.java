/*
 * Lists the action names used for push and socket messages and for app-level events, each paired
 * with a string value. getValue and value both return that same value.
 */
package com.veldavel.meritcabsdriver.utils;

public enum PushAction {
    /*SOCKET TRIP REQUEST ACTIONS*/
    processing("processing"),
    /**
     * Some values differ from their constant names (logout, CHECK_LOGIN, and the path-like
     * GET_OTP, POST_LOGIN and CHANGE_STATUS). The messaging service's valueOf call matches
     * constant names, not these values.
     */
    logout("ic_logout"),
    connect("connect"),
    disconnect("disconnect"),

    ACCEPTED("ACCEPTED"),
    accepted("accepted"),
    IN_PROGRESS("IN_PROGRESS"),
    arrived("arrived"),
    rider_canceled("rider_canceled"),
    rejected("rejected"),
    time_out("time_out"),
    driver_canceled("driver_canceled"),
    start_ride("start_ride"),
    end_ride("end_ride"),
    ride_complete("ride_complete"),
    scheduled("scheduled"),
    prebook_request("prebook_request"),
    prebook_request1("prebook_request1"),
    prebook_cancel("prebook_cancel"),
    booking_request("booking_request"),
    TRIP_UPDATE("TRIP_UPDATE"),

    /*Main  Actions*/
    CHECK_LOGIN("CHECKLOGIN"),
    force_logout("force_logout"),
    GET_OTP("driver/getotp/"),
    POST_LOGIN("driver/login"),
    CHANGE_STATUS("driver/workStatus"),

    ONLINE_MODE("ONLINE_MODE"),
    OFFLINE_MODE("OFFLINE_MODE"),

    INCOMING_REQUEST("INCOMING_REQUEST"),

    TRIP_ACCEPTED("TRIP_ACCEPTED"), TRIP_STARTED("TRIP_STARTED"),
    SHOW_BILL("SHOW_BILL"),
    PROFILE("PROFILE"),
    MY_RIDES("MY_RIDES"),
    HELP("HELP"),
    SYNC("SYNC"),
    UPDATE_CONFIG("UPDATE_CONFIG"),


    NO_INTERNET("NO_INTERNET"),
    PREBOOK_REQUEST("PREBOOK_REQUEST"), INTERNET_RESTORED("INTERNET_RESTORED"),

    MSG("MSG");

    final String value;

    PushAction(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public String value() {
        return value;
    }
}

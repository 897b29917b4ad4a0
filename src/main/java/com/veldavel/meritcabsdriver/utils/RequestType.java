/*
 * Names request and event kinds, each with a string that getValue returns. Some values are path
 * fragments such as driver/login; the others repeat the constant's name.
 */
package com.veldavel.meritcabsdriver.utils;

public enum RequestType {
    CHECK_LOGIN("CHECKLOGIN"),
    force_logout("force_logout"),
    /**
     * This is the only value that ends with a slash.
     */
    GET_OTP("driver/getotp/"),
    POST_LOGIN("driver/login"),
    CHANGE_STATUS("driver/workStatus"),
    ONLINE_MODE("ONLINE_MODE"),
    OFFLINE_MODE("OFFLINE_MODE"),
    INCOMING_REQUEST("INCOMING_REQUEST"),
    TRIP_ACCEPTED("TRIP_ACCEPTED"),
    TRIP_STARTED("TRIP_STARTED"),
    SHOW_BILL("SHOW_BILL"),
    PROFILE("PROFILE"),
    MY_RIDES("MY_RIDES"),
    HELP("HELP"),
    SYNC("SYNC"),
    UPDATE_CONFIG("UPDATE_CONFIG"),
    NO_INTERNET("NO_INTERNET"),
    PREBOOK_REQUEST("PREBOOK_REQUEST"),
    INTERNET_RESTORED("INTERNET_RESTORED"),MSG("MSG"),TRIP_UPDATE("TRIP_UPDATE");

    final String value;

    RequestType(String value){
        this.value = value;
    }

    public String getValue(){
        return value;
    }
}

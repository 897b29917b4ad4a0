/*
 * Cleans trip details and sends them to Firebase Analytics, both as event parameters and as user
 * properties, then logs an event named after the cleaned event name. sanitize runs on every value
 * first, so the parameters, the properties and the event name all carry the same cleaned strings.
 * logEvent only forwards to logTripEvent.
 */
package com.veldavel.meritcabsdriver.utils;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsHelper {

    /**
     * Null becomes "NA". Spaces are dropped, then any character that is neither a word character
     * nor whitespace is removed, so "Trip Started!" becomes "TripStarted". A result longer than 25
     * characters keeps only its first 24.
     */
    private static String sanitize(String str){
        if(str == null)return "NA";
        // Remove all spaces and special characters
        String expr = "[^\\w\\s]";
        str = str.replaceAll(" ","");
        str = str.replaceAll(expr, "");
        if(str.length()>25)str = str.substring(0, 24);
        return str;
    }


    public static void logTripEvent(FirebaseAnalytics analytics, String eventName, String screenName,
                                    String tripId, String driverName, String driverPhone) {

        Bundle params = new Bundle();
        //clean the strings
        String cleanEventName = sanitize(eventName);
        tripId = sanitize(tripId);
        screenName = sanitize(screenName);
        driverName = sanitize(driverName);
        driverPhone = sanitize(driverPhone);

        params.putString("eventName",cleanEventName);
        params.putString("screenName",screenName);
        params.putString("tripID",tripId);
        params.putString("driverName",driverName);
        params.putString("driverPhone",driverPhone);

        // User properties are not tied to this one event, so they keep this trip's values until
        // they are set again.
        analytics.setUserProperty("eventName",cleanEventName);
        analytics.setUserProperty("screenName",screenName);
        analytics.setUserProperty("tripID",tripId);
        analytics.setUserProperty("driverName",driverName);
        analytics.setUserProperty("driverPhone",driverPhone);

        // The cleaned name is used as the event name, so two inputs that differ only in spaces or
        // punctuation log the same event.
        analytics.logEvent(cleanEventName, params);

    }

    public static void logEvent(FirebaseAnalytics analytics, String eventName, String screenName,
                                String tripId, String driverName, String driverPhone) {
        logTripEvent(analytics, eventName, screenName, tripId, driverName, driverPhone);
    }

}

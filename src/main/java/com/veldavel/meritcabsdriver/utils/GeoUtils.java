/*
 * Computes the great-circle distance in metres between two latitude/longitude points using the
 * haversine formula on a sphere of radius 6371 km. distanceBetween unpacks two LatLng values and
 * passes them to distanceMeters.
 */
package com.veldavel.meritcabsdriver.utils;

import com.google.android.gms.maps.model.LatLng;

public class GeoUtils {
    static double lastDistance;

    /**
     * Returns sin²(angle/2), with the angle in radians.
     */
    public static double haversineTerm(double angle) {
        double sin = Math.sin(angle / 2);
        return Math.pow(sin, 2);
    }

    public static double distanceMeters(double lat1, double lng1, double lat2, double lng2) {
        double phi1 = Math.toRadians(lat2 - lat1);
        double lambda1 = Math.toRadians(lng2 - lng1);

        double theta1 = Math.toRadians(lat1);
        double theta2 = Math.toRadians(lat2);

        double h = haversineTerm(phi1) + Math.cos(theta1) * Math.cos(theta2)
                * haversineTerm(lambda1);
        // Example: two points one degree of latitude apart give h ≈ 7.6e-5 and c ≈ 0.01745
        // radians, which is about 111,195 m.
        double c = 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));

        // Earth radius in metres
        return 6371000 * c;
    }

    public static double distanceBetween(LatLng a, LatLng b) {
        return distanceMeters(a.latitude, a.longitude, b.latitude, b.longitude);
    }
}

/*
 * Unlike Google Directions, which also accepts addresses and place IDs and geocodes them, any
 * origin or destination that is not two comma-separated numbers gives INVALID_REQUEST here, and no
 * API key is asked for, where Google answers REQUEST_DENIED without one.
 */
package cabservice.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * The stand-in's Google Directions answer (part of CabServer, which stands in for the cab
 * service's server, its realtime channel, Google Directions and the payment pages). The route is
 * the straight line between the two points: its length is the great-circle distance, its duration
 * that length at {@link #SPEED_KMH}, its overview_polyline the line cut into short pieces and
 * encoded as Google encodes polylines. Only the keys the trip screens read, plus the usual
 * envelope, are written.
 */
final class Directions {

    /** Average city speed the durations and ETAs are computed with. */
    static final double SPEED_KMH = 25;

    private Directions() {
    }

    /** Great-circle distance in metres. */
    static double metres(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Seconds to drive that many metres at SPEED_KMH. */
    static long seconds(double metres) {
        return Math.round(metres / (SPEED_KMH * 1000 / 3600));
    }

    /** GET maps/api/directions/json?origin=lat,lng&destination=lat,lng */
    static JsonObject answer(String origin, String destination) {
        JsonObject out = new JsonObject();
        JsonArray routes = new JsonArray();
        out.add("routes", routes);
        double[] o = point(origin), d = point(destination);
        if (o == null || d == null) {
            out.addProperty("status", "INVALID_REQUEST");
            out.addProperty("error_message", "origin and destination must be lat,lng");
            return out;
        }
        double m = metres(o[0], o[1], d[0], d[1]);
        long s = seconds(m);
        JsonObject leg = new JsonObject();
        leg.add("distance", textValue(distanceText(m), Math.round(m)));
        leg.add("duration", textValue(durationText(s), s));
        leg.add("start_location", latLng(o[0], o[1]));
        leg.add("end_location", latLng(d[0], d[1]));
        // Steps is always empty here, while Google lists the turn-by-turn steps of each leg, and
        // the summary below is likewise always empty instead of naming the main roads.
        leg.add("steps", new JsonArray());
        JsonArray legs = new JsonArray();
        legs.add(leg);
        JsonObject bounds = new JsonObject();
        bounds.add("northeast", latLng(Math.max(o[0], d[0]), Math.max(o[1], d[1])));
        bounds.add("southwest", latLng(Math.min(o[0], d[0]), Math.min(o[1], d[1])));
        JsonObject polyline = new JsonObject();
        polyline.addProperty("points", encode(o, d, (int) Math.max(1, Math.min(50, m / 200))));
        JsonObject route = new JsonObject();
        route.add("bounds", bounds);
        route.add("legs", legs);
        route.add("overview_polyline", polyline);
        route.addProperty("summary", "");
        routes.add(route);
        out.addProperty("status", "OK");
        return out;
    }

    private static double[] point(String text) {
        try {
            String[] p = text.split(",");
            return new double[]{Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim())};
        } catch (Exception e) {
            return null;
        }
    }

    private static JsonObject latLng(double lat, double lng) {
        JsonObject o = new JsonObject();
        o.addProperty("lat", lat);
        o.addProperty("lng", lng);
        return o;
    }

    private static JsonObject textValue(String text, long value) {
        JsonObject o = new JsonObject();
        o.addProperty("text", text);
        o.addProperty("value", value);
        return o;
    }

    static String distanceText(double metres) {
        return metres < 1000 ? Math.round(metres) + " m" : String.format(java.util.Locale.US, "%.1f km", metres / 1000);
    }

    static String durationText(long seconds) {
        long minutes = Math.max(1, Math.round(seconds / 60.0));
        if (minutes < 60) return minutes + (minutes == 1 ? " min" : " mins");
        long h = minutes / 60, min = minutes % 60;
        return h + (h == 1 ? " hour" : " hours") + (min == 0 ? "" : " " + min + (min == 1 ? " min" : " mins"));
    }

    /** The line from a to b in the given number of pieces, in Google's encoded polyline format. */
    static String encode(double[] a, double[] b, int pieces) {
        StringBuilder sb = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (int i = 0; i <= pieces; i++) {
            long lat = Math.round((a[0] + (b[0] - a[0]) * i / pieces) * 1e5);
            long lng = Math.round((a[1] + (b[1] - a[1]) * i / pieces) * 1e5);
            encodeValue(lat - lastLat, sb);
            encodeValue(lng - lastLng, sb);
            lastLat = lat;
            lastLng = lng;
        }
        return sb.toString();
    }

    private static void encodeValue(long v, StringBuilder sb) {
        v = v < 0 ? ~(v << 1) : v << 1;
        while (v >= 0x20) {
            sb.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        sb.append((char) (v + 63));
    }
}

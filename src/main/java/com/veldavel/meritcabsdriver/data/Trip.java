/*
 * Gson model for one past trip as the server sends it: status, pickup and destination, vendor,
 * receipt, waypoints, ids and an invoice. Gson fills the fields through their serialized names.
 * Only createdAt is public, and it has no plain getter. getCreatedAtDisplay passes createdAt to
 * formatTimestamp, which trims it to whole seconds. It then goes to convertUtcToIstDisplay, which
 * reads that text as UTC and renders a short month, day and time string.
 */
package com.veldavel.meritcabsdriver.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class Trip {

    @SerializedName("status")
    @Expose
    private String status;
    @SerializedName("createdAt")
    @Expose
    public String createdAt;
    @SerializedName("pickup")
    @Expose
    private Location2 pickup;
    @SerializedName("destination")
    @Expose
    private Location2 destination;
    @SerializedName("vendor")
    @Expose
    private Vendor vendor;
    @SerializedName("order_id")
    @Expose
    private String orderId;
    @SerializedName("trip_time")
    @Expose
    private String tripTime;
    @SerializedName("ride_times")
    @Expose
    private List<Object> rideTimes = null;
    @SerializedName("prebooked")
    @Expose
    private Boolean prebooked;
    @SerializedName("receipt")
    @Expose
    private Receipt receipt;
    @SerializedName("waypoints")
    @Expose
    private List<Location2> waypoints = null;
    @SerializedName("id")
    @Expose
    private String id;
    @SerializedName("invoice")
    @Expose
    private String invoice;

    /**
     * Null or empty input comes back unchanged. Otherwise the cut point comes from lastIndexOf on
     * raw but is applied to the replaced text; this works because swapping 'T' for ' ' keeps the
     * length. A pattern such as yyyy-MM-ddTHH:mm:ss.SSSZ comes out as yyyy-MM-dd HH:mm:ss. Without
     * a '.', lastIndexOf gives -1 and substring throws, and this method has no catch.
     */
    private String formatTimestamp(String raw) {
        if (raw == null || raw.isEmpty()) return raw;
        // Drops the "T" separator and the fractional seconds part
        String normalized = raw.replace("T", " ").substring(0, raw.lastIndexOf("."));
        return convertUtcToIstDisplay(normalized);
    }

    private String convertUtcToIstDisplay(String dateStr) {
        try {
            // This pattern must match what formatTimestamp leaves. parse reads from the start of
            // the text, so text that does not begin this way throws ParseException, which the
            // catch below handles.
            SimpleDateFormat sdfUtc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            sdfUtc.setTimeZone(TimeZone.getTimeZone("UTC"));

            // Parse as UTC
            Date parsed = sdfUtc.parse(dateStr);

            // No zone is set here, so output uses the device default zone (IST on a device set to
            // Indian time); the pattern has no year and uses a 12-hour clock.
            SimpleDateFormat outFmt = new SimpleDateFormat("MMM dd, hh:mm a");
            return outFmt.format(parsed);
        } catch (Exception ex) {
            ex.printStackTrace();
            // On any parse failure the caller gets an empty string, not null and not an exception.
            return "";
        }
    }

    public String getStatus() {
        return status;
    }

    public Location2 getPickup() {
        return pickup;
    }

    public Location2 getDestination() {
        return destination;
    }

    public Vendor getVendor() {
        return vendor;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getTripTime() {
        return tripTime;
    }

    public Boolean getPrebooked() {
        return prebooked;
    }

    public String getCreatedAtDisplay() {
        return formatTimestamp(createdAt);
    }

    public Receipt getReceipt() {
        return receipt;
    }

    public String getId() {
        return id;
    }

    public String getInvoice() {
        return invoice;
    }
}

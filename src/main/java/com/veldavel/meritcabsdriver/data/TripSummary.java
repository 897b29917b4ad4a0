/*
 * Gson model for one entry of a trip list: status, order id, trip time, id, a Route with start and
 * drop addresses, and an outstation object. The outstation object is kept as a raw JsonObject, so
 * the caller reads its fields instead of this class mapping them.
 */
package com.veldavel.meritcabsdriver.data;

import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TripSummary {
    @SerializedName("status")
    @Expose
    private String status;
    @SerializedName("location")
    @Expose
    private Route location;
    @SerializedName("order_id")
    @Expose
    private String orderId;
    @SerializedName("trip_time")
    @Expose
    private String tripTime;
    @SerializedName("id")
    @Expose
    private String id;
    @SerializedName("outstation")
    @Expose
    private JsonObject outstation;

    public JsonObject getOutstation() {
        return outstation;
    }

    public String getStatus() {
        return status;
    }

    public Route getLocation() {
        return location;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getTripTime() {
        return tripTime;
    }

    public String getId() {
        return id;
    }

    /**
     * Maps the nested location object; start_address and drop_address arrive as plain strings and
     * are returned unchanged.
     */
    public class Route {
        @SerializedName("start_address")
        @Expose
        private String startAddress;
        @SerializedName("drop_address")
        @Expose
        private String dropAddress;

        public String getStartAddress() {
            return startAddress;
        }

        public String getDropAddress() {
            return dropAddress;
        }
    }
}

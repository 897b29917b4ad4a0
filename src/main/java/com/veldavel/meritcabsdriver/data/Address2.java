/*
 * A DBFlow table row, saved through BaseModel, that also maps the pickup_address and drop_address
 * JSON keys; saving again under the same requestId updates that row instead of adding one.
 */
package com.veldavel.meritcabsdriver.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.raizlabs.android.dbflow.annotation.Column;
import com.raizlabs.android.dbflow.annotation.PrimaryKey;
import com.raizlabs.android.dbflow.annotation.Table;
import com.raizlabs.android.dbflow.structure.BaseModel;

/**
 * Pickup and drop address text of one trip. The key requestId is the trip's id, the value
 * TripData's `address_requestId` column refers to; callers set it before saving.
 */
@Table(database = TripDatabase.class)
public class Address2 extends BaseModel {

    /**
     * Package-private and named requestId because AddressAdapter.ID refers to the column by this
     * exact name.
     */
    @PrimaryKey
    @SerializedName("requestId")
    @Expose
    String requestId;
    @Column
    @SerializedName("pickup_address")
    @Expose
    private String pickupAddress;
    @Column
    @SerializedName("drop_address")
    @Expose
    private String dropAddress;

    /**
     * Null until a caller sets it or Gson fills it from the reply.
     */
    public String getPickupAddress() {
        return pickupAddress;
    }

    public void setPickupAddress(String pickupAddress) {
        this.pickupAddress = pickupAddress;
    }

    public String getDropAddress() {
        return dropAddress;
    }

    public void setDropAddress(String dropAddress) {
        this.dropAddress = dropAddress;
    }

    /**
     * setTripId and setTripResponseId both set the trip id this address belongs to.
     */
    public void setTripId(String tripId) {
        this.requestId = tripId;
    }

    public void setTripResponseId(String tripId) {
        setTripId(tripId);
    }
}

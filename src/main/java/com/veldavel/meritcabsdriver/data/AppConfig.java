/*
 * Holds the trip-response time both as a DBFlow row and under the JSON key min_trip_response, so a
 * pushed config can be parsed and saved as it is.
 */
package com.veldavel.meritcabsdriver.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.raizlabs.android.dbflow.annotation.Column;
import com.raizlabs.android.dbflow.annotation.PrimaryKey;
import com.raizlabs.android.dbflow.annotation.Table;
import com.raizlabs.android.dbflow.structure.BaseModel;

/**
 * App settings the server can push (UPDATE_CONFIG). The key id is always 0, so there is one
 * stored row and every save updates it.
 */
@Table(database = TripDatabase.class)
public class AppConfig extends BaseModel {

    /**
     * Package-private and without a getter or setter, so only its default value reaches the
     * database.
     */
    @PrimaryKey
    int id;
    /**
     * Seconds the driver has to answer a trip request; setTimeout sets the same value.
     */
    @Column
    @SerializedName("min_trip_response")
    @Expose
    private int minTripResponse;

    /**
     * 0 until a config has been parsed or set, since int fields default to zero.
     */
    public int getMinTripResponse() {
        return minTripResponse;
    }

    public void setMinTripResponse(int minTripResponse) {
        this.minTripResponse = minTripResponse;
    }

    public void setTimeout(int timeout) {
        setMinTripResponse(timeout);
    }
}

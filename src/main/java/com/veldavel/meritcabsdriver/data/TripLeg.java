/*
 * DBFlow row for one recorded position of a trip. It is filled through its setters, written with
 * BaseModel's save and later read back by trip id, and getLatLng turns the stored columns into a
 * Maps point.
 */
package com.veldavel.meritcabsdriver.data;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.raizlabs.android.dbflow.annotation.Column;
import com.raizlabs.android.dbflow.annotation.PrimaryKey;
import com.raizlabs.android.dbflow.annotation.Table;
import com.raizlabs.android.dbflow.structure.BaseModel;

import java.util.Date;

/**
 * One stored fix of a running trip, found again through TripRecordQuery.tripResponseId. Only the
 * position of the Location is kept.
 */
@Table(database = TripDatabase.class)
public class TripLeg extends BaseModel {

    /**
     * The setters leave it at 0 and the database assigns the value on insert.
     */
    @PrimaryKey(autoincrement = true)
    long id;
    @Column
    String tripResponseId;
    @Column
    Date timestamp;
    @Column
    float accuracy;
    /**
     * Running total of the trip in metres up to this fix, not the length of this segment.
     */
    @Column
    double distance;
    /**
     * Seconds since the previous stored fix.
     */
    @Column
    long duration;
    @Column
    double lat;
    @Column
    double lng;
    /**
     * A float column; LocationService holds the fix accuracy in a static of the same name.
     */
    @Column
    float trackingKey;

    public void setTripResponseId(String tripResponseId) {
        this.tripResponseId = tripResponseId;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    /**
     * Copies only latitude and longitude; the Location's own time, accuracy and bearing are not
     * taken, so timestamp and accuracy need their own setters.
     */
    public void setLocation(Location location) {
        this.lat = location.getLatitude();
        this.lng = location.getLongitude();
    }

    public void setTrackingKey(float trackingKey) {
        this.trackingKey = trackingKey;
    }

    /**
     * Builds a new LatLng from the stored columns on each call.
     */
    public LatLng getLatLng() {
        return new LatLng(lat, lng);
    }
}

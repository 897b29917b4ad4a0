/*
 * Gson wrapper for a list reply; its data array becomes TripSummary objects, and getData returns
 * null when data is absent.
 */
package com.veldavel.meritcabsdriver.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TripListResponse {
    @SerializedName("data")
    @Expose
    private List<TripSummary> data = null;

    public List<TripSummary> getData() {
        return data;
    }
}

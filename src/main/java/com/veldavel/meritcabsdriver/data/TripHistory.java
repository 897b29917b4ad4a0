/*
 * Gson model for a trip-history reply: an Overview object plus the list of Trip entries. history
 * stays null when the JSON has no history field.
 */
package com.veldavel.meritcabsdriver.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TripHistory {

    @SerializedName("overview")
    @Expose
    private Overview overview;
    @SerializedName("history")
    @Expose
    private List<Trip> history = null;

    public Overview getOverview() {
        return overview;
    }

    public List<Trip> getHistory() {
        return history;
    }
}

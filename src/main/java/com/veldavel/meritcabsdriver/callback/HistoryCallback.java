/*
 * A single-method callback; an implementation has to handle a null history before reading from it.
 */
package com.veldavel.meritcabsdriver.callback;

import com.veldavel.meritcabsdriver.data.TripHistory;

/**
 * Result of RetrofitService.fetchRideHistory: the history, or null when the request failed.
 */
public interface HistoryCallback {
    void onResult(TripHistory history);
}

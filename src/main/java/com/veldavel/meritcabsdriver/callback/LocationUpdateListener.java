/*
 * UpcomingRidesFragment implements it anonymously and treats a null result as no rides plus a
 * retry toast.
 */
package com.veldavel.meritcabsdriver.callback;

import com.veldavel.meritcabsdriver.data.TripListResponse;

/**
 * Result of RetrofitService.fetchUpcomingRides: the scheduled rides, or null when the request
 * failed.
 */
public interface LocationUpdateListener {
    void onResult(TripListResponse rides);
}

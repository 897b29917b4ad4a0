// Stand-in for Play services' LocationServices (Play services is not on these machines): the fused
// provider on LocationManager and a SettingsApi that asks whether the request's provider is on.
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class LocationServices {
    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("LocationServices.API");

    /**
     * SUCCESS when every request's provider (GPS for high accuracy, else network) is enabled,
     * else RESOLUTION_REQUIRED; the result arrives on the main thread.
     */
    public static final SettingsApi SettingsApi = new SettingsApi() {
        @Override
        public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client, LocationSettingsRequest request) {
            LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
            boolean enabled = true;
            for (LocationRequest locationRequest : request.getLocationRequests()) {
                enabled &= locationRequest.getPriority() == LocationRequest.PRIORITY_NO_POWER
                        || manager.isProviderEnabled(locationRequest.provider());
            }
            // Never SETTINGS_CHANGE_UNAVAILABLE, which the real check gives when no dialog can fix
            // the settings.
            int code = enabled ? LocationSettingsStatusCodes.SUCCESS : LocationSettingsStatusCodes.RESOLUTION_REQUIRED;
            return new PendingResult<>(new LocationSettingsResult(new Status(code)));
        }
    };

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}

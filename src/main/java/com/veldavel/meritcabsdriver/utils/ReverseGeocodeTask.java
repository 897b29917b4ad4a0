package com.veldavel.meritcabsdriver.utils;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;
import com.veldavel.meritcabsdriver.R;
import com.veldavel.meritcabsdriver.data.AddressResult;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * An {@link AsyncTask} that handles Geocoding of a Location. Subclasses override
 * {@link #onAddressResolved} to receive the result.
 */
public abstract class ReverseGeocodeTask extends AsyncTask {
    private final Context context;

    public ReverseGeocodeTask(Context context) {
        super();
        this.context = context;
    }

    /**
     * params[0] must be a LatLng. Returns null when the lookup fails or finds no address, because
     * get(0) on an empty list throws and is caught below.
     */
    protected AddressResult geocode(Object... params) {
        LatLng position = (LatLng) params[0];
        AddressResult obj = null;
        try {
            // Call the synchronous getFromLocation() method by passing in the lat/long values.
            List<Address> addresses = new Geocoder(context, Locale.getDefault())
                    .getFromLocation(position.latitude, position.longitude, 1);
            Address address = addresses.get(0);
            // Use the first address line.
            String addressText = address.getAddressLine(0);
            obj = new AddressResult();
            obj.setAddress(addressText);
            // addressLines holds only the first address line.
            obj.setAddressLines(Arrays.asList(addressText));

        } catch (Exception e) {
            // Catch network or other I/O problems.
            ErrorLog.logException(2, context.getString(R.string.goecode_failed), e);
        }

        return obj;
    }

    public abstract void onAddressResolved(AddressResult address);

    /**
     * Passes the result of the Geocoding call to {@link #onAddressResolved}. This callback
     * will come from the UI thread.
     */
    protected void deliverResult(AddressResult result) {
        onAddressResolved(result);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return geocode(params);
    }

    @Override
    protected void onPostExecute(Object result) {
        // result may be null and is passed on unchanged to onAddressResolved.
        deliverResult((AddressResult) result);
    }
}

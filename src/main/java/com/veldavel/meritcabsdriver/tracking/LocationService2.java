/*
 * Runs as a started foreground service that loads the stored driver session and requests
 * high-accuracy location fixes every 10 seconds. It posts each fix to the server through the
 * Retrofit location API. onStartCommand drives the sequence: reload the session and API, post the
 * ongoing notification, then register the location callback again. A "stop" broadcast, sent by
 * tapping the notification, calls stopSelf, and onDestroy then removes the callback and
 * unregisters the receiver. The driver, api and callback fields are shared by the lifecycle
 * methods and the callback, all of which run on the main thread.
 */
package com.veldavel.meritcabsdriver.tracking;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.veldavel.meritcabsdriver.VeldavelApp;
import com.veldavel.meritcabsdriver.R;
import com.veldavel.meritcabsdriver.data.DriverSession;
import com.veldavel.meritcabsdriver.data.LocationUpdate2;
import com.veldavel.meritcabsdriver.services.RetrofitService;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import retrofit2.Callback;
import retrofit2.Response;

public class LocationService2 extends Service {
    private static final String TAG = "a";
    /**
     * Filled from the single DriverSession row. When no row is stored it is null, and fixes still
     * arrive but nothing is sent.
     */
    DriverSession driver;
    public RetrofitService.LocationApi api;
    private FusedLocationProviderClient fusedLocationProviderClient;
    /**
     * Kept so the exact instance that was registered can be removed on a later start and in
     * onDestroy.
     */
    private LocationCallback locationCallback;

    protected BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // onDestroy unregisters this receiver.
            stopSelf();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service start-only, so it cannot be bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered once per instance in onCreate, which pairs with the single unregister in
        // onDestroy. Registering it in onStartCommand would add a registration on every start.
        registerReceiver(stopReceiver, new IntentFilter("stop"));

        driver = (DriverSession) SQLite.select(new com.raizlabs.android.dbflow.sql.language.property.IProperty[0])
                .from(DriverSession.class)
                .querySingle();

        api = VeldavelApp.AppState.retrofitService.api;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Read again on each start so that a session saved after onCreate is used.
        driver = (DriverSession) SQLite.select(new com.raizlabs.android.dbflow.sql.language.property.IProperty[0])
                .from(DriverSession.class)
                .querySingle();

        api = VeldavelApp.AppState.retrofitService.api;

        showForegroundNotification();

        startLocationUpdates();

        // START_STICKY asks the system to recreate the service after it is killed. The intent may
        // then be null, and this method does not read it.
        return START_STICKY;
    }

    // Tapping the notification broadcasts "stop", which stops the service
    private void showForegroundNotification() {
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across starts. Its
        // "stop" action matches the filter registered in onCreate.
        PendingIntent pi = PendingIntent.getBroadcast(this, 0, new Intent("stop"), PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new Notification.Builder(this)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("Location tracking is ON. Click here to close.")
                .setOngoing(true)
                .setContentIntent(pi)
                .setSmallIcon(R.mipmap.gp_app_icon)
                .build();
        // Promotes the service to the foreground under notification id 1. Repeated starts replace
        // that notification rather than adding another.
        startForeground(1, notification);
    }

    private void startLocationUpdates() {
        LocationRequest locationRequest = new LocationRequest();
        // 10000 ms asks for a fix about every 10 seconds; the provider may deliver more or less
        // often.
        locationRequest.setInterval(10000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        // A repeated start replaces the previous callback instead of adding another.
        if (locationCallback != null) fusedLocationProviderClient.removeLocationUpdates(locationCallback);
        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(LocationService2.this);
        // Without fine location permission the method returns before registering, so the service
        // stays in the foreground but receives no fixes until it is started again with permission
        // granted.
        if (ContextCompat.checkSelfPermission(LocationService2.this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // The assignment inside the argument stores the callback so it can be removed later. A
        // null looper delivers results on the calling thread's looper, which is the main thread
        // here.
        fusedLocationProviderClient.requestLocationUpdates(locationRequest, locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                // Only the newest location in a batch is sent; any earlier ones are dropped.
                Location location = locationResult.getLastLocation();
                if (location != null) {
                    // Any exception thrown while building or enqueueing the update is swallowed,
                    // so one bad fix does not stop later callbacks.
                    try {
                        if(driver != null) {
                            // Coordinates are sent as decimal strings from String.valueOf; for
                            // example, 12.9716 becomes "12.9716".
                            LocationUpdate2 locationUpdate = new LocationUpdate2(driver.getDriver().getId(), String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()), driver.getVehicleId());

                            locationUpdate.setAccuracy(location.getAccuracy());

                            // Sent asynchronously with the response and any failure ignored, so a
                            // lost update is not retried and the next fix is the next attempt.
                            api.updateDriverLocation(locationUpdate).enqueue(new Callback<Object>() {
                                @Override
                                public void onResponse(retrofit2.Call<Object> call, Response<Object> response) {}

                                @Override
                                public void onFailure(retrofit2.Call<Object> call, Throwable t) {}
                            });
                        }
                    }
                    catch (Exception e) {}
                }
            }
        }, null);
    }

    @Override
    public void onDestroy() {
        // Stops the location client from delivering to this callback once the service is gone.
        if (locationCallback != null) fusedLocationProviderClient.removeLocationUpdates(locationCallback);
        unregisterReceiver(stopReceiver);
        super.onDestroy();
    }
}

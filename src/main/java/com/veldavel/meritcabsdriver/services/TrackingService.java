/*
 * A started service that, while a driver session is stored in the local database, sends the
 * device's location to the server about every ten seconds. onCreate registers the stop receiver
 * and loads the session. Each onStartCommand reloads the session, picks the app-wide API client or
 * builds its own, posts an ongoing notification and restarts fused location updates. Each fix is
 * posted asynchronously with the driver id, vehicle id and accuracy. The service's own HTTP client
 * attaches the session token and resends unsuccessful requests. onDestroy undoes the receiver and
 * location registrations.
 */
package com.veldavel.meritcabsdriver.services;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import okhttp3.Dispatcher;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.logging.HttpLoggingInterceptor;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.veldavel.meritcabsdriver.VeldavelApp;
import com.veldavel.meritcabsdriver.R;
import com.veldavel.meritcabsdriver.data.LocationUpdate2;
import com.veldavel.meritcabsdriver.data.DriverSession;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The fields are shared by the lifecycle methods, the location callback and the HTTP interceptor,
 * and all three read driver.
 */
public class TrackingService extends Service {
    private static final String TAG = "TrackingService";
    /**
     * Null when no session row exists, and then each location fix is dropped.
     */
    DriverSession driver;
    /**
     * Set only when a session is found, so it can stay null after a start without one.
     */
    public RetrofitService.LocationApi apiService;
    private FusedLocationProviderClient mFusedLocationClient;
    /**
     * Non-null once updates have started, and it is the handle used both to replace and to remove
     * them.
     */
    private LocationCallback locationCallback;

    private void showNotification() {
        // An implicit broadcast with the action "stop", which matches the filter stopReceiver is
        // registered with.
        Intent stopSelf = new Intent("stop");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, stopSelf, PendingIntent.FLAG_UPDATE_CURRENT);
        // Create the persistent notification
        NotificationCompat.Builder builder;
        builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.gp_app_icon)
                .setOngoing(true)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("Location tracking is ON. Click here to close.");
        // Tapping the notification broadcasts "stop", which stopReceiver answers by stopping the
        // service.
        builder.setContentIntent(pendingIntent);
        // Get an instance of the Notification Manager
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id means repeated starts update the one notification instead of stacking new
        // ones.
        notificationManager.notify(12345, builder.build());
    }

    /**
     * Registered from onCreate to onDestroy, so it exists for the whole life of the service.
     */
    protected BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Stop the service when a stop broadcast is received; onDestroy unregisters this.
            stopSelf();
        }
    };

    private void startLocationUpdates() {
        LocationRequest locationRequest = new LocationRequest();
        // The interval is in milliseconds, so 10 * 1000 asks for a fix about every 10 seconds.
        locationRequest.setInterval(10 * 1000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // A repeated start replaces the previous callback instead of adding another.
        if (locationCallback != null) mFusedLocationClient.removeLocationUpdates(locationCallback);
        // This runs after the removal above, which therefore goes through the previous client.
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                // Only the newest fix in a batch is sent, and any earlier fixes in the same result
                // are skipped.
                Location location = locationResult.getLastLocation();
                if (location != null) {
                    try {
                        if (driver != null) {
                            // Latitude and longitude are sent as decimal strings, for example
                            // 12.97 becomes "12.97".
                            LocationUpdate2 locationToSave = new LocationUpdate2(driver.getDriver().getId(), String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()), driver.getVehicleId());

                            float locationAccuracyInMeters = location.getAccuracy();
                            locationToSave.setAccuracy(locationAccuracyInMeters);

                            // Any exception while building or sending, including a null
                            // apiService, reaches the empty catch below, and that fix is lost.
                            Call<Object> call = apiService.updateDriverLocation(locationToSave);
                            // The outcome is ignored either way, so a fix that fails to send is
                            // not retried here.
                            call.enqueue(new Callback<Object>() {
                                @Override
                                public void onResponse(Call<Object> call, Response<Object> response) {
                                }

                                @Override
                                public void onFailure(Call<Object> call, Throwable t) {
                                }

                            });
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
        };
        //Request location updates
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Without the fine-location grant no updates are requested, and the service only shows
            // its notification.
            mFusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        registerReceiver(stopReceiver, new IntentFilter("stop"));
        // querySingle returns the first stored session, or null when the table is empty.
        driver = SQLite.select().from(DriverSession.class).querySingle();
        if (driver != null) {
            // The app-wide API client is preferred, so its base URL and headers apply instead of
            // this service's own client.
            if (VeldavelApp.AppState.retrofitService != null)
                apiService = VeldavelApp.AppState.retrofitService.api;
            else
                apiService = new Retrofit.Builder().baseUrl(ServerEnvironment.DEFAULT.getUrl()).client(createHttpClient()).addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create()).build().create(RetrofitService.LocationApi.class);
        }
    }

    /**
     * Builds the client this service uses when no app-wide one exists: 30-second timeouts, full
     * body logging, a token-adding interceptor with one resend, and a single-thread dispatcher.
     */
    public OkHttpClient createHttpClient() {
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        // set your desired log level
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);
        OkHttpClient.Builder httpClient = new OkHttpClient() {
            final Object lock = new Object();

            @Override
            public okhttp3.Call newCall(Request request) {
                Request.Builder builder = request.newBuilder();
                builder.tag(lock);
                return super.newCall(builder.build());
            }
        }.newBuilder();
        httpClient.readTimeout(30, TimeUnit.SECONDS);
        httpClient.connectTimeout(30, TimeUnit.SECONDS);
        httpClient.addInterceptor(logging);
        // The token comes from this service's session, or else from the first stored
        // DriverSession, which is then also put in VeldavelApp.AppState.currentBooking.
        httpClient.addInterceptor(new Interceptor() {
            @Override
            public okhttp3.Response intercept(Chain chain) throws IOException {
                // Declared outside the try so that the resend further down can reuse whatever
                // token was found.
                String token = null;

                // The untouched original request, which is what the exception handlers send.
                Request request = chain.request();
                okhttp3.Response response = null;

                // Try the request with the stored token, then without it
                try {
                    try {
                        // This is the session that onStartCommand reloads, so a new login takes
                        // effect on the next request.
                        DriverSession driver = TrackingService.this.driver;
                        if (driver != null) token = driver.getToken();
                        else {
                            // With no session held, the database is read again on every request.
                            DriverSession firstOrDefault = SQLite.select().from(DriverSession.class).querySingle();
                            if (firstOrDefault != null) {
                                token = firstOrDefault.getToken();
                                VeldavelApp.AppState.currentBooking = firstOrDefault;
                            }
                        }
                        // For example, token "abc" gives the header value "bearer abc".
                        String tkn = "bearer " + token;
                        Request.Builder requestBuilder;
                        // A null or empty token sends the request without an Authorization header.
                        if (token == null || token.isEmpty()) requestBuilder = chain.request().newBuilder();
                        else requestBuilder = chain.request().newBuilder().addHeader("Authorization", tkn);
                        response = chain.proceed(requestBuilder.build());
                    } catch (Exception ignored) {
                        // If the session lookup or the first send throws, the request goes out
                        // once more without a token; if that send also throws, the outer handlers
                        // send the original request again.
                        response = chain.proceed(chain.request().newBuilder().build());
                    }
                } catch (SocketTimeoutException e) {
                    e.printStackTrace();
                    response = chain.proceed(request);
                } catch (Exception e) {
                    response = chain.proceed(request);
                }

                // Any 2xx status counts as success and is returned unchanged.
                if (response != null && response.isSuccessful()) {
                    return response;
                } else {
                    // OkHttp sends no new request while the previous response is open.
                    if (response != null) response.close();
                    // Send the request once more, with the token when there is one
                    String tkn = "bearer " + (token == null ? "" : token);
                    Request.Builder requestBuilder;
                    if (token == null || token.isEmpty()) requestBuilder = chain.request().newBuilder();
                    else requestBuilder = chain.request().newBuilder().addHeader("Authorization", tkn);

                    // This resend's result is returned whatever its status, and any exception it
                    // throws goes to the caller.
                    okhttp3.Response resp = chain.proceed(requestBuilder.build());
                    return resp;
                }
            }
        });

        // Enqueued calls run one at a time on a single background thread, so location posts go out
        // in the order they were made.
        return httpClient.dispatcher(new Dispatcher(Executors.newSingleThreadExecutor())).build();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The session is reloaded on every start so that a newer login is used. With no session,
        // apiService keeps its previous value. Without the shared client, this service's own is
        // built once and kept, as it reads the reloaded session at each request.
        driver = SQLite.select().from(DriverSession.class).querySingle();
        if (driver != null) {
            if (VeldavelApp.AppState.retrofitService != null && VeldavelApp.AppState.retrofitService.api != null)
                apiService = VeldavelApp.AppState.retrofitService.api;
            else if (apiService == null)
                apiService = new Retrofit.Builder().baseUrl(ServerEnvironment.DEFAULT.getUrl()).client(createHttpClient()).addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create()).build().create(RetrofitService.LocationApi.class);
        }
        // The notification is posted on every start, and the fixed id keeps it a single entry.
        showNotification();
        // Called on every start, this replaces the existing callback instead of adding a second
        // one.
        startLocationUpdates();
        // Restart the service if the system kills it
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // mFusedLocationClient is set whenever locationCallback is, since startLocationUpdates
        // assigns both.
        if (locationCallback != null) mFusedLocationClient.removeLocationUpdates(locationCallback);
        // This pairs with the registration in onCreate.
        unregisterReceiver(stopReceiver);
        super.onDestroy();
    }
}

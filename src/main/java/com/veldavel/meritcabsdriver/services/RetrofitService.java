/*
 * Builds the driver app's HTTP layer on OkHttp and Retrofit and wraps the server endpoints that
 * screens use. Binding the service creates the client and the LocationApi proxy, so api and its
 * aliases are null until onBind runs. The helper methods then enqueue calls through that proxy, or
 * through the instance held in VeldavelApp.appState.retrofitService. An interceptor adds the
 * access token to each request, taking it from the in-memory session or else the stored
 * DriverSession row, and resends non-POST requests that are not successful. Calls run one at a
 * time on a single background thread, and results come back on the main thread, where callbacks
 * and logout() run.
 */
package com.veldavel.meritcabsdriver.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import okhttp3.Request;
import okhttp3.logging.HttpLoggingInterceptor;
import okhttp3.Call;
import okhttp3.Dispatcher;
import okhttp3.Interceptor;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.veldavel.meritcabsdriver.HomeScreen;
import com.veldavel.meritcabsdriver.LoginActivity;
import com.veldavel.meritcabsdriver.VeldavelApp;
import com.veldavel.meritcabsdriver.R;
import com.veldavel.meritcabsdriver.callback.HistoryCallback;
import com.veldavel.meritcabsdriver.callback.LocationUpdateListener;
import com.veldavel.meritcabsdriver.callback.DriverStatusListener;
import com.veldavel.meritcabsdriver.callback.LoginCallback;
import com.veldavel.meritcabsdriver.callback.UpdateCallback;
import com.veldavel.meritcabsdriver.data.TripHistory;
import com.veldavel.meritcabsdriver.data.HistoryFilter;
import com.veldavel.meritcabsdriver.data.Placeholder;
import com.veldavel.meritcabsdriver.data.TripListResponse;
import com.veldavel.meritcabsdriver.data.StatusUpdateRequest;
import com.veldavel.meritcabsdriver.data.WalletBalanceResponse;
import com.veldavel.meritcabsdriver.data.DeviceDetailsRequest;
import com.veldavel.meritcabsdriver.data.LocationUpdate2;
import com.veldavel.meritcabsdriver.data.DriverSession;
import com.veldavel.meritcabsdriver.data.PushMessage;
import com.veldavel.meritcabsdriver.data.Payment;
import com.veldavel.meritcabsdriver.data.TripResponse;
import com.veldavel.meritcabsdriver.utils.Constants;
import com.veldavel.meritcabsdriver.utils.ErrorLog;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import retrofit2.http.Header;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.Response;
import retrofit2.Retrofit;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class RetrofitService extends IntentService {

    /**
     * Read only when onBind builds the client, so a change takes effect on the next bind.
     * Retrofit's builder rejects a base URL that has a path part not ending in a slash.
     */
    public static String baseUrl = ServerEnvironment.DEFAULT.getUrl();
    /**
     * Null until onBind runs; each bind replaces it with a proxy over the newest client.
     */
    public LocationApi api;
    /**
     * The same api, under the names callers use.
     */
    public LocationApi apiService, paymentService, walletApi, errorLogApi;
    /**
     * Static, so every instance of the service shares it; onBind uses the previous value to find
     * the old client's executor and shut it down.
     */
    private static Retrofit retrofit;

    /**
     * The name labels IntentService's worker thread.
     */
    public RetrofitService() {
        super("ApiService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }

    /**
     * Handed out by onBind; clients in the same process reach this instance's public methods
     * through getService.
     */
    public class LocalBinder extends Binder {
        public RetrofitService getService() {
            // Return this service so clients can call public methods
            return RetrofitService.this;
        }
    }

    /**
     * Builds the client behind every api call: 30 second connect and read timeouts, body-level
     * logging, the token interceptor below and a one-thread dispatcher.
     */
    public OkHttpClient createHttpClient() {
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

        OkHttpClient.Builder httpClient = new OkHttpClient(){
            final Object lock = new Object();
            @Override
            public Call newCall(Request request) {
                Request.Builder b = request.newBuilder();
                b.tag(lock);
                return super.newCall(b.build());
            }
        }.newBuilder();

        httpClient.readTimeout(30, TimeUnit.SECONDS);
        httpClient.connectTimeout(30, TimeUnit.SECONDS);
        // Added before the token interceptor, so it logs each request as the caller built it,
        // before the Authorization header is attached, and logs whatever response that interceptor
        // finally returns.
        httpClient.addInterceptor(loggingInterceptor);

        // Token lookup prefers appState.currentBooking; when that is null it loads the stored
        // DriverSession row and caches it there, so later requests skip the database.
        httpClient.addInterceptor(new Interceptor() {
            @Override
            public okhttp3.Response intercept(Interceptor.Chain chain) throws IOException {
                okhttp3.Response response = null;
                String token = null;
                try {
                    try {
                        if (VeldavelApp.appState.currentBooking != null) {
                            token = VeldavelApp.appState.currentBooking.getAccessToken();
                        } else {
                            // An empty property array selects all columns; querySingle yields null
                            // when no session is stored, for example after logout deleted the
                            // rows.
                            DriverSession session = SQLite.select(new com.raizlabs.android.dbflow.sql.language.property.IProperty[0])
                                    .from(DriverSession.class)
                                    .querySingle();
                            if (session != null) {
                                token = session.getAccessToken();
                                VeldavelApp.appState.currentBooking = session;
                            }
                        }
                        // When no token was found, concat of null throws, and the inner catch then
                        // sends the request without any Authorization header.
                        String auth = "bearer ".concat(token);
                        Request.Builder originalRequest;
                        // An empty token also sends the request unchanged rather than with a bare
                        // bearer prefix.
                        if (token != null && !token.isEmpty())
                            originalRequest = chain.request().newBuilder().addHeader("Authorization", auth);
                        else
                            originalRequest = chain.request().newBuilder();
                        Request newRequest = originalRequest.build();

                        // If this throws, for example on a timeout or connection error, the catch
                        // below resends the original request, which carries no Authorization
                        // header from this interceptor.
                        response = chain.proceed(newRequest);
                    } catch (Exception e) {
                        // retry with a plain copy of the request
                        response = chain.proceed(chain.request().newBuilder().build());
                    }
                } catch (SocketTimeoutException e) {
                    // Reached only when the resend in the inner catch throws: the original request
                    // is sent a third time, and an error from that attempt reaches the caller's
                    // onFailure.
                    e.printStackTrace();
                    response = chain.proceed(chain.request());
                } catch (Exception e) {
                    response = chain.proceed(chain.request());
                }
                // A response that fails this check is sent once more with the same header rule,
                // except a POST, which the server may have acted on already (a ride action, a
                // payment). That second result is returned whatever it is.
                if (response != null && (response.isSuccessful() || "POST".equals(chain.request().method()))) {
                    // Example: a GET answered 401 is closed and sent again with the same token; a
                    // POST answered 500 is returned as it is.
                    return response;
                } else {
                    // OkHttp sends no new request while the previous response is open.
                    if (response != null) response.close();
                    // Here a null token becomes an empty string, so building the header cannot
                    // throw; an empty token again means no header.
                    String auth = "bearer ".concat(token != null ? token : "");
                    Request.Builder originalRequest;
                    if (token != null && !token.isEmpty())
                        originalRequest = chain.request().newBuilder().addHeader("Authorization", auth);
                    else
                        originalRequest = chain.request().newBuilder();
                    Request newRequest = originalRequest.build();
                    return chain.proceed(newRequest);
                }
            }
        });

        // Enqueued calls run one after another on this single thread, so a slow call, which may
        // wait 30 seconds to connect and 30 to read on each attempt, delays every call queued
        // behind it.
        httpClient.dispatcher(new Dispatcher(Executors.newSingleThreadExecutor()));

        return httpClient.build();
    }

    /**
     * Each bind creates a fresh client and api, including a new single-thread executor; the
     * executor of the client it replaces is shut down.
     */
    @Override
    public IBinder onBind(Intent intent) {
        IBinder binder = new LocalBinder();
        // Proxies from an earlier bind must not be reused after this: shutdown lets already
        // submitted calls finish, but the old executor accepts no new work.
        if (retrofit != null) ((OkHttpClient) retrofit.callFactory()).dispatcher().executorService().shutdown();

        retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(createHttpClient())
                .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                // Callbacks run on the main thread, as Retrofit does by default on Android.
                .callbackExecutor(new android.os.Handler(android.os.Looper.getMainLooper())::post)
                .build();
        // Retrofit builds the interface implementation from the method annotations.
        api = retrofit.create(LocationApi.class);
        // All four aliases point to the same proxy, so they share one client, interceptor and
        // queue.
        apiService = paymentService = walletApi = errorLogApi = api;
        return binder;
    }

    /**
     * Paths without a leading slash resolve below baseUrl, while those starting with a slash
     * resolve from the host root and drop any path part of baseUrl. Each method returns a Call
     * that does nothing until it is enqueued or executed.
     */
    public interface LocationApi {

        // upcoming rides
        @retrofit2.http.GET("vendor/scheduledRides")
        retrofit2.Call<TripListResponse> getScheduledRides(@Query("startDate") String startDate, @Query("endDate") String endDate, @Query("driverID") String driverId,
                                                  @Query("limit") String limit, @Query("page") String page, @Query("order") String order);

        // request an otp for the phone number
        @retrofit2.http.GET("driver/getotp/{phone}")
        retrofit2.Call<com.google.gson.JsonObject> getOtp(@Path("phone") String phone);

        // send otp for paytm registration
        @retrofit2.http.FormUrlEncoded
        @retrofit2.http.POST("/paytm/sendOTP")
        retrofit2.Call<com.google.gson.JsonObject> sendPaytmOtp(@retrofit2.http.Field("phone") String phone);

        // validate otp for paytm
        @retrofit2.http.FormUrlEncoded
        @retrofit2.http.POST("/paytm/validateOTP")
        retrofit2.Call<com.google.gson.JsonObject> validatePaytmOtp(@retrofit2.http.Field("phone") String phone, @retrofit2.http.Field("otp") String otp, @retrofit2.http.Field("state") String state);

        // sign out of paytm
        @retrofit2.http.GET("/paytm/signOut")
        retrofit2.Call<com.google.gson.JsonObject> paytmSignOut();

        // Register independent driver
        @retrofit2.http.POST("driver/independent/register")
        retrofit2.Call<com.google.gson.JsonObject> registerIndependent(@retrofit2.http.Body com.google.gson.JsonObject newDriver);

        // update driver details
        @retrofit2.http.PUT("driver")
        retrofit2.Call<com.google.gson.JsonObject> updateDriverProfile(@retrofit2.http.Body DeviceDetailsRequest driver);

        // upload independent driver document
        @retrofit2.http.Multipart
        @retrofit2.http.POST("driver/independent/{type}")
        retrofit2.Call<com.google.gson.JsonArray> uploadIndependentDocument(@Header("Authorization") String auth, @Path("type") String type, @retrofit2.http.Part MultipartBody.Part image);

        // independent city list
        @retrofit2.http.GET("driver/independent/citylist")
        retrofit2.Call<com.google.gson.JsonObject> getCityList();

        @retrofit2.http.POST("driver/avatar")
        @retrofit2.http.Multipart
        retrofit2.Call<com.google.gson.JsonObject> uploadAvatar(@Header("Authorization") String auth, @retrofit2.http.Part MultipartBody.Part file);

        /**
         * Sent as a form body; the third argument becomes the password field whatever the Java
         * parameter is called.
         */
        @retrofit2.http.FormUrlEncoded
        @retrofit2.http.POST("driver/password/update")
        retrofit2.Call<com.google.gson.JsonObject> updatePassword(@retrofit2.http.Field("phone") String phone, @retrofit2.http.Field("otp") String otp, @retrofit2.http.Field("password") String paytmWalletId);

        /**
         * Answers with the DriverSession whose isActive flag login() checks.
         */
        @retrofit2.http.FormUrlEncoded
        @retrofit2.http.POST("driver/login")
        retrofit2.Call<DriverSession> loginDriver(@retrofit2.http.Field("userName") String userName, @retrofit2.http.Field("password") String Password);

        @retrofit2.http.FormUrlEncoded
        @retrofit2.http.POST("driver/update/fcmtoken")
        retrofit2.Call<Object> updateFcmToken(@retrofit2.http.Field("token") String token);

        /**
         * The body is built by sendLocationUpdate.
         */
        @retrofit2.http.PUT("driver/updateLocation")
        retrofit2.Call<Object> updateDriverLocation(@retrofit2.http.Body LocationUpdate2 body);

        /**
         * The server echoes a StatusUpdateRequest, which changeWorkStatus hands to its listener.
         */
        @retrofit2.http.PUT("driver/workStatus")
        retrofit2.Call<StatusUpdateRequest> updateWorkStatus(@retrofit2.http.Body StatusUpdateRequest body);

        @retrofit2.http.POST("driver/logout")
        retrofit2.Call<Object> postLogout(@retrofit2.http.Body StatusUpdateRequest body);

        @retrofit2.http.POST("driver/errorlog")
        retrofit2.Call<Object> sendErrorLog(@retrofit2.http.Body com.google.gson.JsonObject body);

        @retrofit2.http.GET("driver/prebook/response/{bookingId}/{response}")
        retrofit2.Call<JSONObject> getPrebookResponse(@Path("bookingId") String bookingId, @Path("response") String response);

        @retrofit2.http.GET("driver/trip/status/{bookingId}")
        retrofit2.Call<TripResponse> getTripStatus(@Path("bookingId") String bookingId);

        @retrofit2.http.GET("driver/trip/{bookingId}")
        retrofit2.Call<PushMessage> getTrip(@Path("bookingId") String bookingId);

        /**
         * Called by acknowledgeTrip, which reads only the status code.
         */
        @retrofit2.http.GET("driver/trip/ack/{bookingId}")
        retrofit2.Call<Object> getTripAck(@Path("bookingId") String bookingId);

        @retrofit2.http.GET("driver/android/version")
        retrofit2.Call<com.google.gson.JsonObject> getAppVersion();

        @retrofit2.http.GET("driver/activestatus")
        retrofit2.Call<com.google.gson.JsonObject> getActiveStatus();

        @retrofit2.http.GET("/driver/payment/wallet")
        retrofit2.Call<WalletBalanceResponse> getWallet();

        @retrofit2.http.POST("paytm/driver/makePayment")
        retrofit2.Call<com.google.gson.JsonObject> makePayment(@retrofit2.http.Body com.google.gson.JsonObject wallet);

        @retrofit2.http.GET("driver/payment/history")
        retrofit2.Call<List<Payment>> getPaymentHistory(@Query("start_date") String startTime, @Query("end_date") String endTime);

        /**
         * Clears firebase token for driver on logout
         */
        @retrofit2.http.GET("driver/fcm/clear")
        retrofit2.Call<Object> clearFcm(@Header("Authorization") String auth);

        /**
         * These four methods post to the same endpoint and differ only in how the response body is
         * decoded; because they are POSTs, the interceptor never resends them after a
         * non-successful answer.
         */
        @retrofit2.http.POST("driver/rideactions")
        retrofit2.Call<Object> postRideAction(@retrofit2.http.Body PushMessage body);

        @retrofit2.http.POST("driver/rideactions")
        retrofit2.Call<com.google.gson.JsonObject> postRideActionStatus(@retrofit2.http.Body PushMessage body);

        @retrofit2.http.POST("driver/rideactions")
        retrofit2.Call<Object> postRideActionUpdate(@retrofit2.http.Body PushMessage body);

        @retrofit2.http.POST("driver/rideactions")
        retrofit2.Call<Placeholder> postRideActionResult(@retrofit2.http.Body PushMessage body);

        /**
         * Queried through fetchRideHistory.
         */
        @retrofit2.http.POST("driver/ride/history")
        retrofit2.Call<TripHistory> postRideHistory(@retrofit2.http.Body HistoryFilter body);

    }

    /**
     * synchronized covers only building and enqueueing; the network call runs later on the
     * dispatcher thread. A null currentBooking or driver throws inside the try and is logged
     * instead of sent.
     */
    public synchronized void sendLocationUpdate(double lat, double lng, float accuracy){
        try {
            final DriverSession booking = VeldavelApp.appState.currentBooking;
            final LocationUpdate2 update = new LocationUpdate2(booking.getDriver().getId(), String.valueOf(lat), String.valueOf(lng), booking.getVehicleId());
            update.setAccuracy(accuracy);
            // Uses the api of the instance stored in appState, not this.api. That instance must
            // have been bound, or api is null and the attempt is logged as an exception.
            VeldavelApp.appState.retrofitService.api.updateDriverLocation(update).enqueue(new retrofit2.Callback<Object>() {
                @Override
                public void onResponse(retrofit2.Call<Object> call, Response<Object> response) {
                    // Success logs the sent coordinates as JSON at level 1; a non-successful
                    // answer logs the HTTP reason phrase at level 0.
                    if(response.isSuccessful()) ErrorLog.logMessage(1, "location_update", new com.google.gson.Gson().toJson(update));
                    else    ErrorLog.logMessage(0, "location_update", response.message());
                }

                @Override
                public void onFailure(retrofit2.Call<Object> call, Throwable t) {
                    ErrorLog.logException(0, "location_update", new Exception(t));
                }
            });
        }catch (Exception e){
            ErrorLog.logException(0, "location_update", e);
        }
    }

    /**
     * Same as sendLocationUpdate, under a second name.
     */
    public void sendLocation(double lat, double lng, float accuracy) {
        sendLocationUpdate(lat, lng, accuracy);
    }

    /**
     * Does nothing once an earlier check found a newer version. A failed request leaves
     * updatePending false, so the next call asks again.
     */
    public void checkAppVersion(final UpdateCallback updateCallback) {
        if (!((VeldavelApp) getApplication()).updatePending) {
            try {
                // The installed versionCode is stored in Constants.smsPermissionCode and compared
                // with the server's version below; if the lookup throws, the previous value stays.
                Constants.smsPermissionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            } catch (Exception e) {
                ErrorLog.logException(0, getString(R.string.log_check_version), e);
            }
            api.getAppVersion().enqueue(new retrofit2.Callback<com.google.gson.JsonObject>() {
                @Override
                public void onResponse(retrofit2.Call<com.google.gson.JsonObject> call, Response<com.google.gson.JsonObject> response) {
                    if(response.isSuccessful()){
                        com.google.gson.JsonObject jsonObject = response.body();
                        // Example: installed 41, server version 42 with mandatory true, so
                        // updatePending is set and onUpdateAvailable(false) is called; with server
                        // version 41 nothing happens.
                        if(jsonObject.get(getString(R.string.param_version)).getAsInt() > Constants.smsPermissionCode){
                            ((VeldavelApp) getApplication()).updatePending = true;
                            if(jsonObject.get(getString(R.string.param_mandatory)).getAsBoolean()){
                                updateCallback.onUpdateAvailable(false);
                            }
                            else{
                                updateCallback.onUpdateAvailable(true);
                            }
                        }
                    }
                }

                // Failures make no callback.
                @Override
                public void onFailure(retrofit2.Call<com.google.gson.JsonObject> call, Throwable t) {

                }
            });
        }
    }

    /**
     * Logs the status code of every answer at level 1, error codes included; only transport
     * failures are logged as exceptions, at level 2.
     */
    public void acknowledgeTrip(String tripId) {
        api.getTripAck(tripId).enqueue(new retrofit2.Callback<Object>() {
            @Override
            public void onResponse(retrofit2.Call<Object> call, Response<Object> response) {
                ErrorLog.logMessage(1, getString(R.string.socket_ack), " " + response.code());
            }

            @Override
            public void onFailure(retrofit2.Call<Object> call, Throwable t) {
                ErrorLog.logException(2, getString(R.string.socket_ack), new Exception(t));
                // Log error here since request failed
            }
        });
    }

    /**
     * Alias of acknowledgeTrip.
     */
    public void acknowledge(String tripId) {
        acknowledgeTrip(tripId);
    }

    /**
     * Returns true once the call is queued and false if building it threw, for example on a null
     * filter; the result reaches the observer later, on the main thread. A non-successful answer
     * of any status logs the driver out before the observer receives null.
     */
    public boolean fetchRideHistory(final HistoryCallback tripHistoryObserver, HistoryFilter tripHistoryFilter) {
        try {
            ErrorLog.logMessage(1, "from", tripHistoryFilter.getFromDate());
            ErrorLog.logMessage(1, "to", tripHistoryFilter.getToDate());
            ErrorLog.logMessage(1, "type", tripHistoryFilter.getType());
            // The three filter values are logged at level 1 before sending, so the requested range
            // is in the log even when the call fails.
            api.postRideHistory(tripHistoryFilter).enqueue(new retrofit2.Callback<TripHistory>() {
                @Override
                public void onResponse(retrofit2.Call<TripHistory> call, Response<TripHistory> response) {
                    TripHistory tripHistory = null;
                    if (response.isSuccessful()) {
                        tripHistory = response.body();
                    } else {
                        logout();
                    }
                    tripHistoryObserver.onResult(tripHistory);
                }

                @Override
                public void onFailure(retrofit2.Call<TripHistory> call, Throwable t) {
                    ErrorLog.logException(2, "ride_history", new Exception(t));
                    // Log error here since request failed
                    tripHistoryObserver.onResult(null);
                }
            });
            return true;
        } catch (Exception e) {
            ErrorLog.logException(2, "ride_history", e);
        }
        return false;
    }

    /**
     * Requests only the first page of up to 50 rides between the two dates, in ascending order. As
     * in fetchRideHistory, any non-successful answer logs out and the listener receives null.
     */
    public boolean fetchUpcomingRides(final LocationUpdateListener locationUpdateListener, String startDate, String endDate, String driverID) {
        try {
            api.getScheduledRides(startDate, endDate, driverID, "50", "1", "asc").enqueue(new retrofit2.Callback<TripListResponse>() {
                @Override
                public void onResponse(retrofit2.Call<TripListResponse> call, Response<TripListResponse> response) {
                    TripListResponse tripListResponse = null;
                    if (response.isSuccessful()) {
                        tripListResponse = response.body();
                    } else {
                        logout();
                    }
                    locationUpdateListener.onResult(tripListResponse);
                }

                @Override
                public void onFailure(retrofit2.Call<TripListResponse> call, Throwable t) {
                    ErrorLog.logException(2, "upcoming_rides", new Exception(t));
                    // Log error here since request failed
                    locationUpdateListener.onResult(null);
                }
            });
            return true;
        } catch (Exception e) {
            ErrorLog.logException(2, "ride_history", e);
        }
        return false;
    }

    /**
     * Returns whether the call was queued; the outcome reaches the callback later, on the main
     * thread, through onSuccess or onFailure.
     */
    public boolean login(String mobile, String password, final LoginCallback callback) {
        try {
            api.loginDriver(mobile, password).enqueue(new retrofit2.Callback<DriverSession>() {
                @Override
                public void onResponse(retrofit2.Call<DriverSession> call, Response<DriverSession> response) {
                    if (response.isSuccessful()) {
                        try{
                            // A failure to set up the logger with the user id is only written to
                            // logcat, so it does not block the login result.
                            ErrorLog.getInstance(response.body().getUserId(), FirebaseAnalytics.getInstance(getApplicationContext()));
                        }catch (Exception e){
                            Log.e("firebase", " " + e.getLocalizedMessage());
                        }

                        // An inactive account is reported as a failure with the deactivated text,
                        // even though the server accepted the credentials.
                        if (response.body().isActive()) {
                            callback.onSuccess(response.body());
                        } else {
                            callback.onFailure(getString(R.string.account_deactivated));
                        }


                    } else {

                        try{
                            com.google.gson.Gson gson = new com.google.gson.Gson();
                            // The error body is expected to be JSON with a message field. If it is
                            // not JSON, lacks that field or cannot be read, the HTTP reason phrase
                            // is sent instead and the parse error is logged.
                            com.google.gson.JsonObject parser = gson.fromJson(response.errorBody().string(), com.google.gson.JsonObject.class);

                            String message = parser.get("message").getAsString();
                            callback.onFailure(message);
                        }catch (Exception e){
                            callback.onFailure(response.message());
                            ErrorLog.logException(2, "login", e);
                        }




                    }
                }

                @Override
                public void onFailure(retrofit2.Call<DriverSession> call, Throwable t) {
                    // Log error here since request failed
                    ErrorLog.logMessage(0, "login", t.getMessage());
                    // The leading space keeps contains from throwing when the message is null.
                    // Text containing the host string checked here is replaced by a generic
                    // message; other text is passed on with the leading space.
                    if((" " + t.getLocalizedMessage()).contains("api.ridehub.example")) {
                        callback.onFailure("Something went wrong. Please try again Later");
                    }else {
                        callback.onFailure(" " + t.getLocalizedMessage());
                    }
                }
            });
            return true;
        } catch (Exception e) {
            ErrorLog.logException(0, "login", e);
        }
        return false;
    }

    /**
     * previousStatus is handed back unchanged on every outcome, along with a success flag and
     * either the echoed request or an error text. Returns whether the call was queued.
     */
    public boolean changeWorkStatus(boolean previousStatus, StatusUpdateRequest status, final DriverStatusListener statusListener) {
        try {
            api.updateWorkStatus(status).enqueue(new retrofit2.Callback<StatusUpdateRequest>() {
                @Override
                public void onResponse(retrofit2.Call<StatusUpdateRequest> call, Response<StatusUpdateRequest> response) {
                    if (response.isSuccessful()) {
                        statusListener.onStatusResult(true, previousStatus, response.body());
                    } else {
                        statusListener.onStatusResult(false, previousStatus, " " + response.message());
                    }
                }

                @Override
                public void onFailure(retrofit2.Call<StatusUpdateRequest> call, Throwable t) {
                    // Log error here since request failed
                    ErrorLog.logMessage(0, getString(R.string.log_change_status), t.getMessage());
                    // Same host-string check as in login's failure handler.
                    if((" " + t.getLocalizedMessage()).contains("api.ridehub.example")) {
                        statusListener.onStatusResult(false, previousStatus, "Something went wrong. Please try again Later");
                    }else {
                        statusListener.onStatusResult(false, previousStatus, " " + t.getLocalizedMessage());
                    }
                }
            });
            return true;
        } catch (Exception e) {
            ErrorLog.logException(0, getString(R.string.log_change_status), e);
        }
        return false;
    }

    /**
     * Fire and forget through the app-wide service. The result is only logged. The request
     * carries the current session's token, as callers erase the session before it goes out.
     */
    public void clearFcmToken() {
        // send request to clear fcm token
        DriverSession booking = VeldavelApp.appState.currentBooking;
        // Retrofit leaves out a header whose value is null, so with no session the request goes
        // without this header.
        VeldavelApp.appState.retrofitService.api.clearFcm(booking == null ? null : "bearer " + booking.getAccessToken()).enqueue(new retrofit2.Callback<Object>() {
            @Override
            public void onResponse(retrofit2.Call<Object> call, Response<Object> response) {
                // Any status, successful or not, is only logged, at level 2.
                ErrorLog.logMessage(2, "clear_fcm", "" + response.code());
            }

            @Override
            public void onFailure(retrofit2.Call<Object> call, Throwable t) {
                ErrorLog.logMessage(2, "clear_fcm", "failed-" + t.getLocalizedMessage());
            }
        });
    }

    /**
     * Order matters: clearFcmToken reads the session token before the session is erased, and the
     * header value is fixed when that call is created, not when it is sent.
     */
    public void logout() {
        VeldavelApp.appState.retrofitService.clearFcmToken();
        if (VeldavelApp.appState.currentBooking != null) {
            VeldavelApp.appState.currentBooking.clearTokens();
            VeldavelApp.appState.currentBooking.deleteRecord();
            VeldavelApp.appState.currentBooking = null;
        }
        // Deletes every stored session row, not only the current one, so the interceptor's
        // database fallback finds no token for calls still queued.
        SQLite.delete().from(DriverSession.class).execute();
        VeldavelApp.appState.sessionManager = null;
        HomeScreen.isForeground = false;
        Intent intent = new Intent(this, LoginActivity.class);
        // NEW_TASK is required because the activity is started from a service context rather than
        // from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

}

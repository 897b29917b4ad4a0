package com.veldavel.meritcabsdriver.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import b.ab;
import b.ad;
import b.e;
import b.o;
import b.v;
import b.x;
import b.y;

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
import com.raizlabs.android.dbflow.e.a.p;

import d.b.i;
import d.b.s;
import d.b.t;
import d.l;
import d.m;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class RetrofitService extends IntentService {

    /**
     * This is read only in onBind, so a new value takes effect at the next bind, not on the
     * current api.
     */
    public static String baseUrl = ServerEnvironment.DEFAULT.getUrl();
    /**
     * Null until onBind runs. Helpers that call it without a try block fail if the service has not
     * been bound.
     */
    public LocationApi api;
    /**
     * Static and rebuilt on every bind, so the latest bind replaces the shared instance.
     */
    private static m retrofit;

    public RetrofitService() {
        super("ApiService");
    }

    /**
     * Started intents do nothing. All work goes through the binder and the public methods.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
    }

    public class LocalBinder extends Binder {
        public RetrofitService getService() {
            // Return this service so clients can call public methods
            return RetrofitService.this;
        }
    }

    public y createHttpClient() {
        b.b.a_2 loggingInterceptor = new b.b.a_2();
        loggingInterceptor.a(b.b.a_2.a_3.BODY);

        y.a_2 httpClient = new y(){
            final Object lock = new Object();
            @Override
            public e a(ab request) {
                ab.a_2 b = request.e();
                b.a(lock);
                return super.a(b.a());
            }
        }.z();

        httpClient.b(30, TimeUnit.SECONDS);
        httpClient.a(30, TimeUnit.SECONDS);
        httpClient.a(loggingInterceptor);

        httpClient.a(new v() {
            @Override
            public ad a(v.a_2 chain) throws IOException {
                b.ad response = null;
                String token = null;
                try {
                    try {
                        // The in-memory booking is preferred. Otherwise the stored DriverSession
                        // is read and cached into appState, so later requests skip that lookup.
                        if (VeldavelApp.appState.currentBooking != null) {
                            token = VeldavelApp.appState.currentBooking.getAccessToken();
                        } else {
                            DriverSession session = p.a(new com.raizlabs.android.dbflow.e.a.a.a_2[0])
                                    .a(DriverSession.class)
                                    .d();
                            if (session != null) {
                                token = session.getAccessToken();
                                VeldavelApp.appState.currentBooking = session;
                            }
                        }
                        String auth = "bearer ".concat(token);
                        ab.a_2 originalRequest;
                        // With a null or empty token, the request goes out with no Authorization
                        // header, either from this branch or from the inner catch below.
                        if (token != null && !token.isEmpty())
                            originalRequest = chain.a().e().b("Authorization", auth);
                        else
                            originalRequest = chain.a().e();
                        b.ab newRequest = originalRequest.a();

                        response = chain.a(newRequest);
                    } catch (Exception e) {
                        // retry with a plain copy of the request
                        response = chain.a(chain.a().e().a());
                    }
                } catch (SocketTimeoutException e) {
                    e.printStackTrace();
                    response = chain.a(chain.a());
                } catch (Exception e) {
                    response = chain.a(chain.a());
                }
                // A response that fails this check is sent once more with the same header rule.
                // That second result is returned whatever it is.
                if (response != null && response.i().c()) {
                    return response;
                } else {
                    // The null guard matters here because this path is also reached when the token
                    // lookup itself failed.
                    String auth = "bearer ".concat(token != null ? token : "");
                    ab.a_2 originalRequest;
                    if (token != null && !token.isEmpty())
                        originalRequest = chain.a().e().b("Authorization", auth);
                    else
                        originalRequest = chain.a().e();
                    b.ab newRequest = originalRequest.a();
                    return chain.a(newRequest);
                }
            }
        });

        httpClient.a(new o(Executors.newSingleThreadExecutor()));

        return httpClient.a();
    }

    /**
     * Each bind creates a fresh client and api, including a new single-thread executor.
     */
    @Override
    public IBinder onBind(Intent intent) {
        IBinder binder = new LocalBinder();

        retrofit = new m.a_2()
                .a(baseUrl)
                .a(createHttpClient())
                .a(d.a.a.a_2.a())
                .a();
        api = retrofit.a(LocationApi.class);
        return binder;
    }

    public interface LocationApi {

        // upcoming rides
        @d.b.f(a = "vendor/scheduledRides")
        d.b_2<TripListResponse> getScheduledRides(@t(a = "startDate") String startDate, @t(a = "endDate") String endDate, @t(a = "driverID") String driverId,
                                                  @t(a = "limit") String limit, @t(a = "page") String page, @t(a = "order") String order);

        // request an otp for the phone number
        @d.b.f(a = "driver/getotp/{phone}")
        d.b_2<com.google.a.m> getOtp(@s(a = "phone") String phone);

        // send otp for paytm registration
        @d.b.e
        @d.b.o(a = "/paytm/sendOTP")
        d.b_2<com.google.a.m> sendPaytmOtp(@d.b.c_2(a = "phone") String phone);

        // validate otp for paytm
        @d.b.e
        @d.b.o(a = "/paytm/validateOTP")
        d.b_2<com.google.a.m> validatePaytmOtp(@d.b.c_2(a = "phone") String phone, @d.b.c_2(a = "otp") String otp, @d.b.c_2(a = "state") String state);

        // sign out of paytm
        @d.b.f(a = "/paytm/signOut")
        d.b_2<com.google.a.m> paytmSignOut();

        // Register independent driver
        @d.b.o(a = "driver/independent/register")
        d.b_2<com.google.a.m> registerIndependent(@d.b.a_2 com.google.a.m newDriver);

        // update driver details
        @d.b.p(a = "driver")
        d.b_2<com.google.a.m> updateDriverProfile(@d.b.a_2 DeviceDetailsRequest driver);

        // upload independent driver document
        @d.b.l
        @d.b.o(a = "driver/independent/{type}")
        d.b_2<com.google.a.g> uploadIndependentDocument(@i(a = "Authorization") String auth, @s(a = "type") String type, @d.b.q x.b_2 image);

        // independent city list
        @d.b.f(a = "driver/independent/citylist")
        d.b_2<com.google.a.m> getCityList();

        /**
         * The caller passes the Authorization value explicitly, in addition to whatever the client
         * adds.
         */
        @d.b.o(a = "driver/avatar")
        @d.b.l
        d.b_2<com.google.a.m> uploadAvatar(@i(a = "Authorization") String auth, @d.b.q x.b_2 file);

        /**
         * The third argument is sent as the password form field.
         */
        @d.b.e
        @d.b.o(a = "driver/password/update")
        d.b_2<com.google.a.m> updatePassword(@d.b.c_2(a = "phone") String phone, @d.b.c_2(a = "otp") String otp, @d.b.c_2(a = "password") String paytmWalletId);

        @d.b.e
        @d.b.o(a = "driver/login")
        d.b_2<DriverSession> loginDriver(@d.b.c_2(a = "userName") String userName, @d.b.c_2(a = "password") String Password);

        @d.b.e
        @d.b.o(a = "driver/update/fcmtoken")
        d.b_2<Object> updateFcmToken(@d.b.c_2(a = "token") String token);

        @d.b.p(a = "driver/updateLocation")
        d.b_2<Object> updateDriverLocation(@d.b.a_2 LocationUpdate2 body);

        @d.b.p(a = "driver/workStatus")
        d.b_2<StatusUpdateRequest> updateWorkStatus(@d.b.a_2 StatusUpdateRequest body);

        @d.b.o(a = "driver/logout")
        d.b_2<Object> postLogout(@d.b.a_2 StatusUpdateRequest body);

        @d.b.o(a = "driver/errorlog")
        d.b_2<Object> sendErrorLog(@d.b.a_2 com.google.a.m body);

        @d.b.f(a = "driver/prebook/response/{bookingId}/{response}")
        d.b_2<JSONObject> getPrebookResponse(@s(a = "bookingId") String bookingId, @s(a = "response") String response);

        @d.b.f(a = "driver/trip/status/{bookingId}")
        d.b_2<TripResponse> getTripStatus(@s(a = "bookingId") String bookingId);

        @d.b.f(a = "driver/trip/{bookingId}")
        d.b_2<PushMessage> getTrip(@s(a = "bookingId") String bookingId);

        @d.b.f(a = "driver/trip/ack/{bookingId}")
        d.b_2<Object> getTripAck(@s(a = "bookingId") String bookingId);

        @d.b.f(a = "driver/android/version")
        d.b_2<com.google.a.m> getAppVersion();

        @d.b.f(a = "driver/activestatus")
        d.b_2<com.google.a.m> getActiveStatus();

        @d.b.f(a = "/driver/payment/wallet")
        d.b_2<WalletBalanceResponse> getWallet();

        @d.b.o(a = "paytm/driver/makePayment")
        d.b_2<com.google.a.m> makePayment(@d.b.a_2 com.google.a.m wallet);

        @d.b.f(a = "driver/payment/history")
        d.b_2<List<Payment>> getPaymentHistory(@t(a = "start_date") String startTime, @t(a = "end_date") String endTime);

        /**
         * Clears firebase token for driver on logout
         */
        @d.b.f(a = "driver/fcm/clear")
        d.b_2<Object> clearFcm();

        /**
         * These four calls post to the same endpoint and differ only in the declared response
         * type. Pick the one whose body type the caller needs.
         */
        @d.b.o(a = "driver/rideactions")
        d.b_2<Object> postRideAction(@d.b.a_2 PushMessage body);

        @d.b.o(a = "driver/rideactions")
        d.b_2<com.google.a.m> postRideActionStatus(@d.b.a_2 PushMessage body);

        @d.b.o(a = "driver/rideactions")
        d.b_2<Object> postRideActionUpdate(@d.b.a_2 PushMessage body);

        @d.b.o(a = "driver/rideactions")
        d.b_2<Placeholder> postRideActionResult(@d.b.a_2 PushMessage body);

        @d.b.o(a = "driver/ride/history")
        d.b_2<TripHistory> postRideHistory(@d.b.a_2 HistoryFilter body);

    }

    /**
     * Synchronized, so concurrent fixes queue their requests one at a time. With no current
     * booking, the constructor call throws and the catch logs it, so nothing is sent.
     */
    public synchronized void sendLocationUpdate(double lat, double lng, float accuracy){
        try {
            final DriverSession booking = VeldavelApp.appState.currentBooking;
            final LocationUpdate2 update = new LocationUpdate2(booking.getDriver().getId(), String.valueOf(lat), String.valueOf(lng), booking.getVehicleId());
            update.setAccuracy(accuracy);
            // This goes through the app-wide service instance, not necessarily this one.
            VeldavelApp.appState.retrofitService.api.updateDriverLocation(update).a(new d.d_2<Object>() {
                @Override
                public void a(d.b_2<Object> call, l<Object> response) {
                    if(response.c()) ErrorLog.logMessage(1, "location_update", new com.google.a.e().a(update));
                    else    ErrorLog.logMessage(0, "location_update", response.b());
                }

                @Override
                public void a(d.b_2<Object> call, Throwable t) {
                    ErrorLog.logException(0, "location_update", new Exception(t));
                }
            });
        }catch (Exception e){
            ErrorLog.logException(0, "location_update", e);
        }
    }

    /**
     * Skipped once updatePending is set, so at most one update prompt per process. Example:
     * installed 41 and server 42 marks the update pending. Mandatory gives
     * onUpdateAvailable(false), optional gives true. Server 41 or lower gives no callback.
     */
    public void checkAppVersion(final UpdateCallback updateCallback) {
        if (!((VeldavelApp) getApplication()).updatePending) {
            try {
                // Constants.smsPermissionCode holds the installed versionCode for the comparison
                // below. If the lookup fails, it keeps its previous value.
                Constants.smsPermissionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            } catch (Exception e) {
                ErrorLog.logException(0, getString(R.string.log_check_version), e);
            }
            api.getAppVersion().a(new d.d_2<com.google.a.m>() {
                @Override
                public void a(d.b_2<com.google.a.m> call, l<com.google.a.m> response) {
                    if(response.c()){
                        com.google.a.m jsonObject = response.d();
                        if(jsonObject.a(getString(R.string.param_version)).e() > Constants.smsPermissionCode){
                            ((VeldavelApp) getApplication()).updatePending = true;
                            if(jsonObject.a(getString(R.string.param_mandatory)).h()){
                                updateCallback.onUpdateAvailable(false);
                            }
                            else{
                                updateCallback.onUpdateAvailable(true);
                            }
                        }
                    }
                }

                // On network failure the callback is never invoked and updatePending stays false,
                // so the next call retries.
                @Override
                public void a(d.b_2<com.google.a.m> call, Throwable t) {

                }
            });
        }
    }

    /**
     * Fire and forget: both outcomes are only logged, and the caller gets no result.
     */
    public void acknowledgeTrip(String tripId) {
        api.getTripAck(tripId).a(new d.d_2<Object>() {
            @Override
            public void a(d.b_2<Object> call, l<Object> response) {
                ErrorLog.logMessage(1, getString(R.string.socket_ack), " " + response.a());
            }

            @Override
            public void a(d.b_2<Object> call, Throwable t) {
                ErrorLog.logException(2, getString(R.string.socket_ack), new Exception(t));
                // Log error here since request failed
            }
        });
    }

    /**
     * Returns true once the request is queued and false if building it threw, for example with a
     * null filter. A queued request reports to the observer exactly once. An unsuccessful response
     * logs the driver out and passes null. A network failure passes null without logging out.
     */
    public boolean fetchRideHistory(final HistoryCallback tripHistoryObserver, HistoryFilter tripHistoryFilter) {
        try {
            ErrorLog.logMessage(1, "from", tripHistoryFilter.getFromDate());
            ErrorLog.logMessage(1, "to", tripHistoryFilter.getToDate());
            ErrorLog.logMessage(1, "type", tripHistoryFilter.getType());
            api.postRideHistory(tripHistoryFilter).a(new d.d_2<TripHistory>() {
                @Override
                public void a(d.b_2<TripHistory> call, l<TripHistory> response) {
                    TripHistory tripHistory = null;
                    if (response.c()) {
                        tripHistory = response.d();
                    } else {
                        logout();
                    }
                    tripHistoryObserver.onResult(tripHistory);
                }

                @Override
                public void a(d.b_2<TripHistory> call, Throwable t) {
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
     * Always asks for the first page of at most 50 rides in ascending order. Result handling
     * matches fetchRideHistory: an unsuccessful response logs out, a failure only yields null.
     */
    public boolean fetchUpcomingRides(final LocationUpdateListener locationUpdateListener, String startDate, String endDate, String driverID) {
        try {
            api.getScheduledRides(startDate, endDate, driverID, "50", "1", "asc").a(new d.d_2<TripListResponse>() {
                @Override
                public void a(d.b_2<TripListResponse> call, l<TripListResponse> response) {
                    TripListResponse tripListResponse = null;
                    if (response.c()) {
                        tripListResponse = response.d();
                    } else {
                        logout();
                    }
                    locationUpdateListener.onResult(tripListResponse);
                }

                @Override
                public void a(d.b_2<TripListResponse> call, Throwable t) {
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
     * Returns true once queued. A successful response still fails when the account is inactive.
     * Analytics is initialised with the user id before the callback, and errors there do not block
     * login.
     */
    public boolean login(String mobile, String password, final LoginCallback callback) {
        try {
            api.loginDriver(mobile, password).a(new d.d_2<DriverSession>() {
                @Override
                public void a(d.b_2<DriverSession> call, l<DriverSession> response) {
                    if (response.c()) {
                        try{
                            ErrorLog.getInstance(response.d().getUserId(), FirebaseAnalytics.getInstance(getApplicationContext()));
                        }catch (Exception e){
                            Log.e("firebase", " " + e.getLocalizedMessage());
                        }

                        if (response.d().isActive()) {
                            callback.onSuccess(response.d());
                        } else {
                            callback.onFailure(getString(R.string.account_deactivated));
                        }


                    } else {

                        // An error body is read for its "message" field. If that parse fails, the
                        // status text is passed instead.
                        try{
                            com.google.a.e gson = new com.google.a.e();
                            com.google.a.m parser = gson.a(response.e().e(), com.google.a.m.class);

                            String message = parser.a("message").c();
                            callback.onFailure(message);
                        }catch (Exception e){
                            callback.onFailure(response.b());
                            ErrorLog.logException(2, "login", e);
                        }




                    }
                }

                @Override
                public void a(d.b_2<DriverSession> call, Throwable t) {
                    // Log error here since request failed
                    ErrorLog.logMessage(0, "login", t.getMessage());
                    // Failure messages that mention the API host are replaced with a generic text,
                    // so the host is not shown. Other messages pass through with a leading space.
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
     * previousStatus is handed back unchanged in every outcome so the listener can restore it on
     * failure. Success passes the response body, failure passes a text.
     */
    public boolean changeWorkStatus(boolean previousStatus, StatusUpdateRequest status, final DriverStatusListener statusListener) {
        try {
            api.updateWorkStatus(status).a(new d.d_2<StatusUpdateRequest>() {
                @Override
                public void a(d.b_2<StatusUpdateRequest> call, l<StatusUpdateRequest> response) {
                    if (response.c()) {
                        statusListener.onStatusResult(true, previousStatus, response.d());
                    } else {
                        statusListener.onStatusResult(false, previousStatus, " " + response.b());
                    }
                }

                @Override
                public void a(d.b_2<StatusUpdateRequest> call, Throwable t) {
                    // Log error here since request failed
                    ErrorLog.logMessage(0, getString(R.string.log_change_status), t.getMessage());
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
     * Fire and forget through the app-wide service. The result is only logged.
     */
    public void clearFcmToken() {
        // send request to clear fcm token
        VeldavelApp.appState.retrofitService.api.clearFcm().a(new d.d_2<Object>() {
            @Override
            public void a(d.b_2<Object> call, l<Object> response) {
                ErrorLog.logMessage(2, "clear_fcm", "" + response.a());
            }

            @Override
            public void a(d.b_2<Object> call, Throwable t) {
                ErrorLog.logMessage(2, "clear_fcm", "failed-" + t.getLocalizedMessage());
            }
        });
    }

    /**
     * Also triggered by any unsuccessful history or upcoming-rides response. The session is
     * cleared in memory and in storage before the login screen opens.
     */
    public void logout() {
        VeldavelApp.appState.retrofitService.clearFcmToken();
        if (VeldavelApp.appState.currentBooking != null) {
            VeldavelApp.appState.currentBooking.clearTokens();
            VeldavelApp.appState.currentBooking.deleteRecord();
            VeldavelApp.appState.currentBooking = null;
        }
        p.a().a(DriverSession.class).g();
        VeldavelApp.appState.sessionManager = null;
        HomeScreen.isForeground = false;
        Intent intent = new Intent(this, LoginActivity.class);
        // Required because the activity is started from a Service context rather than an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

}

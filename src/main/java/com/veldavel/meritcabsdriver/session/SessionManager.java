/*
 * Holds the driver's session logic as a bound service. On bind it loads or creates the app
 * settings and returns a binder that exposes this instance, so callers invoke its methods
 * directly. resumeSession reads the stored DriverSession and its trip from the DBFlow database
 * into VeldavelApp's shared fields, then launches either the login screen or the home screen with
 * an action string. The logout, status and ride-action methods post to the Retrofit API held by
 * VeldavelApp and report back asynchronously through listener callbacks. clearSession and a
 * successful logout remove every stored DriverSession row, and intents sent to onHandleIntent do
 * nothing.
 */
package com.veldavel.meritcabsdriver.session;

import android.app.IntentService;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.google.gson.JsonObject;
import com.google.android.gms.maps.model.LatLng;
import com.veldavel.meritcabsdriver.HomeScreen;
import com.veldavel.meritcabsdriver.LoginActivity;
import com.veldavel.meritcabsdriver.MainActivity;
import com.veldavel.meritcabsdriver.VeldavelApp;
import com.veldavel.meritcabsdriver.R;
import com.veldavel.meritcabsdriver.callback.DriverStatusListener;
import com.veldavel.meritcabsdriver.callback.RideActionCallback;
import com.veldavel.meritcabsdriver.data.TripResponse;
import com.veldavel.meritcabsdriver.data.TripDataAdapter;
import com.veldavel.meritcabsdriver.data.Placeholder;
import com.veldavel.meritcabsdriver.data.StatusUpdateRequest;
import com.veldavel.meritcabsdriver.data.AppConfig;
import com.veldavel.meritcabsdriver.data.DriverSession;
import com.veldavel.meritcabsdriver.data.PushMessage;
import com.veldavel.meritcabsdriver.data.Coordinates;
import com.veldavel.meritcabsdriver.utils.ErrorLog;
import com.veldavel.meritcabsdriver.utils.PushAction;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class SessionManager extends IntentService {

    /**
     * Passes the class name to IntentService, which uses it to name its worker thread.
     */
    public SessionManager() {
        super(SessionManager.class.getName());
    }

    /**
     * Decides where the driver lands after start-up. With no stored session it opens login.
     * Otherwise it publishes the session to VeldavelApp.currentBooking and picks an action for
     * HomeScreen from the stored trip, the session's online flag, or the action on MainActivity's
     * launching intent. MainActivity.instance must already be set, because the no-trip branch and
     * the final action choice both read its intent.
     */
    public void resumeSession(){
        // The login screen is closed first, before either branch starts its own activity.
        LoginActivity.closeLoginScreen(getApplicationContext());
        // Reads only the first DriverSession row, so at most one stored session is used.
        DriverSession session = (DriverSession) SQLite.select(new com.raizlabs.android.dbflow.sql.language.property.IProperty[0]).from(DriverSession.class).querySingle();
        if(session == null) {
            ErrorLog.logMessage(1, getString(R.string.log_login), getString(R.string.null_profile));
            Intent intent = new Intent(this, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }else{
            VeldavelApp.instance.currentBooking = session;
            ErrorLog.logMessage(1, getString(R.string.log_resuming_session), VeldavelApp.instance.currentBooking.getDisplayName());
            Intent intent = new Intent(this, HomeScreen.class);
            PushAction action;
            if(VeldavelApp.instance.currentBooking.getTripId() != null){
                // Loads the trip whose request id equals the session's trip id, which also becomes
                // VeldavelApp.currentTrip for later screens.
                VeldavelApp.instance.currentTrip = (TripResponse) SQLite.select(new com.raizlabs.android.dbflow.sql.language.property.IProperty[0]).from(TripResponse.class)
                        .where(new com.raizlabs.android.dbflow.sql.language.SQLOperator[]{TripDataAdapter.requestId.eq(VeldavelApp.instance.currentBooking.getTripId())}).querySingle();
                // The session points at a trip that is no longer stored, so the stale trip id is
                // cleared and saved and the driver falls back to online or offline mode.
                if(VeldavelApp.instance.currentTrip == null){
                    if(VeldavelApp.instance.currentBooking.isOnline)
                        action = PushAction.ONLINE_MODE;
                    else
                        action = PushAction.OFFLINE_MODE;
                    VeldavelApp.instance.currentBooking.setTripId(null);
                    VeldavelApp.instance.currentBooking.save();
                }else{
                    // The stored status must be the exact name of a PushAction constant for
                    // valueOf to succeed. Only a trip whose status value is start_ride keeps that
                    // action, and every other status falls back to online or offline mode.
                    if(!PushAction.valueOf(VeldavelApp.instance.currentTrip.getStatus()).getValue().equals("start_ride")){
                        if(VeldavelApp.instance.currentBooking.isOnline)
                            action = PushAction.ONLINE_MODE;
                        else
                            action = PushAction.OFFLINE_MODE;
                    }else {
                        action = PushAction.valueOf(VeldavelApp.instance.currentTrip.getStatus());
                    }
                }
            }else{
                // With no trip, a missing intent or action, or the plain launcher action
                // ACTION_MAIN, means a normal start, so the online flag decides the mode.
                if(MainActivity.instance.getIntent()==null || MainActivity.instance.getIntent().getAction() == null){
                    if(VeldavelApp.instance.currentBooking.isOnline)
                        action = PushAction.ONLINE_MODE;
                    else
                        action = PushAction.OFFLINE_MODE;
                }else if (MainActivity.instance.getIntent().getAction().equals(Intent.ACTION_MAIN)) {
                    if(VeldavelApp.instance.currentBooking.isOnline)
                        action = PushAction.ONLINE_MODE;
                    else
                        action = PushAction.OFFLINE_MODE;
                }
                else
                    action = PushAction.valueOf(MainActivity.instance.getIntent().getAction());
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

            // A non-launcher action on MainActivity's intent is forwarded with its extras and
            // takes precedence over the computed action. For example, with a trip in start_ride
            // and MainActivity opened with another push action, HomeScreen receives that push
            // action, not start_ride.
            if(MainActivity.instance.getIntent()!=null && MainActivity.instance.getIntent().getAction()!=null && !MainActivity.instance.getIntent().getAction().equals(Intent.ACTION_MAIN)) {
                intent.setAction(MainActivity.instance.getIntent().getAction());
                if(MainActivity.instance.getIntent().getExtras() != null)
                    intent.putExtras(MainActivity.instance.getIntent().getExtras());
            }else
                intent.setAction(action.getValue());
            startActivity(intent);
        }
        // MainActivity is closed in both branches, after the next screen has been started.
        MainActivity.closeMainActivity();

    }

    /**
     * Re-runs the same start-up routing as resumeSession.
     */
    public void refresh() {
        resumeSession();
    }

    /**
     * Routes the driver exactly as resumeSession does.
     */
    public void close() {
        resumeSession();
    }

    /**
     * Posts a logout with the work status set to false and the end position sent as latitude and
     * longitude strings. On success it removes the local session and reports true. On an
     * unsuccessful HTTP response it runs clearSession, which also opens login, and then reports
     * false with the HTTP message.
     */
    public void logout(final LatLng location, final DriverStatusListener listener){
        LatLng endLocation = location;

        // The location service is consulted only when the caller passed no location.
        if(endLocation == null && HomeScreen.locationService!=null)
            endLocation = HomeScreen.locationService.getLastLocation();
        // With no location given and none available from the location service, logout retries on a
        // new Timer every 500 ms, each cancelled once it has fired. There is no retry limit, so it
        // keeps retrying until a location appears.
        if(endLocation == null) {
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Cancelling ends this timer's thread once the retry has fired, so each
                    // attempt holds only its own timer.
                    timer.cancel();
                    logout(null, listener);
                }
            }, 500);
        }else{
            // currentBooking must be non-null here, because its token, vehicle number and device
            // id form the request.
            DriverSession session = VeldavelApp.instance.currentBooking;
            StatusUpdateRequest body = new StatusUpdateRequest(session.getToken(), session.getVehicle().getNumber(), false,
                    String.valueOf(endLocation.latitude), String.valueOf(endLocation.longitude), session.getDeviceId());
            VeldavelApp.instance.retrofitService.api.postLogout(body).enqueue(new Callback<Object>() {
                @Override
                public void onResponse(Call<Object> call, Response<Object> response) {
                    try {
                        if (response.isSuccessful()) {
                            VeldavelApp.instance.currentBooking.delete();
                            VeldavelApp.instance.currentBooking.save();
                            VeldavelApp.instance.currentBooking = null;
                            // Besides the in-memory session, every stored DriverSession row is
                            // removed, so resumeSession will send the driver to login next time.
                            SQLite.delete().from(DriverSession.class).execute();
                            listener.onStatusResult(true, null);
                        } else {
                            clearSession();
                            listener.onStatusResult(false, response.message());
                        }
                    } catch (Exception e) {
                        ErrorLog.logException(0, getString(R.string.log_logout), e);
                        listener.onStatusResult(false, getString(R.string.logout_failed) + e.getLocalizedMessage());
                    }
                }

                @Override
                public void onFailure(Call<Object> call, Throwable t) {
                    ErrorLog.logException(0, getString(R.string.log_logout), new Exception(t));
                    String error =" " + t.getLocalizedMessage();
                    // A transport error whose text contains the service's host name is shown as a
                    // generic message. The original text is still logged above.
                    if(error.contains("api.cabservice.example")){
                        error = "Something went wrong. Please try again Later";
                    }
                    listener.onStatusResult(false, getString(R.string.logout_failed) + error);
                }
            });
        }
    }

    /**
     * Reports only a negative answer. The listener is called when the response is successful and
     * its status field is false, passing the server's message. Every other outcome is silent, and
     * network failures are only logged at level 2.
     */
    public void checkStatus(final DriverStatusListener listener){
        VeldavelApp.instance.retrofitService.api.getActiveStatus().enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if(response.isSuccessful()){
                    JsonObject data = response.body();
                    if(!data.get("status").getAsBoolean()){
                        listener.onStatusError(data.get("message").getAsString());
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                ErrorLog.logException(2, "check_status", new Exception(t));
            }
        });
    }

    /**
     * start_ride, end_ride and ride_complete each send extra fields. All other actions go through
     * the generic call in the default branch. If the request cannot be built (no trip, location
     * or numeric amount), the listener gets unknown_error.
     */
    public void sendRideAction(final PushAction action, LatLng location, final RideActionCallback listener, final TripResponse trip, String amount) {
        try {
            String responseString;
            // location is used here and in the request body, so it must be non-null before any
            // branch runs.
            Coordinates coordinates = new Coordinates(location.latitude, location.longitude);
            responseString = action.getValue();
            JSONObject body = new JSONObject();
            JSONObject data = new JSONObject();
            String requestID = trip.getRequestId();
            String bookingID = VeldavelApp.instance.currentBooking.getToken();
            String vehicleNumber = VeldavelApp.instance.currentBooking.getVehicle().getNumber();
            Log.d("cancelBody", body.toString());
            // The push message carries the session token, vehicle number, lower-cased action value
            // and the trip's request id. For start_ride the response string sent is "start_ride".
            PushMessage<JSONObject> push = new PushMessage<>(bookingID, vehicleNumber, responseString.toLowerCase(), requestID);
            try {
                data.put("response", responseString.toLowerCase());
                data.put("request_id", requestID);
                String outstation;
                // Outstation fields are added only when the trip has an outstation type or flag,
                // and only for start_ride or end_ride.
                if((trip.getOutstationType()!=null || trip.isOutstation()) && action.equals(PushAction.start_ride)){
                    data.put("outstation_start", trip.getOutstationStart());
                    outstation = trip.getOutstationStart();
                    push.setOutstation(outstation);
                }else if((trip.getOutstationType()!=null || trip.isOutstation()) && action.equals(PushAction.end_ride)){
                    data.put("outstation_end", trip.getOutstationEnd());
                    outstation = trip.getOutstationEnd();
                    push.setOutstation(outstation);
                }
                com.veldavel.meritcabsdriver.data.Location2 location2 = new com.veldavel.meritcabsdriver.data.Location2(location.latitude, location.longitude);
                // The location is serialised by Gson into a JSON string and stored as a string
                // field inside data, not as a nested object.
                data.put("location", new com.google.gson.Gson().toJson(location2));
                body.put("data", data);
                // The wrapper body is sent only by start_ride. The default branch sends data
                // alone, and end_ride and ride_complete send neither.
                body.put("action", PushAction.booking_request.getValue());
            } catch (Exception e) {
                ErrorLog.logException(0, "send_response", e);
            }
            // send and callback are assigned only by the end_ride and default branches. Every
            // action that reaches the dispatch after the switch passes through one of them.
            Call<?> send;
            Callback callback;
            switch (action) {
                case start_ride:
                    // start_ride sends the wrapped body together with both latitude and longitude
                    // and the coordinates, plus the trip's extra info when present.
                    push.setData(body);
                    push.setLatitude(location.latitude);
                    push.setLongitude(location.longitude);
                    push.setCoordinates(coordinates);
                    if(trip.getExtraInfo()!=null)
                        push.setExtraInfo(trip.getExtraInfo());
                    ErrorLog.logMessage(1, "start_ride_body", new com.google.gson.Gson().toJson(push));
                    Call<Placeholder> startCall = VeldavelApp.instance.retrofitService.api.postRideActionResult(push);
                    try {
                        final PushAction finalAction = action;
                        startCall.enqueue(new Callback<Placeholder>() {
                            @Override
                            public void onResponse(Call<Placeholder> call, Response<Placeholder> response) {
                                try {
                                    if(response.isSuccessful()){
                                        listener.onResult(finalAction, response.body());
                                    }else {
                                        // On an error response the body is read once and parsed
                                        // for its message field. If it is not JSON or has no
                                        // message, the catch below reports action_failed instead.
                                        String error = response.errorBody().string();
                                        ErrorLog.logMessage(0, PushAction.start_ride.getValue(), error);
                                        JsonObject json = new com.google.gson.Gson().fromJson(error, JsonObject.class);
                                        listener.onResult(finalAction, json.get("message").getAsString());
                                    }
                                } catch (Exception e) {
                                    ErrorLog.logException(0, finalAction.getValue(), e);
                                    listener.onResult(finalAction, getString(R.string.action_failed));
                                    ErrorLog.logException(0, PushAction.start_ride.getValue(), e);
                                }
                            }

                            @Override
                            public void onFailure(Call<Placeholder> call, Throwable t) {
                                String error = " " + t.getLocalizedMessage();
                                if(error.contains("api.cabservice.example")){
                                    error = "Something went wrong. Please try again Later";
                                }
                                listener.onResult(finalAction, " " + error);
                                ErrorLog.logMessage(0, action.getValue(), " " + t.getLocalizedMessage());
                            }
                        });
                    }catch(Exception e){
                        ErrorLog.logException(0, action.getValue(), e);
                    }
                    return;
                case end_ride:
                    push.setLatitude(location.latitude);
                    push.setLongitude(location.longitude);
                    push.setCoordinates(coordinates);
                    push.setSpecialInfo(trip.getPhone());
                    // Distance is divided by 1000 and written with at most two decimals and no
                    // trailing zeros. For example, 12340 becomes "12.34" and 5000 becomes "5".
                    push.setDistance(new DecimalFormat("####.##").format(trip.getDistance()/1000.0));
                    push.setExtra(amount);
                    push.setOrderId(trip.getOrderId());
                    PushAction finalAction1 = action;
                    // The call is only created here. It is enqueued with the callback below after
                    // the switch.
                    final Call<?> finalSend1 = VeldavelApp.instance.retrofitService.api.postRideActionStatus(push);
                    ErrorLog.logMessage(1, getString(R.string.log_end_ride), new com.google.gson.Gson().toJson(push));
                    callback = new Callback<JsonObject>() {
                        @Override
                        public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                            if (response.isSuccessful()) {
                                JsonObject json = response.body();
                                // A successful reply is checked for a paytm_response whose status,
                                // lower-cased, contains "fail". For example, "TXN_FAILURE"
                                // matches, and the listener then gets the whole JSON as a string
                                // instead of the parsed object.
                                if(json.get("paytm_response")!=null && json.get("paytm_response").getAsJsonObject().get("status").getAsString().toLowerCase().contains("fail"))
                                    listener.onResult(finalAction1, json.toString());
                                else
                                    listener.onResult(finalAction1, response.body());
                            }else {
                                listener.onResult(finalAction1, response.message());
                                ErrorLog.logMessage(0, "end_ride", response.message());
                            }
                        }

                        @Override
                        public void onFailure(Call<JsonObject> call, Throwable t) {
                            String error = " " + t.getLocalizedMessage();
                            if(error.contains("api.cabservice.example")){
                                error = "Something went wrong. Please try again Later";
                            }
                            listener.onResult(finalAction1, " " + error);
                            ErrorLog.logException(0, "end_ride", new Exception(t));
                        }
                    };
                    send = finalSend1;
                    break;

                case ride_complete:
                    final PushAction finalAction = action;
                    // ride_complete sends the payment type and fare on top of the base push
                    // fields, with no coordinates.
                    push.setPaymentType(trip.getPaymentType());
                    // Double.valueOf throws NumberFormatException for a non-numeric amount. The
                    // outer catch then logs it and reports it, and no request is sent.
                    push.setFare(Double.valueOf(trip.getAmount()));
                    VeldavelApp.instance.retrofitService.api.postRideActionUpdate(push).enqueue(new Callback<Object>() {
                        @Override
                        public void onResponse(Call<Object> call, Response<Object> response) {
                            if (response.isSuccessful()) {
                                listener.onResult(finalAction, response.body());
                            } else {
                                listener.onResult(finalAction, response.message());
                                ErrorLog.logMessage(0, getString(R.string.log_ride_complete), response.message());
                            }
                        }

                        @Override
                        public void onFailure(Call<Object> call, Throwable t) {
                            String error = " " + t.getLocalizedMessage();
                            if(error.contains("api.cabservice.example")){
                                error = "Something went wrong. Please try again Later";
                            }
                            listener.onResult(finalAction, " " + error);
                        }
                    });
                    // ride_complete is sent through its own call and callback, as start_ride is.
                    return;
                default:
                    Log.d("CheckData","2");
                    // Unlike start_ride, the default branch attaches the inner data object without
                    // the booking_request wrapper.
                    push.setData(data);
                    push.setCoordinates(coordinates);
                    ErrorLog.logMessage(1, getString(R.string.log_ride_action), new com.google.gson.Gson().toJson(push));
                    final PushAction finalAction2 = action;
                    final Call<?> finalSend2 = VeldavelApp.instance.retrofitService.api.postRideAction(push);
                    callback = new Callback<Object>() {
                            @Override
                            public void onResponse(Call<Object> call, Response<Object> response) {
                                try {
                                    if (response.isSuccessful()) {
                                        Log.d("CheckData","3");
                                        listener.onResult(finalAction2, response.body());
                                    } else {
                                        try{
                                            Log.d("CheckData","4");
                                          String error = response.errorBody().string();
                                          JsonObject err = new com.google.gson.Gson().fromJson(error, JsonObject.class);
                                          // The error field name is read from the message string
                                          // resource, not a literal key. A body that cannot be
                                          // parsed or lacks that field falls to the catch and
                                          // reports unknown_error.
                                          listener.onResult(finalAction2, err.get(getString(R.string.message)).getAsString());
                                        }catch(Exception e){
                                            listener.onResult(finalAction2, getString(R.string.unknown_error));
                                            ErrorLog.logException(0, getString(R.string.log_ride_action), e);
                                        }
                                    }
                                }catch (Exception e){
                                    Log.d("CheckData","5");
                                    ErrorLog.logException(0, finalAction2.getValue(),e);
                                    listener.onResult(finalAction2," " + e.getMessage());
                                }

                            }

                            @Override
                            public void onFailure(Call<Object> call, Throwable t) {
                                String error = " " + t.getLocalizedMessage();
                                Log.d("CheckData","6");
                                if(error.contains("api.cabservice.example")){
                                    error = "Something went wrong. Please try again Later";
                                }
                                listener.onResult(finalAction2, " " + error);
                                ErrorLog.logMessage(0, finalAction2.getValue(), " " + t.getLocalizedMessage());
                            }
                        };
                    send = finalSend2;
                    break;

            }
            // Only end_ride and the default branch reach this dispatch. start_ride and
            // ride_complete return after sending their own calls.
            send.enqueue(callback);
        }catch (Exception e){
                ErrorLog.logException(0, getString(R.string.log_send_response), e);
                listener.onResult(action, getString(R.string.unknown_error));

        }
    }

    /**
     * Requests the server's response to a pre-booking for the given request id and action value.
     * The listener receives the parsed body on success, the error body's message when it can be
     * parsed, or else the HTTP status message.
     */
    public void fetchPrebookResponse(final PushAction action, String requestId, final RideActionCallback listener){
        VeldavelApp.instance.retrofitService.api.getPrebookResponse(requestId, action.getValue()).enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                if(response.isSuccessful()){
                    listener.onResult(action, response.body());
                }else {
                    if(response.errorBody()!=null){
                        try {
                            JsonObject json = new com.google.gson.Gson().fromJson(response.errorBody().string(), JsonObject.class);
                            listener.onResult(action, json.get("message").getAsString());
                            // Returning here keeps the listener from being called a second time
                            // with response.message() below.
                            return;
                        } catch (Exception e) {
                            ErrorLog.logException(0, "prebook_response", e);
                        }
                    }
                    // Reached when there is no error body or it could not be parsed for a message.
                    listener.onResult(action, response.message());
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                ErrorLog.logException(0, "prebook_response", new Exception(t));
                String error = " " + t.getLocalizedMessage();
                if(error.contains("api.cabservice.example")){
                    error = "Something went wrong. Please try again Later";
                }
                listener.onResult(action, " " + error);
            }
        });
    }

    /**
     * Returns true as soon as the request is handed to changeWorkStatus, so the server's answer is
     * not reflected in the return value. Returns false when the request cannot be built, for
     * example with no current session or a null location.
     */
    public boolean changeStatus(boolean status, LatLng location, DriverStatusListener listener){
        try {
            DriverSession session = VeldavelApp.instance.currentBooking;
            StatusUpdateRequest body = new StatusUpdateRequest(session.getToken(), session.getVehicle().getNumber(), status,
                    String.valueOf(location.latitude), String.valueOf(location.longitude), session.getDeviceId());
            // The FCM token is added here, on top of the fields shared with the logout request.
            body.setFcmToken(VeldavelApp.instance.currentBooking.getFcmToken());
            VeldavelApp.instance.retrofitService.changeWorkStatus(status, body, listener);
            return true;
        }catch(Exception e){
            ErrorLog.logException(0, "change_status", e);
            return false;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind loads the single stored AppConfig or creates one. It then overwrites its
        // timeout with 15, saves it and publishes it as VeldavelApp.appSettings before returning a
        // new binder.
        AppConfig settings = (AppConfig) SQLite.select(new com.raizlabs.android.dbflow.sql.language.property.IProperty[0]).from(AppConfig.class).querySingle();
        if(settings == null)
            settings = new AppConfig();
        settings.setTimeout(15);
        settings.save();
        VeldavelApp.instance.appSettings = settings;
        return new LocalBinder();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

    }

    /**
     * getService returns the enclosing service, so a client in the same process calls its methods
     * directly on that object.
     */
    public class LocalBinder extends Binder {
        public SessionManager getService() {
            return SessionManager.this;
        }
    }

    /**
     * Clears the in-memory session, every stored DriverSession row and the sessionManager
     * reference, then opens login. After this the caller must not use this instance through
     * VeldavelApp.
     */
    public void clearSession(){
        // The FCM token is cleared before any local session data is removed.
        VeldavelApp.instance.retrofitService.clearFcmToken();
        if(VeldavelApp.instance.currentBooking != null) {
            VeldavelApp.instance.currentBooking.delete();
            VeldavelApp.instance.currentBooking.save();
            VeldavelApp.instance.currentBooking = null;
        }
        SQLite.delete().from(DriverSession.class).execute();
        // Dropping the shared reference means other code must bind again to obtain a
        // SessionManager.
        VeldavelApp.instance.sessionManager = null;
        // The home screen is marked as not in the foreground before login is opened over it.
        HomeScreen.isForeground = false;
        Intent login = new Intent(this, LoginActivity.class);
        login.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(login);
    }
}

/*
 * Runs the driver's screen between accepting a trip and starting it, with pickup details, distance
 * and ETA, and arrived, start, cancel and call buttons. onCreateView fills the views from
 * VeldavelApp.appState.currentTrip and starts a background status poll; when the host already has
 * a position, setupNavigation draws the pickup-to-drop route and subscribes to fused location
 * updates that send each position and redraw the way to the pickup. Buttons go through
 * TripButtonListener to sendResponse, and the server's reply comes back through one of the three
 * onResult overloads, which update and save the trip and stop polling. Starting a ride goes
 * through the OTP dialog, an optional start-km dialog, a position request to the host, and then
 * onLocationUpdate. The static fields instance, analytics, currentLatLng and the two dialogs are
 * shared by the static helpers and the fragment, so onCreateView must have run before those
 * helpers are used.
 */
package com.veldavel.meritcabsdriver;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.chaos.view.PinView;
import com.google.gson.Gson;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.SquareCap;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.veldavel.meritcabsdriver.callback.RideActionCallback;
import com.veldavel.meritcabsdriver.data.Coordinates;
import com.veldavel.meritcabsdriver.data.LocationUpdate;
import com.veldavel.meritcabsdriver.data.Placeholder;
import com.veldavel.meritcabsdriver.data.PushMessage;
import com.veldavel.meritcabsdriver.data.TripResponse;
import com.veldavel.meritcabsdriver.services.LocationService;
import com.veldavel.meritcabsdriver.services.LocationService.LocationListener;
import com.veldavel.meritcabsdriver.services.MapsServiceFactory;
import com.veldavel.meritcabsdriver.utils.AnalyticsHelper;
import com.veldavel.meritcabsdriver.utils.ConfirmDialog;
import com.veldavel.meritcabsdriver.utils.ErrorLog;
import com.veldavel.meritcabsdriver.utils.PromptDialog;
import com.veldavel.meritcabsdriver.utils.PushAction;
import com.veldavel.meritcabsdriver.utils.RequestType;
import com.veldavel.meritcabsdriver.utils.RingtonePlayer;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves both as the RideActionCallback that receives replies to ride actions and as the
 * LocationListener that the host activity feeds positions to.
 */
public class TripAcceptedFragment extends Fragment implements RideActionCallback, LocationListener {
    /**
     * Set in onCreateView; it is static so the static dialog helpers and TripButtonListener can
     * log trip events.
     */
    public static FirebaseAnalytics analytics;
    /**
     * Holds the position a ride action was sent from. sendResponse sets it, and the Placeholder
     * and Object onResult overloads store it as the trip's pickup and then reset it to null.
     */
    public static LatLng currentLatLng;
    /**
     * The most recently created screen, set in onCreateView; the static helpers and
     * TripButtonListener reach the context and the host listener through it.
     */
    static TripAcceptedFragment instance;
    /**
     * Kept static so the click handlers inside the static builders can dismiss the dialog they
     * belong to.
     */
    static AlertDialog outstationDialog;
    static AlertDialog otpDialog;
    /**
     * Gates both registering and handling fused location updates. It is set to true as each
     * screen is created, and to false by the arrived and start buttons, a confirmed cancel and
     * onDetach.
     */
    private static boolean locationUpdatesEnabled = true;
    public TextView distanceText;
    public TextView etaText;
    public TextView specialAssistanceText;
    public TextView flightNoText;
    public LatLng pickupLatLng = null;
    public LatLng dropLatLng = null;
    /**
     * At most two decimals and no grouping, so 3.14159 is shown as 3.14.
     */
    DecimalFormat distanceFormat = new DecimalFormat("####.##");
    /**
     * Single thread that runs the status poll. A shut-down executor refuses new tasks, so
     * startStatusPolling makes a new one when needed.
     */
    ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    /**
     * The host activity, set in onAttach, which handles map drawing, position requests and ride
     * state for this screen.
     */
    private TripActionListener listener;
    private TextView pickupText;
    private TextView dropText;
    private LinearLayout dropContainer;
    private Button startRideButton;
    private Button arrivedButton;
    private Button cancelButton;
    private Button callButton;
    private LinearLayout addressFrame;
    private LinearLayout etaContainer;
    private FloatingActionButton navigateButton;
    /**
     * Kept so the alert's own OK button can dismiss it.
     */
    private AlertDialog tripAlertDialog;
    /**
     * The fused updates setupNavigation registered, removed before it registers again and at
     * onDetach.
     */
    private FusedLocationProviderClient locationClient;
    /**
     * Non-null once setupNavigation has subscribed; it is the key used to remove that
     * subscription.
     */
    private LocationCallback locationCallback;

    public TripAcceptedFragment() {
    }

    /**
     * Decodes the standard encoded polyline format. Each value is a run of characters offset by 63
     * that carry 5 bits each, and a chunk of 32 or more means more chunks follow. Latitudes and
     * longitudes are stored as deltas from the previous point, scaled by 100000.
     */
    private List<LatLng> decodePolyline(String encoded) {
        List poly = new ArrayList();
        int index = 0;
        int len = encoded.length();
        // Running totals; each decoded point adds its deltas to these.
        int lat = 0;
        int lng = 0;

        while (index < len) {
            int b;
            int shift = 0;
            int result = 0;
            do {
                // The low five bits are placed least significant first, at shifts 0, 5, 10 and so
                // on. A string that ends partway through a value throws
                // StringIndexOutOfBoundsException from charAt.
                b = encoded.charAt(index++) - 63;
                result |= (b & 31) << shift;
                shift += 5;
            } while (b >= 32);
            // The low bit marks a negative delta stored as a complement. For example, result 3 has
            // its low bit set, so dlat = ~(3 >> 1) = ~1 = -2, which is -0.00002 degrees; result 4
            // gives 4 >> 1 = 2.
            int dlat = (result & 1) != 0 ? ~(result >> 1) : result >> 1;
            lat += dlat;

            shift = 0;
            result = 0;
            do {
                b = encoded.charAt(index++) - 63;
                result |= (b & 31) << shift;
                shift += 5;
            } while (b >= 32);
            int dlng = (result & 1) != 0 ? ~(result >> 1) : result >> 1;
            lng += dlng;

            // Totals become degrees, so a latitude total of 3850000 is 38.5.
            LatLng p = new LatLng((double) lat / (double) 100000, (double) lng / (double) 100000);
            poly.add(p);
        }
        return poly;
    }

    /**
     * Builds on instance's context, so a screen must already have been created. The dialog cannot
     * be cancelled, so it only closes through its OK path or the start-km dialog.
     */
    static void showOtpDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(instance.getContext());
        builder.setCancelable(false);
        final RelativeLayout v = (RelativeLayout) LayoutInflater.from(instance.getContext()).inflate(R.layout.fragment_otp_prompt, null);
        final PinView pinView = (PinView) v.findViewById(R.id.pinView);
        pinView.setAnimationEnable(true);// start animation when adding text
        pinView.setCursorVisible(true);
        pinView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        Button button = (Button) v.findViewById(R.id.okButton);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only a four-character entry is accepted. Anything else leaves the dialog open
                // and shows a snackbar.
                if(pinView.getText().toString().length()==4) {
                    AnalyticsHelper.logTripEvent(analytics, "OTPEntered", "StartTripScreen", VeldavelApp.appState.currentTrip.getOrderId(),
                            VeldavelApp.appState.currentBooking.getDriverId(), VeldavelApp.appState.currentBooking.getDriverName());
                    String otp = pinView.getText().toString();
                    // The code is stored on currentTrip, which onLocationUpdate later passes to
                    // sendResponse as the trip.
                    VeldavelApp.appState.currentTrip.setOtp(otp);
                    VeldavelApp.appState.currentTrip.save();
                    // Packaged or outstation trips also need a starting odometer reading. The OTP
                    // dialog stays open underneath, and the start-km dialog dismisses both.
                    if(VeldavelApp.appState.currentTrip.getTripPackage()!=null || VeldavelApp.appState.currentTrip.isOutstation()){
                        showOutstationDialog();
                    }else {
                        // Asks the host for a position within 30 seconds. The reply reaches
                        // onLocationUpdate on instance, which sends start_ride.
                        instance.listener.requestLocationFix(30, instance);
                        otpDialog.dismiss();
                    }
                }else {
                    Snackbar.make(v,"Please Enter valid OTP",Snackbar.LENGTH_LONG).show();
                }
            }
        });
        builder.setView(v);
        otpDialog = builder.show();
    }

    /**
     * Sends a ride action from the given position and shows a sending prompt; each onResult
     * overload closes that prompt through PromptDialog.dismissAll. The reply goes to callback.
     */
    public static void sendResponse(final PushAction action, LatLng latLng, TripResponse trip, Context ctx, final RideActionCallback callback) {
        // As going online does, an action waits for a known position: nothing is sent before one.
        if (latLng == null) {
            Toast.makeText(ctx, ctx.getString(R.string.waiting_location), Toast.LENGTH_SHORT).show();
            return;
        }
        // Stored before sending because the Placeholder and Object onResult overloads read it to
        // set the trip's pickup.
        TripAcceptedFragment.currentLatLng = latLng;
        new PromptDialog(ctx).showMessage(ctx.getString(R.string.sending_response), false);
        VeldavelApp.appState.sessionManager.sendRideAction(action, latLng, callback, trip,"0");
    }

    /**
     * Collects the starting odometer reading after a valid OTP. Its cancel closes only this
     * dialog, leaving the OTP dialog open so the code can be entered again.
     */
    static void showOutstationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(instance.getContext());
        LinearLayout v = (LinearLayout) LayoutInflater.from(instance.getContext()).inflate(R.layout.fragment_outstation_prompt, null);

        final EditText startKmField = (EditText) v.findViewById(R.id.startKm);

        Button okButton = (Button) v.findViewById(R.id.okButton);
        Button cancelButton = (Button) v.findViewById(R.id.cancelButton);
        builder.setCancelable(false);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any non-empty text is accepted and stored as the typed string.
                if(startKmField.getText().length() > 0) {
                    VeldavelApp.appState.currentTrip.setStartKm(startKmField.getText().toString());
                    VeldavelApp.appState.currentTrip.save();
                    // Both dialogs close, and then a position is requested exactly as on the
                    // non-outstation path.
                    outstationDialog.dismiss();
                    otpDialog.dismiss();
                    instance.listener.requestLocationFix(30, instance);
                }else {
                    startKmField.setError("Please Enter valid number");
                }

            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                outstationDialog.dismiss();
            }
        });
        builder.setView(v);
        outstationDialog = builder.create();
        outstationDialog.show();
    }

    private void startStatusPolling() {
        Runnable r = new Runnable() {
            @Override
            public void run() {

                // Each run reads currentTrip's trip id again, so the poll follows whatever trip is
                // current at that moment.
                Call<TripResponse> callTripDetails = VeldavelApp.appState.retrofitService.api.getTripStatus(VeldavelApp.appState.currentTrip.getTripId());
                callTripDetails.enqueue(new Callback<TripResponse>() {
                    @Override
                    public void onResponse(Call<TripResponse> call, Response<TripResponse> response) {
                        // A reply that comes after the screen has gone is dropped.
                        if (response.isSuccessful() && isAdded()) {
                            TripResponse trip = response.body();
                            // When the pickup or drop moved, the trip is saved and the route is
                            // redrawn through setupNavigation.
                            if (dropLatLng.latitude != trip.getDrop().getLatitude() || dropLatLng.longitude != trip.getDrop().getLongitude()
                                    || pickupLatLng.latitude != trip.getPickup().getLatitude() || pickupLatLng.longitude != trip.getPickup().getLongitude()) {
                                pickupText.setText(trip.getAddressInfo().getPickupAddress());
                                dropText.setText(trip.getAddressInfo().getDropAddress());
                                VeldavelApp.appState.currentTrip.setDrop(trip.getDrop());
                                VeldavelApp.appState.currentTrip.setPickup(trip.getPickup());
                                VeldavelApp.appState.currentTrip.getAddress().setPickupAddress(trip.getAddressInfo().getPickupAddress());
                                VeldavelApp.appState.currentTrip.getAddress().setDropAddress(trip.getAddressInfo().getDropAddress());
                                VeldavelApp.appState.currentTrip.save();
                                // The new pickup and drop are used by the next run's comparison
                                // and by setupNavigation's route and directions request.
                                pickupLatLng = new LatLng(Double.valueOf(trip.getPickup().getLatitude()), Double.valueOf(trip.getPickup().getLongitude()));
                                dropLatLng = new LatLng(Double.valueOf(trip.getDrop().getLatitude()), Double.valueOf(trip.getDrop().getLongitude()));

                                setupNavigation();

                            }

                            // The status string must match a PushAction constant name exactly;
                            // otherwise valueOf throws IllegalArgumentException.
                            PushAction action = PushAction.valueOf(response.body().getStatus());
                            switch (action) {
                                case rider_canceled:
                                    // Posted through runOnUiThread so the host's cancel handling
                                    // runs on the main thread.
                                    getActivity().runOnUiThread(new Runnable() {
                                        public void run() {
                                            listener.onRiderCancelled();
                                        }
                                    });
                                    // shutdownNow stops later runs; the reply being handled still
                                    // finishes.
                                    scheduler.shutdownNow();
                                    break;
                                // Clears the booking's trip, stops polling and resumes ride
                                // requests.
                                case time_out:
                                    VeldavelApp.appState.currentBooking.setTripId(null);
                                    VeldavelApp.appState.currentBooking.setTrip((TripResponse) null);
                                    VeldavelApp.appState.currentBooking.save();
                                    scheduler.shutdownNow();
                                    listener.resumeRideRequests();
                                    break;
                                default:
                                    //NOOP
                            }
                        }

                    }

                    // A failed request is ignored, and the next scheduled run tries again.
                    @Override
                    public void onFailure(Call<TripResponse> call, Throwable t) {

                    }
                });
            }
        };
        // Needed when an earlier reply or onDetach has shut the executor down.
        if (scheduler == null || scheduler.isShutdown()) {
            scheduler = Executors.newSingleThreadScheduledExecutor();
        }
        // Polls trip details every 9 seconds after a 3 second delay. Only rider_canceled and
        // time_out here, the cancel or ride responses below and onDetach stop it.
        scheduler.scheduleAtFixedRate(r, 3l, 9l, TimeUnit.SECONDS);
    }

    /**
     * Draws the pickup-to-drop route through the host. Then, while locationUpdatesEnabled holds,
     * location permission is granted and GPS is on, it replaces any earlier fused subscription
     * with one that sends each position and redraws the way to the pickup. Runs from onCreateView
     * and again whenever the poll sees the trip's points move.
     */
    private void setupNavigation() {
        listener.drawRoute(pickupLatLng, dropLatLng, R.color.dark_blue, false);

        if (locationUpdatesEnabled) {
            LocationManager lm = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            LocationRequest mLocationRequest = new LocationRequest();
            // At most one update every 5 seconds, and only after the device has moved 5 metres.
            mLocationRequest.setInterval(5000);
            mLocationRequest.setFastestInterval(5000);
            mLocationRequest.setSmallestDisplacement(5);
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            FusedLocationProviderClient mFusedLocationClient = LocationServices
                    .getFusedLocationProviderClient(getActivity());
            // Returns when neither fine nor coarse permission is granted, or when the GPS provider
            // is off. In that case the navigate button keeps the handler set in onCreateView.
            if ((ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) && (ActivityCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                    || !lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                return;
            }
            // Removing the previous callback first keeps a single subscription across repeated
            // calls.
            if (locationCallback != null)
                locationClient.removeLocationUpdates(locationCallback);
            locationClient = mFusedLocationClient;
            mFusedLocationClient.requestLocationUpdates(mLocationRequest,
                    locationCallback = new LocationCallback() {
                        @Override
                        public void onLocationResult(LocationResult locationResult) {
                            // Checked again for each result because the flag can turn false after
                            // subscribing, for example when arrived or start is tapped.
                            if (locationUpdatesEnabled) {
                                // Without a network, the position is dropped: nothing is sent and
                                // no route is requested.
                                if (HomeScreen.isNetworkAvailable(getActivity())) {
                                    Location location = locationResult.getLastLocation();
                                    // Shares the newest position through LocationService's static
                                    // field.
                                    LocationService.lastLocation = location;
                                    VeldavelApp.appState.retrofitService.sendLocation(location.getLatitude(), location.getLongitude(), location.getAccuracy());
                                    LatLng cent = new LatLng(location.getLatitude(), location.getLongitude());
                                    // Requests directions from the current position to the pickup,
                                    // not to the drop, in metric units, with the key from
                                    // resources.
                                    String url = MapsServiceFactory.baseUrl + "maps/api/directions/json?origin="
                                            + cent.latitude + "," + cent.longitude + "&destination="
                                            + pickupLatLng.latitude + "," + pickupLatLng.longitude
                                            + "&units=metric&key=" + getResources().getString(R.string.google_maps_key);
                                    Call<String> callMapService = MapsServiceFactory.createMapsService().getDirections(url);
                                    callMapService.enqueue(new Callback<String>() {
                                        @Override
                                        public void onResponse(Call<String> call, Response<String> response) {
                                            try {
                                                // A null body, a parse error or a missing field
                                                // lands in the catch below and is only printed.
                                                JSONObject obj = new JSONObject(response.body().toString());
                                                JSONArray array = obj.getJSONArray("routes");
                                                for (int i = 0; i < array.length(); i++) {
                                                    JSONObject overviewPolylines = array.getJSONObject(i).getJSONObject("overview_polyline");
                                                    String p = overviewPolylines.getString("points");
                                                    // Each route's overview polyline is decoded and
                                                    // drawn 20 wide in light blue with square caps at
                                                    // both ends.
                                                    PolylineOptions rectLine = new PolylineOptions();

                                                    rectLine.width(20);
                                                    rectLine.color(getResources().getColor(R.color.wallet_holo_blue_light));
                                                    rectLine.startCap(new SquareCap());
                                                    rectLine.endCap(new SquareCap());
                                                    rectLine.jointType(2);

                                                    // Adding route on the map
                                                    rectLine.addAll(decodePolyline(p));
                                                    // Each route replaces the one drawn before, so
                                                    // only the last one added stays on the map.
                                                    if (HomeScreen.routePolyline != null)
                                                        HomeScreen.routePolyline.remove();
                                                    HomeScreen.routePolyline = HomeScreen.googleMap.addPolyline(rectLine);
                                                }


                                                // Every leg of every route writes the texts in turn,
                                                // so the last leg's values are the ones left
                                                // showing. The texts are the service's formatted
                                                // strings, placed after the distance and ETA labels.
                                                for (int i = 0; i < array.length(); i++) {
                                                    JSONArray legs = array.getJSONObject(i).getJSONArray("legs");
                                                    for (int j = 0; j < legs.length(); j++) {
                                                        JSONObject distance = legs.getJSONObject(j).getJSONObject("distance");
                                                        JSONObject duration = legs.getJSONObject(j).getJSONObject("duration");
                                                        String distanceString = distance.getString("text");
                                                        String durationString = duration.getString("text");

                                                        distanceText.setText(getString(R.string.pickup_distance) + distanceString);
                                                        etaText.setText(getString(R.string.eta) + durationString);
                                                    }
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        @Override
                                        public void onFailure(Call<String> call, Throwable t) {
                                            // A failed directions call is only logged; the next
                                            // location result tries again.
                                            Log.d("onFailure", t.toString());
                                        }
                                    });
                                }
                            }
                        }
                    },
                    null /* Looper */);
        }
        // Opens Google Maps driving navigation (mode=d) to the trip's saved pickup. Setting the
        // package limits the intent to the Maps app.
        navigateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(getContext(), getString(R.string.starting_navigation), Toast.LENGTH_SHORT).show();
                String uri = "google.navigation:q=" + VeldavelApp.appState.currentTrip.getPickupLocation().getLatitude() + "," +
                        VeldavelApp.appState.currentTrip.getPickupLocation().getLongitude() + "&mode=d";

                // Create a Uri from an intent string. Use the result to create an Intent.
                Uri gmmIntentUri = Uri.parse(uri);

                // Create an Intent from gmmIntentUri. Set the action to ACTION_VIEW
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                // Make the Intent explicit by setting the Google Maps package
                mapIntent.setPackage("com.google.android.apps.maps");

                // Attempt to start an activity that can handle the Intent
                getActivity().startActivityForResult(mapIntent, 17);
            }
        });
    }

    /**
     * Reached after requestLocationFix from the OTP flow. It sends start_ride from the reported
     * position.
     */
    @Override
    public void onLocationUpdate(Location location) {
        // Uses instance rather than this, so both the context and the reply belong to the most
        // recently created screen.
        sendResponse(PushAction.start_ride, new LatLng(location.getLatitude(), location.getLongitude()), VeldavelApp.appState.currentTrip, instance.getContext(), instance);
    }

    @Override
    public void onBearingUpdate(Location location, float speed) {
        Log.d("CheckData", "21");

    }

    @Override
    public void onIdle() {

    }

    /**
     * Forwards positions from the host to the server with the reported accuracy. A send that
     * throws is logged and not passed on.
     */
    @Override
    public void onLocationWithStatus(Location location, float accuracy, LocationUpdate update) {
        try {
            VeldavelApp.appState.retrofitService.sendLocation(location.getLatitude(), location.getLongitude(), accuracy);
        } catch (Exception e) {
            ErrorLog.logException(0, getString(R.string.send_location_accepted), e);
        }
        Log.d("CheckData", "19");

    }

    /**
     * Handles a pushed message and ignores every type except a trip update. It rebuilds a
     * TripResponse from the payload, saves the new pickup, drop and address on currentTrip,
     * updates the address texts and shows an alert with a notification sound. Any exception is
     * logged under trip_update.
     */
    public void onTripUpdateMessage(PushMessage pair) {
        try {
            if (pair.getType().equalsIgnoreCase(RequestType.TRIP_UPDATE.getValue())) {
                TripResponse trip=null;
                try {

                    // The payload is first turned back into JSON with Gson and read as a
                    // TripResponse. If that throws, the payload's string form is parsed instead.
                    String content = new Gson().toJson(pair.getData());
                    trip = new Gson().fromJson(content, TripResponse.class);

                } catch (Exception ex) {
                    trip = new Gson().fromJson(String.valueOf(pair.getData()), TripResponse.class);
                }
                    VeldavelApp.appState.currentTrip.setPickup(trip.getPickup());
                    VeldavelApp.appState.currentTrip.setDrop(trip.getDrop());
                    // The pushed address is bound to the current trip's id before it replaces the
                    // saved address and is saved.
                    trip.getAddress().setTripId(VeldavelApp.appState.currentTrip.getTripId());
                    VeldavelApp.appState.currentTrip.setAddress(trip.getAddress());
                    VeldavelApp.appState.currentTrip.getAddress().save();
                    VeldavelApp.appState.currentTrip.save();

                pickupText.setText(trip.getAddress().getPickupAddress());
                dropText.setText(trip.getAddress().getDropAddress());
                // The drop container stays hidden, as it is in onCreateView.
                dropContainer.setVisibility(View.GONE);

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                LinearLayout v = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.common_alert, null);
                TextView msg = (TextView) v.findViewById(R.id.msg);
                TextView title = (TextView) v.findViewById(R.id.title);
                msg.setText("Trip Locations have been updated");
                title.setText("Trip Alert");
                Button button = (Button) v.findViewById(R.id.okButton);
                Button cancel = (Button) v.findViewById(R.id.cancel);
                cancel.setVisibility(View.GONE);
                // Zero width with weight 2 lets OK take the row space left by the hidden cancel
                // button.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 2);
                button.setLayoutParams(lp);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        tripAlertDialog.dismiss();
                    }
                });
                builder.setCancelable(false);
                builder.setView(v);
                tripAlertDialog = builder.show();
                RingtonePlayer.playNotification(getContext());
            }
        } catch (Exception e) {
            ErrorLog.logException(0, "trip_update", e);
        }
    }

    /**
     * Stores the action as the trip status, records the sending position as pickup, and saves the
     * trip. It then sets TripStartedFragment's flags, reports the trip's ride status to the host
     * and stops polling. currentLatLng must still hold the position stored by sendResponse.
     */
    @Override
    public void onResult(PushAction action, Placeholder p) {
        Log.d("CheckData", "8");
        PromptDialog.dismissAll();
        VeldavelApp.appState.currentTrip.setStatus(action.getValue());
        // The ride's distance counts from here: until now the field held the way to the pickup.
        VeldavelApp.appState.currentTrip.setDistance(0);
        // The position the action was sent from becomes the trip's pickup.
        VeldavelApp.appState.currentTrip.setPickup(new Coordinates(currentLatLng.latitude, currentLatLng.longitude));
        VeldavelApp.appState.currentTrip.getLocation().save();
        VeldavelApp.appState.currentTrip.save();
        currentLatLng = null;
        TripStartedFragment.tripEnded = true;
        TripStartedFragment.locationPaused = false;
        listener.setRideStatus(VeldavelApp.appState.currentTrip.getTripId(), false);
        if (scheduler != null)
            scheduler.shutdownNow();

    }

    /**
     * Runs the same save steps as the Placeholder overload, without resetting distance or touching
     * ride status, and then acts on the action. Both cancellations stop polling and show an alert
     * whose OK resumes ride requests. Arrived swaps the arrived and navigate buttons for start.
     */
    @Override
    public void onResult(PushAction action, Object data) {
        Log.d("CheckData", "9");
        PromptDialog.dismissAll();
        VeldavelApp.appState.currentTrip.setStatus(action.getValue());
        VeldavelApp.appState.currentTrip.setPickup(new Coordinates(currentLatLng.latitude, currentLatLng.longitude));
        VeldavelApp.appState.currentTrip.getLocation().save();
        VeldavelApp.appState.currentTrip.save();

        currentLatLng = null;
        final ConfirmDialog dialog = new ConfirmDialog(getContext());
        switch (action) {

            case rider_canceled:
                if (scheduler != null)
                    scheduler.shutdownNow();
                Log.d("CheckData", "11");
                dialog.setContent(getString(R.string.trip_alert), getString(R.string.rider_canceled), false);
                dialog.showWithButtons(getString(R.string.ok), null, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        listener.resumeRideRequests();
                    }
                }, null);
                break;
            case driver_canceled:
                Log.d("CheckData", "10");
                dialog.setContent(getString(R.string.trip_alert), getString(R.string.trip_canceled), false);
                dialog.showWithButtons(getString(R.string.ok), null, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        listener.resumeRideRequests();
                    }
                }, null);
                if (scheduler != null)
                    scheduler.shutdownNow();
                break;
            case arrived:
                AnalyticsHelper.logTripEvent(analytics, "RideArrived", "StartTripScreen", VeldavelApp.appState.currentTrip.getOrderId(),
                        VeldavelApp.appState.currentBooking.getDriverId(), VeldavelApp.appState.currentBooking.getDriverName());
                startRideButton.setVisibility(View.VISIBLE);
                arrivedButton.setVisibility(View.GONE);
                navigateButton.setVisibility(View.GONE);

            default:

        }

    }

    /**
     * Failure reply: closes the sending prompt and reports the error. Trip state, currentLatLng
     * and polling are left unchanged, so the driver can tap again.
     */
    @Override
    public void onResult(PushAction action, String data) {
        Log.d("CheckData", "7");
        PromptDialog.dismissAll();
        final ConfirmDialog dialog = new ConfirmDialog(getContext());

        // With data "busy" the message is the action-failed text followed by " : busy"; with null
        // data, only that text is shown.
        dialog.setContent(getString(R.string.alert_title), getString(R.string.action_failed) + (data != null ? (" : " + data) : ""), false);
        dialog.showWithButtons(getString(R.string.ok), null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        }, null);

    }

    /**
     * The host must implement TripActionListener; otherwise attaching throws, so no screen runs
     * without that listener.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof TripActionListener) {
            listener = (TripActionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set first so the static helpers and onLocationUpdate reach this screen.
        instance = this;
        // The flag is static and was cleared by onDetach or the buttons of an earlier screen, so
        // each new screen turns it back on.
        locationUpdatesEnabled = true;
        FrameLayout inflatedView = (FrameLayout) inflater.inflate(R.layout.fragment_trip_accepted, container, false);
        HomeScreen.currentScreen = "StartTripScreen";
        analytics = FirebaseAnalytics.getInstance(getActivity());

        // An exception here is logged and the view is still returned. If it is thrown before
        // startStatusPolling is reached, no poll runs for this screen.
        try {
            distanceText = (TextView) inflatedView.findViewById(R.id.distance);
            etaText = (TextView) inflatedView.findViewById(R.id.eta);
            specialAssistanceText = (TextView) inflatedView.findViewById(R.id.specialAssistance);
            flightNoText = (TextView) inflatedView.findViewById(R.id.flightno);
            pickupText = (TextView) inflatedView.findViewById(R.id.pickupLocationText);
            dropText = (TextView) inflatedView.findViewById(R.id.dropLocationText);
            dropText.setVisibility(View.GONE);
            dropContainer = (LinearLayout) inflatedView.findViewById(R.id.dropLocationContainer);
            addressFrame = (LinearLayout) inflatedView.findViewById(R.id.addressFrame);
            etaContainer = (LinearLayout) inflatedView.findViewById(R.id.etaContainer);
            navigateButton = (FloatingActionButton) inflatedView.findViewById(R.id.navigateButton);
            startRideButton = (Button) inflatedView.findViewById(R.id.startRide);
            arrivedButton = (Button) inflatedView.findViewById(R.id.arrived);
            cancelButton = (Button) inflatedView.findViewById(R.id.cancel);
            callButton = (Button) inflatedView.findViewById(R.id.call);
            dropContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
            // These seed the poll's comparison and the route that setupNavigation draws.
            pickupLatLng = new LatLng(Double.valueOf(VeldavelApp.appState.currentTrip.getPickupLocation().getLatitude()), Double.valueOf(VeldavelApp.appState.currentTrip.getPickupLocation().getLongitude()));
            dropLatLng = new LatLng(Double.valueOf(VeldavelApp.appState.currentTrip.getDropLocation().getLatitude()), Double.valueOf(VeldavelApp.appState.currentTrip.getDropLocation().getLongitude()));
            pickupText.setText(VeldavelApp.appState.currentTrip.getAddress().getPickupAddress());
            dropContainer.setVisibility(View.GONE);
            try {
                TextView orderId = (TextView) inflatedView.findViewById(R.id.orderId);
                orderId.setText(getString(R.string.label_trip_id) + " " + VeldavelApp.appState.currentTrip.getOrderId());
            } catch (Exception e) {
                ErrorLog.logException(2, getString(R.string.log_trip_accepted), e);
            }
            // A trip whose saved status is arrived opens ready to start, with start shown and the
            // arrived button, ETA and navigate hidden.
            if(VeldavelApp.appState.currentTrip.getStatus().equals(PushAction.arrived.getValue())){
                startRideButton.setVisibility(View.VISIBLE);
                arrivedButton.setVisibility(View.GONE);
                etaContainer.setVisibility(View.GONE);
                navigateButton.setVisibility(View.GONE);
            }else {
                startRideButton.setVisibility(View.GONE);
                arrivedButton.setVisibility(View.VISIBLE);
                etaContainer.setVisibility(View.VISIBLE);
                try {
                    // Distance is divided by 1000 for kilometres and ETA is shown in minutes. An
                    // exception here hides the ETA row rather than failing the screen.
                    distanceText.setText(getString(R.string.pickup_distance) + distanceFormat.format(VeldavelApp.appState.currentTrip.getDistance()/1000)+"KM");
                    etaText.setText(getString(R.string.eta) + VeldavelApp.appState.currentTrip.getEta() + getString(R.string.label_min));
                    if(VeldavelApp.appState.currentTrip.getSpecialAssistance()!=null){
                        specialAssistanceText.setText(getString(R.string.special_assistance)+" "+VeldavelApp.appState.currentTrip.getSpecialAssistance());
                    }
                    if (VeldavelApp.appState.currentTrip.getFlightNo()!=null){
                        flightNoText.setText(getString(R.string.flight_no)+" "+VeldavelApp.appState.currentTrip.getFlightNo());
                    }
                } catch (Exception e) {
                    ErrorLog.logException(0, getString(R.string.log_eta), e);
                    etaContainer.setVisibility(View.GONE);
                }
                // Navigates to the pickup in pickupLatLng. setupNavigation later replaces this
                // handler with one that uses the trip's saved pickup.
                navigateButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Toast.makeText(getContext(), getString(R.string.starting_navigation), Toast.LENGTH_SHORT).show();
                        String uri = "google.navigation:q=" + pickupLatLng.latitude + "," +
                                pickupLatLng.longitude + "&mode=d";
                        // Create a Uri from an intent string. Use the result to create an Intent.
                        Uri gmmIntentUri = Uri.parse(uri);

                        // Create an Intent from gmmIntentUri. Set the action to ACTION_VIEW
                        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                        // Make the Intent explicit by setting the Google Maps package
                        mapIntent.setPackage("com.google.android.apps.maps");

                        // Attempt to start an activity that can handle the Intent
                        getActivity().startActivityForResult(mapIntent, 17);
                    }
                });
            }

            // One shared listener tells the buttons apart by the PushAction stored in each tag.
            TripButtonListener l = new TripButtonListener();
            arrivedButton.setTag(PushAction.arrived);
            cancelButton.setTag(PushAction.driver_canceled);
            startRideButton.setTag(PushAction.start_ride);
            arrivedButton.setOnClickListener(l);
            startRideButton.setOnClickListener(l);
            cancelButton.setOnClickListener(l);
            callButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        // The tag holds the rider's phone, set just below. ACTION_DIAL opens the
                        // dialer with the number filled in and does not place the call.
                        String uri = "tel:" + callButton.getTag();
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        intent.setData(Uri.parse(uri));
                        startActivity(intent);
                    } catch (Exception e) {
                        ErrorLog.logException(0, getString(R.string.log_call), e);
                    }
                }
            });
            callButton.setText(VeldavelApp.appState.currentTrip.getRiderName() + "\n" + VeldavelApp.appState.currentTrip.getRiderPhone());
            callButton.setTag(VeldavelApp.appState.currentTrip.getRiderPhone());
            // Waits 500 ms so the address panel has been laid out, then pads the map by its height
            // plus 10. Nothing changes if the height is still 0.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (addressFrame.getHeight() > 0) {
                        listener.setMapPadding(addressFrame.getHeight() + 10);
                    }
                }
            }, 500);
            startStatusPolling();
        } catch (Exception e) {
            ErrorLog.logException(0, getString(R.string.log_trip_accepted), e);
        }
        // Placed outside the try, so this screen becomes the host's location listener even when
        // setup above threw.
        listener.registerLocationListener(instance, TripAcceptedFragment.class.getName());
        // The route and subscription start only if the host already knows a position. Otherwise
        // setupNavigation runs only once the poll sees the trip's points move.
        if (listener.getLocation() != null) {
            Log.d("CheckData", "20");
            setupNavigation();

        }

        return inflatedView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Stops location work until the next screen is created, because the flag is static.
        locationUpdatesEnabled = false;
        if (locationCallback != null)
            locationClient.removeLocationUpdates(locationCallback);
        // The status poll ends with the screen; left running it acts on the next trip.
        scheduler.shutdownNow();
    }

    /**
     * What the host activity must provide: its last known position, map padding and route drawing,
     * a position request with a timeout, location listener registration, ride status, and handling
     * for rider cancellation and for resuming ride requests.
     */
    public interface TripActionListener {

        LatLng getLocation();

        void setMapPadding(int h);

        void requestLocationFix(int timeoutSeconds, LocationListener listener);


        void drawRoute(LatLng pickupLatLng, LatLng dropLatLng, int drawable, boolean recenter);

        void registerLocationListener(LocationListener tripAcceptedFragment, String string);

        void setRideStatus(String tripId, boolean status);

        void onRiderCancelled();

        void resumeRideRequests();
    }

    /**
     * Handles arrived, start and cancel buttons through their PushAction tags. Arrived and start
     * clear locationUpdatesEnabled before acting, cancel once it is confirmed.
     */
    static class TripButtonListener implements View.OnClickListener {
        /**
         * Cancels only after YES. NO just closes the dialog and leaves location updates and
         * polling as they were.
         */
        private void confirmCancel(final PushAction action) {
            AlertDialog.Builder builder = new AlertDialog.Builder(instance.getContext());
            builder.setTitle(instance.getString(R.string.confirm_cancel));
            builder.setMessage(instance.getString(R.string.confirm_cancel_msg));
            builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Log.d("CheckData", "1");
                    locationUpdatesEnabled = false;
                    AnalyticsHelper.logTripEvent(analytics, "RideCanceled", "RideLaterRequest", VeldavelApp.appState.currentTrip.getOrderId(),
                            VeldavelApp.appState.currentBooking.getDriverId(), VeldavelApp.appState.currentBooking.getDriverName());
                    // Uses the host's last known position. A null position makes sendResponse show
                    // the waiting message and send nothing.
                    sendResponse(action, instance.listener.getLocation(), VeldavelApp.appState.currentTrip, instance.getContext(), instance);
                }
            });
            builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }

        @Override
        public void onClick(View v) {
            final PushAction action = (PushAction) v.getTag();
            switch (action) {
                case start_ride:
                    // Start does not send directly. It opens the OTP dialog, and start_ride goes
                    // out once a position arrives after a valid code.
                    locationUpdatesEnabled=false;
                    AnalyticsHelper.logTripEvent(analytics, "RideStartClicked", "StartTripScreen", VeldavelApp.appState.currentTrip.getOrderId(),
                            VeldavelApp.appState.currentBooking.getDriverId(), VeldavelApp.appState.currentBooking.getDriverName());
                    showOtpDialog();
                    break;
                case driver_canceled: //Fall through
                case prebook_cancel:
                    confirmCancel(action);
                    break;
                default:
                    // For the arrived button, the action goes out immediately from the host's last
                    // known position.
                    locationUpdatesEnabled=false;
                    sendResponse(action, instance.listener.getLocation(), VeldavelApp.appState.currentTrip, v.getContext(), instance);
            }
        }
    }
}

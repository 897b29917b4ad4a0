/*
 * Runs the driver's main screen: a map, a navigation drawer and three fragment containers
 * (fragmentContainer for the trip flow, settingsContainer for the menu screens, prebookContainer
 * for prebook offers), driven by push actions. Push intents come from the activity intent,
 * onNewIntent, onRestart or the socket callback onSocketIntent, and all go through
 * handleIntentAction. That method clears route overlays, swaps the standby, active, accepted or
 * started fragment, and updates VeldavelApp.AppState's currentBooking and currentTrip. Location
 * reaches the map through startMapLocationUpdates' fused request, which also posts each fix to the
 * server, and through a bound LocationService that fragments subscribe to by key. Intents need a
 * ready map, so processIntent restarts the permission and location chain while googleMap is null,
 * and onMapReady then handles the activity's own intent.
 */
package com.veldavel.meritcabsdriver;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.text.style.TypefaceSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bumptech.glide.request.target.Target;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.SquareCap;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.raizlabs.android.dbflow.sql.language.SQLOperator;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.veldavel.meritcabsdriver.data.AppConfig;
import com.veldavel.meritcabsdriver.data.DriverSession;
import com.veldavel.meritcabsdriver.data.LocationUpdate;
import com.veldavel.meritcabsdriver.data.PushMessage;
import com.veldavel.meritcabsdriver.data.TripDataAdapter;
import com.veldavel.meritcabsdriver.data.TripResponse;
import com.veldavel.meritcabsdriver.callback.DriverStatusListener;
import com.veldavel.meritcabsdriver.callback.PushListener;
import com.veldavel.meritcabsdriver.services.LocationService;
import com.veldavel.meritcabsdriver.services.MapsServiceFactory;
import com.veldavel.meritcabsdriver.services.SocketConnectionService;
import com.veldavel.meritcabsdriver.services.TrackingService;
import com.veldavel.meritcabsdriver.tracking.LocationService2;
import com.veldavel.meritcabsdriver.utils.AnalyticsHelper;
import com.veldavel.meritcabsdriver.utils.ConfirmDialog;
import com.veldavel.meritcabsdriver.utils.ErrorLog;
import com.veldavel.meritcabsdriver.utils.PromptDialog;
import com.veldavel.meritcabsdriver.utils.PushAction;
import com.veldavel.meritcabsdriver.utils.RingtonePlayer;
import com.veldavel.meritcabsdriver.utils.StarRatingView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements the callback interfaces of its fragments and services, so the trip, prebook, profile,
 * history and standby screens steer the activity through these methods. Many fields are static and
 * outlive one instance. A rebuilt activity still sees the earlier map, polyline, location service,
 * client and dialogs until it replaces them.
 */
public class HomeScreen extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        OnMapReadyCallback, BillFragment.LocationSource, DriverStatusListener, PushListener, HelpFragment.HelpFragmentListener,
        PrebookRequestFragment.PrebookRequestListener, ProfileFragment.ProfileListener, ActiveTripFragment.BookingListener, HistoryTabs.HistoryTabListener, DriverStandbyFragment.DriverActions,
        TripAcceptedFragment.TripActionListener, TripStartedFragment.TripMapCallbacks, UpcomingRidesFragment.UpcomingRidesListener, LocationService.LocationListener {

    public static String lastRequestId = "", lastMessage = "";
    /**
     * Set on every foreground fix by the map's fused callback and read first by getLocation. Being
     * static, a fix survives the activity being rebuilt.
     */
    public static LatLng lastKnownLatLng;
    /**
     * Set in onCreate and onResume, and cleared in the shown code only by a successful logout in
     * onStatusResult. While it is false, the map's location callback ignores fixes, so nothing is
     * sent to the server or drawn.
     */
    public static boolean isForeground;
    /**
     * Created once, on the main looper, by the first onResume that finds it null.
     */
    public static Handler mainHandler;
    public static TextView userNameView;
    public static TextView mobileView;
    public static TextView toolbarTitle;
    /**
     * Held weakly so the static field does not keep a dialog alive after its window is gone. Both
     * show methods dismiss and drop the old dialog before storing a new one, and
     * showInternetRestored dismisses it when the network returns.
     */
    public static WeakReference<AlertDialog> noInternetDialog;
    public static String screenName = "HomeScreen";
    /**
     * The screen on top, written by the trip, prebook and standby fragments as they open. The
     * AppKilled event reports it.
     */
    public static String currentScreen = "HomeScreen";
    /**
     * Stays null until LocationServiceConnection receives the binder. That is why
     * registerLocationListener polls for it and removeLocationListener checks it.
     * requestLocationFix fails and finishes the activity while it is still null.
     */
    public static LocationService locationService;
    /**
     * The options of the last route drawn from a Directions response. They are rebuilt for each
     * route in the response and then handed to addPolyline.
     */
    public static PolylineOptions routeOptions;
    /**
     * The one route line kept on the map. Every screen change removes it and sets it to null
     * before drawing anything new.
     */
    public static Polyline routePolyline;
    public static GoogleMap googleMap;
    public static ImageView profilePicView;
    /**
     * onMapReady points this and googleMap at the same map object. Clearing or configuring either
     * one therefore acts on the single map.
     */
    public static GoogleMap googleMapAlt;
    /**
     * Built once for the process by buildGoogleApiClient. Later calls only reconnect it.
     */
    public static GoogleApiClient googleApiClient;
    public FirebaseAnalytics analytics;
    /**
     * The fix before the current one, seeded by the first fix and replaced at the end of each
     * fused callback.
     */
    public Location previousLocation;
    /**
     * False until the first foreground fix arrives. It makes sure previousLocation has a value
     * before bearingTo is called on it.
     */
    public boolean hasInitialLocation = false;
    /**
     * Set by onStop and onDestroy. The next onResume with a session manager refreshes the session
     * once and resets the flag.
     */
    public boolean wasStopped = false;
    /**
     * Together with isSettingsScreen, this decides whether back returns home. Both must be true,
     * which only the help, history, profile, upcoming rides and wallet-enabled payments items
     * arrange.
     */
    public boolean hasSettingsFragment = false;
    public boolean isResumePending = false;
    /**
     * Created by buildGoogleApiClient and passed to the location settings check in
     * checkLocationSettings.
     */
    public LocationRequest locationRequest;
    /**
     * Set when the permission dialog sends the driver to the app's settings page. While it is set,
     * onResume checks the permission again.
     */
    static boolean returnedFromSettings;
    /**
     * Static, so that both the OK click and the 30-second timer thread in onStatusError can reach
     * and dismiss the same deactivation alert.
     */
    static AlertDialog deactivatedDialog;
    static boolean isSettingsScreen;
    static ConfirmDialog tripAlertDialog;
    /**
     * Replaced on each startLocationService call. Logout unbinds it, and the connection sets it
     * back to null when the service disconnects.
     */
    static LocationServiceConnection locationServiceConnection;
    LinearLayout ratingContainer;
    /**
     * Size in pixels of the logo drawn into the toolbar title. Both stay 0 until setToolbarTitle
     * resolves the theme dimension.
     */
    int iconWidth, iconHeight;
    /**
     * The prebook offer shown in prebookContainer. setRequestHandled and onRideBooked remove it
     * through this reference.
     */
    PrebookRequestFragment prebookFragment;
    /**
     * driverMarkers holds the driver's own position marker under driverMarkerKey.
     * startMapLocationUpdates updates that entry in place instead of adding a new marker on every
     * fix.
     */
    private HashMap<String, Marker> driverMarkers = new HashMap<>(), markerCache = new HashMap<>();
    /**
     * The pickup and drop markers drawn by drawRoute. Each clearing block removes every marker
     * from the map and then starts a fresh list.
     */
    private ArrayList<Marker> routeMarkers = new ArrayList<>();
    private ImageView recenterButton;
    private DrawerLayout drawerLayout;
    private FrameLayout settingsContainer;
    private Toolbar toolbar;
    private ProgressBar profileProgress;
    private AlertDialog alertDialog;
    private LatLng currentLatLng;
    private boolean isConnecting = false;
    /**
     * driverMarkerKey is both the map key and the marker title of the driver's own position
     * marker.
     */
    String driverMarkerKey = "CurrentLocation", tripKey = "trip";
    /**
     * Set by startSocket. stopSocket does nothing while it is null, so an instance that never
     * started the socket leaves the recorded bindings in place.
     */
    Intent socketServiceIntent = null;
    /**
     * The connections startSocket bound to the socket service. A bound service outlives
     * stopService, so stopSocket unbinds them: with the last one gone the socket closes.
     * Static, as the bindings are the application's: a rebuilt screen unbinds its forerunner's too.
     */
    static final List<ServiceConnection> socketConnections = new ArrayList<>();
    /** startMapLocationUpdates's request, replaced on each call and ended in onDestroy. */
    private LocationCallback mapLocationCallback;
    /**
     * Kept as a field so that the OK button inside the wallet alert can dismiss the dialog
     * returned by builder.show.
     */
    AlertDialog paymentDialog;

    /**
     * Reports whether the active network is connected. No active network gives false, and any
     * exception counts as connected, so callers carry on as if online.
     */
    public static boolean isNetworkAvailable(Context context) {
        try {
            ConnectivityManager activeNetworkInfo = (ConnectivityManager) context.getSystemService("connectivity");
            return activeNetworkInfo.getActiveNetworkInfo() == null ? false : activeNetworkInfo.getActiveNetworkInfo().isConnected();
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Compares the class name with each entry ActivityManager reports. Integer.MAX_VALUE asks for
     * the whole list, so a running service is found wherever it sits in it.
     */
    private boolean isServiceRunning(Class<?> cls) {
        for (ActivityManager.RunningServiceInfo runningServiceInfo : ((ActivityManager) getSystemService("activity")).getRunningServices(Integer.MAX_VALUE)) {
            if (cls.getName().equals(runningServiceInfo.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Dismisses the no-internet dialog if it is still referenced and showing, then always shows
     * the restored toast. The weak reference itself is left in place.
     */
    public static void showInternetRestored(Context context) {
        if (!(noInternetDialog == null || noInternetDialog.get() == null)) {
            if (noInternetDialog.get().isShowing()) {
                noInternetDialog.get().dismiss();
            }
        }
        Toast.makeText(context, context.getString(R.string.internet_restored), 0).show();
    }

    /**
     * Shows a prebook offer from a socket intent. The extra is parsed as a PushMessage, and its
     * data is turned back into JSON and read as a TripResponse. Any failure is only logged: a
     * missing extra, bad JSON, or no AppState trip id. Nothing is then shown or acknowledged.
     */
    private void showPrebookRequest(Intent intent) {
        try {
            PushMessage pushMessage = (PushMessage) new Gson().fromJson(intent.getStringExtra(getString(R.string.socket_data)), PushMessage.class);
            TripResponse tripResponse = (TripResponse) new Gson().fromJson(new Gson().toJson(pushMessage.getData()), TripResponse.class);
            Log.d("socket_data_check_1.1", "Came");
            // True only when a different trip is already held. A null currentTrip, or one with the
            // same id, gives false.
            boolean otherTripHeld = VeldavelApp.AppState.currentTrip != null && !VeldavelApp.AppState.currentTrip.getTripId().equals(tripResponse.getTripId());
            this.prebookFragment = (PrebookRequestFragment) getSupportFragmentManager().findFragmentByTag(PushAction.prebook_request.value());
            Log.d("socket_data_check_1.2", "Came");
            this.prebookFragment = new PrebookRequestFragment();
            // The fragment that gets committed is the one from newInstance, carrying the
            // otherTripHeld flag. It replaces whatever sits in prebookContainer under the same
            // tag.
            this.prebookFragment = PrebookRequestFragment.newInstance(otherTripHeld);
            this.prebookFragment.setTripData(pushMessage);
            // commitAllowingStateLoss lets the offer be committed even after the activity has
            // saved its state, when a plain commit would throw.
            getSupportFragmentManager().beginTransaction().replace(R.id.prebookContainer, this.prebookFragment, PushAction.prebook_request.value()).commitAllowingStateLoss();
            Log.d("socket_data_check_1.8", "Came");
            findViewById(R.id.prebookContainer).setVisibility(View.VISIBLE);
            // The server is acknowledged only after the offer has been committed and its container
            // made visible.
            VeldavelApp.AppState.retrofitService.acknowledge(tripResponse.getTripId());
            // Clearing the intent stops onRestart from handing the same offer to processIntent
            // again.
            setIntent(null);
        } catch (Exception e) {
            ErrorLog.log(0, getString(R.string.log_prebook), e);
        }
    }

    /**
     * Maps one push action to map and fragment changes. The work is posted to the UI thread, so
     * map calls and fragment transactions run there whichever thread delivered the intent.
     */
    private void handleIntentAction(final Intent intent) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // valueOf throws inside the runnable unless the action names a PushAction
                // constant.
                final PushAction action = PushAction.valueOf(intent.getAction());
                switch (action) {
                    // end_ride and ride_complete have no return, so after dropping the trip they
                    // fall through into the offline/online branch and land on the standby screen.
                    case end_ride:
                    case ride_complete:
                        googleMap.clear();
                        driverMarkers.clear();
                        startMapLocationUpdates();
                        // The trip is dropped both in memory and in the saved booking, so a
                        // restart does not resume it.
                        VeldavelApp.AppState.currentTrip = null;
                        VeldavelApp.AppState.currentBooking.setTripId(null);
                        VeldavelApp.AppState.currentBooking.save();
                    case OFFLINE_MODE:
                    case ONLINE_MODE:
                        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                        setToolbarTitle(true, "Demo Taxi Partner");
                        // A finishing activity only logs the action, and no standby fragment is
                        // committed.
                        if (!isFinishing()) {
                            if (routePolyline != null) {
                                routePolyline.remove();
                                routePolyline = null;
                            }
                            if (routeMarkers != null) {
                                if (routeMarkers.size() > 0) {
                                    for (int i = 0; i < routeMarkers.size(); i++) {
                                        routeMarkers.get(i).remove();
                                    }
                                }
                                routeMarkers.clear();
                                routeMarkers = new ArrayList<>();
                            }
                            googleMap.clear();
                            driverMarkers.clear();
                            startMapLocationUpdates();
                            // driverMode is static and is set before the commit, so the new
                            // fragment can read it once the transaction runs.
                            DriverStandbyFragment driverStandbyFragment = new DriverStandbyFragment();
                            DriverStandbyFragment.driverMode = action;
                            getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, driverStandbyFragment, DriverStandbyFragment.class.getName()).commitAllowingStateLoss();
                            // The flag is true for every action except OFFLINE_MODE. That includes
                            // end_ride and ride_complete, since their fall-through keeps their own
                            // action. For example, ride_complete asks for online mode. The call
                            // follows commitAllowingStateLoss, which only schedules the
                            // transaction, so it lands before the fragment is attached.
                            driverStandbyFragment.setOnlineRequested(!action.equals(PushAction.OFFLINE_MODE));
                            return;
                        }
                        ErrorLog.log(0, getString(R.string.is_finishing), action.value());
                        return;
                    // Ignored while ActiveTripFragment is on screen. Otherwise the offer is shown
                    // only if no trip id is booked, but it is acknowledged even when a trip is
                    // already held.
                    case booking_request:
                        ErrorLog.log(1, getString(R.string.log_got_data) + "2", intent.getExtras().toString());
                        try {
                            if (!ActiveTripFragment.isShowing) {
                                PushMessage pushMessage = (PushMessage) new Gson().fromJson(intent.getStringExtra(getString(R.string.socket_data)), PushMessage.class);
                                TripResponse tripResponse = (TripResponse) new Gson().fromJson(new Gson().toJson(pushMessage.getData()), TripResponse.class);
                                if (VeldavelApp.AppState.currentBooking.getTripId() == null) {
                                    VeldavelApp.AppState.currentBooking.setTripId(tripResponse.getTripId());
                                    VeldavelApp.AppState.currentBooking.save();
                                    ActiveTripFragment activeTripFragment = new ActiveTripFragment();
                                    activeTripFragment.setTrip(tripResponse);
                                    HomeScreen.this.getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left).replace(R.id.fragmentContainer, activeTripFragment, ActiveTripFragment.class.getName()).commitAllowingStateLoss();
                                }
                                VeldavelApp.AppState.retrofitService.acknowledge(tripResponse.getTripId());
                                return;
                            }
                            return;
                        } catch (Exception e) {
                            ErrorLog.log(0, getString(R.string.log_socket_data), e);
                            return;
                        }
                    case prebook_request:
                        if (!ActiveTripFragment.isShowing) {
                            showPrebookRequest(intent);
                            return;
                        }
                        return;
                    case rider_canceled:
                        try {
                            // The push data is the trip id itself, turned into text. A null data
                            // field becomes "null", which matches no booked trip but is still
                            // acknowledged. A missing or unparsable extra throws, and the
                            // exception is only logged.
                            String tripId = String.valueOf((Object) new Gson().fromJson(intent.getStringExtra(getString(R.string.socket_data)), PushMessage.class).getData());
                            if (VeldavelApp.AppState.currentBooking.getTripId() != null && VeldavelApp.AppState.currentBooking.getTripId().equals(tripId)) {
                                showTripCancelled();
                            }
                            VeldavelApp.AppState.retrofitService.acknowledge(tripId);
                            return;
                        } catch (Exception e) {
                            ErrorLog.log(0, action.value(), e);
                            return;
                        }
                    // After OK, the screen goes back to taking requests only when no other trip is
                    // held. Otherwise the cancelled prebook's dialog just closes.
                    case prebook_cancel:
                        PushMessage pushMessage2 = (PushMessage) new Gson().fromJson(intent.getStringExtra(getString(R.string.socket_data)), PushMessage.class);
                        TripResponse tripResponse2 = (TripResponse) new Gson().fromJson(new Gson().toJson(pushMessage2.getData()), TripResponse.class);
                        final boolean otherTripHeld = VeldavelApp.AppState.currentTrip != null && !VeldavelApp.AppState.currentTrip.getTripId().equals(tripResponse2.getTripId());
                        final ConfirmDialog confirmDialog = new ConfirmDialog(HomeScreen.this);
                        confirmDialog.setContent(HomeScreen.this.getString(R.string.resume_trip_alert), HomeScreen.this.getString(R.string.rider_canceled), false);
                        confirmDialog.showWithButtons(HomeScreen.this.getString(R.string.ok), null, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                confirmDialog.dismiss();
                                if (!otherTripHeld) {
                                    resumeRideRequests();
                                }
                            }
                        }, null);
                        return;
                    case NO_INTERNET:
                        showNoInternetAlert();
                        return;
                    // Routes a trip update to whichever fragment matches the current trip's
                    // status. If that fragment is not attached, the screen is rebuilt with
                    // fromPush true. With no current trip, the status lookup throws and the update
                    // is only logged.
                    case TRIP_UPDATE:
                        setToolbarTitle(true, "Demo Taxi Partner");
                        try {
                            PushMessage pushMessage3 = (PushMessage) new Gson().fromJson(intent.getStringExtra(getString(R.string.socket_data)), PushMessage.class);
                            if (VeldavelApp.AppState.currentTrip.getStatus().equals(PushAction.start_ride.value())) {
                                TripStartedFragment startedFragment = (TripStartedFragment) getSupportFragmentManager().findFragmentByTag(TripStartedFragment.class.getName());
                                if (startedFragment == null || !startedFragment.isAdded()) {
                                    // With fromPush set, startTrip and showActiveRide read the
                                    // push from the activity's own intent, not from the intent
                                    // handled here.
                                    startTrip(VeldavelApp.AppState.currentTrip.getTripId(), true);
                                    return;
                                } else {
                                    startedFragment.onTripUpdateMessage(pushMessage3);
                                    return;
                                }
                            }
                            TripAcceptedFragment acceptedFragment = (TripAcceptedFragment) getSupportFragmentManager().findFragmentByTag(TripAcceptedFragment.class.getName());
                            if (acceptedFragment == null || !acceptedFragment.isAdded()) {
                                showActiveRide(VeldavelApp.AppState.currentTrip.getTripId(), true);
                                return;
                            } else {
                                acceptedFragment.onTripUpdateMessage(pushMessage3);
                                return;
                            }
                        } catch (Exception e) {
                            ErrorLog.log(0, getString(R.string.trip_update_failed), e);
                            return;
                        }
                    // Accepted-type actions clear the route and show TripAcceptedFragment. They
                    // use commit, not the state-loss variant.
                    case arrived:
                    case accepted:
                    case ACCEPTED:
                        if (routePolyline != null) {
                            routePolyline.remove();
                            routePolyline = null;
                        }
                        if (routeMarkers != null) {
                            if (routeMarkers.size() > 0) {
                                for (int i = 0; i < routeMarkers.size(); i++) {
                                    routeMarkers.get(i).remove();
                                }
                            }
                            routeMarkers.clear();
                            routeMarkers = new ArrayList<>();
                        }
                        startMapLocationUpdates();
                        HomeScreen.this.setToolbarTitle(true, "Demo Taxi Partner");
                        TripAcceptedFragment tripAcceptedFragment = new TripAcceptedFragment();
                        HomeScreen.this.getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left).replace(R.id.fragmentContainer, tripAcceptedFragment, TripAcceptedFragment.class.getName()).commit();
                        return;
                    case start_ride:
                        if (routePolyline != null) {
                            routePolyline.remove();
                            routePolyline = null;
                        }
                        if (routeMarkers != null) {
                            if (routeMarkers.size() > 0) {
                                for (int i = 0; i < routeMarkers.size(); i++) {
                                    routeMarkers.get(i).remove();
                                }
                            }
                            routeMarkers.clear();
                            routeMarkers = new ArrayList<>();
                        }
                        startMapLocationUpdates();
                        HomeScreen.this.setToolbarTitle(true, "Demo Taxi Partner");
                        // Takes the trip id from currentBooking.activeTripId, not from the push.
                        // fromPush false means no message is replayed into the started fragment.
                        HomeScreen.this.startTrip(VeldavelApp.AppState.currentBooking.activeTripId, false);
                        return;
                    // Every other PushAction, connect for example, is logged as an unknown launch
                    // and logs the driver out.
                    default:
                        ErrorLog.log(0, getString(R.string.unknown_launch), action.value());
                        logout();
                }
            }
        });
    }

    /**
     * Null intents are ignored, so an intent cleared with setIntent(null) is never replayed. While
     * the map is not ready, only the permission and location chain is restarted. onMapReady later
     * handles getIntent(), not the intent passed here.
     */
    private void processIntent(Intent intent) {
        if (intent != null) {
            if (googleMap == null) {
                checkLocationPermission();
            } else {
                handleIntentAction(intent);
            }
        }
    }

    /**
     * Shows a non-cancelable dialog with a single button, so the only way out is the app's
     * settings page. Any earlier dialog is dismissed first, which keeps only one on screen.
     * Setting returnedFromSettings makes onResume check the permission again when the driver comes
     * back.
     */
    private void showLocationPermissionDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setTitle("Permission Required!!!");
        builder.setPositiveButton("Goto Settings", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (alertDialog != null && alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }
                Intent intent = new Intent();
                intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(Uri.fromParts("package", HomeScreen.this.getPackageName(), null));
                HomeScreen.this.startActivity(intent);
                HomeScreen.returnedFromSettings = true;
            }
        });
        if (this.alertDialog != null && this.alertDialog.isShowing()) {
            this.alertDialog.dismiss();
        }
        this.alertDialog = builder.create();
        this.alertDialog.show();
    }

    // Decodes an encoded polyline (as returned by the Directions API) into coordinates.
    private List<LatLng> decodePolyline(String str) {
        // Each value is a run of characters. Subtracting 63 from a character gives five data bits,
        // least significant first, and a chunk of 32 or more means another follows. The low bit of
        // the result is the sign. Values are deltas from the previous point in units of 1e-5
        // degrees. For "AB": 'A' gives 2, a latitude delta of 1. 'B' gives 3, which is odd, so
        // (3>>1)^-1 is -2. The point is (0.00001, -0.00002). An empty string gives an empty list.
        LatLng latLng;
        List<LatLng> arrayList = new ArrayList<>();
        int length = str.length();
        int i = 0;
        // Between points i2 holds the running latitude total and i3 the running longitude total.
        // Inside the longitude loop i2 is reused as the bit accumulator.
        int i2 = 0;
        int i3 = 0;
        while (i < length) {
            int i4;
            int i5 = 0;
            int i6 = 0;
            // Reads the latitude chunks. If the text ends inside a value, charAt throws
            // StringIndexOutOfBoundsException, and drawRoute's catch absorbs it.
            while (true) {
                i4 = i + 1;
                int charAt = str.charAt(i) - 63;
                i5 |= (charAt & 31) << i6;
                i6 += 5;
                if (charAt < 32) {
                    break;
                }
                i = i4;
            }
            // Zigzag decoding: an even raw value is a positive delta of half its size, and an odd
            // one is the bitwise complement of half, so 5 becomes -3.
            int i7 = (i5 & 1) != 0 ? (i5 >> 1) ^ -1 : i5 >> 1;
            // i5 now changes from raw bits to the new latitude total, the previous total in i2
            // plus the delta.
            i5 = i2 + i7;
            i6 = 0;
            i2 = 0;
            // Reads the longitude chunks from the character after the latitude ends. The
            // longitude's bits gather in i2.
            while (true) {
                i = i4 + 1;
                int charAt2 = str.charAt(i4) - 63;
                i2 |= (charAt2 & 31) << i6;
                i6 += 5;
                if (charAt2 < 32) {
                    break;
                }
                i4 = i;
            }
            int i8 = (i2 & 1) != 0 ? (i2 >> 1) ^ -1 : i2 >> 1;
            int i9 = i3 + i8;
            latLng = new LatLng(((double) i5) / 100000.0d, ((double) i9) / 100000.0d);
            arrayList.add(latLng);
            // The latitude total moves back into i2 for the next point, and i3 keeps the longitude
            // total.
            i2 = i5;
            i3 = i9;
        }
        return arrayList;
    }

    /**
     * Any result other than 0 shows the library's error dialog and returns false. That stops
     * checkLocationPermission before location setup.
     */
    private boolean checkPlayServices() {
        int isGooglePlayServicesAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (isGooglePlayServicesAvailable == 0) {
            return true;
        }
        GooglePlayServicesUtil.getErrorDialog(isGooglePlayServicesAvailable, this, 0).show();
        return false;
    }

    /**
     * Without a connected client, this only builds or reconnects it and returns. The settings
     * check runs on a later call that finds the client connected. Status code 6 starts the
     * library's resolution with request code 199, whose answer comes back through
     * onActivityResult. Code 16 shows the GPS dialog, and any other status does nothing.
     */
    private void checkLocationSettings() {
        if (googleApiClient == null || !googleApiClient.isConnected()) {
            buildGoogleApiClient();
        } else {
            PendingResult<LocationSettingsResult> checkLocationSettings = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, new LocationSettingsRequest.Builder().addLocationRequest(locationRequest).setAlwaysShow(true).build());
            checkLocationSettings.setResultCallback(new ResultCallback<LocationSettingsResult>() {
                @Override
                public void onResult(LocationSettingsResult locationSettingsResult) {
                    Status status = locationSettingsResult.getStatus();
                    if (status.getStatusCode() == 6) {
                        try {
                            status.startResolutionForResult(HomeScreen.this, 199);
                        } catch (IntentSender.SendIntentException e) {
                            e.printStackTrace();
                        }
                    } else if (status.getStatusCode() == 16) {
                        showLocationPermissionDialog("Please turn on GPS!");
                    }
                }
            });
        }
    }

    /**
     * The static client is built only once, with connection callbacks, the two Places APIs and
     * LocationServices, and auto-managed by this activity. connect is called every time.
     * onConnected does nothing, so a finished connection does not itself continue the location
     * setup.
     */
    private void buildGoogleApiClient() {
        this.isConnecting = false;
        this.locationRequest = LocationRequest.create();
        this.locationRequest.setPriority(100);
        if (googleApiClient == null) {
            googleApiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(this).addApi(Places.GEO_DATA_API).addApi(Places.PLACE_DETECTION_API).enableAutoManage(this, 0, this).addOnConnectionFailedListener(this).addApi(LocationServices.API).build();
        }
        googleApiClient.connect();
    }

    /**
     * Asks the session manager to check the driver's status with this screen as context. Errors
     * are logged, not shown.
     */
    private void checkActiveTrip() {
        try {
            VeldavelApp.AppState.sessionManager.checkStatus(this);
        } catch (Exception e) {
            ErrorLog.log(2, "check_active", e);
        }
    }

    /**
     * Puts the logo title back, refreshes the session and hides the settings container. The
     * fragment inside that container stays attached.
     */
    private void resetToHome() {
        setToolbarTitle(true, "Demo Taxi Partner");
        VeldavelApp.AppState.sessionManager.refresh();
        this.settingsContainer.setVisibility(8);
    }

    /**
     * Closes the drawer and posts the confirmation dialog to the main looper 200 ms later. Only
     * Yes logs out, and No only closes the dialog.
     */
    private void confirmLogout() {
        try {
            this.drawerLayout.closeDrawer(Gravity.START);
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(HomeScreen.this);
                    builder.setTitle(HomeScreen.this.getString(R.string.confirm_logout));
                    builder.setMessage(HomeScreen.this.getString(R.string.want_to_logout));
                    builder.setPositiveButton(HomeScreen.this.getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            HomeScreen.this.logout();
                        }
                    });
                    builder.setNegativeButton(HomeScreen.this.getString(R.string.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    builder.show();
                }
            }, 200);
        } catch (Exception e) {
            ErrorLog.log(2, getString(R.string.log_logout), e);
        }
    }

    /**
     * The logging-out prompt is posted to the UI thread. Its message is the key onStatusResult
     * uses to dismiss it. The location sent may be null when no fix exists yet, and this activity
     * is passed to the session manager with it.
     */
    private void logout() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new PromptDialog(HomeScreen.this).showMessage(HomeScreen.this.getString(R.string.logging_out), false);
            }
        });
        VeldavelApp.AppState.sessionManager.logout(getLocation(), this);
    }

    /**
     * Needs both location permissions, an enabled GPS provider and a built client. Missing any one
     * of these asks for the permissions again with request code 199, even when only GPS is off.
     * The service is started through both the application and the activity context. It is then
     * bound with BIND_AUTO_CREATE using a new connection each call.
     */
    private void startLocationService() {
        LocationManager locationManager = (LocationManager) getSystemService("location");
        if (ActivityCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") == 0 && ActivityCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == 0 && locationManager.isProviderEnabled("gps") && googleApiClient != null) {
            locationServiceConnection = new LocationServiceConnection(this);
            Intent intent = new Intent(this, LocationService.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getApplicationContext().startService(intent);
            startService(intent);
            // The connection sets the static locationService once bound.
            bindService(intent, locationServiceConnection, Context.BIND_AUTO_CREATE);
            return;
        }
        ActivityCompat.requestPermissions(this, new String[]{"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"}, 199);
    }

    /**
     * Prefers the last fix from startMapLocationUpdates, then the bound service. Returns null when
     * neither has a location yet.
     */
    @Override
    public LatLng getLocation() {
        if (lastKnownLatLng != null) {
            return lastKnownLatLng;
        }
        if (locationService != null) {
            return locationService.getLastLatLng();
        }
        return lastKnownLatLng;
    }

    /**
     * Same answer as getLocation: the last fused fix, else the bound service's, else null.
     */
    @Override
    public LatLng getCurrentLatLng() {
        return getLocation();
    }

    @Override
    public void startLocationUpdates(int padding) {
    }

    /**
     * Forwards to startLocationUpdates, whose body is empty, so the padding value never reaches
     * the map.
     */
    @Override
    public void setMapPadding(int h) {
        startLocationUpdates(h);
    }

    /**
     * Answers at once with the bound service's best location. If the service is not bound yet, or
     * the listener throws, the error is logged and the activity finishes.
     */
    @Override
    public void requestLocationFix(int timeoutSeconds, LocationService.LocationListener locationListener) {
        try {
            locationListener.onLocationUpdate(locationService.getBestLocation());
        } catch (Exception e) {
            ErrorLog.log(0, getString(R.string.current_best_loc), e);
            finish();
        }
    }

    /**
     * Socket pushes take the same path as launch intents, but skip processIntent's map-ready
     * check.
     */
    @Override
    public void onSocketIntent(Intent intent) {
        handleIntentAction(intent);
    }

    @Override
    public void onLocationUpdate(Location location) {
    }

    @Override
    public void onBearingUpdate(Location location, float bearing) {
    }

    @Override
    public void onLocationWithStatus(Location location, float accuracy, LocationUpdate locationUpdate) {
    }

    /**
     * The pickup marker is always drawn. Only with withDrop are the drop marker and the
     * Directions route added. The camera fits the two end points, not the whole polyline.
     */
    @Override
    public void drawRoute(LatLng pickup, LatLng drop, int colorResId, boolean withDrop) {
        // Old route overlays are removed first, so only one pickup/drop pair and one route line
        // exist at a time. startMapLocationUpdates then re-registers the driver's own updates.
        if (routePolyline != null) {
            routePolyline.remove();
            routePolyline = null;
        }
        if (routeMarkers != null) {
            if (routeMarkers.size() > 0) {
                for (int i = 0; i < routeMarkers.size(); i++) {
                    routeMarkers.get(i).remove();
                }
            }
            routeMarkers.clear();
            routeMarkers = new ArrayList<>();
        }
        Log.d("CheckData", "18");
        // Holds the two end points for the camera fit in the response callback. It always gets
        // both, though only the withDrop branch uses it.
        final ArrayList<LatLng> arrayList = new ArrayList<>();
        arrayList.add(pickup);
        arrayList.add(drop);
        startMapLocationUpdates();
        this.routeMarkers.add(googleMap.addMarker(new MarkerOptions().title("Pickup").position(pickup).icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_location_30))));
        if (withDrop) {
            this.routeMarkers.add(googleMap.addMarker(new MarkerOptions().title("Drop").position(drop).icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_drop))));
            // The request asks for a route from pickup to drop, each given as latitude,longitude,
            // in metric units, with the maps key from resources.
            String url = MapsServiceFactory.baseUrl + "maps/api/directions/json?origin=" + pickup.latitude + "," + pickup.longitude + "&destination=" + drop.latitude + "," + drop.longitude + "&units=metric&key=" + getResources().getString(R.string.google_maps_key);
            MapsServiceFactory.createMapsService().getDirections(url).enqueue(new Callback<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    try {
                        // A line drawn since the request was sent is removed before the new one is
                        // added.
                        if (HomeScreen.routePolyline != null) {
                            HomeScreen.routePolyline.remove();
                        }
                        // A null body or a body that is not JSON throws here, and the catch only
                        // prints it, so the two markers stay without a line.
                        JSONArray jSONArray = new JSONObject(response.body().toString()).getJSONArray("routes");
                        // Each entry in routes is drawn and the camera refitted. routePolyline
                        // ends up referring to the last one drawn.
                        for (int i = 0; i < jSONArray.length(); i++) {
                            String string = jSONArray.getJSONObject(i).getJSONObject("overview_polyline").getString("points");
                            HomeScreen.routeOptions = new PolylineOptions();
                            HomeScreen.routeOptions.width(20.0f);
                            HomeScreen.routeOptions.color(HomeScreen.this.getResources().getColor(R.color.dark_blue));
                            HomeScreen.routeOptions.startCap(new SquareCap());
                            HomeScreen.routeOptions.endCap(new SquareCap());
                            HomeScreen.routeOptions.jointType(2);
                            HomeScreen.routeOptions.addAll(HomeScreen.this.decodePolyline(string));
                            HomeScreen.routePolyline = HomeScreen.googleMap.addPolyline(HomeScreen.routeOptions);
                            LatLngBounds.Builder builder = new LatLngBounds.Builder();
                            for (LatLng include : arrayList) {
                                builder.include(include);
                            }
                            // Fits the pickup and drop points with 100 px of padding on every
                            // side.
                            CameraUpdate newLatLngBounds = CameraUpdateFactory.newLatLngBounds(builder.build(), 100);
                            HomeScreen.googleMap.animateCamera(newLatLngBounds);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Call<String> call, Throwable th) {
                    // A failed request is only logged. The markers drawn before the request stay
                    // on the map.
                    Log.d("onFailure", th.toString());
                }
            });
        }
    }

    @Override
    public void showRoute(LatLng start, LatLng end, int colorResId, boolean isLive) {
        // isLive becomes withDrop, so only a live route gets the drop marker and the Directions
        // request.
        drawRoute(start, end, colorResId, isLive);
    }

    @Override
    public void addMarker(MarkerOptions markerOptions) {
        // The marker is not kept in driverMarkers or routeMarkers, so only a googleMap.clear
        // removes it.
        googleMap.addMarker(markerOptions);
    }

    /**
     * Polls every 1000 ms until both the location service and the API client exist, with no limit
     * on retries. The key is the one later passed to removeListener.
     */
    @Override
    public void registerLocationListener(final LocationService.LocationListener locationListener, final String key) {
        if (locationService == null || googleApiClient == null) {
            // The no-argument Handler uses the calling thread's looper, so this must be called
            // from a looper thread such as the UI thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    HomeScreen.this.registerLocationListener(locationListener, key);
                }
            }, 1000);
        } else {
            locationService.addListener(locationListener, key);
        }
    }

    /**
     * Only removes the location listener registered under key. No status value is sent from here.
     */
    @Override
    public void removeLocationListener(String key) {
        if (locationService != null) {
            locationService.removeListener(key);
        }
    }

    @Override
    public void showActiveRide(String tripId, boolean fromPush) {
        // Dismisses every open prompt first, then commits the accepted-trip fragment with a slide
        // from the right.
        PromptDialog.dismissAll();
        final TripAcceptedFragment tripAcceptedFragment = new TripAcceptedFragment();
        getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left).replace(R.id.fragmentContainer, tripAcceptedFragment, TripAcceptedFragment.class.getName()).commit();
        // With fromPush set, the push in the activity intent is handed over 500 ms later, after the
        // new fragment has been attached. The intent is cleared either way.
        if (fromPush && getIntent() != null && getIntent().getExtras() != null) {
            // The message is parsed now, while the intent is still set, and handed over later. The
            // delayed step also clears the intent.
            final PushMessage pushMessage = (PushMessage) new Gson().fromJson(getIntent().getStringExtra(getString(R.string.socket_data)), PushMessage.class);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    tripAcceptedFragment.onTripUpdateMessage(pushMessage);
                    HomeScreen.this.setIntent(null);
                }
            }, 500);
        } else {
            setIntent(null);
        }
        // The settings container is hidden, so the accepted-trip fragment underneath is what
        // shows.
        this.settingsContainer.setVisibility(8);
    }

    @Override
    public void setRequestHandled(boolean z) {
        try {
            if (this.prebookFragment != null) {
                // Removes the prebook fragment with a top-to-bottom animation and hides its
                // container. Unlike onRideBooked, the prebookFragment reference is kept.
                getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.enter_from_top, R.anim.exit_to_bottom).remove(this.prebookFragment).commit();
            }
            findViewById(R.id.prebookContainer).setVisibility(8);
        } catch (Exception e) {
            ErrorLog.log(0, "close_prebook", e);
        }
    }

    /**
     * success reports whether the server logout succeeded. On failure, local state is kept and only a
     * toast and a log entry appear.
     */
    @Override
    public void onStatusResult(boolean success, String message) {
        // Dismisses only the prompt whose text is the logging-out message shown by logout.
        PromptDialog.dismiss(getString(R.string.logging_out));
        if (success) {
            // Runs in this order: the push token is cleared, the booking is dropped, every
            // DriverSession row is deleted, and the session is refreshed.
            VeldavelApp.AppState.retrofitService.clearFcmToken();
            if (VeldavelApp.AppState.currentBooking != null) {
                VeldavelApp.AppState.currentBooking.delete();
                VeldavelApp.AppState.currentBooking.save();
                VeldavelApp.AppState.currentBooking = null;
            }
            SQLite.delete().from(DriverSession.class).execute();
            VeldavelApp.AppState.sessionManager.refresh();
            // If one step here throws, the rest of this block is skipped and the error is logged.
            // The session is still dropped and the activity still finishes. An example is a
            // location connection that was never bound.
            try {
                stopSocket();
                unbindService(locationServiceConnection);
                googleMap.clear();
                googleMapAlt.clear();
                locationService = null;
                googleMap = null;
            } catch (Exception e) {
                ErrorLog.log(2, getString(R.string.log_stop_location_service), e);
            }
            // With no session manager left, a new HomeScreen started without a booking finishes at
            // once in onCreate.
            VeldavelApp.AppState.sessionManager = null;
            isForeground = false;
            finish();
            overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
            return;
        }
        ErrorLog.log(0, getString(R.string.logout_failed), message);
        Toast.makeText(this, getString(R.string.logout_failed) + message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onStatusResult(boolean success, boolean status, Object result) {
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        DriverStandbyFragment fragment;
        int id = menuItem.getItemId();
        // Every menu item, Logout and Payments included, first clears the route, every map marker
        // and the driver marker cache. It then restarts the driver's location updates.
        if (routePolyline != null) {
            routePolyline.remove();
            routePolyline = null;
        }
        if (routeMarkers != null) {
            if (routeMarkers.size() > 0) {
                for (int i = 0; i < routeMarkers.size(); i++) {
                    routeMarkers.get(i).remove();
                }
            }
            routeMarkers.clear();
            routeMarkers = new ArrayList<>();
        }
        googleMap.clear();
        this.driverMarkers.clear();
        startMapLocationUpdates();
        // The standby fragment, if attached, is removed before a menu screen fills
        // settingsContainer. Home and Logout leave it in place.
        fragment = (DriverStandbyFragment) getSupportFragmentManager().findFragmentByTag(DriverStandbyFragment.class.getName());
        switch (id) {
            case R.id.help:
                isSettingsScreen = true;
                this.hasSettingsFragment = true;
                toolbarTitle.setText(getString(R.string.help_title));
                if (fragment != null) {
                    getSupportFragmentManager().beginTransaction().remove(fragment).commit();
                }
                HelpFragment helpFragment = new HelpFragment();
                getSupportFragmentManager().beginTransaction().replace(R.id.settingsContainer, helpFragment, HelpFragment.class.getName()).setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right).commit();
                this.settingsContainer.setVisibility(0);
                break;
            case R.id.home:
                isSettingsScreen = false;
                this.hasSettingsFragment = false;
                resetToHome();
                break;
            case R.id.logout:
                isSettingsScreen = false;
                confirmLogout();
                break;
            case R.id.myrides:
                isSettingsScreen = true;
                this.hasSettingsFragment = true;
                toolbarTitle.setText("Ride History");
                if (fragment != null) {
                    getSupportFragmentManager().beginTransaction().remove(fragment).commit();
                }
                HistoryTabs fragment2 = new HistoryTabs();
                getSupportFragmentManager().beginTransaction().replace(R.id.settingsContainer, fragment2, HistoryTabs.class.getName()).setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right).commit();
                this.settingsContainer.setVisibility(0);
                break;
            case R.id.payments:
                // Without a wallet the screen state flags are left unchanged and only an alert is
                // shown. Its OK button dismisses the stored paymentDialog.
                if (!VeldavelApp.AppState.currentBooking.isWalletEnabled()) {
                    AlertDialog.Builder builder;
                    LinearLayout linearLayout;
                    final ImageView imageView;
                    builder = new AlertDialog.Builder(this);
                    builder.setCancelable(false);
                    linearLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.common_alert, null);
                    ((TextView) linearLayout.findViewById(R.id.msg)).setText("Your account has not configured with Wallet!\n Please contact support for more details.");
                    ((TextView) linearLayout.findViewById(R.id.title)).setText("Alert");
                    imageView = (ImageView) linearLayout.findViewById(R.id.alert_icon);
                    imageView.setImageResource(R.drawable.stop);
                    linearLayout.findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            paymentDialog.dismiss();
                        }
                    });
                    builder.setView((View) linearLayout);
                    paymentDialog = builder.show();
                    break;
                }
                isSettingsScreen = true;
                this.hasSettingsFragment = true;
                // Payments opens a separate activity, yet both settings flags are set, so a later
                // back press on this screen calls resetToHome.
                startActivity(new Intent(this, PaymentsActivity.class));
                break;
            case R.id.profile:
                isSettingsScreen = true;
                this.hasSettingsFragment = true;
                if (fragment != null) {
                    getSupportFragmentManager().beginTransaction().remove(fragment).commit();
                }
                toolbarTitle.setText(getString(R.string.profile));
                // showProfile commits ProfileFragment into settingsContainer and reloads the
                // drawer picture, then the container is shown.
                showProfile();
                this.settingsContainer.setVisibility(0);
                break;
            case R.id.upcomingRides:
                isSettingsScreen = true;
                this.hasSettingsFragment = true;
                toolbarTitle.setText("Upcoming Rides");
                if (fragment != null) {
                    getSupportFragmentManager().beginTransaction().remove(fragment).commit();
                }
                UpcomingRidesFragment upcomingRidesFragment = new UpcomingRidesFragment();
                getSupportFragmentManager().beginTransaction().replace(R.id.settingsContainer, upcomingRidesFragment, UpcomingRidesFragment.class.getName()).setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right).commit();
                this.settingsContainer.setVisibility(0);
                break;
            default:
                break;
        }
        // The drawer is fetched again before closing.
        this.drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        this.drawerLayout.closeDrawer(Gravity.START);
        return true;
    }

    /**
     * Entry to the location chain. It needs both permissions and Play Services, and then calls
     * initLocationUpdates. Missing permissions are requested with code 199, answered in
     * onRequestPermissionsResult. startMapLocationUpdates returns here only when permission is
     * missing or GPS is off. This path then ends in a permission request or checkLocationSettings
     * rather than calling it again.
     */
    public void checkLocationPermission() {
        if (ActivityCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
            if (checkPlayServices()) {
                initLocationUpdates();
            }
            return;
        }
        ActivityCompat.requestPermissions(this, new String[]{"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"}, 199);
    }

    @Override
    public void showBill(String tripId) {
        try {
            setToolbarTitle(false, "Ride Bill");
            BillFragment billFragment = new BillFragment();
            getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left).replace(R.id.fragmentContainer, billFragment, BillFragment.class.getName()).commit();
        } catch (Exception e) {
            ErrorLog.log(0, getString(R.string.show_bill_failed), e);
            Toast.makeText(this, getString(R.string.show_bill_failed), 0).show();
        }
    }

    @Override
    public void onTripCompleted(String tripId) {
        // A completed trip goes straight to the bill screen for the same trip id.
        showBill(tripId);
    }

    /**
     * The support dialog already shows the trip id and position for the driver to quote, and the
     * bill dialog stays open under it, so there is nothing to open here.
     */
    @Override
    public void contactSupport() {
    }

    @Override
    public void startTrip(String tripId, boolean fromPush) {
        startMapLocationUpdates();
        // Changes the drawer lock mode. resumeRideRequests and the offline/online branch set it
        // back to unlocked.
        this.drawerLayout.setDrawerLockMode(1);
        // The accepted-trip screen's listener is dropped, as that screen is being replaced.
        removeLocationListener(TripAcceptedFragment.class.getName());
        // A known fix triggers a second registration. Each call replaces the earlier request, so
        // only one stays active.
        if (LocationService.lastLocation != null) {
            startMapLocationUpdates();
        }
        Toast.makeText(this, getString(R.string.starting_trip), 0).show();
        TripStartedFragment tripStartedFragment = new TripStartedFragment();
        getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left).replace(R.id.fragmentContainer, tripStartedFragment, TripStartedFragment.class.getName()).commit();
        // With fromPush set, the push from the activity intent goes straight to the new fragment.
        // The intent is then cleared so it is not replayed.
        if (fromPush && getIntent() != null && getIntent().getExtras() != null) {
            // Unlike showActiveRide, the message is handed over at once, before the committed
            // transaction has run.
            tripStartedFragment.onTripUpdateMessage((PushMessage) new Gson().fromJson(getIntent().getStringExtra(getString(R.string.socket_data)), PushMessage.class));
        }
        setIntent(null);
    }

    @Override
    public void setRideStatus(String tripId, boolean status) {
        // The status flag becomes fromPush, so true replays the push held in the activity intent.
        startTrip(tripId, status);
    }

    /**
     * showLogo true shows the logo drawable in place of the title text. showLogo false shows title
     * as sans-serif text. Both write the same span to the action bar and to toolbarTitle.
     */
    public void setToolbarTitle(boolean showLogo, String title) {
        SpannableString spannableString;
        // The action bar's own title is turned off, so the span is shown through its title and
        // also through the toolbarTitle view.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
        if (showLogo) {
            spannableString = new SpannableString(title);
            TypedValue typedValue = new TypedValue();
            // The theme attribute gives a dimension. iconHeight is that dimension divided by 1.5,
            // and iconWidth is four times that: 96 px gives 64 by 256. If the attribute does not
            // resolve, the earlier sizes stay, and these are 0 on the first call.
            if (getTheme().resolveAttribute(16843499, typedValue, true)) {
                this.iconHeight = (int) (((double) TypedValue.complexToDimensionPixelSize(typedValue.data, getResources().getDisplayMetrics())) / 1.5d);
                this.iconWidth = this.iconHeight * 4;
            }
            Drawable drawable = getResources().getDrawable(R.drawable.meritmenu_512);
            drawable.setBounds(0, 8, this.iconWidth, this.iconHeight);
            // The ImageSpan covers the whole title, so the logo is drawn in place of the text.
            spannableString.setSpan(new ImageSpan(drawable, 1), 0, spannableString.length(), 33);
        } else {
            spannableString = new SpannableString(title);
            spannableString.setSpan(new TypefaceSpan("sans-serif"), 0, spannableString.length(), 33);
        }
        getSupportActionBar().setTitle(spannableString);
        this.toolbar.setNavigationIcon(R.mipmap.menu);
        toolbarTitle.setText(spannableString);
    }

    @Override
    public void onStatusError(String message) {
        // Shows a non-cancelable deactivation alert whatever message is passed, with a
        // notification sound.
        this.drawerLayout.closeDrawer(Gravity.START);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.common_alert, null);
        ((TextView) linearLayout.findViewById(R.id.msg)).setText("Your account is deactivated!\n Please contact support for more details.");
        ((TextView) linearLayout.findViewById(R.id.title)).setText("App Administrator");
        ImageView imageView = (ImageView) linearLayout.findViewById(R.id.alert_icon);
        imageView.setImageResource(R.drawable.stop);
        // OK and the 30-second timer both log out. OK also calls shutdownNow, which drops the
        // pending timer task so logout does not run twice.
        final ScheduledExecutorService newSingleThreadScheduledExecutor = Executors.newSingleThreadScheduledExecutor();
        linearLayout.findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deactivatedDialog.dismiss();
                logout();
                newSingleThreadScheduledExecutor.shutdownNow();
            }
        });
        builder.setView((View) linearLayout);
        deactivatedDialog = builder.show();
        // Logs the driver out automatically if the alert is not acknowledged within 30 seconds.
        newSingleThreadScheduledExecutor.schedule(new Runnable() {
            @Override
            public void run() {
                if (deactivatedDialog != null && deactivatedDialog.isShowing()) {
                    deactivatedDialog.dismiss();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        logout();
                    }
                });
                newSingleThreadScheduledExecutor.shutdownNow();
            }
        }, 30, TimeUnit.SECONDS);
        RingtonePlayer.playNotification(this);
    }

    /**
     * Returns false on every path. With GPS on and a connected client, it starts the location
     * service and the map updates. With GPS on but no connected client, it only builds and
     * connects the client. With GPS off, it goes to the location settings check.
     */
    public boolean initLocationUpdates() {
        if (((LocationManager) getSystemService("location")).isProviderEnabled("gps")) {
            if (googleApiClient == null || !googleApiClient.isConnected()) {
                buildGoogleApiClient();
            } else {
                startLocationService();
                startMapLocationUpdates();
            }
            return false;
        }
        checkLocationSettings();
        return false;
    }

    /**
     * Registers the map's fused location request, in place of the one an earlier call registered.
     * It asks for updates every 5 s and only after a move of at least 5 m, at high accuracy.
     * Without either permission or with GPS off, it goes back to the permission check.
     */
    public void startMapLocationUpdates() {
        LocationManager locationManager = (LocationManager) getSystemService("location");
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setInterval(5000L);
        locationRequest.setFastestInterval(5000L);
        locationRequest.setSmallestDisplacement(5.0f);
        locationRequest.setPriority(100);
        FusedLocationProviderClient fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);
        if ((ActivityCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) && locationManager.isProviderEnabled("gps")) {
            if (mapLocationCallback != null) {
                fusedLocationProviderClient.removeLocationUpdates(mapLocationCallback);
            }
            // The earlier callback is removed before the new one is stored, so repeated calls keep
            // one active request. A null looper delivers results on the calling thread's looper.
            fusedLocationProviderClient.requestLocationUpdates(locationRequest, mapLocationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    if (HomeScreen.isForeground) {
                        Location lastLocation = locationResult.getLastLocation();
                        // Each foreground fix is stored for LocationService and sent to the server
                        // with the service's current status. This happens before any map work, so
                        // a map error cannot stop the upload.
                        LocationService.lastLocation = lastLocation;
                        VeldavelApp.AppState.retrofitService.sendLocationUpdate(lastLocation.getLatitude(), lastLocation.getLongitude(), LocationService.status);
                        currentLatLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
                        lastKnownLatLng = currentLatLng;
                        if (!hasInitialLocation) {
                            previousLocation = lastLocation;
                            hasInitialLocation = true;
                        }
                        previousLocation.bearingTo(lastLocation);
                        // The driver's marker is moved in place once it exists, and created on the
                        // first fix or after a clear emptied driverMarkers.
                        if (driverMarkers.containsKey(driverMarkerKey)) {
                            driverMarkers.get(driverMarkerKey).setPosition(currentLatLng);
                        } else {
                            driverMarkers.put(driverMarkerKey, googleMap.addMarker(new MarkerOptions().title(driverMarkerKey).position(currentLatLng).icon(BitmapDescriptorFactory.fromResource(R.mipmap.driver_location1))));
                        }
                        // The bounds cover only the driver's marker. The camera centres on it with
                        // padding of 40% of the smaller screen side: a 1080 by 1920 screen gives
                        // 432 px.
                        LatLngBounds.Builder builder = new LatLngBounds.Builder();
                        for (Marker position : driverMarkers.values()) {
                            builder.include(position.getPosition());
                        }
                        int width = getResources().getDisplayMetrics().widthPixels;
                        int height = getResources().getDisplayMetrics().heightPixels;
                        googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), width, height, (int) (Math.min(width, height) * 0.4d)));
                        // This fix becomes the start point for the next callback's bearing.
                        previousLocation = lastLocation;
                    }
                }
            }, null);
            return;
        }
        checkLocationPermission();
    }

    /**
     * When a trip is held and tripId is null, only a failure dialog is shown. In every other case
     * the trip is fetched by tripId and the screen follows its status.
     */
    @Override
    public void openTrip(final String tripId) {
        final ConfirmDialog confirmDialog = new ConfirmDialog(this);
        if (VeldavelApp.AppState.currentTrip != null && tripId == null && !VeldavelApp.AppState.currentTrip.getTripId().equals(tripId)) {
            PromptDialog.dismissAll();
            confirmDialog.setContent(getString(R.string.resume_trip_alert), getString(R.string.resume_failed_), false);
            confirmDialog.showWithButtons(getString(R.string.ok), null, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    confirmDialog.dismiss();
                }
            }, null);
        } else {
            VeldavelApp.AppState.retrofitService.apiService.getTrip(tripId).enqueue(new Callback<PushMessage>() {
                @Override
                public void onResponse(Call<PushMessage> call, Response<PushMessage> response) {
                    if (response.isSuccessful()) {
                        try {
                            PushMessage pushMessage = (PushMessage) response.body();
                            // The untyped data is turned back into JSON and read as a
                            // TripResponse. A status that is not a PushAction name makes valueOf
                            // throw. That is only logged, and no dialog appears.
                            TripResponse tripResponse = (TripResponse) new Gson().fromJson(new Gson().toJson(pushMessage.getData()), TripResponse.class);
                            switch (PushAction.valueOf(tripResponse.getStatus())) {
                                case start_ride:
                                    // A started trip is stored as the booking's current trip along
                                    // with its details, and then the started-trip screen opens.
                                    VeldavelApp.AppState.currentBooking.setCurrentTrip(tripResponse);
                                    VeldavelApp.AppState.currentBooking.setTripId(tripId);
                                    VeldavelApp.AppState.currentBooking.save();
                                    VeldavelApp.AppState.currentTrip = tripResponse;
                                    VeldavelApp.AppState.currentTrip.getDetails().save();
                                    VeldavelApp.AppState.currentTrip.save();
                                    startTrip(tripId, false);
                                    return;
                                case arrived:
                                case accepted:
                                case ACCEPTED:
                                case processing:
                                case scheduled:
                                    // Every pre-start status saves the pickup, drop and details
                                    // rows separately. The details get the trip id, and the
                                    // booking is saved last before the accepted screen opens.
                                    VeldavelApp.AppState.currentBooking.setCurrentTrip(tripResponse);
                                    VeldavelApp.AppState.currentBooking.setTripId(tripId);
                                    VeldavelApp.AppState.currentTrip = tripResponse;
                                    VeldavelApp.AppState.currentTrip.getPickup().save();
                                    VeldavelApp.AppState.currentTrip.getDrop().save();
                                    VeldavelApp.AppState.currentTrip.getDetails().setTripId(tripId);
                                    VeldavelApp.AppState.currentTrip.getDetails().save();
                                    VeldavelApp.AppState.currentTrip.save();
                                    VeldavelApp.AppState.currentBooking.save();
                                    showActiveRide(tripId, false);
                                    return;
                                // A cancelled trip shows the rider-cancelled alert, and OK returns
                                // the screen to taking requests.
                                case rider_canceled:
                                    confirmDialog.setContent(HomeScreen.this.getString(R.string.resume_trip_alert), HomeScreen.this.getString(R.string.rider_canceled), false);
                                    confirmDialog.showWithButtons(HomeScreen.this.getString(R.string.ok), null, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            confirmDialog.dismiss();
                                            HomeScreen.this.resumeRideRequests();
                                        }
                                    }, null);
                                    break;
                                default:
                                    // Any other status is shown after the resume-failed text, and
                                    // OK returns the screen to taking requests.
                                    confirmDialog.setContent(HomeScreen.this.getString(R.string.resume_trip_alert), HomeScreen.this.getString(R.string.resume_failed) + PushAction.valueOf(tripResponse.getStatus()).value(), false);
                                    confirmDialog.showWithButtons(HomeScreen.this.getString(R.string.ok), null, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            confirmDialog.dismiss();
                                            HomeScreen.this.resumeRideRequests();
                                        }
                                    }, null);
                                    break;
                            }
                            return;
                        } catch (Exception e) {
                            ErrorLog.log(0, "fetch_trip", e);
                            return;
                        }
                    }
                    // Reached only for an unsuccessful HTTP response. A network failure goes to
                    // onFailure instead.
                    confirmDialog.setContent(HomeScreen.this.getString(R.string.resume_trip_alert), HomeScreen.this.getString(R.string.resume_trip_failed), false);
                    confirmDialog.showWithButtons(HomeScreen.this.getString(R.string.ok), null, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            confirmDialog.dismiss();
                            HomeScreen.this.resumeRideRequests();
                        }
                    }, null);
                }

                @Override
                public void onFailure(Call<PushMessage> call, Throwable th) {
                    ErrorLog.log(0, getString(R.string.log_prebook), new Exception(th));
                    final ConfirmDialog confirmDialog = new ConfirmDialog(HomeScreen.this);
                    confirmDialog.setContent(HomeScreen.this.getString(R.string.resume_trip_alert), HomeScreen.this.getString(R.string.resume_trip_failed), false);
                    confirmDialog.showWithButtons(HomeScreen.this.getString(R.string.ok), null, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            confirmDialog.dismiss();
                            HomeScreen.this.resumeRideRequests();
                        }
                    }, null);
                }
            });
        }
    }

    @Override
    public void showTripCancelled() {
        // Clears the route and every marker, then shows the cancel alert. resumeRideRequests runs
        // right away, not when the driver presses OK.
        if (routePolyline != null) {
            routePolyline.remove();
            routePolyline = null;
        }
        if (routeMarkers != null) {
            if (routeMarkers.size() > 0) {
                for (int i = 0; i < routeMarkers.size(); i++) {
                    routeMarkers.get(i).remove();
                }
            }
            routeMarkers.clear();
            routeMarkers = new ArrayList<>();
        }
        googleMap.clear();
        this.driverMarkers.clear();
        startMapLocationUpdates();
        tripAlertDialog = new ConfirmDialog(this);
        tripAlertDialog.setContent(getString(R.string.trip_alert), getString(R.string.rider_canceled), false);
        tripAlertDialog.showWithButtons(getString(R.string.ok), null, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (tripAlertDialog != null) {
                    tripAlertDialog.dismiss();
                }
            }
        }, null);
        resumeRideRequests();
    }

    @Override
    public void onRiderCancelled() {
        // A rider cancellation from a fragment takes the same path as the rider_canceled push.
        showTripCancelled();
    }

    @Override
    public void startSocket() {
        // Each call binds a new connection through the application context, so the binding does
        // not end with this activity, and records it for stopSocket. On connect, the service's
        // listener and AppState's pushListener point at this screen again, and a JSON message
        // whose action is connect is sent.
        try {
            this.socketServiceIntent = new Intent(this, SocketConnectionService.class);
            this.socketServiceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ServiceConnection socketConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                    SocketConnectionService.SocketBinder socketBinder = (SocketConnectionService.SocketBinder) iBinder;
                    SocketConnectionService.listener = HomeScreen.this;
                    VeldavelApp.AppState.pushListener = HomeScreen.this;
                    ErrorLog.log(1, "socket", "connected");
                    try {
                        JSONObject jSONObject = new JSONObject();
                        jSONObject.put("action", PushAction.connect.value());
                        socketBinder.getService(HomeScreen.this).send(jSONObject.toString());
                    } catch (Exception e) {
                        ErrorLog.log(0, PushAction.connect.value(), e);
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName componentName) {
                }
            };
            getApplicationContext().bindService(this.socketServiceIntent, socketConnection, Context.BIND_AUTO_CREATE);
            socketConnections.add(socketConnection);
        } catch (Exception e) {
            ErrorLog.log(0, getString(R.string.socket_start), e);
        }
    }

    @Override
    public void stopSocket() {
        // Unbinds through the application context, the same one startSocket bound with. Clearing
        // the list means a second call only repeats stopService.
        if (this.socketServiceIntent != null) {
            stopService(this.socketServiceIntent);
            for (ServiceConnection connection : socketConnections) {
                getApplicationContext().unbindService(connection);
            }
            socketConnections.clear();
        }
    }

    @Override
    public void showProfile() {
        // Commits ProfileFragment for the current booking into settingsContainer. The caller makes
        // the container visible.
        ProfileFragment newInstance = ProfileFragment.newInstance(VeldavelApp.AppState.currentBooking);
        getSupportFragmentManager().beginTransaction().replace(R.id.settingsContainer, newInstance, ProfileFragment.class.getName()).setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right).commit();
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The current picture URL is cached on the booking and saved before the drawer
                    // picture is reloaded.
                    VeldavelApp.AppState.currentBooking.setCachedPicUrl(VeldavelApp.AppState.currentBooking.getProfilePicUrl());
                    VeldavelApp.AppState.currentBooking.save();
                    // Returning false from both listener methods lets Glide go on to the target. A
                    // failed load first puts the default picture in the drawer. The target's
                    // setResource draws a successful load as a circle.
                    Glide.with(HomeScreen.this).load(VeldavelApp.AppState.currentBooking.getProfilePicUrl()).asBitmap().centerCrop().listener(new RequestListener<String, Bitmap>() {
                        @Override
                        public boolean onResourceReady(Bitmap bitmap, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onException(Exception exception, String model, Target<Bitmap> target, boolean isFirstResource) {
                            profilePicView.setImageDrawable(ContextCompat.getDrawable(HomeScreen.this, R.drawable.profile_pic));
                            return false;
                        }
                    }).into(new BitmapImageViewTarget(profilePicView) {
                        @Override
                        protected void setResource(Bitmap bitmap) {
                            RoundedBitmapDrawable create = RoundedBitmapDrawableFactory.create(HomeScreen.this.getApplicationContext().getResources(), bitmap);
                            create.setCircular(true);
                            profilePicView.setImageDrawable(create);
                        }
                    });
                }
            });
        } catch (Exception e) {
            ErrorLog.log(0, "menu_pic", e);
        }
    }

    @Override
    public void onIdle() {
    }

    /**
     * Replaces any earlier no-internet dialog and plays a notification sound. Its OK closes it
     * when the network is back. Otherwise OK shows a toast and opens system settings with request
     * code 14, and onActivityResult shows this dialog again if the device is still offline.
     */
    public void showNoInternetDialog() {
        try {
            if (!(noInternetDialog == null || noInternetDialog.get() == null)) {
                if (noInternetDialog.get().isShowing()) {
                    noInternetDialog.get().dismiss();
                }
            }
            if (!(noInternetDialog == null || noInternetDialog.get() == null)) {
                noInternetDialog = null;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.no_internet_title));
            builder.setMessage(getString(R.string.no_internet_msg));
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (HomeScreen.isNetworkAvailable(HomeScreen.this)) {
                        dialogInterface.dismiss();
                        return;
                    }
                    HomeScreen.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(HomeScreen.this.getApplicationContext(), HomeScreen.this.getString(R.string.enable_net), 0).show();
                        }
                    });
                    startActivityForResult(new Intent("android.settings.SETTINGS"), 14);
                }
            });
            builder.setCancelable(false);
            noInternetDialog = new WeakReference<>(builder.show());
            RingtonePlayer.playNotification(this);
        } catch (Exception e) {
            ErrorLog.log(2, "internet", e);
        }
    }

    /**
     * Same dialog and OK handling as showNoInternetDialog, but without the sound. The NO_INTERNET
     * push uses this one.
     */
    public void showNoInternetAlert() {
        try {
            if (noInternetDialog != null && noInternetDialog.get() != null && noInternetDialog.get().isShowing()) {
                noInternetDialog.get().dismiss();
            }
            if (!(noInternetDialog == null || noInternetDialog.get() == null)) {
                noInternetDialog = null;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.no_internet_title));
            builder.setMessage(getString(R.string.no_internet_msg));
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (HomeScreen.isNetworkAvailable(HomeScreen.this)) {
                        dialogInterface.dismiss();
                        return;
                    }
                    HomeScreen.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(HomeScreen.this.getApplicationContext(), HomeScreen.this.getString(R.string.enable_net), 0).show();
                        }
                    });
                    startActivityForResult(new Intent("android.settings.SETTINGS"), 14);
                }
            });
            builder.setCancelable(false);
            noInternetDialog = new WeakReference<>(builder.show());
        } catch (Exception e) {
            ErrorLog.log(2, "internet", e);
        }
    }

    /**
     * Drops the prebook fragment and its reference and clears the push's intent, then refreshes the session.
     */
    @Override
    public void onRideBooked() {
        if (this.prebookFragment != null) {
            getSupportFragmentManager().beginTransaction().remove(this.prebookFragment).commit();
            this.prebookFragment = null;
        }
        if (MainActivity.instance != null) {
            MainActivity.instance.setIntent(null);
        }
        VeldavelApp.AppState.sessionManager.refresh();
    }

    @Override
    public void resumeRideRequests() {
        // Returns the screen to taking requests: unlocks the drawer, clears the route, markers and
        // map, and restarts the driver's location updates.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        Log.d("CheckData", "12");
        if (routePolyline != null) {
            Log.d("CheckData", "13");
            routePolyline.remove();
            routePolyline = null;
        }
        if (routeMarkers != null) {
            if (routeMarkers.size() > 0) {
                for (int i = 0; i < routeMarkers.size(); i++) {
                    routeMarkers.get(i).remove();
                }
            }
            Log.d("CheckData", "14");
            routeMarkers.clear();
            routeMarkers = new ArrayList<>();
        }
        Log.d("CheckData", "15");
        googleMap.clear();
        googleMapAlt.clear();
        this.driverMarkers.clear();
        startMapLocationUpdates();
        try {
            // The held trip's row is deleted and the booking's trip fields are cleared and saved.
            // A failure is logged, and the reset carries on.
            if (VeldavelApp.AppState.currentTrip != null) {
                Log.d("CheckData", "16");
                VeldavelApp.AppState.currentTrip.delete();
                VeldavelApp.AppState.currentTrip = null;
            }
            VeldavelApp.AppState.currentBooking.setCurrentTrip((TripResponse) null);
            VeldavelApp.AppState.currentBooking.setTripId(null);
            VeldavelApp.AppState.currentBooking.save();
        } catch (Exception e) {
            ErrorLog.log(0, getString(R.string.log_on_trip_failed), e);
        }
        // Both activities' intents are cleared, so onRestart does not replay the push that led to
        // this trip.
        if (MainActivity.instance != null) {
            MainActivity.instance.setIntent(null);
        }
        setIntent(null);
        // The accepted-trip fragment, if still attached, is removed before the session is
        // refreshed.
        TripAcceptedFragment fragment = (TripAcceptedFragment) getSupportFragmentManager().findFragmentByTag(TripAcceptedFragment.class.getName());
        if (fragment != null) {
            Log.d("CheckData", "16.1");
            getSupportFragmentManager().beginTransaction().remove(fragment).commit();
        }
        Log.d("CheckData", "17");
        VeldavelApp.AppState.sessionManager.refresh();
    }

    @Override
    public void startTrackingService() {
        startService(new Intent(this, TrackingService.class));
    }

    @Override
    public void stopTrackingService() {
        // Only stops the tracking service when ActivityManager lists it as running.
        if (isServiceRunning(TrackingService.class)) {
            stopService(new Intent(this, TrackingService.class));
        }
    }

    /**
     * Request 14 comes back from the settings screen opened by the no-internet dialog and shows it
     * again while still offline. Request 17 only shows a toast. Request 106 carries a picked image
     * for the profile. Request 199 is the location settings resolution from checkLocationSettings.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        int messageId;
        switch (requestCode) {
            case 14:
                if (!isNetworkAvailable(this)) {
                    showNoInternetDialog();
                    return;
                }
                return;
            case 17:
                messageId = R.string.stopping_navigation;
                break;
            case 106:
                // A cancelled pick does nothing.
                if (resultCode == RESULT_OK) {
                    // The picked image's Uri goes to ProfileFragment. Without that fragment, the
                    // null-profile toast is shown instead.
                    Uri data = intent.getData();
                    Log.d("FileUpload", "File Uri: " + data.toString());
                    if (this.settingsContainer != null) {
                        this.settingsContainer.setVisibility(8);
                    }
                    ProfileFragment profileFragment = (ProfileFragment) getSupportFragmentManager().findFragmentByTag(ProfileFragment.class.getName());
                    if (profileFragment != null) {
                        profileFragment.setProfileImage(data);
                        return;
                    } else {
                        messageId = R.string.null_profile;
                        break;
                    }
                }
                return;
            case 199:
                // A refused location settings change shows the permission dialog. An accepted one
                // restarts the location chain.
                if (resultCode != RESULT_OK) {
                    showLocationPermissionDialog("Application needs to access your Location. Please provide permission to access Location.");
                    return;
                } else {
                    checkLocationPermission();
                    return;
                }
            default:
                return;
        }
        // Reached only by request 17, and by request 106 when no ProfileFragment is found.
        Toast.makeText(this, getString(messageId), Toast.LENGTH_SHORT).show();
    }

    /**
     * Never calls the superclass, so back never leaves this activity. It closes an open drawer and
     * returns from a menu screen to home.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        }
        if (isSettingsScreen && this.hasSettingsFragment) {
            resetToHome();
        }
    }

    /**
     * Does no work. Location setup continues only when checkLocationPermission or
     * initLocationUpdates runs again and finds the client connected.
     */
    @Override
    public void onConnected(Bundle bundle) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Without a loaded booking, nothing is set up and no layout is set. The session manager is
        // asked to refresh, or, if there is none, the activity finishes.
        if (VeldavelApp.AppState.currentBooking == null) {
            if (VeldavelApp.AppState.sessionManager != null) {
                VeldavelApp.AppState.sessionManager.refresh();
            } else {
                finish();
            }
            return;
        }
        setContentView(R.layout.activity_home_screen);
        this.analytics = FirebaseAnalytics.getInstance(this);
        // Marks the screen foreground before location starts, as the fused callback drops fixes
        // while the flag is false.
        isForeground = true;
        this.toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        toolbarTitle.setText("Demo Taxi");
        setSupportActionBar(this.toolbar);
        this.drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, this.drawerLayout, this.toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        this.drawerLayout.setDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        this.profileProgress = (ProgressBar) navigationView.getHeaderView(0).findViewById(R.id.imgProgress);
        try {
            profilePicView = (ImageView) navigationView.getHeaderView(0).findViewById(R.id.profilePic);
            // The drawer picture is loaded from the booking's URL and drawn as a circle. The
            // progress spinner is hidden whether the load succeeds or fails.
            Glide.with(getApplication()).load(VeldavelApp.AppState.currentBooking.getProfilePicUrl()).asBitmap().centerCrop().listener(new RequestListener<String, Bitmap>() {
                @Override
                public boolean onResourceReady(Bitmap bitmap, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                    if (HomeScreen.this.profileProgress != null) {
                        HomeScreen.this.profileProgress.setVisibility(8);
                    }
                    return false;
                }

                @Override
                public boolean onException(Exception exception, String model, Target<Bitmap> target, boolean isFirstResource) {
                    HomeScreen.profilePicView.setImageDrawable(ContextCompat.getDrawable(HomeScreen.this, R.drawable.profile_pic));
                    if (HomeScreen.this.profileProgress != null) {
                        HomeScreen.this.profileProgress.setVisibility(8);
                    }
                    return false;
                }
            }).into(new BitmapImageViewTarget(profilePicView) {
                @Override
                protected void setResource(Bitmap bitmap) {
                    RoundedBitmapDrawable create = RoundedBitmapDrawableFactory.create(HomeScreen.this.getApplication().getResources(), bitmap);
                    create.setCircular(true);
                    profilePicView.setImageDrawable(create);
                }
            });
        } catch (Exception e) {
            ErrorLog.log(2, getString(R.string.null_profile), e);
            if (profilePicView != null) {
                profilePicView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.profile_pic));
                if (this.profileProgress != null) {
                    this.profileProgress.setVisibility(8);
                }
            }
        }
        try {
            userNameView = (TextView) navigationView.getHeaderView(0).findViewById(R.id.userName);
            userNameView.setText(VeldavelApp.AppState.currentBooking.getName());
            mobileView = (TextView) navigationView.getHeaderView(0).findViewById(R.id.mobile);
            mobileView.setText(VeldavelApp.AppState.currentBooking.getMobile());
            this.ratingContainer = (LinearLayout) navigationView.getHeaderView(0).findViewById(R.id.ratingContainer);
            if (this.ratingContainer.getChildCount() > 0) {
                this.ratingContainer.removeAllViews();
            }
            // Five stars, filled from the booking's rating, or 3.0 when no rating is stored.
            StarRatingView starRatingView = new StarRatingView(this, 5, VeldavelApp.AppState.currentBooking.getRating() != null ? VeldavelApp.AppState.currentBooking.getRating().doubleValue() : 3.0d, 60);
            starRatingView.setWeightedSize(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 4.0f, false);
            this.ratingContainer.addView(starRatingView);
            this.ratingContainer.requestLayout();
        } catch (Exception e2) {
            ErrorLog.log(2, getString(R.string.profile), e2);
            if (userNameView != null) {
                userNameView.setVisibility(8);
            }
            if (mobileView != null) {
                mobileView.setVisibility(8);
            }
        }
        try {
            TextView textView = (TextView) navigationView.findViewById(R.id.appVersion);
            // Appends the installed version name to the version label. If the lookup fails, the
            // label is hidden.
            textView.setText(getString(R.string.version) + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (Exception e3) {
            navigationView.findViewById(R.id.appVersion).setVisibility(8);
        }
        this.recenterButton = (ImageView) findViewById(R.id.recenterLocationButton);
        this.settingsContainer = (FrameLayout) findViewById(R.id.settingsContainer);
        // The getting-location prompt is dismissed as soon as checkLocationPermission returns,
        // since that call does not wait for a fix.
        if (LocationService.lastLocation == null) {
            new PromptDialog(this).showMessage(getString(R.string.getting_location), false);
            checkLocationPermission();
            PromptDialog.dismiss(getString(R.string.getting_location));
        } else {
            onBearingUpdate(LocationService.lastLocation, LocationService.lastLocation.getBearing());
        }
        // Push delivery is pointed at this screen again, as onStop cleared it.
        VeldavelApp.AppState.pushListener = this;
        setToolbarTitle(true, "Demo Taxi Partner");
        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapGoogle)).getMapAsync(this);
        checkLocationPermission();
    }

    @Override
    public void onDestroy() {
        // Logs an AppKilled event only when both a trip and a booking are held. It records the
        // screen on top, and the trip's reference id or "NA".
        super.onDestroy();
        this.wasStopped = true;
        if (!(VeldavelApp.AppState.currentTrip == null || VeldavelApp.AppState.currentBooking == null)) {
            if (VeldavelApp.AppState.currentTrip.getReferenceId() != null) {
                AnalyticsHelper.logEvent(this.analytics, "AppKilled", currentScreen, VeldavelApp.AppState.currentTrip.getReferenceId(), VeldavelApp.AppState.currentBooking.getName(), VeldavelApp.AppState.currentBooking.getMobile());
            } else {
                AnalyticsHelper.logEvent(this.analytics, "AppKilled", currentScreen, "NA", VeldavelApp.AppState.currentBooking.getName(), VeldavelApp.AppState.currentBooking.getMobile());
            }
        }
        // Stops push delivery to this instance and removes its fused callback and its service
        // listener. The socket bindings, made through the application context, stay.
        VeldavelApp.AppState.pushListener = null;
        if (mapLocationCallback != null) {
            LocationServices.getFusedLocationProviderClient(this).removeLocationUpdates(mapLocationCallback);
        }
        try {
            if (locationService != null) {
                locationService.removeListener(HomeScreen.class.getName());
            }
        } catch (Exception e) {
            ErrorLog.log(0, getString(R.string.log_on_destroy), e);
        }
    }

    @Override
    public void onMapReady(GoogleMap map) {
        // Both static map fields point at this one map. It is cleared and configured, with the
        // zoom capped at 16.
        googleMap = map;
        googleMapAlt = map;
        googleMap.clear();
        googleMapAlt.clear();
        googleMap.setMapType(1);
        googleMap.getUiSettings().setZoomGesturesEnabled(true);
        googleMap.getUiSettings().setRotateGesturesEnabled(true);
        googleMap.setMaxZoomPreference(16.0f);
        googleMap.getUiSettings().setCompassEnabled(true);
        googleMap.getUiSettings().setMyLocationButtonEnabled(true);
        googleMapAlt.setMapType(1);
        googleMapAlt.getUiSettings().setZoomGesturesEnabled(true);
        googleMapAlt.getUiSettings().setRotateGesturesEnabled(true);
        googleMapAlt.setMaxZoomPreference(16.0f);
        googleMapAlt.getUiSettings().setCompassEnabled(true);
        googleMapAlt.getUiSettings().setMyLocationButtonEnabled(true);
        // Location is started before the intent is handled, since every intent branch draws on
        // googleMap or restarts location updates.
        startMapLocationUpdates();
        startLocationService();
        handleIntentAction(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The activity's stored intent is not replaced. Only this intent is processed.
        super.onNewIntent(intent);
        processIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("datadata", "1");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Only the first result is checked. A denial on API levels below 23 does nothing. A
            // denial without a rationale to show sends the driver to settings through the dialog.
            case 199:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                        if (Build.VERSION.SDK_INT < 23) {
                            return;
                        }
                        if (!shouldShowRequestPermissionRationale(permissions[0])) {
                            showLocationPermissionDialog("Application needs to access your Location. Please provide permission to access Location.");
                            return;
                        }
                    } else if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                        return;
                    } else {
                        returnedFromSettings = false;
                    }
                    // A grant, or a denial that still allows a rationale, runs the check again.
                    // After that denial it asks for the permissions again, so the prompt repeats
                    // until the driver grants or refuses for good.
                    checkLocationPermission();
                    return;
                }
                return;
            case 999:
                if (grantResults.length > 0) {
                    // Result -1 shows the settings dialog on API 23 and up. Result 0 clears
                    // returnedFromSettings and runs the permission check again.
                    switch (grantResults[0]) {
                        case -1:
                            if (Build.VERSION.SDK_INT >= 23) {
                                showLocationPermissionDialog("Application needs to access your Location. Please provide permission to access Location.");
                            }
                            break;
                        case 0:
                            returnedFromSettings = false;
                            checkLocationPermission();
                            break;
                        default:
                            break;
                    }
                }
                return;
            default:
                return;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Replays the stored intent on restart. Handlers clear it once it is consumed, so it runs
        // once.
        processIntent(getIntent());
    }

    @Override
    public void onRestoreInstanceState(Bundle bundle) {
        // Restores AppState after process loss. The booking is taken from the single stored
        // DriverSession row, and if there is none the session is refreshed and this returns.
        if (googleMap == null) {
            checkLocationPermission();
        }
        if (VeldavelApp.AppState.currentBooking == null) {
            VeldavelApp.AppState.currentBooking = (DriverSession) SQLite.select(new IProperty[0]).from(DriverSession.class).querySingle();
            if (VeldavelApp.AppState.currentBooking == null) {
                VeldavelApp.AppState.sessionManager.refresh();
                return;
            }
        }
        if (VeldavelApp.AppState.currentTrip == null && VeldavelApp.AppState.currentBooking.getTripId() != null) {
            // The trip is reloaded from the row matching the booking's trip id, with a toast if
            // none matches. Either way the in-memory booking's trip id is cleared, without saving.
            VeldavelApp.AppState.currentTrip = (TripResponse) SQLite.select(new IProperty[0]).from(TripResponse.class).where(new SQLOperator[]{TripDataAdapter.tripId.eq(VeldavelApp.AppState.currentBooking.getTripId())}).querySingle();
            if (VeldavelApp.AppState.currentTrip == null) {
                Toast.makeText(this, getString(R.string.trip_resume_failed) + VeldavelApp.AppState.currentBooking.getTripId() + "\n" + getString(R.string.login_again), 0).show();
            }
            VeldavelApp.AppState.currentBooking.setTripId(null);
        }
        if (VeldavelApp.AppState.appSettings == null) {
            VeldavelApp.AppState.appSettings = (AppConfig) SQLite.select(new IProperty[0]).from(AppConfig.class).querySingle();
        }
        // A service still bound from before resumes sending updates.
        if (locationService != null) {
            locationService.resumeUpdates();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isForeground = true;
        // Back from the app's settings page, a granted permission restarts the location chain.
        // Otherwise the permission dialog is shown again.
        if (returnedFromSettings) {
            if (ActivityCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                returnedFromSettings = false;
                checkLocationPermission();
            } else {
                showLocationPermissionDialog("Application needs to access your Location. Please provide permission to access Location.");
            }
        }
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        try {
            // Offline shows the no-internet dialog. Online checks the driver's status through
            // checkActiveTrip.
            if (!isNetworkAvailable(this)) {
                showNoInternetDialog();
            } else {
                checkActiveTrip();
            }
        } catch (Exception e) {
            ErrorLog.log(0, getString(R.string.log_on_resume), e);
        }
        // Only a resume after onStop or onDestroy refreshes the session, and only once per stop.
        if (VeldavelApp.AppState.sessionManager != null && this.wasStopped) {
            Log.d("datadata", "0" + this.wasStopped);
            this.wasStopped = false;
            VeldavelApp.AppState.sessionManager.refresh();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        this.wasStopped = true;
        Log.d("datadata", "2");
        // Push delivery to this screen stops while it is stopped. startSocket sets the
        // listener again when the socket connects.
        VeldavelApp.AppState.pushListener = null;
    }

    /**
     * Hands the bound LocationService to HomeScreen's static fields. Its listener is static, so
     * the most recently built connection's listener is the one every connection registers.
     */
    static class LocationServiceConnection implements ServiceConnection {
        private static LocationService.LocationListener callback;

        public LocationServiceConnection(LocationService.LocationListener locationListener) {
            callback = locationListener;
        }

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Stores the service, starts its updates and registers the listener under HomeScreen's
            // class name. onDestroy removes the listener under that same key.
            HomeScreen.locationService = ((LocationService.LocationBinder) iBinder).getService();
            HomeScreen.locationService.startUpdates();
            HomeScreen.locationService.addListener(callback, HomeScreen.class.getName());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // When the service disconnects, the listener is removed and the static connection
            // cleared. HomeScreen.locationService itself keeps pointing at the old service.
            if (HomeScreen.locationService != null) {
                HomeScreen.locationService.removeListener(HomeScreen.class.getName());
            }
            HomeScreen.locationServiceConnection = null;
        }
    }
}

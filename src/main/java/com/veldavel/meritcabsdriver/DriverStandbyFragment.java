/*
 * Runs the driver's standby screen. It switches the driver online or offline, lists up to three
 * active upcoming rides, and adds up distance per trip leg from status-tagged location updates. A
 * status change can start from a button press, or from a pending request in the static
 * onlineRequested flag that is replayed on resume or on a bearing update. When the booking is
 * active, going online first goes through a wallet check. That check may force the driver offline
 * or show a low-balance warning. The session manager answers through onStatusResult, which updates
 * the buttons, persists the booking flags, starts or stops tracking and the socket through the
 * host, and reloads the ride list.
 */
package com.veldavel.meritcabsdriver;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.veldavel.meritcabsdriver.callback.DriverStatusListener;
import com.veldavel.meritcabsdriver.callback.LocationUpdateListener;
import com.veldavel.meritcabsdriver.data.LocationUpdate;
import com.veldavel.meritcabsdriver.data.TripListResponse;
import com.veldavel.meritcabsdriver.data.TripSummary;
import com.veldavel.meritcabsdriver.data.WalletBalanceResponse;
import com.veldavel.meritcabsdriver.services.LocationService;
import com.veldavel.meritcabsdriver.utils.ErrorLog;
import com.veldavel.meritcabsdriver.utils.GeoUtils;
import com.veldavel.meritcabsdriver.utils.PromptDialog;
import com.veldavel.meritcabsdriver.utils.PushAction;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DriverStandbyFragment extends Fragment implements DriverStatusListener, LocationUpdateListener, LocationService.LocationListener {

    private static volatile DriverStandbyFragment sharedInstance;
    /**
     * When null, onResume derives it from the booking's persisted online flag; once set, it
     * decides the button state and services on every resume, and being static it outlives this
     * fragment instance.
     */
    public static PushAction driverMode;
    /**
     * Optional digits on both sides, at most two decimals: 12.3456 formats as "12.35" and 3.0 as
     * "3".
     */
    static DecimalFormat distanceFormat = new DecimalFormat("######.##");
    /**
     * Three states: null means no status change is pending, true or false is the requested state.
     * It is static, so a request set before the view exists is still seen in onResume or
     * onBearingUpdate; only a successful onStatusResult clears it.
     */
    private static Boolean onlineRequested = null;
    /**
     * Static, so at most one status-failure snackbar is tracked; an older one is dismissed before
     * a new one is made.
     */
    private static Snackbar statusSnackbar;
    private DriverActions driverActions;
    private Button goOnlineButton, goOfflineButton;
    private RelativeLayout rootLayout;
    RelativeLayout contentContainer;
    public RecyclerView upcomingRides;
    private AlertDialog alertDialog;
    /**
     * Running total per trip leg, in whatever unit GeoUtils.distanceBetween returns; each pairs
     * with the last point on the next line.
     */
    double distanceLeg1=0.0, distanceLeg0=0.0, distanceLeg2=0.0;
    /**
     * Null until a leg's first update arrives, so that first point adds no distance.
     */
    LatLng lastPointLeg1 = null, lastPointLeg0 = null, lastPointLeg2 = null;
    private TextView statusText, noRidesText;
    /**
     * Set when the wallet check finds the balance below the minimum and forces a switch offline;
     * onStatusResult reads and clears it, but only while the booking is still active.
     */
    private boolean balanceAlertPending = false;

    /**
     * With retain-instance off, a new fragment comes with each new activity, so views are rebound
     * in onCreateView and driverActions in onAttach.
     */
    public DriverStandbyFragment() {
        setRetainInstance(false);
    }

    /**
     * Services the host activity must provide; onAttach casts the context to this type, so a host
     * that does not implement it fails with ClassCastException.
     */
    public interface DriverActions {
        LatLng getLocation();

        void startLocationUpdates(int distance);

        /**
         * Listeners are keyed by a screen name; this fragment registers and removes itself under
         * its class name, so the two calls must use the same key.
         */
        void registerLocationListener(LocationService.LocationListener listener, String screenName);

        void removeLocationListener(String screenName);

        void openTrip(String tripId);

        void startSocket();

        void stopSocket();

        void startTrackingService();

        void stopTrackingService();
    }

    /**
     * Adds the distance from the leg's previous point to position onto that leg's total, then
     * makes position the new previous point. Example: points A then B on leg 1 leave distanceLeg1
     * = d(A,B), while A alone leaves it 0. Leg indexes other than 0, 1 and 2 are ignored.
     */
    private void recordLegPoint(LatLng position, LocationUpdate locationUpdate) {
        switch (locationUpdate.getLegIndex()) {
            case 0:
                if (lastPointLeg0 != null) {
                    distanceLeg0 += GeoUtils.distanceBetween(lastPointLeg0, position);
                }
                lastPointLeg0 = position;
                break;
            case 1:
                if (lastPointLeg1 != null) {
                    distanceLeg1 += GeoUtils.distanceBetween(lastPointLeg1, position);
                }
                lastPointLeg1 = position;
                break;
            case 2:
                if (lastPointLeg2 != null) {
                    distanceLeg2 += GeoUtils.distanceBetween(lastPointLeg2, position);
                }
                lastPointLeg2 = position;
                break;
        }
    }


    /**
     * Plain fixes are not used; this screen reacts to bearing updates and status-tagged updates
     * instead.
     */
    @Override
    public void onLocationUpdate(Location location) {

    }

    /**
     * First drops the "getting location" prompt if it is the one showing. Then, if a status change
     * is pending and a session manager exists, it sends the change now that a fix is known.
     * onlineRequested stays set until a successful result, so each further bearing update sends it
     * again.
     */
    @Override
    public void onBearingUpdate(Location location, float accuracy) {
        PromptDialog.dismissIfMessage(getString(R.string.getting_location));
        if (onlineRequested != null && VeldavelApp.state.sessionManager != null) {
            if(VeldavelApp.state.currentBooking.isActive())
            {
                // Maps the pending boolean onto the string that checkPaymentAndSetStatus compares
                // against.
                checkPaymentAndSetStatus(onlineRequested?"online":"offline");
            }else {
                (new PromptDialog(getContext())).showMessage(getString(R.string.wait), false);
                VeldavelApp.state.sessionManager.changeStatus(onlineRequested, driverActions.getLocation(), this);
            }
        }
    }

    @Override
    public void onLocationWithStatus(Location location, float accuracy, LocationUpdate locationUpdate) {
        // Uses the position carried inside the update rather than the location argument, so leg
        // distances follow the reported positions.
        recordLegPoint(new LatLng(locationUpdate.getPosition().getLatitude(), locationUpdate.getPosition().getLongitude()), locationUpdate);
    }

    @Override
    public void onStatusResult(boolean online, String message) {

    }

    // Requests rides from today up to ten days ahead.
    private void loadUpcomingRides() {
        String eTimeStamp, format = "yyyy-MM-dd";
        // Formatted in the device's default zone, so both bounds are local calendar dates.
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        Date date = new Date();
        String currentDate = sdf.format(date);
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // The end date is ten days after today, e.g. a run on the 5th of a month sends the 5th and
        // the 15th.
        cal.add(Calendar.DATE, 10);
        date = cal.getTime();
        eTimeStamp=sdf.format(date);
        cal.add(Calendar.DATE, -340);
        try {
            // The fragment passes itself as the callback, and the answer arrives in onResult,
            // which dismisses the prompt shown on the next line.
            VeldavelApp.state.retrofitService.fetchUpcomingRides(this, currentDate, eTimeStamp,VeldavelApp.state.currentBooking.getDriverId());
            (new PromptDialog(getContext())).showMessage("Getting Upcoming Rides", false);
        } catch (Exception e) {
            // Any exception while queueing is reported to the driver as a lost connection,
            // whatever its real cause.
            Toast.makeText(getContext(), "Oops! No internet connection", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Dismisses every prompt first. A null response leaves the screen unchanged; null data shows
     * the empty text and a toast.
     */
    @Override
    public void onResult(TripListResponse upcomingRidesList) {
        PromptDialog.dismissAll();
        if(upcomingRidesList!=null) {
            if(upcomingRidesList.getData()!=null){
                ArrayList<TripSummary> rides=new ArrayList<>();

                // At most the first three active rides are listed
                int count_ = 0;
                for(int i=0;i<upcomingRidesList.getData().size();i++){
                    // The match is exact and case-sensitive, except for accepted, which is checked
                    // in both cases; "Scheduled" or "ARRIVED" would be skipped.
                    if(     upcomingRidesList.getData().get(i).getStatus().equals("ACCEPTED")||
                            upcomingRidesList.getData().get(i).getStatus().equals("accepted")||
                            upcomingRidesList.getData().get(i).getStatus().equals("scheduled")||
                            upcomingRidesList.getData().get(i).getStatus().equals("arrived"))
                    {
                        // count_ keeps counting past three, but only the first three matches are
                        // added: five matching rides still give a list of 3.
                        count_++;
                        if(count_<=3) {
                            rides.add(upcomingRidesList.getData().get(i));
                        }
                    }
                }

                if (rides.size() > 0) {
                    noRidesText.setVisibility(View.GONE);
                    upcomingRides.setVisibility(View.VISIBLE);
                    // A new adapter and layout manager are built on every load, replacing whatever
                    // list was shown before.
                    UpcomingRidesAdapter adapter = new UpcomingRidesAdapter(rides, getContext(), driverActions);
                    upcomingRides.setLayoutManager(new LinearLayoutManager(getContext()));
                    upcomingRides.setAdapter(adapter);
                }else {
                    noRidesText.setVisibility(View.VISIBLE);
                    upcomingRides.setVisibility(View.GONE);
                }
            } else{
                noRidesText.setVisibility(View.VISIBLE);
                upcomingRides.setVisibility(View.GONE);
                Toast.makeText(getContext(), R.string.no_rides, Toast.LENGTH_SHORT).show();
            }
        }
    }
    /**
     * Fetches the wallet asynchronously and sends the status change only from the response. status
     * should be "online" or "offline"; any other string sends nothing. Example with minimum 100
     * and low mark 200: a balance of 50 forces offline, 150 shows the warning and changes status
     * only after OK, and 250 changes status at once.
     */
    public void checkPaymentAndSetStatus(final String status) {
        VeldavelApp.state.retrofitService.walletApi.getWallet().enqueue(new Callback<WalletBalanceResponse>() {
            @Override
            public void onResponse(Call<WalletBalanceResponse> call, Response<WalletBalanceResponse> response) {
                if (response.isSuccessful()) {
                    // Any exception here, including one from a null body, counts as a failed
                    // check. A missing wallet leaves the status unchanged with no message.
                    try {
                        WalletBalanceResponse walletBalance = response.body();
                        if(walletBalance.getWallet()!=null) {
                            double balance = walletBalance.getWallet().getBalance();
                            double minBalanceThreshold=walletBalance.getMinBalance();
                            double lowBalanceThreshold=walletBalance.getLowBalanceThreshold();
                            // Below the minimum the driver is forced offline; below the low mark only a warning is shown
                            if (balance<minBalanceThreshold) {
                                // The requested status is ignored here; the flag lets
                                // onStatusResult show the recharge dialog after the forced switch.
                                balanceAlertPending = true;
                                VeldavelApp.state.sessionManager.changeStatus(false, driverActions.getLocation(), DriverStandbyFragment.this);
                            }else if(balance<lowBalanceThreshold){
                                // The dialog is not cancelable, so the status change is sent only
                                // from its OK button.
                                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.common_alert, null);
                                TextView msg = (TextView) linearLayout.findViewById(R.id.msg);
                                TextView title = (TextView) linearLayout.findViewById(R.id.title);
                                msg.setText("You have low balance in your Wallet.Please Recharge.");
                                title.setText("Alert");
                                Button okButton = (Button) linearLayout.findViewById(R.id.okButton);
                                Button cancelButton = (Button) linearLayout.findViewById(R.id.cancel);
                                cancelButton.setVisibility(View.GONE);
                                // Zero width with a weight makes the OK button's width come from
                                // its weight within the row, while the cancel button is hidden.
                                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                        0,
                                        LinearLayout.LayoutParams.WRAP_CONTENT,
                                        2.0f
                                );
                                okButton.setLayoutParams(params);
                                okButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // alertDialog was assigned by builder.show() below before
                                        // any click could happen, so this dismisses this same
                                        // dialog.
                                        alertDialog.dismiss();
                                        if(status.equals("online")) {
                                            VeldavelApp.state.sessionManager.changeStatus(true, driverActions.getLocation(), DriverStandbyFragment.this);
                                        }else if(status.equals("offline")){
                                            VeldavelApp.state.sessionManager.changeStatus(false, driverActions.getLocation(), DriverStandbyFragment.this);
                                        }
                                    }
                                });
                                linearLayout.requestLayout();
                                builder.setCancelable(false);
                                builder.setView(linearLayout);
                                // Kept in the field so the OK handler can dismiss it; any later
                                // dialog overwrites it.
                                alertDialog = builder.show();

                            }else {
                                if(status.equals("online")) {
                                    VeldavelApp.state.sessionManager.changeStatus(true, driverActions.getLocation(), DriverStandbyFragment.this);
                                } else if(status.equals("offline"))
                                {
                                    VeldavelApp.state.sessionManager.changeStatus(false, driverActions.getLocation(), DriverStandbyFragment.this);
                                }
                            }
                        }
                    } catch (Exception e) {
                        // The application's context: the exception may come from a screen no
                        // longer attached.
                        Toast.makeText(VeldavelApp.instance, R.string.paytm_check_failed, Toast.LENGTH_SHORT).show();
                        // Re-enabled so the driver can retry; the offline button is left as it is.
                        goOnlineButton.setEnabled(true);
                    }
                } else {
                    // A failed wallet check only shows a toast and lets the driver try again; no
                    // status change is sent.
                    Toast.makeText(getContext(), getString(R.string.paytm_check_failed), Toast.LENGTH_SHORT).show();
                    goOnlineButton.setEnabled(true);
                }
            }

            @Override
            public void onFailure(Call<WalletBalanceResponse> call, Throwable t) {
                // A network failure or an unreadable response gets the same handling as a
                // non-success code.
                Toast.makeText(getContext(), getString(R.string.paytm_check_failed), Toast.LENGTH_SHORT).show();
                goOnlineButton.setEnabled(true);
            }

        });
    }
    @Override
    public void onStatusError(String notification) {

    }

    @Override
    public void onIdle() {

    }

    /**
     * Only stores the request. onResume or the next bearing update sends it once a location is
     * available.
     */
    public void setOnlineRequested(boolean online) {
        onlineRequested = online;
    }

    /**
     * The session manager calls this with status telling whether the change succeeded and online
     * giving the requested state. UI work is posted to the UI thread; if the fragment is no longer
     * added, the host activity is finished instead. Any exception, such as one from a missing
     * activity, is logged and not thrown.
     */
    @Override
    public synchronized void onStatusResult(final boolean status, final boolean online, Object result) {
        try {
            if (isAdded()) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ErrorLog.logMessage(1, getString(R.string.log_change_status), String.valueOf(status));
                        PromptDialog.dismissAll();
                        if (status) {
                            // Clearing the request stops onResume and bearing updates from sending
                            // it again.
                            onlineRequested = null;
                            VeldavelApp.state.currentBooking.setOnline(online);
                            VeldavelApp.state.currentBooking.persist();
                            if (online) {

                                goOnlineButton.setVisibility(View.GONE);
                                goOfflineButton.setVisibility(View.VISIBLE);
                                statusText.setText("Now, You are Online.");
                                // Going online also marks the booking active, which sends later
                                // go-online presses through the wallet check.
                                VeldavelApp.state.currentBooking.setActive(true);
                                VeldavelApp.state.currentBooking.persist();
                                goOfflineButton.setEnabled(true);

                                driverActions.startTrackingService();
                                driverActions.startSocket();
                            } else {
                                goOfflineButton.setVisibility(View.GONE);
                                goOnlineButton.setVisibility(View.VISIBLE);
                                statusText.setText("Now, You are Offline.");
                                // Going offline leaves the active flag as it was and only persists
                                // the online flag set above.
                                VeldavelApp.state.currentBooking.persist();
                                goOnlineButton.setEnabled(true);

                                driverActions.stopTrackingService();
                                driverActions.stopSocket();
                            }
                            if (getActivity() != null && getActivity().getIntent() != null) {
                                // Mirrors the new mode into the activity intent's action, so later
                                // reads of that intent see the current mode.
                                getActivity().getIntent().setAction(online ? PushAction.ONLINE_MODE.getValue() : PushAction.OFFLINE_MODE.getValue());
                            }
                            // After a forced switch with the booking still active, shows the
                            // recharge dialog; its OK opens the payments screen.
                            if (VeldavelApp.state.currentBooking.isActive() && balanceAlertPending) {
                                balanceAlertPending = false;
                                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.common_alert, null);
                                TextView msg = (TextView) linearLayout.findViewById(R.id.msg);
                                TextView title = (TextView) linearLayout.findViewById(R.id.title);
                                msg.setText("You have insufficient balance in your Wallet.Please Recharge to continue.");
                                title.setText("Alert");
                                Button okButton = (Button) linearLayout.findViewById(R.id.okButton);
                                Button cancelButton = (Button) linearLayout.findViewById(R.id.cancel);
                                cancelButton.setVisibility(View.GONE);
                                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                        0,
                                        LinearLayout.LayoutParams.WRAP_CONTENT,
                                        2.0f
                                );
                                okButton.setLayoutParams(params);
                                okButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        alertDialog.dismiss();
                                        Intent i = new Intent(getActivity(), PaymentsActivity.class);
                                        startActivity(i);
                                    }
                                });
                                linearLayout.requestLayout();
                                builder.setCancelable(false);
                                builder.setView(linearLayout);
                                alertDialog = builder.show();

                            }
                        } else {
                            // On failure the UI returns to the state before the request, and the
                            // active flag follows it: a failed request to go online shows Offline
                            // and clears active.
                            if (statusSnackbar != null) {
                                statusSnackbar.dismiss();
                            }
                            statusSnackbar = Snackbar.make(rootLayout, getString(R.string.toast_status_update), Snackbar.LENGTH_SHORT)
                                    .setAction(getString(R.string.ok), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            statusSnackbar.dismiss();
                                            statusSnackbar = null;
                                        }
                                    }).setActionTextColor(ContextCompat.getColor(getContext(), R.color.cyan));

                            statusSnackbar.show();
                            if (online) {
                                goOnlineButton.setVisibility(View.VISIBLE);
                                statusText.setText("Now, You are Offline.");
                                VeldavelApp.state.currentBooking.setActive(false);
                                VeldavelApp.state.currentBooking.persist();
                                goOnlineButton.setEnabled(true);
                                goOfflineButton.setVisibility(View.GONE);
                            } else {
                                goOfflineButton.setEnabled(true);
                                statusText.setText("Now, You are Online.");
                                VeldavelApp.state.currentBooking.setActive(true);
                                VeldavelApp.state.currentBooking.persist();
                                goOfflineButton.setVisibility(View.VISIBLE);
                                goOnlineButton.setVisibility(View.GONE);
                            }
                            // A forced offline that failed leaves the booking active, so the
                            // wallet check runs again with "offline" to repeat it.
                            if (VeldavelApp.state.currentBooking.isActive() && balanceAlertPending) {
                                balanceAlertPending = false;
                                checkPaymentAndSetStatus("offline");
                            }
                        }
                    }
                });
                // Runs on the calling thread right after the post, so the ride list reloads after
                // every status result, success or failure.
                loadUpcomingRides();
            } else {
                if(getActivity() != null) {
                    getActivity().finish();
                }
            }
        } catch(Exception e){
            ErrorLog.logException(0, "driver_status", e);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        driverActions = (DriverActions) context;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedState) {
        // Clears any route line left on the home map and marks the home screen as current; click
        // listeners are bound later, in onResume.
        rootLayout = (RelativeLayout) layoutInflater.inflate(R.layout.fragment_standby, viewGroup, false);
        if (HomeScreen.routePolyline != null) {
            HomeScreen.routePolyline.remove();
            HomeScreen.routePolyline = null;
        }
        HomeScreen.currentScreen = "HomeScreen";
        goOnlineButton = (Button) rootLayout.findViewById(R.id.goOnline);
        goOfflineButton = (Button) rootLayout.findViewById(R.id.goOffline);
        contentContainer = (RelativeLayout) rootLayout.findViewById(R.id.fragmentContainer);
        upcomingRides = (RecyclerView) rootLayout.findViewById(R.id.upcomingRidesView);
        statusText=(TextView)rootLayout.findViewById(R.id.status);
        noRidesText=(TextView)rootLayout.findViewById(R.id.noRides);
        return this.rootLayout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Unregisters under the same key used in onResume, before driverActions is dropped.
        driverActions.removeLocationListener(DriverStandbyFragment.class.getName());
        driverActions = null;
        sharedInstance = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume rebuilds the screen state: it removes the route line, restarts tracking,
        // restores the buttons and services from driverMode, binds the handlers, replays any
        // pending request and reloads the rides.
        if (HomeScreen.routePolyline != null) {
            HomeScreen.routePolyline.remove();
            HomeScreen.routePolyline = null;
        }
        // A failure to restart tracking is logged, and the rest of the resume still runs.
        try {
            if(HomeScreen.locationService!=null) {
                HomeScreen.locationService.startTracking();
            }
        } catch (Exception e) {
            ErrorLog.logException(0, getString(R.string.log_fused_loc), e);
        }

        if (driverMode == null) {
            driverMode = VeldavelApp.state.currentBooking.isOnline() ? PushAction.ONLINE_MODE : PushAction.OFFLINE_MODE;
        }

        switch (driverMode) {
            case ONLINE_MODE:
                goOfflineButton.setVisibility(View.VISIBLE);
                goOfflineButton.setEnabled(true);
                statusText.setText("Now, You are Online.");
                goOnlineButton.setVisibility(View.GONE);
                driverActions.startSocket();

                driverActions.startTrackingService();
                break;
            case OFFLINE_MODE:
                goOnlineButton.setVisibility(View.VISIBLE);
                goOnlineButton.setEnabled(true);
                statusText.setText("Now, You are Offline.");
                goOfflineButton.setVisibility(View.GONE);

                driverActions.stopTrackingService();
                driverActions.stopSocket();
                break;
        }


        // The button stays disabled during the round trip and is re-enabled by the result or error
        // paths; with no location yet, it is re-enabled at once.
        goOnlineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public synchronized void onClick(View v) {
                Log.d("getStatus1", VeldavelApp.state.currentBooking.isOnline() + "");
                goOnlineButton.setEnabled(false);
                if (driverActions.getLocation() != null) {
                    if(VeldavelApp.state.currentBooking.isActive())
                    {
                        checkPaymentAndSetStatus("online");
                    }else {
                        (new PromptDialog(getContext())).showMessage(getString(R.string.wait), false);
                        VeldavelApp.state.sessionManager.changeStatus(true, driverActions.getLocation(), DriverStandbyFragment.this);
                    }
                } else {
                    Toast.makeText(getContext(), getString(R.string.waiting_location), Toast.LENGTH_SHORT).show();
                    goOnlineButton.setEnabled(true);
                }
            }
        });

        // Going offline skips the wallet check and goes straight to the session manager.
        goOfflineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("getStatus2", VeldavelApp.state.currentBooking.isOnline() + "");
                goOfflineButton.setEnabled(false);
                if (driverActions.getLocation() != null) {
                    (new PromptDialog(getContext())).showMessage(getString(R.string.wait), false);
                    VeldavelApp.state.sessionManager.changeStatus(false, driverActions.getLocation(), DriverStandbyFragment.this);
                } else {
                    Toast.makeText(getContext(), getString(R.string.waiting_location), Toast.LENGTH_SHORT).show();
                    goOfflineButton.setEnabled(true);
                }
            }
        });
        driverActions.registerLocationListener(DriverStandbyFragment.this, DriverStandbyFragment.class.getName());
        // A request saved before a location was known is sent here. With the booking active, only
        // going online passes through the wallet check; going offline is sent directly.
        if (onlineRequested != null && driverActions.getLocation() != null) {
            if(VeldavelApp.state.currentBooking.isActive())
            {
                if(onlineRequested) {
                    checkPaymentAndSetStatus("online");
                } else {
                    (new PromptDialog(getContext())).showMessage(getString(R.string.wait), false);
                    VeldavelApp.state.sessionManager.changeStatus(onlineRequested, driverActions.getLocation(), DriverStandbyFragment.this);
                }
            }else {
                (new PromptDialog(getContext())).showMessage(getString(R.string.wait), false);
                VeldavelApp.state.sessionManager.changeStatus(onlineRequested, driverActions.getLocation(), DriverStandbyFragment.this);
            }
        }
        loadUpcomingRides();
        // Passes 10 as the distance for location updates, which feed onBearingUpdate and
        // onLocationWithStatus.
        driverActions.startLocationUpdates(10);
    }
}

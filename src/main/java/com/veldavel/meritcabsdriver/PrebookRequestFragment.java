/*
 * Presents a scheduled ride request with a countdown and an alarm, and sends the driver's accept
 * or reject, or a time-out near the end of the countdown, through the session manager. setTripData
 * must run before onCreateView, which reads the static tripRequest to fill in time, distance, trip
 * type and geocoded addresses before starting the countdown. The session manager answers through
 * the onResult overloads, which show a result dialog and tell the host, via
 * PrebookRequestListener, whether to book, resume requests or close the session. container,
 * tripRequest, appContext and instance are static and shared by all instances.
 */
package com.veldavel.meritcabsdriver;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.veldavel.meritcabsdriver.data.AddressResult;
import com.veldavel.meritcabsdriver.data.PushMessage;
import com.veldavel.meritcabsdriver.data.Placeholder;
import com.veldavel.meritcabsdriver.data.TripRequest;
import com.veldavel.meritcabsdriver.data.TripResponse;
import com.veldavel.meritcabsdriver.callback.RideActionCallback;
import com.veldavel.meritcabsdriver.utils.AnalyticsHelper;
import com.veldavel.meritcabsdriver.utils.ConfirmDialog;
import com.veldavel.meritcabsdriver.utils.ErrorLog;
import com.veldavel.meritcabsdriver.utils.PromptDialog;
import com.veldavel.meritcabsdriver.utils.PushAction;
import com.veldavel.meritcabsdriver.utils.ReverseGeocodeTask;
import com.veldavel.meritcabsdriver.utils.RingtonePlayer;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PrebookRequestFragment extends android.support.v4.app.Fragment implements RideActionCallback {
    /**
     * Static, so sendResponse disables whichever layout the most recent onCreateView inflated.
     */
    static LinearLayout container;
    /**
     * Filled by setTripData and read by onCreateView and sendResponse. Because it is static, a
     * newer request replaces it for every instance.
     */
    private static TripRequest tripRequest;
    PushMessage tripDetails;
    /**
     * Used for the sending dialog and the alarm in sendResponse and cancelCountDown; onResume
     * refreshes it from the attached fragment.
     */
    static Context appContext;
    public FirebaseAnalytics analytics;
    static PrebookRequestFragment instance;
    /**
     * Set from the request's timeout in onCreateView; startCountDown turns 0 into 60.
     */
    private int countDownSeconds = 60;
    public PrebookCountDownTimer countDownTimer = null;
    /**
     * True when the request was opened from a notification; it decides whether a finished request
     * resumes other requests or closes the session.
     */
    private boolean fromNotification;
    private Button countDownButton;
    private ProgressBar countDownProgress;
    private PrebookRequestListener listener;

    /**
     * param1 becomes fromNotification, and the new fragment is also stored in the static instance
     * field.
     */
    public static PrebookRequestFragment newInstance(boolean param1) {
        PrebookRequestFragment fragment = new PrebookRequestFragment();
        fragment.fromNotification = param1;
        appContext = fragment.getContext();
        instance = fragment;
        return fragment;
    }

    /**
     * Disables the layout and stops the countdown and alarm before sending, so a later tick can't
     * send a second response. The reply arrives on this fragment, the one that sent it.
     */
    private void sendResponse(PushAction action) {
        PromptDialog progress = new PromptDialog(appContext);
        progress.showMessage(appContext.getString(R.string.sending_response), false);
        container.setEnabled(false);
        cancelCountDown();
        VeldavelApp.AppState.sessionManager.fetchPrebookResponse(action, tripRequest.getRequestId(),this);

    }

    /**
     * Cancelling any earlier timer first keeps a single timer ticking, and synchronized stops two
     * overlapping calls from each leaving one running.
     */
    private synchronized void startCountDown() {

        if (countDownSeconds == 0)
            countDownSeconds = 60;
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        countDownTimer = new PrebookCountDownTimer(countDownButton, true);
        countDownTimer.start();
        try {
            // If the alarm fails to start, the error is printed and the countdown keeps running
            // without sound.
            RingtonePlayer.getInstance(getContext()).startAlarm();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the timer and the alarm. With no timer held it does nothing, so the extra calls from
     * onTick and onDetach after sendResponse are harmless.
     */
    public void cancelCountDown() {
        if (countDownTimer != null) {
            try {
                countDownTimer.cancel();
            } catch (Exception e) {
                Log.e("Prebook_Animation", " " + e.getLocalizedMessage());
            } finally {
                // The finally clears the reference even if cancel throws, so later calls treat the
                // countdown as stopped.
                countDownTimer = null;
            }
            try {
                RingtonePlayer.getInstance(appContext).stopAlarm();

            } catch (Exception e) {
                Log.e("prebook_mp", " " + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Converts the push payload to a TripRequest by serialising its data with Gson and parsing
     * that JSON back, so any data whose field names match TripRequest works. On failure
     * tripRequest keeps its previous value, while tripDetails is already replaced.
     */
    public void setTripData(PushMessage pushMessage) {
        try {
            tripDetails = pushMessage;
            Gson gson = new Gson();
            String jsonString = gson.toJson(pushMessage.getData());
            tripRequest = gson.fromJson(jsonString, TripRequest.class);
        } catch (Exception e) {
            ErrorLog.logException(0, "request_data", e);
        }
    }

    @Override
    public void onResult(PushAction responseType, Placeholder responseData) {

    }

    @Override
    public void onResult(PushAction responseType, Object responseData) {
        // getString needs an attached fragment, so a reply that comes once the fragment is gone
        // goes no further.
        if (getActivity() == null) {
            return;
        }
        PromptDialog.dismissIfMessage(getString(R.string.sending_response));
        // Only accepted, rejected and time_out bring up a dialog; any other action just dismisses
        // the sending message and goes on to setRequestHandled.
        switch (responseType) {
            case accepted:
                showPrebookDialog(getString(R.string.prebook_accepted), true);
                break;
            case rejected:
                showPrebookDialog(getString(R.string.prebook_rejected), false);
                break;
            case time_out:
                showPrebookDialog(getString(R.string.time_out), false);
                break;
        }
        // Passes true when the request came from inside the app and false when it came from a
        // notification.
        listener.setRequestHandled(!fromNotification);

    }

    @Override
    public void onResult(PushAction pushAction, String response) {
        // As above, a reply after the fragment is gone is dropped.
        if (getActivity() == null) {
            return;
        }
        PromptDialog.dismissIfMessage(getString(R.string.sending_response));
        showPrebookDialog(response, false);
        listener.setRequestHandled(false);
        if (!fromNotification) {
            listener.resumeRideRequests();

        } else {
            MainActivity.instance.setIntent(null);
            VeldavelApp.AppState.sessionManager.close();
        }

    }

    /**
     * Pressing OK books the ride only for an accepted in-app request. Other in-app requests resume
     * ride requests unless ActiveTripFragment reports an active trip. That case and all
     * notification requests clear the activity intent and close the session.
     */
    void showPrebookDialog(String message, final boolean accepted) {
        final ConfirmDialog dialog = new ConfirmDialog(getContext());
        dialog.setContent(getString(R.string.prebook_title), message, false);
        dialog.showWithButtons(getString(R.string.ok), null, new View.OnClickListener() {
            @Override
            public void onClick(View view) { // Ok listener handler
                dialog.dismiss();
                if (accepted && !fromNotification) {
                    Gson gson = new Gson();
                    String messageText = gson.toJson(tripDetails.getData());
                    TripResponse details = gson.fromJson(messageText, TripResponse.class);
                    listener.onRideBooked();
                } else {
                    if (!fromNotification && !ActiveTripFragment.isTripActive) {
                        listener.resumeRideRequests();
                    } else {
                        MainActivity.instance.setIntent(null);
                        VeldavelApp.AppState.sessionManager.close();
                    }
                }
                // Calling onDetach directly runs its cancelCountDown, so the timer and alarm stop
                // once the driver acknowledges the result.
                onDetach();
            }
        }, null);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Failing fast here means listener is set for the result handlers and dialogs.
        if (context instanceof PrebookRequestListener) {
            listener = (PrebookRequestListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        container = (LinearLayout) inflater.inflate(R.layout.fragment_prebook_request, parent, false);
        // Records this screen's name in HomeScreen's static field.
        HomeScreen.currentScreen = "RideLaterRequest";
        analytics = FirebaseAnalytics.getInstance(getActivity());
        Button accept = (Button) container.findViewById(R.id.accept);
        Button reject = (Button) container.findViewById(R.id.reject);
        final TextView pickupDistanceView = (TextView) container.findViewById(R.id.pickupDistance);
        final TextView pickupDateView = (TextView) container.findViewById(R.id.pickupDate);
        final TextView pickupTimeView = (TextView) container.findViewById(R.id.pickupTime);
        final TextView dropDistanceView = (TextView) container.findViewById(R.id.tripDistance);
        final TextView pickupLocationView = (TextView) container.findViewById(R.id.pickupLocationText);
        final TextView dropLocationView = (TextView) container.findViewById(R.id.dropLocationText);
        TextView orderIdTextView = (TextView) container.findViewById(R.id.orderId);
        TextView specialAssistanceView = (TextView) container.findViewById(R.id.specialAssistance);
        TextView flightNoView = (TextView) container.findViewById(R.id.flightno);

        dropLocationView.setVisibility(View.GONE);
        // A null special-assistance or flight value leaves only the label.
        if (tripRequest.getSpecialAssistance() != null) {
            specialAssistanceView.setText(getString(R.string.special_assistance) + " " + tripRequest.getSpecialAssistance());
        } else {
            specialAssistanceView.setText(getString(R.string.special_assistance));
        }
        if (tripRequest.getFlightNumber() != null) {
            flightNoView.setText(getString(R.string.flight_no) + " " + tripRequest.getFlightNumber());
        } else {
            flightNoView.setText(getString(R.string.flight_no));
        }
        orderIdTextView.setText(getString(R.string.label_trip_id) + tripRequest.getTripId());
        pickupLocationView.setText(getString(R.string.getting_address));
        dropLocationView.setText(getString(R.string.getting_address));
        DecimalFormat f = new DecimalFormat("####.##");
        // Pickup distance arrives in metres. 12500 shows as "12.5 KM" and 1500 as "1.5 KM", since
        // "####.##" prints at most two decimals and no trailing zeros.
        pickupDistanceView.setText(f.format((tripRequest.getPickupDistance() / 1000.0)) + " KM");
        // The pickup time must look like "dd-MM-yyyy HH:mm". A 14:30 pickup then shows "02:30 PM"
        // in the time view and the month abbreviation with the day in the date view.
        SimpleDateFormat fd = new SimpleDateFormat("dd-MM-yyyy HH:mm");
        SimpleDateFormat ft = new SimpleDateFormat("hh:mm a");
        SimpleDateFormat fdf = new SimpleDateFormat("MMM dd");
        countDownProgress = (ProgressBar) container.findViewById(R.id.countDown);
        countDownButton = (Button) container.findViewById(R.id.countDownButton);
        LinearLayout outstationVeiw = (LinearLayout) container.findViewById(R.id.outstationContainer);


        // Both outstation branches set the same text and differ only in colour: red when the type
        // equals the oneway string, black otherwise.
        if (tripRequest.getOutstationType() != null) {
            final TextView outLabel = (TextView) outstationVeiw.findViewById(R.id.outstationType);
            if (tripRequest.getOutstationType().equals(getString(R.string.oneway))) {
                outLabel.setText("Outstation Trip");
                outLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.lightred2));
            } else {
                outLabel.setText("Outstation Trip");
                outLabel.setTextColor(ContextCompat.getColor(getContext(), android.R.color.black));
            }
            outstationVeiw.setVisibility(View.VISIBLE);
        }
        // This is checked after the outstation block, so a rental request that also has an
        // outstation type shows the rental text in red.
        if (tripRequest.isRental()) {
            final TextView outLabel = (TextView) outstationVeiw.findViewById(R.id.outstationType);
            outLabel.setText("Rental Package");
            outLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.lightred2));
            outstationVeiw.setVisibility(View.VISIBLE);
        }


        try {
            // If parsing fails, the error is logged and both views keep their layout text.
            Date startDate = fd.parse(tripRequest.getPickupTime());
            pickupTimeView.setText(ft.format(startDate));
            pickupDateView.setText(fdf.format(startDate));
        } catch (Exception e) {
            ErrorLog.logException(2, "trip_time", e);
        }
        try {
            countDownSeconds = tripRequest.getTimeoutSeconds();
        } catch (Exception e) {
            ErrorLog.logException(2, "trip_time", e);
        }
        // Each button carries its action's value as a tag, and PushAction.valueOf turns the tag
        // back into an action. A tag that is not a constant name throws, the error is logged, and
        // no response is sent.
        accept.setTag(PushAction.accepted.getValue());
        reject.setTag(PushAction.rejected.getValue());
        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                try {
                    // The analytics event is logged first, and the whole handler shares one catch,
                    // so an exception here also skips sending the response.
                    AnalyticsHelper.logTripEvent(analytics, "RideAccepted", "RideLaterRequest", tripRequest.getTripId(), VeldavelApp.AppState.currentBooking.getUserId(), VeldavelApp.AppState.currentBooking.getUserName());
                    PushAction responseType = PushAction.valueOf((String) button.getTag());
                    pickupLocationView.setText(null);
                    dropLocationView.setText(null);
                    sendResponse(responseType);
                } catch (Exception e) {
                    ErrorLog.logException(0, "prebook_response", e);
                }
            }
        });

        reject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                try {
                    AnalyticsHelper.logTripEvent(analytics,"RideRejected","RideLaterRequest",tripRequest.getTripId(),VeldavelApp.AppState.currentBooking.getUserId(),VeldavelApp.AppState.currentBooking.getUserName());
                    PushAction responseType = PushAction.valueOf((String) button.getTag());
                    pickupLocationView.setText(null);
                    dropLocationView.setText(null);
                    sendResponse(responseType);
                } catch (Exception e) {
                    ErrorLog.logException(0, "prebook_response", e);
                }
            }
        });

        try {
            // Each geocode task puts the first resolved address in its view. An empty result
            // throws inside the callback and is logged, which leaves the "getting address" text.
            ReverseGeocodeTask geocodeTask = new ReverseGeocodeTask(getContext()) {
                @Override
                public void onAddressResolved(AddressResult result) {
                    try {
                        pickupLocationView.setText((CharSequence) result.getAddresses().get(0));
                    } catch (Exception e) {
                        ErrorLog.logException(0, "reverse_geo", e);
                    }
                }
            };
            geocodeTask.execute(new LatLng(tripRequest.getPickupLocation().getLatitude(), tripRequest.getPickupLocation().getLongitude()), getContext());

        } catch (Exception e) {
            ErrorLog.logException(0, "reverse_geo", e);
        }

        try {
            ReverseGeocodeTask geocodeTask = new ReverseGeocodeTask(getContext()) {
                @Override
                public void onAddressResolved(AddressResult result) {
                    try {
                        dropLocationView.setText((CharSequence) result.getAddresses().get(0));
                    } catch (Exception e) {
                        ErrorLog.logException(0, "reverse_geo", e);
                    }
                }
            };
            // The drop address is resolved as well, even though dropLocationView was hidden above.
            geocodeTask.execute(new LatLng(tripRequest.getDropLocation().getLatitude(), tripRequest.getDropLocation().getLongitude()), getContext());
        } catch (Exception e) {
            ErrorLog.logException(0, "reverse_geo", e);
        }
        // The countdown starts only after every view is set up, because onTick writes to
        // countDownButton and countDownProgress.
        startCountDown();

        return container;
    }

    @Override
    public void onDetach() {
        // Stops the timer and alarm when the fragment leaves its activity, and again when
        // showPrebookDialog calls this method directly.
        super.onDetach();
        cancelCountDown();
    }

    @Override
    public void onResume() {
        super.onResume();
        // getContext() is non-null only while the fragment is attached, so appContext is refreshed
        // here for sendResponse and cancelCountDown.
        appContext = getContext();

    }

    /**
     * Implemented by the host activity, which onAttach requires.
     */
    public interface PrebookRequestListener {
        void setRequestHandled(boolean param);

        void onRideBooked();

        void resumeRideRequests();
    }


    /**
     * Counts down 60 seconds in 100 ms steps and updates the button's seconds and the progress bar
     * on each tick. The time-out response is sent from onTick, not from onFinish.
     */
    public class PrebookCountDownTimer extends CountDownTimer {

        private final Button button;
        private final long tickInterval = 100;
        boolean autoStart = true;

        public PrebookCountDownTimer(Button button, boolean autoStart) {
            super(60 * 1000, 100);
            this.button = button;
            this.autoStart = autoStart;
        }


        @Override
        public void onFinish() {


        }

        @Override
        public void onTick(long millisUntilFinished) {
            try {
                // Integer division drops the fraction, so 45300 ms remaining shows "45".
                button.setText(String.valueOf((Long.valueOf(millisUntilFinished / 1000)).intValue()));
                // Progress is in tenths of a second, 600 at the start and falling towards 0; 45300
                // ms sets 453.
                int progress = (int) (millisUntilFinished / 100);
                countDownProgress.setProgress(progress);
                // answer with a time-out just before the timer runs out
                if (millisUntilFinished < 200) {
                    // sendResponse already cancels the countdown, so the cancelCountDown that
                    // follows finds no timer and does nothing.
                    sendResponse(PushAction.time_out);
                    cancelCountDown();
                }
            } catch (Exception e) {
                ErrorLog.logException(0, "custom_timer", e);
            }
        }
    }
}

/*
 * Shows one pushed ride request and sends the driver's single answer for it. onCreateView fills
 * the screen from the trip given to setTrip, wires the two buttons and starts the countdown.
 * sendResponse is the only way an answer leaves: a tap on either button or the end of the
 * countdown. The matching onResult overload then either stores the accepted trip and hands off to
 * the host, or sends the host back to ride requests. The static flags are true only between
 * onCreateView and onDestroyView.
 */
package com.veldavel.meritcabsdriver;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.veldavel.meritcabsdriver.callback.RideActionCallback;
import com.veldavel.meritcabsdriver.data.Placeholder;
import com.veldavel.meritcabsdriver.data.TripResponse;
import com.veldavel.meritcabsdriver.utils.ConfirmDialog;
import com.veldavel.meritcabsdriver.utils.ErrorLog;
import com.veldavel.meritcabsdriver.utils.PromptDialog;
import com.veldavel.meritcabsdriver.utils.PushAction;

import java.text.DecimalFormat;

/**
 * An incoming ride request (booking_request): pickup, drop and rider from the pushed trip, with
 * accept and reject. The answer goes out through SessionManager.sendRideAction. An accepted trip
 * becomes the current trip and HomeScreen opens TripAcceptedFragment; any other answer, or a
 * failed one, returns to ride requests. Left unanswered, it sends time_out once AppConfig's min
 * trip response has run out.
 */
public class ActiveTripFragment extends Fragment implements RideActionCallback {

    /**
     * One flag under two names, always set together: true while a request is on screen.
     * HomeScreen reads isShowing (no other booking or prebook request is shown meanwhile),
     * PrebookRequestFragment reads isTripActive (ride requests are not reset under it).
     */
    public static boolean isShowing, isTripActive;
    /**
     * Used when no AppConfig is loaded; SessionManager stores the same default.
     */
    private static final int DEFAULT_RESPONSE_SECONDS = 15;
    /**
     * Set through setTrip before the view exists; onCreateView and every onResult read it, and an
     * accepted answer saves this same object.
     */
    private TripResponse trip;
    /**
     * The host activity, cast in onAttach; it supplies the location for the answer and decides
     * which screen comes next.
     */
    private BookingListener listener;
    /**
     * Null whenever no countdown is running, so cancelCountDown can tell whether there is anything
     * to stop.
     */
    private CountDownTimer countDownTimer;
    private Button acceptButton;
    private Button rejectButton;
    private TextView countDownText;
    /**
     * Gives at most two decimals and drops trailing zeros, so 12.5 shows as "12.5" and 3.0 shows
     * as "3".
     */
    DecimalFormat distanceFormat = new DecimalFormat("####.##");

    public ActiveTripFragment() {
    }

    /**
     * Must run before the view is made, which reads the trip.
     */
    public void setTrip(TripResponse trip) {
        this.trip = trip;
    }

    /**
     * Stops the countdown and both buttons, so only one answer is ever sent. The driver's
     * position comes from the host.
     */
    private void sendResponse(PushAction action) {
        // The countdown is stopped first, so its onFinish cannot send time_out after a button has
        // already answered.
        cancelCountDown();
        acceptButton.setEnabled(false);
        rejectButton.setEnabled(false);
        // The position is taken at the moment of answering, not when the request first appeared.
        LatLng location = listener.getLocation();
        // This prompt stays up until one of the onResult overloads calls PromptDialog.dismissAll.
        new PromptDialog(getContext()).showMessage(getString(R.string.sending_response), false);
        // This fragment is the callback, so the server's reply comes back through one of the
        // onResult methods below.
        VeldavelApp.AppState.sessionManager.sendRideAction(action, location, this, trip, "0");
    }

    /**
     * Counts whole seconds down from AppConfig's min trip response and answers time_out at the
     * end.
     */
    private void startCountDown() {
        // If the config is missing or its value is 0 or less, the default is used. A value of 30
        // gives a 30000 ms timer, and no config gives 15000 ms.
        int seconds = DEFAULT_RESPONSE_SECONDS;
        if (VeldavelApp.AppState.appSettings != null && VeldavelApp.AppState.appSettings.getMinTripResponse() > 0) {
            seconds = VeldavelApp.AppState.appSettings.getMinTripResponse();
        }
        // The timer ticks every 1000 ms. The shown value is the remaining time cut down to whole
        // seconds, so 14999 ms shows as "14".
        countDownTimer = new CountDownTimer(seconds * 1000L, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                countDownText.setText(String.valueOf(millisUntilFinished / 1000));
            }

            @Override
            public void onFinish() {
                // The field is cleared before sendResponse runs, so the cancelCountDown inside it
                // finds no timer to cancel.
                countDownTimer = null;
                countDownText.setText("0");
                sendResponse(PushAction.time_out);
            }
        };
        countDownTimer.start();
    }

    /**
     * Safe to call more than once: sendResponse, onFinish and onDestroyView can all reach this.
     */
    private void cancelCountDown() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    /**
     * Only start_ride is answered with a Placeholder, so nothing comes here.
     */
    @Override
    public void onResult(PushAction action, Placeholder data) {
    }

    /**
     * The server took the answer. An accepted trip is stored as the current trip, on the booking
     * too, before the accepted-trip screen opens.
     */
    @Override
    public void onResult(PushAction action, Object data) {
        // Closes the sending prompt opened in sendResponse.
        PromptDialog.dismissAll();
        if (action == PushAction.accepted) {
            // The status is set to the accepted value before anything is saved, so the stored trip
            // and booking both read as accepted.
            trip.setStatus(action.getValue());
            VeldavelApp.AppState.currentTrip = trip;
            VeldavelApp.AppState.currentBooking.setCurrentTrip(trip);
            VeldavelApp.AppState.currentBooking.setTripId(trip.getTripId());
            VeldavelApp.AppState.currentBooking.save();
            // The address is its own row (TripData keeps only its key), read back on a resume.
            if (trip.getAddress() != null) {
                trip.getAddress().setTripId(trip.getTripId());
                trip.getAddress().save();
            }
            trip.save();
            // fromPush is false because this screen opens from the driver's own answer, not from a
            // push.
            listener.showActiveRide(trip.getTripId(), false);
        } else {
            // Rejected and time_out answers both land here.
            listener.resumeRideRequests();
        }
    }

    /**
     * The answer failed: the message is shown, and OK returns to ride requests.
     */
    @Override
    public void onResult(PushAction action, String message) {
        PromptDialog.dismissAll();
        // The buttons stay disabled after a failure; the only way on from here is OK, which goes
        // back to ride requests.
        final ConfirmDialog dialog = new ConfirmDialog(getContext());
        // With a null message only the action_failed text is shown.
        dialog.setContent(getString(R.string.alert_title), getString(R.string.action_failed) + (message != null ? " : " + message : ""), false);
        dialog.showWithButtons(getString(R.string.ok), null, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                listener.resumeRideRequests();
            }
        }, null);
    }

    /**
     * The host activity must implement BookingListener, otherwise attaching throws.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof BookingListener) {
            listener = (BookingListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement BookingListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both flags are set before the view is built, and onDestroyView clears them.
        isShowing = isTripActive = true;
        HomeScreen.currentScreen = "RideRequest";
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.fragment_active_trip, container, false);
        TextView orderIdText = (TextView) layout.findViewById(R.id.orderId);
        TextView pickupDistanceText = (TextView) layout.findViewById(R.id.pickupDistance);
        TextView pickupText = (TextView) layout.findViewById(R.id.pickupLocationText);
        TextView dropText = (TextView) layout.findViewById(R.id.dropLocationText);
        TextView riderText = (TextView) layout.findViewById(R.id.riderDetails);
        countDownText = (TextView) layout.findViewById(R.id.countDown);
        acceptButton = (Button) layout.findViewById(R.id.accept);
        rejectButton = (Button) layout.findViewById(R.id.reject);

        // Uses the trip set by setTrip; if setTrip was not called first, trip is null and this
        // line throws.
        orderIdText.setText(getString(R.string.label_trip_id) + " " + trip.getOrderId());
        // The offered distance is the way to the pickup, in metres: 1500 shows as "1.5 km".
        pickupDistanceText.setText(getString(R.string.pickup_distance) + distanceFormat.format(trip.getDistance() / 1000) + getString(R.string.label_km));
        // An address that is missing or fails to read is logged, and the two address views keep
        // their layout text.
        try {
            pickupText.setText(trip.getAddress().getPickupAddress());
            dropText.setText(trip.getAddress().getDropAddress());
        } catch (Exception e) {
            ErrorLog.logException(2, "booking_address", e);
        }
        // Missing name or phone parts are left out. With only a phone, the line reads as the
        // label, then two spaces, then the phone.
        riderText.setText(getString(R.string.label_rider) + (trip.getRiderName() != null ? trip.getRiderName() : "") + (trip.getRiderPhone() != null ? "  " + trip.getRiderPhone() : ""));

        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendResponse(PushAction.accepted);
            }
        });
        rejectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendResponse(PushAction.rejected);
            }
        });
        // The countdown starts only once both buttons are wired, so any answer it sends finds them
        // ready to disable.
        startCountDown();
        return layout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Leaving the screen stops the countdown, so no time_out is sent for a request that is no
        // longer shown.
        cancelCountDown();
        isShowing = isTripActive = false;
    }

    /**
     * HomeScreen's side of the booking flow: the request screen uses getLocation for its answer,
     * showActiveRide after accepting and resumeRideRequests otherwise. The later steps of the same
     * booking (startTrip, showBill for the bill, showTripCancelled) are HomeScreen's too.
     */
    public interface BookingListener {
        LatLng getLocation();

        /**
         * fromPush tells the host whether the call comes from a push rather than from the screen;
         * this fragment always passes false.
         */
        void showActiveRide(String tripId, boolean fromPush);

        void startTrip(String tripId, boolean fromPush);

        void showBill(String tripId);

        void showTripCancelled();

        void resumeRideRequests();
    }
}

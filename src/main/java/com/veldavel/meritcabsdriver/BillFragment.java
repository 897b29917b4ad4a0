/*
 * Shows the finished trip's bill and sends ride_complete. The trip is taken from AppState when the
 * fragment is built. The button sends the action with the host's location, and the onResult
 * overloads either go back to ride requests once or re-enable the button after a failure. The
 * completed flag guards against both a second success and a failure that arrives after a success.
 */
package com.veldavel.meritcabsdriver;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.android.gms.maps.model.LatLng;
import com.veldavel.meritcabsdriver.callback.RideActionCallback;
import com.veldavel.meritcabsdriver.data.Placeholder;
import com.veldavel.meritcabsdriver.data.TripResponse;
import com.veldavel.meritcabsdriver.utils.ConfirmDialog;
import com.veldavel.meritcabsdriver.utils.PromptDialog;
import com.veldavel.meritcabsdriver.utils.PushAction;

/**
 * The bill of the trip that just ended: the invoice the server returned for end_ride, which
 * TripStartedFragment saved on the trip. Its button completes the ride (ride_complete) and then
 * returns to ride requests.
 */
public class BillFragment extends Fragment implements RideActionCallback {

    /**
     * Taken when HomeScreen makes this fragment: TripStartedFragment clears the current trip right
     * after asking for the bill.
     */
    private TripResponse trip;
    /**
     * The host activity, cast in onAttach; it supplies the location and the way back to ride
     * requests.
     */
    private LocationSource listener;
    private Button completeButton;
    /**
     * Set by the first success, so only that one goes back to ride requests.
     */
    private boolean completed;

    public BillFragment() {
        // Read in the constructor rather than in onCreateView, because the current trip is cleared
        // before the view is made.
        trip = VeldavelApp.AppState.currentTrip;
    }

    /**
     * Only start_ride is answered with a Placeholder, so nothing comes here.
     */
    @Override
    public void onResult(PushAction action, Placeholder data) {
    }

    @Override
    public void onResult(PushAction action, Object data) {
        // Only the first success acts; a later reply for the same action is ignored.
        if (!completed) {
            completed = true;
            PromptDialog.dismissAll();
            listener.resumeRideRequests();
        }
    }

    /**
     * The ride could not be completed: the message is shown and the button works again.
     */
    @Override
    public void onResult(PushAction action, String message) {
        // Once a success has been handled, a late failure shows nothing.
        if (completed) {
            return;
        }
        PromptDialog.dismissAll();
        // Re-enabled so the driver can send ride_complete again; OK only closes the dialog and the
        // driver stays on the bill.
        completeButton.setEnabled(true);
        final ConfirmDialog dialog = new ConfirmDialog(getContext());
        dialog.setContent(getString(R.string.alert_title), getString(R.string.action_failed) + (message != null ? " : " + message : ""), false);
        dialog.showWithButtons(getString(R.string.ok), null, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        }, null);
    }

    /**
     * The host activity must implement LocationSource, otherwise attaching throws.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof LocationSource) {
            listener = (LocationSource) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement LocationSource");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        HomeScreen.currentScreen = "BillScreen";
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.fragment_bill, container, false);
        WebView invoiceView = (WebView) layout.findViewById(R.id.invoice);
        completeButton = (Button) layout.findViewById(R.id.completeRide);
        // With no trip or no invoice HTML, the WebView is left blank, but the button still works.
        if (trip != null && trip.getHtmlInvoice() != null) {
            invoiceView.loadDataWithBaseURL(null, trip.getHtmlInvoice(), "text/html", "UTF-8", null);
        }
        completeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabled until a reply comes back, so one tap sends one request; only a failure
                // enables it again.
                completeButton.setEnabled(false);
                new PromptDialog(getContext()).showMessage(getString(R.string.completing_ride), false);
                VeldavelApp.AppState.sessionManager.sendRideAction(PushAction.ride_complete, listener.getLocation(), BillFragment.this, trip, "0");
            }
        });
        return layout;
    }

    /**
     * HomeScreen's side of the bill: the driver's position for ride_complete, and the way back to
     * ride requests.
     */
    public interface LocationSource {
        LatLng getLocation();

        void resumeRideRequests();
    }
}

/*
 * Loads the driver's upcoming rides each time its view is built and shows them in a RecyclerView,
 * or shows a no-rides text when there are none or the request fails. The host activity is cast to
 * UpcomingRidesListener on attach, and that listener is passed into each new UpcomingRidesAdapter,
 * so taps go straight to the host. A progress dialog is shown before the request and dismissed on
 * every outcome: in the callback, or right after the call when the request was never queued.
 */
package com.veldavel.meritcabsdriver;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.veldavel.meritcabsdriver.callback.LocationUpdateListener;
import com.veldavel.meritcabsdriver.data.TripListResponse;
import com.veldavel.meritcabsdriver.data.TripSummary;
import com.veldavel.meritcabsdriver.utils.PromptDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * The drawer's Upcoming Rides page: the driver's scheduled rides from today up to ten days ahead
 * (vendor/scheduledRides, the range the standby screen asks for). Tapping a ride resumes that
 * trip through the host's openTrip.
 */
public class UpcomingRidesFragment extends Fragment {

    private UpcomingRidesListener ridesListener;
    private RecyclerView ridesView;
    private TextView noRidesText;

    public UpcomingRidesFragment() {
    }

    /**
     * Implemented by HomeScreen: openTrip fetches driver/trip/{tripId} and shows the trip by its
     * status (the same method DriverStandbyFragment.DriverActions declares).
     */
    public interface UpcomingRidesListener {
        void openTrip(String tripId);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host does not implement UpcomingRidesListener.
        ridesListener = (UpcomingRidesListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_upcoming_rides, container, false);
        ridesView = (RecyclerView) rootView.findViewById(R.id.upcomingRidesView);
        noRidesText = (TextView) rootView.findViewById(R.id.noRides);
        ridesView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Runs on every onCreateView, so returning to this page from the back stack fetches the
        // list again.
        loadUpcomingRides();
        return rootView;
    }

    private void loadUpcomingRides() {
        // Dates use the device's default locale and time zone. Calendar.add rolls over month ends,
        // so a start on the 25th of a 30-day month gives an end on the 5th of the next month.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Calendar cal = Calendar.getInstance();
        String startDate = sdf.format(cal.getTime());
        cal.add(Calendar.DATE, 10);
        String endDate = sdf.format(cal.getTime());

        new PromptDialog(getContext()).showMessage(getString(R.string.getting_upcoming_rides), false);
        boolean queued = VeldavelApp.AppState.retrofitService.fetchUpcomingRides(new LocationUpdateListener() {
            @Override
            public void onResult(TripListResponse upcomingRides) {
                // Dismissed first, so a result that arrives after the fragment has left still
                // clears the dialog.
                PromptDialog.dismissAll();
                // getString and getContext need an attached fragment, so a late result is ignored.
                if (!isAdded()) {
                    return;
                }
                if (upcomingRides == null) {
                    showNoRides();
                    Toast.makeText(getContext(), getString(R.string.retry), Toast.LENGTH_SHORT).show();
                } else if (upcomingRides.getData() == null || upcomingRides.getData().isEmpty()) {
                    showNoRides();
                } else {
                    noRidesText.setVisibility(View.GONE);
                    ridesView.setVisibility(View.VISIBLE);
                    // The data is copied into a new ArrayList, so the adapter's list is its own.
                    ridesView.setAdapter(new UpcomingRidesAdapter(new ArrayList<TripSummary>(upcomingRides.getData()), getContext(), ridesListener));
                }
            }
        }, startDate, endDate, VeldavelApp.AppState.currentBooking.getDriverId());
        // fetchUpcomingRides calls back only once the request is queued.
        if (!queued) {
            PromptDialog.dismissAll();
            showNoRides();
            Toast.makeText(getContext(), getString(R.string.retry), Toast.LENGTH_SHORT).show();
        }
    }

    private void showNoRides() {
        noRidesText.setVisibility(View.VISIBLE);
        ridesView.setVisibility(View.GONE);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The adapter keeps the listener it was given, so clearing this field does not affect a
        // list that already exists.
        ridesListener = null;
    }
}

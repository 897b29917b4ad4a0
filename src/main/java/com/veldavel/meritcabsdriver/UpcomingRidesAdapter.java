/*
 * Binds a list of TripSummary rides to rows and routes a tap to whichever host listener the
 * adapter was built with. Each constructor sets exactly one of driverActions and ridesListener and
 * leaves the other null, and the click handler checks them in that order. The list reference is
 * held, not copied, so it must be non-null, and changes to it show only after the caller notifies
 * the adapter.
 */
package com.veldavel.meritcabsdriver;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veldavel.meritcabsdriver.data.TripSummary;

import java.util.ArrayList;

/**
 * Scheduled rides, one upcoming_ride_row each: order number, pickup time, status and the pickup
 * and drop addresses. Tapping a row hands the ride's id to the host's openTrip, which fetches that
 * trip and resumes it. The standby screen passes its DriverActions, the Upcoming Rides page its
 * UpcomingRidesListener; both are HomeScreen.
 */
public class UpcomingRidesAdapter extends RecyclerView.Adapter<UpcomingRidesAdapter.RideViewHolder> {
    ArrayList<TripSummary> rides;
    Context context;
    DriverStandbyFragment.DriverActions driverActions;
    UpcomingRidesFragment.UpcomingRidesListener ridesListener;

    /**
     * Caches the five row views once per inflated row, so binding does no further findViewById.
     */
    public class RideViewHolder extends RecyclerView.ViewHolder {
        TextView orderIdView, timeView, statusView, pickupView, dropView;

        public RideViewHolder(View view) {
            super(view);
            orderIdView = (TextView) view.findViewById(R.id.rideOrderId);
            timeView = (TextView) view.findViewById(R.id.rideTime);
            statusView = (TextView) view.findViewById(R.id.rideStatus);
            pickupView = (TextView) view.findViewById(R.id.ridePickup);
            dropView = (TextView) view.findViewById(R.id.rideDrop);
        }
    }

    public UpcomingRidesAdapter(ArrayList<TripSummary> rides, Context context, DriverStandbyFragment.DriverActions driverActions) {
        this.rides = rides;
        this.context = context;
        this.driverActions = driverActions;
    }

    public UpcomingRidesAdapter(ArrayList<TripSummary> rides, Context context, UpcomingRidesFragment.UpcomingRidesListener ridesListener) {
        this.rides = rides;
        this.context = context;
        this.ridesListener = ridesListener;
    }

    @Override
    public int getItemCount() {
        // rides must not be null; UpcomingRidesFragment always passes a fresh ArrayList.
        return rides.size();
    }

    @Override
    public RideViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent is still
        // passed so the row's layout params apply.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.upcoming_ride_row, parent, false);
        return new RideViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RideViewHolder holder, int position) {
        // final so the click listener below can capture this ride; each bind replaces the previous
        // listener on the recycled row.
        final TripSummary ride = rides.get(position);
        holder.orderIdView.setText(ride.getOrderId());
        holder.timeView.setText(ride.getTripTime());
        holder.statusView.setText(ride.getStatus());
        if (ride.getLocation() != null) {
            holder.pickupView.setText(ride.getLocation().getStartAddress());
            holder.dropView.setText(ride.getLocation().getDropAddress());
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // driverActions wins when set; with neither listener set, the tap does nothing.
                if (driverActions != null) {
                    driverActions.openTrip(ride.getId());
                } else if (ridesListener != null) {
                    ridesListener.openTrip(ride.getId());
                }
            }
        });
    }
}

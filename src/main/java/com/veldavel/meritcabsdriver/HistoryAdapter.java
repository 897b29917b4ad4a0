/*
 * Adapts the shared ride history to a RecyclerView. Each tab builds its own adapter. The
 * constructor writes the static tripHistory and overviewView, so the adapter built last owns them.
 * RideHistoryFragment appends trips to items and then calls notifyItemsAdded, or refresh, to show
 * them. Because the overview row occupies position 0, every trip index is shifted by one between
 * items and adapter positions.
 */
package com.veldavel.meritcabsdriver;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.veldavel.meritcabsdriver.data.Trip;
import com.veldavel.meritcabsdriver.data.TripHistory;

import java.util.ArrayList;
import java.util.List;

/**
 * One ride history tab's list: row 0 is the overview WebView, the rows after it are the trips in
 * items (order number, date, trip time and status).
 */
public class HistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Position 0 is always the overview row, and every later position is a trip row.
     */
    static final int TYPE_OVERVIEW = 0, TYPE_TRIP = 1;
    /**
     * The WebView of the overview row made last. RideHistoryFragment loads each further page's
     * overview HTML into it.
     */
    public static WebView overviewView;
    /**
     * The history the tabs opened with, shared by every tab. RideHistoryFragment appends each
     * further page to its list and reads its last trip to date the next page.
     */
    public static TripHistory tripHistory;
    /**
     * This adapter's own copy of the trips, so a page appended to both lists shows once.
     */
    public List<Trip> items = new ArrayList<>();
    /**
     * Kept for the caller; the inflation code uses the parent's context instead.
     */
    Context context;
    HistoryTabs.HistoryTabListener tabListener;

    public class OverviewViewHolder extends RecyclerView.ViewHolder {
        WebView webView;

        public OverviewViewHolder(View view) {
            super(view);
            webView = (WebView) view.findViewById(R.id.overviewWebView);
        }
    }

    public class TripViewHolder extends RecyclerView.ViewHolder {
        TextView orderIdView, dateView, tripTimeView, statusView;

        public TripViewHolder(View view) {
            super(view);
            orderIdView = (TextView) view.findViewById(R.id.tripOrderId);
            dateView = (TextView) view.findViewById(R.id.tripDate);
            tripTimeView = (TextView) view.findViewById(R.id.tripTime);
            statusView = (TextView) view.findViewById(R.id.tripStatus);
        }
    }

    /**
     * Each new adapter replaces both static fields, so with three tabs the static fields hold what
     * the last-built tab passed in.
     */
    public HistoryAdapter(TripHistory history, Context context, WebView overview, HistoryTabs.HistoryTabListener listener) {
        tripHistory = history;
        overviewView = overview;
        this.context = context;
        this.tabListener = listener;
        if (history != null && history.getHistory() != null) {
            items.addAll(history.getHistory());
        }
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? TYPE_OVERVIEW : TYPE_TRIP;
    }

    @Override
    public int getItemCount() {
        // The extra 1 is the overview row, so an empty history still gives one row.
        return items.size() + 1;
    }

    /**
     * The overview HTML is loaded once, when its row is made, so a refresh keeps the HTML of the
     * latest page that RideHistoryFragment loaded.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_OVERVIEW) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.history_overview, parent, false);
            OverviewViewHolder holder = new OverviewViewHolder(view);
            // The static field is pointed at the newest overview WebView, which is where later
            // pages load their HTML.
            overviewView = holder.webView;
            if (tripHistory != null && tripHistory.getOverview() != null) {
                overviewView.loadDataWithBaseURL("", tripHistory.getOverview().getHtml(), "text/html", "UTF-8", "");
            }
            return holder;
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.history_row, parent, false);
        return new TripViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof TripViewHolder) {
            TripViewHolder tripHolder = (TripViewHolder) holder;
            // position 1 is items[0], because position 0 is the overview.
            Trip trip = items.get(position - 1);
            tripHolder.orderIdView.setText(trip.getOrderId());
            tripHolder.dateView.setText(trip.getCreatedAtDisplay());
            tripHolder.tripTimeView.setText(trip.getTripTime());
            tripHolder.statusView.setText(trip.getStatus());
        }
    }

    /**
     * start is the index in items where the new trips begin; row 0 is the overview.
     */
    public void notifyItemsAdded(int start) {
        // For example, with 10 trips before and 5 appended, start is 10, so adapter rows 11 to 15
        // are inserted, a count of 5.
        notifyItemRangeInserted(start + 1, items.size() - start);
    }

    public void refresh() {
        notifyDataSetChanged();
    }
}

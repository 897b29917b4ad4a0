/*
 * Shows one tab of the driver's ride history and loads older trips on demand. The list uses a
 * HistoryAdapter built from the TripHistory given to newInstance. The Load more control is the
 * static view shared through HistoryTabs, so the tab whose view was created last owns its click
 * listener and page tag. Each press builds a date filter and fetches a page. The start is midnight
 * 30 days back; the end comes from the last trip in the shared history and the tab's period. The
 * new trips are appended to both the shared static history and this adapter's items.
 */
package com.veldavel.meritcabsdriver;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.veldavel.meritcabsdriver.callback.HistoryCallback;
import com.veldavel.meritcabsdriver.data.Trip;
import com.veldavel.meritcabsdriver.data.TripHistory;
import com.veldavel.meritcabsdriver.data.HistoryFilter;
import com.veldavel.meritcabsdriver.utils.ErrorLog;
import com.veldavel.meritcabsdriver.utils.PromptDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class RideHistoryFragment extends Fragment {

    private RelativeLayout rootLayout;
    private HistoryTabs.HistoryTabListener tabListener;
    private ProgressBar progressBar;
    private RecyclerView historyList;
    private HistoryAdapter historyAdapter;
    private TripHistory history;
    private int tabType;
    /**
     * The same view as HistoryTabs.moreButton; every tab overwrites its tag and its click
     * listener.
     */
    public static TextView loadMoreButton;
    public final ArrayList<Trip> rides=new ArrayList<>();

    /**
     * type selects the period used by Load more: 0 for day, 1 for week, 2 for month. Any other
     * value sends a filter with no type and an end of today at midnight.
     */
    public static RideHistoryFragment newInstance(TripHistory history, int type, HistoryTabs.HistoryTabListener listener){
        RideHistoryFragment fragment = new RideHistoryFragment();
        fragment.history = history;
        fragment.tabListener = listener;
        fragment.tabType = type;
        return fragment;
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        rootLayout = (RelativeLayout)inflater.inflate(R.layout.fragment_history_tab, container, false);
        progressBar = (ProgressBar)rootLayout.findViewById(R.id.progress);
        historyList = (RecyclerView) rootLayout.findViewById(R.id.rideHistoryContainer);
        historyAdapter = new HistoryAdapter(history, getContext(), HistoryAdapter.overviewView, tabListener);

        historyList.setAdapter(historyAdapter);
        LinearLayoutManager llm = new LinearLayoutManager(historyList.getContext(), LinearLayoutManager.VERTICAL, false);
        historyList.setLayoutManager(llm);
        historyList.setItemAnimator(new DefaultItemAnimator());
        progressBar.setVisibility(View.GONE);
        historyList.setVisibility(View.VISIBLE);

        // Any change of scroll state, including settling to idle, shows the Load more button
        // again.
        historyList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                loadMoreButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
        loadMoreButton = HistoryTabs.moreButton;
        // The tag counts pages requested so far and goes back to 0 whenever a tab's view is
        // created.
        loadMoreButton.setTag(0);

        // Stack-from-end anchors the list at its bottom rather than its top.
        llm.setStackFromEnd(true);
        progressBar.setVisibility(View.GONE);
        loadMoreButton.setVisibility(View.VISIBLE);
        loadMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimeZone tz = TimeZone.getTimeZone("UTC");
                // Next page number, so the first press gives 1. It is stored back before the
                // request, so it advances even when the request fails.
                final int currentPage = ((int)v.getTag())+1;
                progressBar.setVisibility(View.VISIBLE);
                HistoryFilter tripHistoryFilter=new HistoryFilter();
                // Both bounds are sent as UTC date and minutes with a literal Z suffix.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'");
                sdf.setTimeZone(tz);
                Date date = new Date();
                String currentDate = sdf.format(date);
                Calendar cal = Calendar.getInstance();
                cal.add(Calendar.MINUTE, 10);
                cal.add(Calendar.MINUTE, -10);
                // Start of range: 30 days back, cut to midnight in the device's zone, then
                // formatted in UTC.
                cal.add(Calendar.DATE, -30);
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
                tripHistoryFilter.setFromDate(sdf.format(cal.getTime()));
                // Back to today at midnight; the end date starts from here when no trip date can
                // be read.
                cal.add(Calendar.DATE, 30);
                loadMoreButton.setTag(currentPage);
                // The end date is the day before the oldest loaded trip, aligned to the tab's period
                switch (tabType){
                    case 0:
                        tripHistoryFilter.setType("d");
                        try{
                           Trip trip = HistoryAdapter.tripHistory.getHistory().get(HistoryAdapter.tripHistory.getHistory().size()-1);

                            if(trip!=null){
                                // Swapping "T" for a space keeps the length, so the index of the
                                // last "." in the original still cuts off the fraction:
                                // "...T10:15:30.000Z" becomes "... 10:15:30". The result is parsed
                                // in UTC, the zone the Z names.
                                String dateStr=trip.createdAt.replace("T", " ");
                                    dateStr = dateStr.substring(0, trip.createdAt.lastIndexOf("."));

                                SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                sdf2.setTimeZone(tz);
                                Date myDate = sdf2.parse(dateStr);
                                cal.setTime(myDate);
                            }
                            // Day tab: the end is one day before that trip, keeping its time, e.g.
                            // a trip at 10:15 on the 12th gives 10:15 on the 11th.
                            cal.add(Calendar.DATE, -1);
                        }catch (Exception e){
                            e.printStackTrace();
                            cal.add(Calendar.DATE, -1);
                        }
                        break;
                    case 1:
                        tripHistoryFilter.setType("w");
                        try{
                            Trip trip = HistoryAdapter.tripHistory.getHistory().get(HistoryAdapter.tripHistory.getHistory().size()-1);
                            if(trip!=null){
                                String dateStr=trip.createdAt.replace("T", " ");
                                    dateStr = dateStr.substring(0, trip.createdAt.lastIndexOf("."));

                                SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                sdf2.setTimeZone(tz);
                                Date myDate = sdf2.parse(dateStr);
                                cal.setTime(myDate);
                            }
                            // Week tab: moves to the first day of that trip's week by the device
                            // locale, then back one day to the last day of the previous week.
                            cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
                            cal.add(Calendar.DATE, -1);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        break;
                    case 2:
                        tripHistoryFilter.setType("m");
                        try{
                            Trip trip = HistoryAdapter.tripHistory.getHistory().get(HistoryAdapter.tripHistory.getHistory().size()-1);
                            if(trip!=null){
                                String dateStr=trip.createdAt.replace("T", " ");
                                    dateStr = dateStr.substring(0, trip.createdAt.lastIndexOf("."));

                                SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                sdf2.setTimeZone(tz);
                                Date myDate = sdf2.parse(dateStr);
                                cal.setTime(myDate);
                            }
                            // Month tab: moves to the first of that trip's month, then back one
                            // day to the last day of the month before.
                            cal.set(Calendar.DATE, 1);
                            cal.add(Calendar.DATE, -1);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        break;
                }
                tripHistoryFilter.setToDate(sdf.format(cal.getTime()));
                try {
                    // The callback may run after this tab has gone; any exception in it is logged,
                    // not thrown.
                    VeldavelApp.state.retrofitService.fetchRideHistory(new HistoryCallback() {
                        @Override
                        public void onResult(TripHistory tripHistory) {
                            PromptDialog.dismissAll();
                            try{
                                if(tripHistory!=null && tripHistory.getHistory().size()>0) {
                                    HistoryTabs.emptyView.setVisibility(View.GONE);
                                    HistoryTabs.contentView.setVisibility(View.VISIBLE);
                                    // initSize is the position of the first appended trip, handed
                                    // to notifyItemsAdded; both the shared static list and this
                                    // adapter's own items receive the page.
                                    int initSize=HistoryAdapter.tripHistory.getHistory().size();
                                    HistoryAdapter.tripHistory.getHistory().addAll(tripHistory.getHistory());
                                    historyAdapter.items.addAll(tripHistory.getHistory());
                                    historyAdapter.notifyItemsAdded(initSize);
                                    historyAdapter.refresh();
                                    // The overview panel is replaced with the HTML from the latest
                                    // page.
                                    HistoryAdapter.overviewView.loadDataWithBaseURL("", tripHistory.getOverview().getHtml(), "text/html", "UTF-8", "");

                                } else{
                                    // An empty or null page switches to the empty view and hides
                                    // the content view only while no trip is listed; null is a
                                    // failed request.
                                    if (historyAdapter.items.isEmpty()) {
                                        HistoryTabs.emptyView.setVisibility(View.VISIBLE);
                                        HistoryTabs.contentView.setVisibility(View.GONE);
                                    }
                                    Toast.makeText(getContext(), getString(tripHistory == null ? R.string.history_failed : R.string.no_new_rides), Toast.LENGTH_SHORT).show();
                                }
                                progressBar.setVisibility(View.GONE);
                            }catch (Exception e){
                                ErrorLog.logException(2, "trip_history", e);
                            }
                        }
                    }, tripHistoryFilter);
                    (new PromptDialog(getContext())).showMessage(getString(R.string.getting_ride_history), false);
                } catch (Exception e) {
                    // Only a request that could not be queued ends up here, so the wait prompt is
                    // never shown in that case.
                    ErrorLog.logException(2, "fetch_history", e);
                    Toast.makeText(getContext(), getString(R.string.history_failed), Toast.LENGTH_SHORT).show();
                }
            }
        });
        return rootLayout;
    }
}

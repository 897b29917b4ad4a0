/*
 * Hosts the ride history tabs. onCreateView binds the views into static fields and calls
 * loadHistory. loadHistory asks RetrofitService for daily history over the last thirty days, and
 * showTabs builds the pager once the reply arrives. Each tab is a RideHistoryFragment built from
 * the same first page. The tabs reach the load-more button, the empty text and the pager through
 * the statics, which only hold valid views while this fragment's view exists.
 */
package com.veldavel.meritcabsdriver;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.veldavel.meritcabsdriver.callback.HistoryCallback;
import com.veldavel.meritcabsdriver.data.HistoryFilter;
import com.veldavel.meritcabsdriver.data.TripHistory;
import com.veldavel.meritcabsdriver.utils.PromptDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * The drawer's Ride History page. It loads the first page of trips (daily, from local midnight
 * thirty days back up to now) and then shows a daily, a weekly and a monthly tab, each a
 * RideHistoryFragment over that history. The tabs share the load-more button, the empty text and
 * the pager through the static fields.
 */
public class HistoryTabs extends Fragment {

    /**
     * Static so the RideHistoryFragment tabs can reach these views; onCreateView rebinds them for
     * each new view.
     */
    public static TextView moreButton;
    public static View emptyView, contentView;
    /**
     * The host activity, cast in onAttach and passed to each tab; it is cleared on detach, so tabs
     * made after that get null.
     */
    private HistoryTabListener tabListener;
    private TabLayout tabLayout;
    private ViewPager viewPager;

    public HistoryTabs() {
    }

    /**
     * Implemented by HomeScreen and handed on to each tab and its HistoryAdapter. Nothing calls
     * it, so it declares no method.
     */
    public interface HistoryTabListener {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host does not implement HistoryTabListener.
        tabListener = (HistoryTabListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_history_tabs, container, false);
        tabLayout = (TabLayout) rootView.findViewById(R.id.historyTabs);
        viewPager = (ViewPager) rootView.findViewById(R.id.historyPager);
        moreButton = (TextView) rootView.findViewById(R.id.moreButton);
        emptyView = rootView.findViewById(R.id.historyEmpty);
        // The pager itself is the content, hidden when the empty text is shown.
        contentView = viewPager;
        loadHistory();
        return rootView;
    }

    /**
     * Dates are written as RideHistoryFragment writes them: UTC with a literal Z.
     */
    private void loadHistory() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The start date moves back 30 days and then to local midnight. It is then formatted in
        // UTC, so at UTC+05:30 that midnight is written as 18:30Z on the day before.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -30);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        HistoryFilter filter = new HistoryFilter();
        // "d" is the daily type, the same as tab 0.
        filter.setType("d");
        filter.setFromDate(sdf.format(cal.getTime()));
        filter.setToDate(sdf.format(new Date()));

        new PromptDialog(getContext()).showMessage(getString(R.string.getting_ride_history), false);
        boolean queued = VeldavelApp.AppState.retrofitService.fetchRideHistory(new HistoryCallback() {
            @Override
            public void onResult(TripHistory tripHistory) {
                PromptDialog.dismissAll();
                // The fragment may have left the screen while the request ran, so its views and
                // strings are no longer used.
                if (!isAdded()) {
                    return;
                }
                // A null reply means the request failed, which is shown differently from a valid
                // but empty history.
                if (tripHistory == null) {
                    emptyView.setVisibility(View.VISIBLE);
                    contentView.setVisibility(View.GONE);
                    Toast.makeText(getContext(), getString(R.string.history_failed), Toast.LENGTH_SHORT).show();
                    return;
                }
                showTabs(tripHistory);
            }
        }, filter);
        // fetchRideHistory calls back only once the request is queued.
        if (!queued) {
            PromptDialog.dismissAll();
            Toast.makeText(getContext(), getString(R.string.history_failed), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The tabs are made even when the first page is empty, so the load-more button that they set
     * up can still fetch older trips.
     */
    private void showTabs(TripHistory tripHistory) {
        // Tabs live in the child fragment manager, so they go away with this page.
        viewPager.setAdapter(new HistoryPagerAdapter(getChildFragmentManager(), tripHistory));
        tabLayout.setupWithViewPager(viewPager);
        if (tripHistory.getHistory() == null || tripHistory.getHistory().isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            contentView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            contentView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        tabListener = null;
    }

    /**
     * Tab 0 is daily, 1 weekly and 2 monthly, the types RideHistoryFragment knows.
     */
    class HistoryPagerAdapter extends FragmentPagerAdapter {
        private final TripHistory tripHistory;

        HistoryPagerAdapter(FragmentManager fm, TripHistory tripHistory) {
            super(fm);
            this.tripHistory = tripHistory;
        }

        @Override
        public Fragment getItem(int position) {
            // The tab position is passed on as the history type; all tabs start from the same
            // first page.
            return RideHistoryFragment.newInstance(tripHistory, position, tabListener);
        }

        @Override
        public int getCount() {
            // Always three tabs, matching the three titles below.
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getString(R.string.history_daily);
                case 1:
                    return getString(R.string.history_weekly);
                default:
                    return getString(R.string.history_monthly);
            }
        }
    }
}

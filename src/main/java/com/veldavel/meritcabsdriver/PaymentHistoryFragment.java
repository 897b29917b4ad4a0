/*
 * Shows the driver's payment history for a range of months picked with two buttons. Each resume
 * rebuilds matching from and to month lists, selects the oldest and newest entries and requests
 * payments for that range. The reply replaces the RecyclerView adapter. Each button opens a
 * MonthPickerDialog backed by FromMonthAdapter or ToMonthAdapter. A pick is checked against the
 * MonthItem held in the other button's tag, then the range is reloaded. Those button tags hold the
 * active range, so populateMonths must have run before either picker can accept a choice.
 */
package com.veldavel.meritcabsdriver;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import com.veldavel.meritcabsdriver.data.MonthItem;
import com.veldavel.meritcabsdriver.data.Payment;
import com.veldavel.meritcabsdriver.utils.DateUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PaymentHistoryFragment extends Fragment {

    private RecyclerView recyclerView;
    private PaymentHistoryAdapter paymentAdapter;
    private FromMonthAdapter fromAdapter;
    private ToMonthAdapter toAdapter;
    private RecyclerView.LayoutManager layoutManager;
    List<Payment> payments;
    private TextView noHistoryText;
    /**
     * Rebuilt by populateMonths on every resume; the from and to lists hold entries for the same
     * months so their selections can differ.
     */
    private ArrayList<MonthItem> fromMonths;
    private ArrayList<MonthItem> toMonths;
    /**
     * Holds whichever picker was opened last; the adapters dismiss it after a choice.
     */
    private MonthPickerDialog monthPicker;
    private Calendar calendar;
    private int year;
    /**
     * Scratch field written on each pass of the month loops and read back to build each label.
     */
    private String monthName;
    public String selectedToDate;
    public String selectedFromDate;
    private Context context;
    private LinearLayout spinnerLayout;
    private Button fromDateButton;
    private Button toDateButton;
    private int currentYear;
    TextView paymentMsg;
    TextView toMsg;

    public PaymentHistoryFragment() {
        selectedFromDate = null;
        selectedToDate = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View layout = inflater.inflate(R.layout.payment_history_recycler_view, container, false);

        payments = new ArrayList<>();
        toDateButton = (Button) (layout.findViewById(R.id.toDateButton));
        fromDateButton = (Button) (layout.findViewById(R.id.fromDateButton));
        noHistoryText = (TextView) layout.findViewById(R.id.tvNoHistory);
        paymentMsg = (TextView) layout.findViewById(R.id.showPaymentMsg);
        toMsg = (TextView) layout.findViewById(R.id.toMsg);
        spinnerLayout = (LinearLayout) layout.findViewById(R.id.spinnerLayout);
        fromMonths = new ArrayList<>();
        toMonths = new ArrayList<>();
        fromDateButton.setTextSize(15);
        toDateButton.setTextSize(15);
        toMsg.setTextSize(15);
        paymentMsg.setTextSize(15);
        fromDateButton.setOnClickListener(new View.OnClickListener() {
            // Both date buttons are blocked for 500 ms after a tap so repeated quick taps do not
            // open several pickers; the Handler is created on the UI thread, so the re-enable runs
            // there.
            @Override
            public void onClick(final View v) {
                v.setClickable(false);
                v.setEnabled(false);
                fromDateButton.setClickable(false);
                toDateButton.setClickable(false);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        v.setClickable(true);
                        v.setEnabled(true);
                        fromDateButton.setClickable(true);
                        toDateButton.setClickable(true);
                    }
                }, 500);
                showFromMonthPicker(getContext());
            }
        });
        toDateButton.setOnClickListener(new View.OnClickListener() {
            // Same 500 ms guard as the from button, covering both buttons.
            @Override
            public void onClick(final View v) {
                v.setClickable(false);
                v.setEnabled(false);
                toDateButton.setClickable(false);
                fromDateButton.setClickable(false);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        v.setClickable(true);
                        v.setEnabled(true);
                        toDateButton.setClickable(true);
                        fromDateButton.setClickable(true);
                    }
                }, 500);
                showToMonthPicker(getContext());
            }
        });
        recyclerView = (RecyclerView) layout.findViewById(R.id.payment_history_recycler_view);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the range resets to the full seven months and history reloads
        // each time the fragment returns.
        populateMonths();
    }

    /**
     * All the list work is posted back to the UI thread, so the lists and views are only changed
     * there. The background thread only hands the work over.
     */
    public void populateMonths() {
        Thread t1 = new Thread(new Runnable() {
            public void run() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fromMonths.clear();
                        toMonths.clear();
                        calendar = Calendar.getInstance();
                        // One year is subtracted so the loop starts at this month of last year.
                        calendar.add(Calendar.YEAR, -1);
                        int prevYearCurrentMonth = calendar.get(Calendar.MONTH);
                        int prevYear = calendar.get(Calendar.YEAR);
                        currentYear = Calendar.getInstance().get(Calendar.YEAR);

                        // Calendar months are zero-based, so currentMonth is the 1-based month
                        // number; for May it is 5.
                        int currentMonth = prevYearCurrentMonth + 1;
                        // From this month last year through December, then January up to this month
                        for (int month = currentMonth; month <= 12; month++) {
                            PaymentHistoryFragment.this.monthName = new DateFormatSymbols().getShortMonths()[month - 1];
                            monthName = new DateFormatSymbols().getShortMonths()[month - 1];
                            year = prevYear;
                            SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy");
                            // Builds a "M/1/yyyy" string that is parsed back so the Calendar can
                            // report the month's real last day.
                            String currentDate = month + "/" + 1 + "/" + year;
                            Date date1;
                            try {
                                date1 = formatter.parse(currentDate);
                                Calendar cal = Calendar.getInstance();
                                cal.setTime(date1);
                                MonthItem monthItem = new MonthItem();
                                monthItem.label = monthName + " " + year;
                                // endDate uses the month's actual maximum and no zero padding,
                                // e.g. a February in a leap year gives "yyyy-2-29". startDate
                                // always ends in "-01".
                                monthItem.endDate = cal.get(Calendar.YEAR) + "-" + (cal.get(Calendar.MONTH) + 1) + "-" + cal.getActualMaximum(Calendar.DAY_OF_MONTH);
                                monthItem.startDate = cal.get(Calendar.YEAR) + "-" + (cal.get(Calendar.MONTH) + 1) + "-" + "01";
                                fromMonths.add(monthItem);
                                try {
                                    // Each entry goes into the to list through clone() rather than
                                    // as the same reference, so the to selection flags are kept
                                    // apart from the from list.
                                    toMonths.add((MonthItem) monthItem.clone());
                                } catch (CloneNotSupportedException e) {
                                    e.printStackTrace();
                                }
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            // After December of last year, January up to this month of the current
                            // year is appended. For May that is Jan to May (month1 0 to 4).
                            if (month == 12) {
                                for (int month1 = 0; month1 < currentMonth; month1++) {
                                    PaymentHistoryFragment.this.monthName = new DateFormatSymbols().getShortMonths()[month1];
                                    SimpleDateFormat formatter1 = new SimpleDateFormat("MM/dd/yyyy");
                                    String currentDate1 = (month1 + 1) + "/" + 1 + "/" + currentYear;
                                    Date date2;
                                    try {
                                        date2 = formatter1.parse(currentDate1);
                                        Calendar cal1 = Calendar.getInstance();
                                        cal1.setTime(date2);
                                        MonthItem monthItem = new MonthItem();
                                        monthItem.label = monthName + " " + currentYear;
                                        monthItem.endDate = cal1.get(Calendar.YEAR) + "-" + (cal1.get(Calendar.MONTH) + 1) + "-" + cal1.getActualMaximum(Calendar.DAY_OF_MONTH);
                                        monthItem.startDate = cal1.get(Calendar.YEAR) + "-" + (cal1.get(Calendar.MONTH) + 1) + "-" + "01";
                                        fromMonths.add(monthItem);
                                        try {
                                            toMonths.add((MonthItem) monthItem.clone());
                                        } catch (CloneNotSupportedException e) {
                                            e.printStackTrace();
                                        }
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                        // Drop the six oldest months from both lists
                        for (int i = 0; i < 6; i++) {
                            fromMonths.remove(0);
                            toMonths.remove(0);
                        }
                        // The oldest month becomes the default from and the newest the default to.
                        // Their MonthItems go into the button tags, which the pickers later
                        // compare against.
                        fromDateButton.setText(fromMonths.get(0).label);
                        fromDateButton.setTag(fromMonths.get(0));
                        fromMonths.get(0).selected = true;
                        toDateButton.setText(toMonths.get(toMonths.size() - 1).label);
                        toMonths.get(toMonths.size() - 1).selected = true;
                        toDateButton.setTag(toMonths.get(toMonths.size() - 1));
                        // The first load covers the whole seven-month span: the first day of the
                        // oldest month through the last day of the current month.
                        loadPaymentHistory(fromMonths.get(0).startDate, toMonths.get(toMonths.size() - 1).endDate);
                    }
                });
            }
        });
        t1.start();
    }

    public void showFromMonthPicker(Context context) {
        View layout = LayoutInflater.from(context).inflate(R.layout.from_layout, null);
        ListView fromMonthLV = (ListView) layout.findViewById(R.id.lvListMembers);
        TextView textview = (TextView) layout.findViewById(R.id.header);
        // A new dialog is built on each open. Cancelable is true, so the back key closes it.
        monthPicker = new MonthPickerDialog(context, layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        monthPicker.setCancelable(true);
        if (fromMonths != null && fromMonths.size() > 0) {
            fromMonthLV.setVisibility(View.VISIBLE);
            fromAdapter = new FromMonthAdapter(context);
            // Clicks are handled by the cells the adapter builds, so no item click listener is set
            // here.
            fromMonthLV.setAdapter(fromAdapter);
        } else {
            // The list is hidden when there are no months yet; the dialog still opens.
            fromMonthLV.setVisibility(View.GONE);
        }
        if (monthPicker != null && monthPicker.isShowing()) {
            monthPicker.dismiss();
        }
        monthPicker.show();

    }

    /**
     * Fetches payments between the two date strings. The adapter is replaced on every successful reply,
     * and an empty list shows the no-history text.
     */
    public void loadPaymentHistory(String fromDate, String toDate) {

        Call<List<Payment>> call = VeldavelApp.AppState.retrofitService.api.getPaymentHistory(fromDate, toDate);
        call.enqueue(new Callback<List<Payment>>() {
            @Override
            public void onResponse(Call<List<Payment>> call, Response<List<Payment>> response) {
                if (response.isSuccessful()) {
                    try {
                        payments = new ArrayList<>();
                        // The new list is replaced right away by the response body.
                        payments = response.body();
                    } catch (Exception e) {
                    }
                    paymentAdapter = new PaymentHistoryAdapter(payments, getActivity());
                    recyclerView.setAdapter(paymentAdapter);
                    // An empty reply hides the list behind the no-history text; any result hides
                    // the text again.
                    noHistoryText.setVisibility(payments.size() > 0 ? View.GONE : View.VISIBLE);
                } else {
                    // An unsuccessful response and a request failure show the same toast, unless
                    // the fragment has left its activity.
                    if (getContext() != null) Toast.makeText(getContext(), "Failed to get Payment History.", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<List<Payment>> call, Throwable t) {
                if (getContext() != null) Toast.makeText(getContext(), "Failed to get Payment History.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void showAlertDialog(String msg, String title, String positiveButtonTxt, String negativeButtonTxt) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(msg);
        // Both buttons pass a null listener, so tapping either one only closes the dialog.
        alertDialogBuilder.setPositiveButton(positiveButtonTxt, null);
        // Callers pass an empty negative label, so only the positive button appears.
        if (!TextUtils.isEmpty(negativeButtonTxt)) {
            alertDialogBuilder.setNegativeButton(negativeButtonTxt, null);
        }
        AlertDialog dialog = alertDialogBuilder.create();
        final AlertDialog finalDialog = dialog;
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                finalDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                finalDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            }
        });
        // Nothing is shown while the activity is finishing, since a dialog cannot be attached to a
        // closing window.
        if (!getActivity().isFinishing()) {
            alertDialogBuilder.show();
        }
    }

    /**
     * Works like showFromMonthPicker, but lists toMonths through ToMonthAdapter.
     */
    public void showToMonthPicker(Context context) {
        View layout = LayoutInflater.from(context).inflate(R.layout.from_layout, null);
        ListView fromMonthLV = (ListView) layout.findViewById(R.id.lvListMembers);
        TextView textview = (TextView) layout.findViewById(R.id.header);
        monthPicker = new MonthPickerDialog(context, layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        monthPicker.setCancelable(true);
        if (toMonths != null && toMonths.size() > 0) {
            fromMonthLV.setVisibility(View.VISIBLE);
            toAdapter = new ToMonthAdapter(context);
            fromMonthLV.setAdapter(toAdapter);
        } else {
            fromMonthLV.setVisibility(View.GONE);
        }
        // The empty item listener does nothing; selection goes through the cell and radio button
        // listeners set in ToMonthAdapter.getView.
        fromMonthLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });
        if (monthPicker != null && monthPicker.isShowing()) {
            monthPicker.dismiss();
        }
        monthPicker.show();
    }

    /**
     * A full-content dialog with no title bar. Its back-key handling depends on the cancelable
     * flag given to the constructor.
     */
    public class MonthPickerDialog extends Dialog {
        boolean cancelable = false;

        public MonthPickerDialog(Context context, View view, int width, int height, boolean Cancelable) {
            super(context, R.style.Dialog);
            // requestWindowFeature must come before setContentView, because Android rejects window
            // feature requests once content has been added.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(view, new LinearLayout.LayoutParams(width, height));
            cancelable = Cancelable;
        }

        @Override
        public void onBackPressed() {
            // With cancelable false the back key is ignored. Touch-outside behaviour is still set
            // separately through setCancelable.
            if (cancelable) {
                super.onBackPressed();
            }
        }
    }

    /**
     * Lists fromMonths with a radio button per row. The checked row and red text follow each
     * MonthItem's selected flag.
     */
    class FromMonthAdapter extends BaseAdapter {
        public FromMonthAdapter(Context context) {
        }

        @Override
        public int getCount() {
            if (fromMonths != null && fromMonths.size() > 0) {
                return fromMonths.size();
            } else {
                return 0;
            }
        }

        @Override
        public Object getItem(int position) {
            // Returns the position, not the MonthItem; click handlers read the item from the view
            // tags instead.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("ViewHolder")
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new cell is inflated for every row, with no convertView reuse, which is what the
            // ViewHolder lint suppression covers.
            View cellView = LayoutInflater.from(context).inflate(R.layout.from_date_cell, parent, false);
            TextView monthYear = (TextView) cellView.findViewById(R.id.monthYear);
            LinearLayout row = (LinearLayout) cellView.findViewById(R.id.row);
            RadioButton rbButton = (RadioButton) cellView.findViewById(R.id.rbButton);
            rbButton.setClickable(true);
            monthYear.setText(fromMonths.get(position).label);
            if (fromMonths.get(position).selected) {
                rbButton.setChecked(true);
                monthYear.setTextColor(Color.parseColor("#D42E27"));
            } else {
                rbButton.setChecked(false);
                monthYear.setTextColor(Color.parseColor("#000000"));
            }
            // The radio button and the whole row both select the month and are each blocked for
            // 200 ms against repeat taps.
            rbButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    v.setClickable(false);
                    v.setEnabled(false);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            v.setClickable(true);
                            v.setEnabled(true);
                        }
                    }, 200);
                    selectFromMonth((MonthItem) v.getTag(), position);
                    toDateButton.setEnabled(true);
                }
            });
            cellView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    v.setClickable(false);
                    v.setEnabled(false);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            v.setClickable(true);
                            v.setEnabled(true);
                        }
                    }, 200);
                    selectFromMonth((MonthItem) v.getTag(), position);
                    toDateButton.setEnabled(true);
                }
            });
            // Tags are set after the listeners but before any click can happen, so v.getTag()
            // always returns this row's MonthItem.
            rbButton.setTag(fromMonths.get(position));
            cellView.setTag(fromMonths.get(position));
            return cellView;
        }

        /**
         * A from month is accepted only when DateUtils.daysBetween gives a positive count from its
         * start date to the end date of the month in the to button's tag. Otherwise an alert is
         * shown and the range is left unchanged. The picker is dismissed in both cases.
         */
        private void selectFromMonth(MonthItem item, int position) {
            MonthItem toMonth = (MonthItem) toDateButton.getTag();
            if (DateUtils.daysBetween(item.startDate, "yyyy-MM-dd", toMonth.endDate, "yyyy-MM-dd") > 0) {
                fromDateButton.setTag(item);
                item.selected = true;
                fromDateButton.setText(item.label);
                loadPaymentHistory(item.startDate, toMonth.endDate);
                // Clears every other from entry so exactly one stays selected, and records the
                // chosen start date in selectedFromDate.
                setSelectedIndex(position);
            } else {
                showAlertDialog("Please Select From Month and Year", "Alert", "OK", "");
            }
            monthPicker.dismiss();
        }

        private void setSelectedIndex(int selected) {
            for (int i = 0; i < fromMonths.size(); i++) {
                if (selected != i) {
                    fromMonths.get(i).selected = false;
                } else {
                    fromMonths.get(i).selected = true;
                    selectedFromDate = fromMonths.get(i).startDate;
                }
            }
        }
    }

    /**
     * Mirrors FromMonthAdapter over toMonths; a pick is checked against the from button's
     * MonthItem instead.
     */
    class ToMonthAdapter extends BaseAdapter {
        public ToMonthAdapter(Context context) {

        }

        @Override
        public int getCount() {
            if (toMonths != null && toMonths.size() > 0) {
                return toMonths.size();
            } else {
                return 0;
            }
        }

        @Override
        public Object getItem(int position) {

            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("ViewHolder")
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            View cellView = LayoutInflater.from(context).inflate(R.layout.from_date_cell, parent, false);
            TextView monthYear = (TextView) cellView.findViewById(R.id.monthYear);
            LinearLayout row = (LinearLayout) cellView.findViewById(R.id.row);
            RadioButton rbButton = (RadioButton) cellView.findViewById(R.id.rbButton);
            rbButton.setClickable(true);
            monthYear.setText(toMonths.get(position).label);
            if (toMonths.get(position).selected) {
                rbButton.setChecked(true);
                monthYear.setTextColor(Color.parseColor("#D42E27"));
            } else {
                rbButton.setChecked(false);
                monthYear.setTextColor(Color.parseColor("#000000"));
            }
            rbButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    v.setClickable(false);
                    v.setEnabled(false);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            v.setClickable(true);
                            v.setEnabled(true);
                        }
                    }, 200);
                    selectToMonth((MonthItem) v.getTag(), position);
                }
            });
            cellView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    v.setClickable(false);
                    v.setEnabled(false);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            v.setClickable(true);
                            v.setEnabled(true);
                        }
                    }, 200);
                    selectToMonth((MonthItem) v.getTag(), position);
                }
            });
            cellView.setTag(toMonths.get(position));
            rbButton.setTag(toMonths.get(position));
            return cellView;
        }
        /**
         * Leaves only the chosen to entry selected. Unlike the from version, it records no date
         * string.
         */
        private void setSelectedIndex(int selected) {
            for (int i = 0; i < toMonths.size(); i++) {
                if (selected != i) {
                    toMonths.get(i).selected = false;
                } else {
                    toMonths.get(i).selected = true;
                }
            }
        }
        private void selectToMonth(MonthItem item, int posn) {
            MonthItem fromMonth = (MonthItem) fromDateButton.getTag();
            // Accepted only when daysBetween from the current from month's start date to the
            // chosen month's end date is positive. A to month earlier than the from month brings
            // up the alert instead.
            if (DateUtils.daysBetween(fromMonth.startDate, "yyyy-MM-dd", item.endDate, "yyyy-MM-dd") > 0) {
                toDateButton.setTag(item);
                item.selected = true;
                toDateButton.setText(item.label);
                // Reloads with the unchanged from start date and the new to end date, e.g. from
                // Nov's "-01" through the chosen month's last day.
                loadPaymentHistory(fromMonth.startDate, item.endDate);
                setSelectedIndex(posn);
            } else {
                showAlertDialog("Please Select From Month and Year", "Alert", "OK", "");
            }
            monthPicker.dismiss();
        }
    }

}

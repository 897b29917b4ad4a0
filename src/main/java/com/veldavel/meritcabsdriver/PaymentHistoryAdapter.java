/*
 * Binds a list of payment records to rows of a RecyclerView, one inflated payment_history row per
 * record. The view holder looks up the row's text views once, and onBindViewHolder fills them from
 * the record at the bound position. It turns the stored paid-date string into a shorter display
 * form and falls back to the raw string when that string can't be parsed.
 */
package com.veldavel.meritcabsdriver;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veldavel.meritcabsdriver.data.Payment;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class PaymentHistoryAdapter extends RecyclerView.Adapter<PaymentHistoryAdapter.PaymentViewHolder> {
    Context context;
    List<Payment> payments;
        private int count = 0;
        int pendingCount = 0;
        int selectedCount=0;
        public float minFare=0, maxFare=0, totalAmount=0, discount = 0;
        public Date lastPaymentDate = null;
        public DateFormat numericDateFormat = new SimpleDateFormat("dd/MM/yyyy");
        public DateFormat longDateFormat = new SimpleDateFormat("d MMM yyyy");


    /**
     * Caches the row's text views, so rebinding a recycled row needs no further view lookups.
     */
    public class PaymentViewHolder extends RecyclerView.ViewHolder {
        public TextView billNumberView, billPaidView, amountPaidView;
        TextView modeView, statusView;



        public PaymentViewHolder(View view) {
            super(view);
            billNumberView = (TextView) view.findViewById(R.id.billNumberValue);
            billPaidView =(TextView) view.findViewById(R.id.billPaidValue);
            amountPaidView = (TextView) view.findViewById(R.id.amountPaidValue);
            modeView = (TextView) view.findViewById(R.id.modeValue);
            statusView = (TextView) view.findViewById(R.id.statusValue);
        }
    }

    /**
     * Keeps the caller's list itself, so getItemCount and each bind read the list as it stands at
     * that moment.
     */
    PaymentHistoryAdapter(List<Payment> payments, Context context) {
        this.payments = payments;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return payments.size();
    }

    @Override
    public PaymentViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Passing false for attachToRoot returns the row unattached; RecyclerView attaches it
        // itself.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.payment_history, viewGroup, false);
        PaymentViewHolder payHolder = new PaymentViewHolder(view);
        return payHolder;
    }

    @Override
    public void onBindViewHolder(final PaymentViewHolder v, int i) {
        // Concatenating with an empty string turns the bill number into text for setText.
        v.billNumberView.setText("" + payments.get(i).getBillNumber());
        v.amountPaidView.setText("\u20B9 " + payments.get(i).getAmount());
        try {
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            SimpleDateFormat outputFormat = new SimpleDateFormat("MMM dd, hh:mm a");
            // Turning "T" into a space and dropping "Z" lets an ISO-style timestamp match the
            // "yyyy-MM-dd HH:mm" pattern. parse reads only the leading part, so any seconds after
            // the minutes are ignored.
            Date date1 = inputFormat.parse(payments.get(i).getPaidDate().replace("T", " ").replace("Z", ""));
            Calendar cal = Calendar.getInstance();
            cal.setTime(date1);
            // shift the UTC timestamp to IST (+5:30)
            cal.add(Calendar.MINUTE, 330);
            // For example, a stored 18:45 becomes 00:15 of the next day after the shift, and is
            // shown as that month and day with "12:15 AM".
            String outputDateStr = outputFormat.format(cal.getTime());
            v.billPaidView.setText(outputDateStr);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Json Error", " " + e.getLocalizedMessage());
            // If parsing or the shift fails, the row shows the stored string unchanged instead of
            // a reformatted one.
            v.billPaidView.setText(payments.get(i).getPaidDate());
        }
        v.modeView.setText(payments.get(i).getMode());
        v.statusView.setText(payments.get(i).getStatus());
    }
}

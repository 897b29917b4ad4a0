/*
 * Read-only Gson target for one payment record, with getters only, so values never change after
 * parsing.
 */
package com.veldavel.meritcabsdriver.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One entry of the driver/payment/history list. paidDate is UTC, "yyyy-MM-dd'T'HH:mm[:ss]'Z'".
 */
public class Payment {
    @SerializedName("bill_number")
    @Expose
    private String billNumber;
    /**
     * Boxed, so a record without an amount gives null rather than 0, and callers must check before
     * unboxing.
     */
    @SerializedName("amount")
    @Expose
    private Double amount;
    @SerializedName("paid_date")
    @Expose
    private String paidDate;
    @SerializedName("mode")
    @Expose
    private String mode;
    @SerializedName("status")
    @Expose
    private String status;

    public String getBillNumber() {
        return billNumber;
    }

    public Double getAmount() {
        return amount;
    }

    public String getPaidDate() {
        return paidDate;
    }

    public String getMode() {
        return mode;
    }

    public String getStatus() {
        return status;
    }
}

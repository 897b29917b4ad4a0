/*
 * Read-only Gson target. The fee and limit amounts sit at the top level as doubles, while the
 * balance and the account link live in the nested objects returned by getWallet and
 * getPaytmAccount.
 */
package com.veldavel.meritcabsdriver.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Reply of /driver/payment/wallet: the balance, the limits that gate going online and recharging,
 * and the linked Paytm account. Amounts are in rupees.
 */
public class WalletBalanceResponse {
    /**
     * Null when the reply lacks "wallet", so getWallet().getBalance() needs a null check first.
     */
    @SerializedName("wallet")
    @Expose
    private Wallet wallet;
    /**
     * Primitive amounts read 0 when a key is missing, which cannot be told apart from a real zero.
     */
    @SerializedName("registration_fee")
    @Expose
    private double registrationFee;
    @SerializedName("minimum_recharge")
    @Expose
    private double minimumRecharge;
    @SerializedName("min_balance")
    @Expose
    private double minBalance;
    @SerializedName("low_balance_threshold")
    @Expose
    private double lowBalanceThreshold;
    @SerializedName("paytm_account")
    @Expose
    private PaytmAccount paytmAccount;

    public Wallet getWallet() {
        return wallet;
    }

    public double getRegistrationFee() {
        return registrationFee;
    }

    public double getMinimumRecharge() {
        return minimumRecharge;
    }

    public double getMinBalance() {
        return minBalance;
    }

    public double getLowBalanceThreshold() {
        return lowBalanceThreshold;
    }

    public PaytmAccount getPaytmAccount() {
        return paytmAccount;
    }

    /**
     * The nested "wallet" object.
     */
    public static class Wallet {
        @SerializedName("balance")
        @Expose
        private double balance;

        public double getBalance() {
            return balance;
        }
    }

    /**
     * The nested "paytm_account" object.
     */
    public static class PaytmAccount {
        /**
         * False when missing, the same as an unlinked account.
         */
        @SerializedName("linked")
        @Expose
        private boolean linked;
        /**
         * Null unless the reply carries it; the class does not format the value.
         */
        @SerializedName("account_number")
        @Expose
        private String accountNumber;

        public boolean isLinked() {
            return linked;
        }

        public String getAccountNumber() {
            return accountNumber;
        }
    }
}

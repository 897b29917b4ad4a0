/*
 * Shows the driver's wallet balance, registration fee and linked payment-account state, and lets
 * the driver recharge the wallet or unlink the account. onCreateView wires the views and click
 * handlers, then shows progress and calls fetchAccountDetails. Its reply switches between the
 * add-account and linked-account layouts and stores the minimum recharge that the recharge button
 * checks against. The host activity is held as listener from onAttach until onDetach and supplies
 * progress display, navigation and the recharge itself. The network callbacks check listener
 * first, so a reply after detaching changes no views.
 */
package com.veldavel.meritcabsdriver;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.veldavel.meritcabsdriver.data.WalletBalanceResponse;

import java.text.DecimalFormat;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PaymentsFragment extends Fragment {
    private PaymentsFragmentListener listener;
    private RelativeLayout addAccountContainer, accountContainer;
    private TextView currentBalance, accountNumber, walletBalance, regFee;
    private Button rechargeButton;
    private EditText rechargeAmount;
    private ImageView clearAccount;
    /**
     * Holds the minimum recharge from the last wallet reply, not the wallet balance. It stays 0
     * until a reply with a wallet arrives, so until then any amount of 0 or more passes the
     * recharge check.
     */
    private double balance = 0;
    LinearLayout balanceContainer;
    /**
     * Kept as a field so the OK and Cancel handlers, which are created before the dialog exists,
     * can dismiss the dialog built in the same click.
     */
    AlertDialog unlinkDialog = null;
    /**
     * Shown in the account text until a wallet reply supplies a linked account number.
     */
    String linkedAccount = "NA";


    /**
     * The caller shows progress first, and both callbacks hide it; a reply that comes after the
     * fragment has left its activity is dropped. On success the views switch before the toast, so
     * a body without "message" still switches views but shows no toast.
     */
    private void unlinkAccount() {
        VeldavelApp.AppState.retrofitService.api.paytmSignOut().enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (listener == null) return;
                listener.hideProgress();
                if (response.isSuccessful()) {
                    try {
                        JsonObject jsonResponse = response.body();
                        addAccountContainer.setVisibility(View.VISIBLE);
                        accountContainer.setVisibility(View.GONE);
                        balanceContainer.setVisibility(View.VISIBLE);
                        Toast.makeText(getContext(), jsonResponse.get("message").getAsString(), Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                    }
                } else
                    Toast.makeText(getContext(), getString(R.string.paytm_disconnect_failed), Toast.LENGTH_SHORT).show();
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (listener == null) return;
                listener.hideProgress();
                Toast.makeText(getContext(), getString(R.string.paytm_disconnect_failed), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Called when the wallet reply reports a linked account: it hides the add-account prompt and
     * shows the balance area, but leaves accountContainer as the layout or an earlier call set it.
     * Formatting 0 with "####.#" gives "0", so the current-balance field reads the rupee string
     * followed by 0 here.
     */
    private void showLinkedAccount() {
        balanceContainer.setVisibility(View.VISIBLE);
        addAccountContainer.setVisibility(View.GONE);
        accountNumber.setText("Account Linked: " + linkedAccount);
        currentBalance.setText(getString(R.string.rupee) + new DecimalFormat("####.#").format(0));
    }

    /**
     * Callers show progress first, and every outcome hides it and clears the recharge field, unless
     * the fragment has left its activity by then. Exceptions inside a successful response are
     * swallowed after clearing the field.
     */
    public void fetchAccountDetails() {
        VeldavelApp.AppState.retrofitService.api.getWallet().enqueue(new Callback<WalletBalanceResponse>() {
            @Override
            public void onResponse(Call<WalletBalanceResponse> call, Response<WalletBalanceResponse> response) {
                if (listener == null) return;
                listener.hideProgress();
                if (response.isSuccessful()) {
                    try {
                        rechargeAmount.setText(null);
                        WalletBalanceResponse balanceResponse = response.body();
                        // A reply without a wallet leaves the wallet text, the fee and the minimum
                        // recharge as they were before.
                        if (balanceResponse.getWallet() != null) {
                            walletBalance.setText("" + balanceResponse.getWallet().getBalance());
                            // A fee of exactly 0.0 leaves the fee view's existing text in place
                            // instead of showing 0.
                            if (balanceResponse.getRegistrationFee() != 0.0) regFee.setText("" + balanceResponse.getRegistrationFee());
                            balance = balanceResponse.getMinimumRecharge();
                        }
                        // With no account object in the reply, container visibility stays as it
                        // was. A linked account shows its number, and an unlinked one restores the
                        // same add-account layout that a successful unlink sets.
                        if (balanceResponse.getPaytmAccount() != null) {
                            if (balanceResponse.getPaytmAccount().isLinked()) {
                                linkedAccount = balanceResponse.getPaytmAccount().getAccountNumber();
                                showLinkedAccount();
                            } else {
                                addAccountContainer.setVisibility(View.VISIBLE);
                                accountContainer.setVisibility(View.GONE);
                                balanceContainer.setVisibility(View.VISIBLE);
                            }
                        }
                    } catch (Exception e) {
                        rechargeAmount.setText(null);
                    }
                } else {
                    rechargeAmount.setText(null);
                    Toast.makeText(getContext(), getString(R.string.paytm_check_failed), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<WalletBalanceResponse> call, Throwable t) {
                if (listener == null) return;
                listener.hideProgress();
                rechargeAmount.setText(null);
                Toast.makeText(getContext(), getString(R.string.paytm_check_failed), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Implemented by the host activity, which onAttach requires. showProgress and hideProgress
     * bracket each network call here, openActivity receives the add-account request, and
     * onRechargeRequested receives an amount that has passed the minimum check.
     */
    public interface PaymentsFragmentListener {
        void showProgress();

        void openActivity(int viewId);

        void onRechargeRequested(String paytm_add, int paytm_add1, double amount);

        void hideProgress();
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Failing fast here means code running while the fragment is attached can rely on listener
        // being set.
        if (context instanceof PaymentsFragmentListener) {
            listener = (PaymentsFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        RelativeLayout fragmentView = (RelativeLayout) inflater.inflate(R.layout.fragment_payments, container, false);
        addAccountContainer = (RelativeLayout) fragmentView.findViewById(R.id.addAcctContainer);
        accountContainer = (RelativeLayout) fragmentView.findViewById(R.id.acctContainer);
        balanceContainer = (LinearLayout) fragmentView.findViewById(R.id.balanceContainer);
        // Tapping the add-account prompt hands the fixed id 703 to the host activity.
        addAccountContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.openActivity(703);
            }
        });
        currentBalance = (TextView) fragmentView.findViewById(R.id.currentBalance);
        walletBalance = (TextView) fragmentView.findViewById(R.id.walletBalance);
        regFee = (TextView) fragmentView.findViewById(R.id.regFee);
        accountNumber = (TextView) fragmentView.findViewById(R.id.accountNumber);
        rechargeButton = (Button) fragmentView.findViewById(R.id.rechargeButton);
        rechargeAmount = (EditText) fragmentView.findViewById(R.id.rechargeAmount);
        clearAccount = (ImageView) fragmentView.findViewById(R.id.clearAcc);
        // The remove icon opens a confirmation dialog, and only its OK button goes on to unlink.
        clearAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                LinearLayout dialogView = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.common_alert2, null);
                Button okayButton = (Button) dialogView.findViewById(R.id.okButton);
                Button cancelButton = (Button) dialogView.findViewById(R.id.cancelButton);
                cancelButton.setVisibility(View.VISIBLE);
                okayButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Progress is shown before the request starts, and unlinkAccount's
                        // callbacks hide it again.
                        unlinkDialog.dismiss();
                        listener.showProgress();
                        unlinkAccount();

                    }
                });
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        unlinkDialog.dismiss();
                    }
                });
                ((TextView) dialogView.findViewById(R.id.title)).setText(getString(R.string.confirm_unlink_title));
                ((TextView) dialogView.findViewById(R.id.msg)).setText(getString(R.string.confirm_unlink));
                builder.setView(dialogView);
                unlinkDialog = builder.show();
                // The dialog window exists only once builder.show() has returned, so its
                // background is set after showing.
                unlinkDialog.getWindow().setBackgroundDrawable(
                        ContextCompat.getDrawable(getContext(), R.drawable.rounded_background));
            }
        });
        rechargeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty input and an amount under the minimum get the same error. For a minimum of
                // 100, entering 50 shows "Minimum recharge is 100.0", because the double is
                // appended as it is.
                if (rechargeAmount.getText() == null || rechargeAmount.getText().toString().isEmpty()) {
                    rechargeAmount.setError("Minimum recharge is " + balance);
                } else if (Double.parseDouble(rechargeAmount.getText().toString()) < balance) {
                    rechargeAmount.setError("Minimum recharge is " + balance);
                } else {
                    // An accepted amount, for example 150, goes to the host as
                    // onRechargeRequested("paytm_add", 702, 150.0); the fragment itself makes no
                    // recharge call.
                    double amount = Double.parseDouble(rechargeAmount.getText().toString());
                    listener.onRechargeRequested("paytm_add", 702, amount);
                }
            }
        });
        // The wallet request starts on every view creation, so rebuilding this page refreshes the
        // balance and account state; fetchAccountDetails' callbacks hide this progress.
        listener.showProgress();
        fetchAccountDetails();
        return fragmentView;

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing listener makes the pending network callbacks return early once the fragment has
        // left its activity.
        listener = null;
    }

}

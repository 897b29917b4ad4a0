/*
 * Links a Paytm account with a one-time password in two steps. onCreate fills the phone number
 * from the current booking and requests an OTP straight away. A successful reply locks the phone
 * field, reveals the OTP field and the validate button, and stores the reply's "state" token.
 * validateOtp sends the phone, the OTP and that token. Success ends the activity with RESULT_OK,
 * while every failure path returns the screen to request mode. One shared ProgressDialog covers
 * each network call.
 */
package com.veldavel.meritcabsdriver;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;
import com.google.gson.JsonObject;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PaytmAuthActivity extends AppCompatActivity {
    private EditText phoneInput;
    private EditText otpInput;
    private Button requestOtpButton;
    private Button validateButton;
    /**
     * Set only by a successful OTP request; validateOtp sends it back to the server along with the
     * phone and the OTP.
     */
    private String stateToken;

    private void validateOtp(String number, String otp) {
        showProgress(getString(R.string.validating_paytm));
        VeldavelApp.AppState.retrofitService.paymentService.validatePaytmOtp(number, otp, stateToken).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                hideProgress();
                if (response.isSuccessful()) {
                    JsonObject bod = response.body();
                    // Success is signalled by the absence of a "status" field, not by its value.
                    // Any reply that includes "status", whatever its content, goes to the failure
                    // branch.
                    if (bod.get("status") == null) {
                        Toast.makeText(PaytmAuthActivity.this, getString(R.string.paytm_validate_success), Toast.LENGTH_SHORT).show();
                        setResult(RESULT_OK);
                        finish();
                        return;
                    } else {
                        // Uses the server's message when it is present and not JSON null;
                        // otherwise the generic failure string is shown.
                        String message = bod.get("message") == null || bod.get("message").isJsonNull() ? null : bod.get("message").getAsString();
                        if (message != null) {
                            Toast.makeText(PaytmAuthActivity.this, message, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(PaytmAuthActivity.this, getString(R.string.paytm_validate_failed), Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    Toast.makeText(PaytmAuthActivity.this, getString(R.string.validate_otp_failed), Toast.LENGTH_SHORT).show();
                }
                // Reached on every path except success, which returns early. The phone becomes
                // editable again and the user has to request a new OTP before validating.
                phoneInput.setEnabled(true);
                requestOtpButton.setVisibility(View.VISIBLE);
                validateButton.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                hideProgress();
                Toast.makeText(PaytmAuthActivity.this, getString(R.string.validate_otp_failed), Toast.LENGTH_SHORT).show();
                phoneInput.setEnabled(true);
                requestOtpButton.setVisibility(View.VISIBLE);
                validateButton.setVisibility(View.GONE);
            }
        });
    }

    private void requestOtp() {
        showProgress(getString(R.string.generating_otp));
        VeldavelApp.AppState.retrofitService.paymentService.sendPaytmOtp(phoneInput.getText().toString()).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                hideProgress();
                if (response.isSuccessful()) {
                    // Locking the field keeps the number later sent to validateOtp the same as the
                    // number the OTP was sent to.
                    phoneInput.setEnabled(false);
                    Toast.makeText(PaytmAuthActivity.this, getString(R.string.otp_sent), Toast.LENGTH_SHORT).show();
                    otpInput.setVisibility(View.VISIBLE);
                    validateButton.setVisibility(View.VISIBLE);
                    requestOtpButton.setVisibility(View.GONE);
                    // A successful reply is expected to carry a "state" string. If it does not,
                    // get returns null and this call throws after the views have already switched.
                    stateToken = response.body().get("state").getAsString();
                } else {
                    Toast.makeText(PaytmAuthActivity.this, getString(R.string.otp_failed), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                hideProgress();
                Toast.makeText(PaytmAuthActivity.this, getString(R.string.otp_failed), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Dismisses the shared dialog only if it has been created. Exceptions are logged and not
     * rethrown.
     */
    public void hideProgress() {
        try {
            if (progressDialog != null)
                progressDialog.dismiss();
        } catch (Exception e) {
            Log.e("ProgressDialog", " " + e.getLocalizedMessage());
        }
    }

    private ProgressDialog progressDialog;

    /**
     * Reuses one dialog across both network calls and only changes its message.
     */
    public void showProgress(String message) {
        try {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(this);

            }
            progressDialog.setMessage(message);
            progressDialog.setIndeterminate(true);
            progressDialog.show();
        } catch (Exception e) {
            Log.e("showdialog", " " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paytm_auth);
        phoneInput = (EditText) findViewById(R.id.phone);
        otpInput = (EditText) findViewById(R.id.otp);
        requestOtpButton = (Button) findViewById(R.id.otpButton);
        validateButton = (Button) findViewById(R.id.validate);
        Button cancel = (Button) findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        phoneInput.setText(VeldavelApp.AppState.currentBooking.getPhone());
        // Requires exactly ten characters. Any other length shows the invalid-phone toast and no
        // request is sent.
        requestOtpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // requestOtp() shows its own progress dialog
                if (!phoneInput.getText().toString().isEmpty()
                        && phoneInput.getText().toString().length() == 10) {
                    requestOtp();
                } else {
                    Toast.makeText(PaytmAuthActivity.this, getString(R.string.invalid_phone), Toast.LENGTH_SHORT).show();
                }
            }
        });
        validateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!phoneInput.getText().toString().isEmpty()
                        && phoneInput.getText().toString().length() == 10) {
                    // The OTP only has to be non-empty; its format is left for the server to
                    // judge.
                    if (otpInput.getText().length() != 0) {
                        validateOtp(phoneInput.getText().toString(), otpInput.getText().toString());
                        return;
                    } else {
                        Toast.makeText(PaytmAuthActivity.this, getString(R.string.invalid_otp), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(PaytmAuthActivity.this, getString(R.string.invalid_phone), Toast.LENGTH_SHORT).show();
                }
            }
        });
        // The first request goes out immediately with the pre-filled number, without the
        // ten-character check that the button applies.
        requestOtp();
    }
}

/*
 * Resets a password in two steps: request a one-time code for a ten-digit phone number, then
 * submit the phone, the code and the new password typed twice. Each button checks fields locally,
 * shows the progress dialog and calls the shared retrofit API asynchronously. The callbacks
 * dismiss the dialog and report through a toast or an alert. After a successful update, the
 * alert's OK closes the screen. Each field has a watcher that clears its error while the user
 * types and flags the field again when it becomes empty.
 */
package com.veldavel.meritcabsdriver;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.veldavel.meritcabsdriver.utils.ErrorLog;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChangePasswordActivity extends AppCompatActivity {

    /**
     * Held as a field because both click handlers read it, and its window token is used to hide
     * the keyboard.
     */
    private EditText phoneInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        phoneInput = (EditText) findViewById(R.id.phone);
        final TextInputLayout phoneInputLayout = (TextInputLayout) findViewById(R.id.phone_input_layout);

        // A "phone" extra fills in the number; without it the field starts empty.
        if (getIntent().getStringExtra("phone") != null) {
            String phone = getIntent().getStringExtra("phone");
            phoneInput.setText(phone);
        }

        ImageView close = (ImageView) findViewById(R.id.close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        final EditText otpInput = (EditText) findViewById(R.id.otp);
        final TextInputLayout otpInputLayout = (TextInputLayout) findViewById(R.id.otp_input_layout);

        final EditText passwordInput = (EditText) findViewById(R.id.password);
        final TextInputLayout passwordInputLayout = (TextInputLayout) findViewById(R.id.password_input_layout);

        final EditText confirmPasswordInput = (EditText) findViewById(R.id.confirm_password);
        final TextInputLayout confirmPasswordInputLayout = (TextInputLayout) findViewById(R.id.confim_password_input_layout);

        Button change_password = (Button) findViewById(R.id.update_password);
        change_password.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the soft keyboard, using the phone field's window token, before any check
                // runs.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(phoneInput.getWindowToken(), 0);

                // Checks run in order and stop at the first failure, so each click shows at most
                // one error: empty code, phone length not 10, empty password, then a confirmation
                // mismatch. For example, a 9-digit phone with a filled code sets only the phone
                // error, even if the passwords differ.
                if (otpInput.getText().length() == 0)
                    otpInputLayout.setError(getString(R.string.empty_field));
                else if (phoneInput.length() != 10)
                    phoneInputLayout.setError(getString(R.string.invalid_phone));
                else
                if (passwordInput.length() == 0) {
                    passwordInputLayout.setError(getString(R.string.error_invalid_password));
                } else
                if (!confirmPasswordInput.getText().toString().equals(passwordInput.getText().toString())) {
                    confirmPasswordInputLayout.setError(getString(R.string.password_mismatch));
                } else {
                    // Not cancelable (false), so the wait can't be dismissed while the update
                    // runs; the API takes phone, code and password in that order.
                    showProgress(R.string.wait, false);
                    VeldavelApp.AppState.retrofitService.api.updatePassword(phoneInput.getText().toString(), otpInput.getText().toString(), passwordInput.getText().toString()).enqueue(new Callback<JsonObject>() {
                        @Override
                        public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                            dismissProgress();
                            // The dialog is dismissed before parsing. If reading the error body or
                            // its "message" throws, the exception is logged and a toast tells of
                            // the failure.
                            try {
                                if (response.isSuccessful())
                                    showAlert(getString(R.string.change_password), getString(R.string.password_updated), true);
                                else {
                                    JsonParser parser = new JsonParser();
                                    // The error body is read as a string and parsed as a JSON
                                    // object; its "message" element is added through
                                    // JsonElement.toString, so a string value shows with its
                                    // quotes.
                                    JsonObject json = parser.parse(response.errorBody().string()).getAsJsonObject();
                                    showAlert(getString(R.string.change_password), getString(R.string.password_update_failed) + " : " + json.get("message"), false);
                                }
                            } catch (Exception e) {
                                ErrorLog.logException(0, "change_pass", e);
                                Toast.makeText(ChangePasswordActivity.this, getString(R.string.password_update_failed), Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onFailure(Call<JsonObject> call, Throwable t) {
                            dismissProgress();
                            // The leading space means a null localized message still yields the
                            // text " null". If the text contains the fixed server host string, a
                            // generic retry message replaces it.
                            String msg = " " + t.getLocalizedMessage();
                            if (msg.contains("api.ride-service.example"))
                                msg = "Something went wrong. Please try again Later";
                            showAlert(getString(R.string.change_password), getString(R.string.password_update_failed) + " : " + msg, false);

                        }
                    });

                }
            }
        });

        Button resetPassword = (Button) findViewById(R.id.getotp);

        resetPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the length is checked, so any ten characters pass.
                if (phoneInput.getText().length() != 10) {
                    phoneInputLayout.setError("Enter a valid phone number");
                } else {
                    // Cancelable (true) here, so the user can back out of waiting for the code.
                    showProgress(R.string.generating_otp, true);
                    VeldavelApp.AppState.retrofitService.api.getOtp(phoneInput.getText().toString()).enqueue(new Callback<JsonObject>() {
                        @Override
                        public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                            try {
                                // Dismissed inside the try, so the dialog closes before parsing;
                                // if reading the error body throws, it is logged under "reset" and
                                // a generic toast is shown.
                                dismissProgress();
                                if (response.isSuccessful()) {
                                    Toast.makeText(ChangePasswordActivity.this, getString(R.string.otp_sent), Toast.LENGTH_SHORT).show();
                                } else {
                                    JsonParser parser = new JsonParser();
                                    JsonObject json = parser.parse(response.errorBody().string()).getAsJsonObject();
                                    showAlert(getString(R.string.change_password), getString(R.string.otp_failed) + " : " + json.get("message"), false);
                                }

                            } catch (Exception ex) {
                                ErrorLog.logException(2, "reset", ex);
                                Toast.makeText(ChangePasswordActivity.this, getString(R.string.unknown_error), Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onFailure(Call<JsonObject> call, Throwable t) {
                            dismissProgress();
                            // Network or conversion failures only show a toast; no alert appears
                            // and the screen stays open.
                            Toast.makeText(ChangePasswordActivity.this, "Failed to reset password", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });

        // Watchers are attached after the phone extra has been set, so prefilled text does not
        // trigger them.
        phoneInput.addTextChangedListener(new InputErrorWatcher(phoneInputLayout));
        otpInput.addTextChangedListener(new InputErrorWatcher(otpInputLayout));
        passwordInput.addTextChangedListener(new InputErrorWatcher(passwordInputLayout));
        confirmPasswordInput.addTextChangedListener(new InputErrorWatcher(confirmPasswordInputLayout));
    }

    /**
     * Bound to one layout. Each change disables the error, which hides a message set by the button
     * checks. afterTextChanged then re-enables it and sets the empty-field error if the text is
     * now empty, so deleting the last character shows the error at once.
     */
    private class InputErrorWatcher implements TextWatcher {

        private final TextInputLayout inputLayout;

        public InputErrorWatcher(TextInputLayout inputLayout) {
            this.inputLayout = inputLayout;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            inputLayout.setErrorEnabled(false);

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s.length() == 0) {
                inputLayout.setErrorEnabled(true);
                inputLayout.setError(getString(R.string.empty_field));
            }
        }
    }

    /**
     * Does nothing if showProgress has never created the dialog.
     */
    private void dismissProgress() {
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    /**
     * The alert is not cancelable, so only OK closes it; with isFinish true, OK also finishes the
     * activity, which is what a successful update uses.
     */
    private void showAlert(String title, String message, final boolean isFinish) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (isFinish)
                    finish();

            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * One dialog per screen, made on this activity; the static message is shared by every
     * instance.
     */
    volatile ProgressDialog progressDialog;
    static volatile String progressMessage;

    /**
     * Synchronized on the activity. The first call creates the dialog; later calls cancel the
     * current one and reuse it. Indeterminate horizontal style, cancelability and message are set
     * again before each show, and isLongWait decides whether back can cancel the dialog. Any
     * exception while building or showing it is logged rather than thrown, so a request can run
     * with no dialog visible.
     */
    public synchronized void showProgress(int message, boolean isLongWait) {
        try {
            // The resource id becomes text here, and the static field is overwritten on every
            // call.
            progressMessage = getString(message);
            if (progressDialog == null)
                progressDialog = new ProgressDialog(this);
            else
                progressDialog.cancel();

            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(isLongWait);
            progressDialog.setMessage(progressMessage);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.show();
        } catch (Exception ex) {
            ErrorLog.logException(2, getString(R.string.err_show_message), ex);
        }

    }


}

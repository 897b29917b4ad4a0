/*
 * Runs one payment in a WebView. onCreate posts the amount to the payment service, and a
 * successful reply's "data" HTML is loaded with JavaScript enabled. When a page whose URL contains
 * the response path finishes loading, the code waits two seconds and reads the value of the
 * element with id "state". If that value contains true, the activity finishes with RESULT_OK. Any
 * failure shows a blocking alert whose OK button closes the activity without a result, which the
 * caller sees as RESULT_CANCELED.
 */
package com.veldavel.meritcabsdriver;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.google.gson.JsonObject;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PaymentsWebview extends AppCompatActivity {

    private WebView webView;
    /**
     * Holds the most recently shown alert. Both button listeners dismiss whatever this field
     * refers to at click time.
     */
    AlertDialog alertDialog;


    /**
     * Shows a non-cancelable custom alert. Only whether cancelButton is empty changes the layout:
     * when it is empty the cancel button is hidden, so OK, which dismisses the alert and finishes
     * the activity, is the only way out.
     */
    public void showAlert(String message, String title, String okButton, String cancelButton) {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setCancelable(false);
        LinearLayout alertView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.common_alert, null);
        TextView alert = (TextView) alertView.findViewById(R.id.msg);
        alert.setText(message);

        TextView title_alert = (TextView) alertView.findViewById(R.id.title);
        title_alert.setText(title);

        ImageView iocon = (ImageView) alertView.findViewById(R.id.alert_icon);
        iocon.setImageResource(R.drawable.stop);

        if (!TextUtils.isEmpty(cancelButton)) {
            alertView.findViewById(R.id.cancel).setVisibility(View.VISIBLE);
        } else {
            alertView.findViewById(R.id.cancel).setVisibility(View.GONE);
        }

        alertView.findViewById(R.id.okButton).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                        // Finishing without setResult hands RESULT_CANCELED back to
                        // PaymentsActivity, which then shows its cancel toast.
                        finish();
                    }
                });

        alertView.findViewById(R.id.cancel).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancel only closes the alert and leaves the payment page open.
                        alertDialog.dismiss();
                    }
                });

        builder1.setView(alertView);
        alertDialog = builder1.show();
    }

    @Override
    public void onBackPressed() {
        // Back never leaves the screen directly; the user has to confirm with the alert's OK
        // button.
        showAlert("Do you want to cancel the transaction?.", "Alert", "OK", "Cancel");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payments_webview);
        webView = (WebView) findViewById(R.id.webView);
        WebSettings webViewSetting = webView.getSettings();
        webViewSetting.setJavaScriptEnabled(true);
        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(true);
        JsonObject params = new JsonObject();
        // Uses 100 when the launching intent carries no amount extra.
        params.addProperty("total_amount", getIntent().getDoubleExtra("amount", 100d));
        // Retrofit delivers these callbacks on the main thread on Android, so they update views
        // and show dialogs directly.
        VeldavelApp.AppState.retrofitService.paymentService.makePayment(params).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // A non-2xx reply or a missing or null "data" counts as failure. Otherwise "data"
                // holds the HTML of the payment form.
                if (!response.isSuccessful() || response.body().get("data") == null || response.body().get("data").isJsonNull()) {
                    showAlert("Your Transaction could not be processed.", "Sorry!", "OK", "");
                    Toast.makeText(PaymentsWebview.this, getString(R.string.add_money_failed), Toast.LENGTH_SHORT).show();
                } else {
                    String html = response.body().get("data").getAsString();
                    webView.getSettings().setJavaScriptEnabled(true);
                    webView.setWebViewClient(new WebViewClient() {

                        @TargetApi(Build.VERSION_CODES.N)
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                            // Returning false lets the WebView load every navigation itself on API
                            // 24 and above. Redirects therefore stay inside this view, and
                            // onPageFinished sees the result page.
                            return false;
                        }

                        @SuppressWarnings("deprecation")
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, final String url) {
                            return super.shouldOverrideUrlLoading(view, url);
                        }

                        @Override
                        public void onPageFinished(WebView view, String url) {
                            super.onPageFinished(view, url);
                            webView.requestLayout();
                            // Only a page whose URL contains this path is inspected; every other
                            // page in the flow is ignored.
                            if (url.contains("paytm/driver/makePaymemntResp")) {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // evaluateJavascript hands back the result JSON-encoded,
                                        // so a field holding true arrives as "true" wrapped in
                                        // quotes, which is why the test uses contains. If the
                                        // element is missing, the returned value lacks true and
                                        // the failure branch runs.
                                        webView.evaluateJavascript("javascript:(function(){ return document.getElementById(\"state\").value; })();", new ValueCallback<String>() {
                                            public void handleResult(String status) {
                                                if (status.contains("true")) {
                                                    PaymentsWebview.this.setResult(RESULT_OK);
                                                    PaymentsWebview.this.finish();

                                                } else {
                                                    Toast.makeText(PaymentsWebview.this, PaymentsWebview.this.getString(R.string.paytm_trans_failed), Toast.LENGTH_SHORT).show();
                                                    showAlert("Your Transaction could not be processed.", "Sorry!", "OK", "");
                                                }

                                            }

                                            @Override
                                            public void onReceiveValue(String value) {
                                                handleResult(value);
                                            }
                                        });

                                    }
                                }, 2000);
                            }
                        }
                    });
                    // The HTML is loaded directly from the string with an empty base and history
                    // URL, rather than fetched from a URL.
                    webView.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Toast.makeText(PaymentsWebview.this, PaymentsWebview.this.getString(R.string.add_money_failed), Toast.LENGTH_SHORT).show();
                showAlert("Server could not be reached. Try again after sometime.", "Sorry!", "OK", "");
            }
        });

    }


}

/*
 * Hosts the driver's payments screen, which has two fixed tabs, recharge and payment history,
 * backed by a TabPagerAdapter inside a ViewPager. It also acts as the PaymentsFragment listener.
 * Fragments call back here to show or hide a shared loading dialog, to open PaytmAuthActivity, or
 * to start PaymentsWebview with a URL and an amount. Each launch uses startActivityForResult with
 * a request code supplied by the fragment. Results for codes 702 and 703 come back through
 * onActivityResult, which shows a toast for the outcome and recreates the activity on success so
 * the tabs rebuild.
 */
package com.veldavel.meritcabsdriver;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

public class PaymentsActivity extends AppCompatActivity implements PaymentsFragment.PaymentsFragmentListener {
    ImageView backImage;
    TabLayout tabLayout;
    ViewPager viewPager;
    TabPagerAdapter pagerAdapter;
    /**
     * Created lazily by the first showProgress call and reused after that. It is only touched
     * inside runnables posted with runOnUiThread.
     */
    private Dialog loadingDialog;

    /**
     * Builds the dialog once, then inflates fresh content into it on every run. If the dialog is
     * already showing, it is dismissed and shown again, so a repeated showProgress reuses the same
     * dialog instead of opening a second one.
     */
    class LoadingDialogTask implements Runnable {
        @Override
        public void run() {
            try {
                if (loadingDialog == null) {
                    loadingDialog = new Dialog(PaymentsActivity.this, R.style.Theme_Dialog_Translucent);
                    loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                }

                RelativeLayout mRelativeLayout = (RelativeLayout) LayoutInflater.from(PaymentsActivity.this).inflate(R.layout.new_loding, null);
                loadingDialog.setContentView(mRelativeLayout);
                // Not cancelable, so the back key cannot close it and only hideProgress dismisses
                // it.
                loadingDialog.setCancelable(false);
                mRelativeLayout.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                loadingDialog.show();
                TextView loadingText = (TextView) mRelativeLayout.findViewById(R.id.text);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Builds the centered single-line TextView used as each tab's custom view. The tab listeners
     * in onCreate cast getCustomView() back to TextView, so they depend on every tab being built
     * here.
     */
    public View createTabView(String tabTitle) {
        TextView tab = new TextView(this);
        tab.setText(tabTitle);
        tab.setTextColor(getResources().getColor(R.color.colorBlack));
        tab.setTextSize(15);
        tab.setSingleLine(true);
        tab.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        tab.setGravity(Gravity.CENTER);
        return tab;
    }

    @Override
    public void showProgress() {
        // Posting to the UI thread lets a fragment call this from any thread, including a network
        // callback.
        runOnUiThread(new LoadingDialogTask());
    }

    @Override
    public void openActivity(int activity) {
        // The argument is used as the request code, not to choose an activity, so
        // PaytmAuthActivity is always the one opened. Its result arrives in onActivityResult under
        // that code, for example 703.
        startActivityForResult(new Intent(this, PaytmAuthActivity.class), activity);
    }

    @Override
    public void onRechargeRequested(String url, int request, double amount) {
        // The URL travels as the intent action and the amount as a double extra. PaymentsWebview
        // reads the amount and falls back to 100 when the extra is absent.
        Intent intent = new Intent(this, PaymentsWebview.class);
        intent.putExtra("amount", amount);
        intent.setAction(url);
        startActivityForResult(intent, request);
    }

    @Override
    public void hideProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Only codes 702 and 703 are handled; any other request code falls through with no effect. On
     * RESULT_OK, 703 picks the validation message and 702 the transaction message. recreate() then
     * rebuilds the activity and its fragments. A result code other than OK or CANCELED shows no
     * toast.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 702: Paytm transaction request, 703: Paytm auth request
        switch (requestCode) {
            case 702:
            case 703:
                if (resultCode == RESULT_OK) {
                    Toast.makeText(this, getString(requestCode == 703 ? R.string.paytm_validate_success : R.string.paytm_trans_success), Toast.LENGTH_SHORT).show();
                    recreate();
                } else if (resultCode == RESULT_CANCELED) {
                    Toast.makeText(this, getString(requestCode == 703 ? R.string.paytm_auth_canceled : R.string.paytm_trans_canceled), Toast.LENGTH_SHORT).show();
                }
        }
    }

    @Override
    public void onBackPressed() {
        // Finishes without calling setResult, so a caller that used startActivityForResult
        // receives RESULT_CANCELED.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payments);

        backImage = (ImageView) findViewById(R.id.backImage);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        tabLayout.addTab(tabLayout.newTab().setCustomView(createTabView("Recharge Now")));
        tabLayout.addTab(tabLayout.newTab().setCustomView(createTabView("Payment History")));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        // The adapter is given the tab count, which is two here, so the number of pages matches
        // the tabs.
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount(), this);
        viewPager = (ViewPager) findViewById(R.id.billsDetailsPager);
        viewPager.setAdapter(pagerAdapter);
        // Moves the tab indicator along when the user swipes between pages.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // This listener drives the pager through super.onTabSelected. It reads the history page's
        // toDateButton, which must be created before any other tab is selected.
        tabLayout.setOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager) {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                super.onTabSelected(tab);
                ((TextView) tab.getCustomView()).setTextColor(getResources().getColor(R.color.colorBlack));
                findViewById(R.id.toDateButton).setEnabled(false);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                super.onTabUnselected(tab);
                ((TextView) tab.getCustomView()).setTextColor(getResources().getColor(R.color.colorBlack));
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                super.onTabReselected(tab);
                ((TextView) tab.getCustomView()).setTextColor(getResources().getColor(R.color.colorBlack));

            }
        });

        // select the first tab by default
        int currentTab = 0;
        // With currentTab at 0, the guard passes whenever at least one tab exists, so the first
        // tab is selected. Selecting it runs the listener above, which sets the pager position and
        // disables toDateButton.
        if (tabLayout.getTabCount() > 0 && tabLayout.getTabCount() > currentTab) {
            tabLayout.getTabAt(currentTab).select();

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}

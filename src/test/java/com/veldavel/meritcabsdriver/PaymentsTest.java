/*
 * Runs the payments activities under Robolectric against the test server, whose per-driver fields
 * (wallet balance, link flag, OTP, recorded payments) each test sets before opening a screen and
 * reads back afterwards. Most tests go through openPayments, which logs in, builds
 * PaymentsActivity and returns only once the balance container shows, so every check runs after
 * the wallet reply. Asynchronous steps are waited on through await with a named condition. Clicks
 * are followed by direct reads of views, dialogs and toasts. Results of child screens are handed
 * back by hand with receiveResult, because nothing here delivers them to the caller.
 */
package com.veldavel.meritcabsdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.Calendar;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.veldavel.meritcabsdriver.data.WalletBalanceResponse;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The payments screen against the server stand-in: the wallet on the recharge tab, a recharge the
 * gateway leaves unpaid, linking and unlinking Paytm, and the payment history's month range.
 */
public class PaymentsTest extends AppTestBase {

    @Test
    public void fromTheDrawerTheRechargeTabShowsTheWalletAndTheMinimum() throws Exception {
        // Set before HomeScreen opens, so the first wallet request already answers 750. The
        // balance is kept as a floating value on the server, which is why the screen shows it as
        // "750.0".
        server.driver(PHONE).walletBalance = 750;
        HomeScreen home = openHome();
        while (shadowOf(app).getNextStartedActivity() != null) ;
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.payments, 0);
        // Activities HomeScreen started while opening were drained just before the drawer action,
        // so this intent is the one the payments item starts.
        Intent payments = nextStartedActivity();
        assertEquals(PaymentsActivity.class.getName(), payments.getComponent().getClassName());
        // The screen is built from the drawer's own intent rather than a bare one, so whatever
        // extras the drawer puts in reach PaymentsActivity as in the app.
        PaymentsActivity screen = showWallet(Robolectric.buildActivity(PaymentsActivity.class, payments).setup());
        assertEquals("750.0", text(screen, R.id.walletBalance));

        // 99 is one below the minimum of 100, the smallest amount that fails the check.
        EditText amount = (EditText) screen.findViewById(R.id.rechargeAmount);
        amount.setText("99");
        screen.findViewById(R.id.rechargeButton).performClick();
        // A too-small amount puts an error on the field and does not start the gateway screen; the
        // null next started activity below proves nothing was launched.
        assertEquals("Minimum recharge is 100.0", amount.getError().toString());
        assertEquals(null, shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void aRechargeLeftUnpaidShowsTheFailureAndKeepsTheBalance() throws Exception {
        // Nothing is seeded here, so the balance stays at the server's default; the last checks
        // expect it to be 1000 both on the server and on screen.
        PaymentsActivity screen = openPayments().get();
        ((EditText) screen.findViewById(R.id.rechargeAmount)).setText("200");
        screen.findViewById(R.id.rechargeButton).performClick();
        // The recharge click starts PaymentsWebview. Its intent is built into a real activity so
        // the gateway page, the back dialog and the result dialog all run.
        Intent pay = shadowOf(screen).getNextStartedActivity();
        PaymentsWebview web = Robolectric.buildActivity(PaymentsWebview.class, pay).setup().get();
        final WebView view = (WebView) web.findViewById(R.id.webView);
        // The gateway form is loaded as HTML data with a base URL rather than from an address, so
        // the form is read back from the WebView shadow once it is there.
        await("the payment page", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(view).getLastLoadDataWithBaseURL() != null;
            }
        });
        // Back asks first; Cancel keeps the payment going.
        web.onBackPressed();
        // Back does not finish the activity at once; it shows a confirm dialog first.
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("Do you want to cancel the transaction?.", ((TextView) ask.findViewById(R.id.msg)).getText().toString());
        assertFalse(web.isFinishing());
        // Cancel only closes the dialog; the transaction page stays up and the activity keeps
        // running.
        ask.findViewById(R.id.cancel).performClick();
        assertFalse(ask.isShowing() || web.isFinishing());
        // What the WebView would do: the page posts its form and the gateway's result page loads.
        String form = shadowOf(view).getLastLoadDataWithBaseURL().data;
        // The form's action attribute is the address the page would post to. first fails the test,
        // naming the pattern, if the form has none.
        String action = first(form, "action=\"([^\"]+)\"");
        FormBody.Builder fields = new FormBody.Builder();
        // Every name/value input pair is copied into the form body; [^"]* also accepts empty
        // values, so blank hidden fields are still sent.
        Matcher input = Pattern.compile("name=\"([^\"]+)\" value=\"([^\"]*)\"").matcher(form);
        while (input.find()) fields.add(input.group(1), input.group(2));
        // Posted synchronously with a plain OkHttp client. The page that comes back holds the
        // transaction state in a hidden input with id state, which is read out below.
        String result = new OkHttpClient().newCall(new Request.Builder().url(action).post(fields.build()).build()).execute().body().string();
        // Reporting the page as finished is what makes the activity ask the page for its state.
        // Idling the main looper for two seconds runs work posted with a delay, so the evaluation
        // callback exists before it is read.
        shadowOf(view).getWebViewClient().onPageFinished(view, action);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // evaluateJavascript hands its result over as a JSON value, so the state string is passed
        // in quotes, just as a WebView would return it.
        shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue("\"" + first(result, "id=\"state\" value=\"([^\"]*)\"") + "\"");

        // A state that is not paid gives both a toast and a dialog. The activity stays open until
        // the dialog's OK is pressed.
        assertEquals(web.getString(R.string.paytm_trans_failed), ShadowToast.getTextOfLatestToast());
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals("Your Transaction could not be processed.", ((TextView) alert.findViewById(R.id.msg)).getText().toString());
        assertFalse(web.isFinishing());
        alert.findViewById(R.id.okButton).performClick();
        assertTrue(web.isFinishing());
        // The web screen's result code is passed on with no data, as the platform would deliver it
        // on return.
        shadowOf(screen).receiveResult(pay, shadowOf(web).getResultCode(), null);
        // A delta of 0 requires the server balance to be exactly 1000, unchanged by the failed
        // recharge, while the single payment on record is marked FAILED.
        assertEquals(1000, server.driver(PHONE).walletBalance, 0);
        assertEquals("FAILED", server.payments(PHONE).get(0).status);
        assertEquals("1000.0", text(screen, R.id.walletBalance));
    }

    @Test
    public void linkingTakesTheSentOtpAndShowsTheServersMessageForAWrongOne() throws Exception {
        // The controller is kept, not just the activity, because the screen recreates itself after
        // linking and the new instance must be fetched through it.
        ActivityController<PaymentsActivity> payments = openPayments();
        PaymentsActivity screen = payments.get();
        // With no account linked, the add-account container is the visible one.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.addAcctContainer).getVisibility());
        screen.findViewById(R.id.addAcctContainer).performClick();
        Intent link = shadowOf(screen).getNextStartedActivity();
        final PaytmAuthActivity auth = Robolectric.buildActivity(PaytmAuthActivity.class, link).setup().get();
        awaitVisible(auth, R.id.validate);
        // The link screen fills in the driver's phone by itself.
        assertEquals(PHONE, text(auth, R.id.phone));
        ((EditText) auth.findViewById(R.id.otp)).setText(server.driver(PHONE).paytmOtp + "9");
        auth.findViewById(R.id.validate).performClick();
        // The toast carries the server's own rejection text, and the validate button is hidden
        // again, so a new OTP has to be asked for before another try.
        await("the server's message", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Invalid OTP".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertEquals(View.GONE, auth.findViewById(R.id.validate).getVisibility());

        // Asking again brings the validate button back. The OTP is then read from the server
        // afresh, so it is whatever the server sent most recently.
        auth.findViewById(R.id.otpButton).performClick();
        awaitVisible(auth, R.id.validate);
        ((EditText) auth.findViewById(R.id.otp)).setText(server.driver(PHONE).paytmOtp);
        auth.findViewById(R.id.validate).performClick();
        await("the link", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return auth.isFinishing();
            }
        });
        // A correct OTP finishes the link screen with RESULT_OK, and the server records the
        // account as linked.
        assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
        assertTrue(server.driver(PHONE).paytmLinked);
        // The result reaches PaymentsActivity only when passed by hand, and with no data, as the
        // platform would send it.
        shadowOf(screen).receiveResult(link, Activity.RESULT_OK, null);
        idle(); // Robolectric runs the screen's recreate() from the main looper: a new screen loads the wallet
        // showWallet asks the controller on every poll, so it waits on and returns the recreated
        // screen, not the old reference.
        screen = showWallet(payments);
        assertEquals("Account Linked: " + PHONE, text(screen, R.id.accountNumber));
        assertEquals(View.GONE, screen.findViewById(R.id.addAcctContainer).getVisibility());
    }

    @Test
    public void unlinkAsksFirstThenShowsUnlinked() throws Exception {
        // Linked state is set on the server before opening, so the first wallet load already shows
        // the linked account.
        server.driver(PHONE).paytmLinked = true;
        server.driver(PHONE).paytmAccount = PHONE;
        final PaymentsActivity screen = openPayments().get();
        assertEquals("Account Linked: " + PHONE, text(screen, R.id.accountNumber));
        // The unlink button only opens a confirm dialog. The server stays linked until OK, as
        // checked right after.
        screen.findViewById(R.id.clearAcc).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.confirm_unlink), ((TextView) confirm.findViewById(R.id.msg)).getText().toString());
        assertTrue(server.driver(PHONE).paytmLinked);
        confirm.findViewById(R.id.okButton).performClick();
        // After OK, the add-account container returns, the linked one hides, a toast confirms and
        // the server flag is cleared.
        awaitVisible(screen, R.id.addAcctContainer);
        assertEquals(View.GONE, screen.findViewById(R.id.acctContainer).getVisibility());
        assertEquals("Paytm account unlinked", ShadowToast.getTextOfLatestToast());
        assertFalse(server.driver(PHONE).paytmLinked);
    }

    @Test
    public void historyListsTheChosenMonthsAndAnInvertedRangeAlerts() throws Exception {
        // Three months back, on day 15, a day every month has, so the seeded payment sits inside
        // that month.
        Calendar earlier = Calendar.getInstance();
        earlier.add(Calendar.MONTH, -3);
        earlier.set(Calendar.DAY_OF_MONTH, 15);
        // Two payments, 300 three months ago and 450 now, so a month range can include one, both
        // or neither.
        server.seedPayment(PHONE, 300, earlier.getTimeInMillis(), "Paytm", "SUCCESS");
        server.seedPayment(PHONE, 450, System.currentTimeMillis(), "Paytm", "SUCCESS");
        PaymentsActivity screen = openPayments().get();
        ((android.support.design.widget.TabLayout) screen.findViewById(R.id.tabLayout)).getTabAt(1).select();
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.payment_history_recycler_view);
        awaitRows(list, 2);

        screen.findViewById(R.id.fromDateButton).performClick();
        ListView months = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lvListMembers);
        // Taking the list's last month as From leaves only the 450 paid this month, so the 300
        // from three months back falls before that month.
        months.getAdapter().getView(months.getCount() - 1, null, months).performClick();
        awaitRows(list, 1);
        // Amounts show with the rupee sign, a space and one decimal.
        assertEquals("\u20B9 450.0", ((TextView) list.getChildAt(0).findViewById(R.id.amountPaidValue)).getText().toString());

        screen.findViewById(R.id.toDateButton).performClick();
        months = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lvListMembers);
        // The first month in the list is earlier than the From just chosen. The screen then shows
        // a standard AlertDialog, read through android.R.id.message, and does not reload.
        months.getAdapter().getView(0, null, months).performClick();
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals("Please Select From Month and Year", ((TextView) alert.findViewById(android.R.id.message)).getText().toString());

        // A range without payments after one with them: no rows, and the no-history text.
        screen.findViewById(R.id.fromDateButton).performClick();
        months = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lvListMembers);
        // From set back to the first month lists both payments again, so that month is at or
        // before the older payment.
        months.getAdapter().getView(0, null, months).performClick();
        awaitRows(list, 2);
        screen.findViewById(R.id.toDateButton).performClick();
        months = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lvListMembers);
        // To as the list's second month gives a range holding neither payment: the list empties
        // and the no-history text shows.
        months.getAdapter().getView(1, null, months).performClick();
        awaitRows(list, 0);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tvNoHistory).getVisibility());
    }

    @Test
    public void repliesThatComeAfterTheDriverLeftAreDropped() throws Exception {
        login();
        // A slow server: it answers the wallet and history only after the driver has left the
        // screen, and then with an error, as the session has ended meanwhile.
        synchronized (server) {
            // Built with no intent, as opening the screen directly does; its wallet and history
            // requests go out at once.
            ActivityController<PaymentsActivity> payments = Robolectric.buildActivity(PaymentsActivity.class).setup();
            final TextView from = (TextView) payments.get().findViewById(R.id.fromDateButton);
            // The From label being filled is taken as the sign that the history request has been
            // sent.
            await("the history request", () -> from.getText().length() > 0);
            server.endSessions(PHONE);
            // The screen is fully torn down before the lock is released. The test has no assertion
            // on it: it passes only if the late error replies are handled without throwing.
            payments.pause().stop().destroy();
        }
        // The app's client sends one request at a time: once a later one is answered, so are the screen's.
        final AtomicBoolean answered = new AtomicBoolean();
        // A fresh request through the app's own client, used only as a marker. Either callback
        // counts, since the ended session makes an error reply likely.
        app.retrofitService.api.getWallet().enqueue(new Callback<WalletBalanceResponse>() {
            @Override
            public void onResponse(Call<WalletBalanceResponse> call, Response<WalletBalanceResponse> response) {
                answered.set(true);
            }

            @Override
            public void onFailure(Call<WalletBalanceResponse> call, Throwable t) {
                answered.set(true);
            }
        });
        // Once this returns, the held wallet and history replies have also come back and been
        // handled.
        await("the replies", answered::get);
    }

    /** A logged-in driver opens the payments screen (as the drawer does) and the wallet loads. */
    private ActivityController<PaymentsActivity> openPayments() throws Exception {
        // Login comes first, so the wallet request carries the driver's session.
        login();
        ActivityController<PaymentsActivity> controller = Robolectric.buildActivity(PaymentsActivity.class).setup();
        showWallet(controller);
        return controller;
    }

    /**
     * Waits until the balance container is visible, the point at which the wallet reply has been
     * shown, and returns the controller's current activity.
     */
    private PaymentsActivity showWallet(final ActivityController<PaymentsActivity> controller) throws Exception {
        await("the wallet", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The controller is read again on each poll, so an activity replaced by recreate()
                // is the one checked.
                return controller.get().findViewById(R.id.balanceContainer).getVisibility() == View.VISIBLE;
            }
        });
        return controller.get();
    }

    private static void awaitVisible(final Activity activity, final int id) throws Exception {
        // The view's resource entry name labels the wait, so a timeout names the view that never
        // showed.
        await("view " + activity.getResources().getResourceEntryName(id), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.findViewById(id).getVisibility() == View.VISIBLE;
            }
        });
    }

    private static void awaitRows(final RecyclerView list, final int rows) throws Exception {
        await(rows + " payment rows", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // RecyclerView creates row views only during layout, so each poll forces a fixed
                // 480 by 800 measure and layout; without it, getChildCount would stay 0 even with
                // a filled adapter.
                list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
                list.layout(0, 0, 480, 800);
                // Both the adapter count and the laid-out children must equal rows, so waiting for
                // 0 rows also checks that no stale rows are left on screen.
                return list.getAdapter() != null && list.getAdapter().getItemCount() == rows && list.getChildCount() == rows;
            }
        });
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Returns group 1 of the first match; a regex with no match fails the test with the pattern as
     * its message.
     */
    private static String first(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        assertTrue(regex, m.find());
        return m.group(1);
    }
}

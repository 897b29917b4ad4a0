package com.veldavel.meritcabsdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.veldavel.meritcabsdriver.services.SocketConnectionService;
import com.veldavel.meritcabsdriver.services.TrackingService;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

/**
 * HomeScreen's jobs from the app's start against the server stand-in: the standby screen's go
 * online / go offline with its wallet check, the upcoming rides, the drawer's pages, logout and
 * the deactivated-account alert.
 */
public class HomeScreenTest extends AppTestBase {

    private static final String INSUFFICIENT = "You have insufficient balance in your Wallet.Please Recharge to continue.";

    /**
     * The socket service is bound for real, as on Android: created and bound (connecting with the
     * stored session) at the first bind, unbound and destroyed with the last. AppTestBase's binder
     * for it was made before login, so it would never connect.
     */
    @Before
    public void bindTheSocketServiceForReal() throws Exception {
        System.setProperty("robolectric.bindRealServices", "true");
        Field data = ShadowInstrumentation.class.getDeclaredField("serviceConnectionDataForIntent");
        data.setAccessible(true);
        ((Map<?, ?>) data.get(Shadow.extract(ShadowInstrumentation.getInstrumentation())))
                .remove(new Intent.FilterComparison(new Intent(app, SocketConnectionService.class)));
    }

    @After
    public void bindAsBefore() {
        System.clearProperty("robolectric.bindRealServices");
    }

    @Test
    public void goesOnlineAndOffline() throws Exception {
        HomeScreen home = openHome();
        setLocation(13.0827, 80.2707);
        View standby = standby(home);
        standby.findViewById(R.id.goOnline).performClick();
        awaitText(standby, R.id.status, "Now, You are Online.");
        assertTrue(server.driver(PHONE).online);
        assertEquals(View.VISIBLE, standby.findViewById(R.id.goOffline).getVisibility());
        assertTrue("socket open", server.awaitSocket(PHONE, 5000));
        assertTrue(started(TrackingService.class));

        runningService(TrackingService.class);
        standby.findViewById(R.id.goOffline).performClick();
        awaitText(standby, R.id.status, "Now, You are Offline.");
        assertFalse(server.driver(PHONE).online);
        await("socket closed", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return !server.awaitSocket(PHONE, 0);
            }
        });
        assertEquals(new ComponentName(app, TrackingService.class), shadowOf(app).getNextStoppedService().getComponent());
    }

    /**
     * Below the minimum the driver is forced offline and offered the payments screen, also after
     * the offline request the launch replays (which used to skip the check on the next go-online).
     */
    @Test
    public void belowTheMinimumBalanceGoingOnlineEndsOfflineWithThePaymentsOffer() throws Exception {
        server.driver(PHONE).walletBalance = 50;
        HomeScreen home = openHome();
        setLocation(13.0827, 80.2707);
        final Dialog launchOffer = awaitAlert(INSUFFICIENT, null);
        View standby = standby(home);
        standby.findViewById(R.id.goOnline).performClick();
        Dialog offer = awaitAlert(INSUFFICIENT, launchOffer);
        assertFalse(server.driver(PHONE).online);
        assertEquals("Now, You are Offline.", text(standby, R.id.status));
        offer.findViewById(R.id.okButton).performClick();
        assertEquals(PaymentsActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }

    private static View standby(HomeScreen home) {
        return home.getSupportFragmentManager().findFragmentByTag(DriverStandbyFragment.class.getName()).getView();
    }

    private static String text(View parent, int id) {
        return ((TextView) (parent.getId() == id ? parent : parent.findViewById(id))).getText().toString();
    }

    private static void awaitText(final View parent, final int id, final String text) throws Exception {
        await(text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(text(parent, id));
            }
        });
    }

    /** Waits for a common_alert dialog other than the given one to show the message. */
    private static Dialog awaitAlert(final String message, final Dialog other) throws Exception {
        final AtomicReference<Dialog> found = new AtomicReference<>();
        await("the alert " + message, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Dialog d : ShadowDialog.getShownDialogs()) {
                    View msg = d.findViewById(R.id.msg);
                    if (d != other && d.isShowing() && msg != null && message.equals(((TextView) msg).getText().toString())) {
                        found.set(d);
                    }
                }
                return found.get() != null;
            }
        });
        return found.get();
    }

    private boolean started(Class<?> service) {
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            if (new ComponentName(app, service).equals(intent.getComponent())) {
                return true;
            }
        }
        return false;
    }

    /** What ActivityManager reports on Android while the started service runs. */
    private void runningService(Class<?> service) {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, service);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
    }
}

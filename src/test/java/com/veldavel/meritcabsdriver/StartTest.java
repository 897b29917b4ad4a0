/*
 * Drives the app's entry screens under Robolectric against the test server from AppTestBase. Each
 * test builds MainActivity or LoginActivity from an intent and clicks views. It then runs posted
 * main-thread work with idle() and reads the next activity the application recorded as started. In
 * the first test each started intent is the input for the next activity built, so its steps must
 * stay in that order. The tests share the server's driver record, whose active flag one step
 * clears and restores, and the application's updatePending flag, which the update test resets on
 * each pass.
 */
package com.veldavel.meritcabsdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.veldavel.meritcabsdriver.data.DriverSession;
import com.veldavel.meritcabsdriver.session.SessionManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: MainActivity routes through SessionManager to LoginActivity or HomeScreen, login
 * stores the session, and the messages and ways out of the login screen. Robolectric hands a bound
 * service only the binder set for its intent when bindService is called: see AppTestBase.
 */
public class StartTest extends AppTestBase {

    @Test
    public void launchOpensLoginAndLoginOpensHome() throws Exception {
        // A plain launch: the assertions expect MainActivity to pass it on to LoginActivity and
        // finish itself.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        idle();
        Intent login = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(main.isFinishing());

        LoginActivity loginActivity = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        TextView message = (TextView) loginActivity.findViewById(R.id.login_message);
        ((EditText) loginActivity.findViewById(R.id.login_phone)).setText(PHONE);
        ((EditText) loginActivity.findViewById(R.id.login_password)).setText("wrong");
        loginActivity.findViewById(R.id.login_button).performClick();
        // Polls for up to 10 s in 20 ms sleeps, running idle() on each pass so the handled login
        // reply can reach the view; any text in the message view ends the wait.
        long end = System.currentTimeMillis() + 10000;
        while (message.getText().length() == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            idle();
        }
        assertEquals("Invalid mobile number or password", message.getText().toString());
        assertEquals("a refused POST is not sent again", 1, server.served("POST driver/login"));

        // The account is switched off on the server only for this attempt with the right password,
        // and switched back on once the message shows so the last login can pass.
        server.driver(PHONE).active = false;
        ((EditText) loginActivity.findViewById(R.id.login_password)).setText(PASSWORD);
        loginActivity.findViewById(R.id.login_button).performClick();
        await("the deactivated message", () -> message.getText().toString().equals(app.getString(R.string.account_deactivated)));
        server.driver(PHONE).active = true;

        ((EditText) loginActivity.findViewById(R.id.login_password)).setText("secret");
        loginActivity.findViewById(R.id.login_button).performClick();
        // A good login starts MainActivity again, not HomeScreen, so this loop waits up to 10 s
        // for that start.
        Intent next = null;
        end = System.currentTimeMillis() + 10000;
        while (next == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            idle();
            next = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // An empty property array selects every column; querySingle gives the first stored session
        // row.
        DriverSession stored = SQLite.select(new IProperty[0]).from(DriverSession.class).querySingle();
        assertEquals(PHONE, stored.getPhone());

        // With a session now in the database, the same launch routes to HomeScreen; OFFLINE_MODE
        // is the action expected when no push came with the launch.
        MainActivity again = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        idle();
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(HomeScreen.class.getName(), home.getComponent().getClassName());
        assertEquals("OFFLINE_MODE", home.getAction());
        assertTrue(again.isFinishing());
        // The login screen also closes once it has handed over.
        assertTrue(loginActivity.isFinishing());
    }

    @Test
    public void aPushIsHandedOnWithItsData() throws Exception {
        // login() builds a session and save() writes it, so MainActivity takes the HomeScreen
        // branch.
        login().save();
        // Both the push's action and its JSON under the socket_data key must reach HomeScreen
        // unchanged, as the asserts compare both.
        Intent push = new Intent(app, MainActivity.class).setAction("booking_request")
                .putExtra(app.getString(R.string.socket_data), "{\"action\":\"booking_request\"}");
        Robolectric.buildActivity(MainActivity.class, push).setup();
        idle();
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(HomeScreen.class.getName(), home.getComponent().getClassName());
        assertEquals("booking_request", home.getAction());
        assertEquals("{\"action\":\"booking_request\"}", home.getStringExtra(app.getString(R.string.socket_data)));
    }

    @Test
    public void forcedLogoutMessageAndTheWaysOut() {
        // The force_logout action carries its text in the "message" extra, which the login screen
        // shows as is.
        Intent intent = new Intent(app, LoginActivity.class).setAction("force_logout").putExtra("message", "Logged in elsewhere");
        LoginActivity loginActivity = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        assertEquals("Logged in elsewhere", ((TextView) loginActivity.findViewById(R.id.login_message)).getText().toString());

        ((EditText) loginActivity.findViewById(R.id.login_phone)).setText(PHONE);
        // The phone typed above goes to the reset screen as the "phone" extra.
        loginActivity.findViewById(R.id.login_forgot_password).performClick();
        Intent reset = shadowOf(app).getNextStartedActivity();
        assertEquals(ChangePasswordActivity.class.getName(), reset.getComponent().getClassName());
        assertEquals(PHONE, reset.getStringExtra("phone"));

        loginActivity.findViewById(R.id.login_register).performClick();
        assertEquals(RegistrationActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aNewerVersionPrompts() throws Exception {
        // The server version is set higher so the login screen prompts; the loop checks an
        // optional update and then a mandatory one.
        server.appVersion = 99;
        for (boolean mandatory : new boolean[] {false, true}) {
            server.appUpdateMandatory = mandatory;
            app.updatePending = false; // one prompt per process; each pass starts as a new one would
            // Clears the latest dialog, so the await below cannot see the previous pass's prompt.
            ShadowDialog.reset();
            Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
            Intent login = nextStartedActivity();
            assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
            Robolectric.buildActivity(LoginActivity.class, login).setup();
            await("the update prompt", () -> ShadowDialog.getLatestDialog() != null);
            AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(app.getString(R.string.app_update_title),
                    ((TextView) prompt.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
            assertEquals(app.getString(R.string.app_update_now), prompt.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
            Button later = prompt.getButton(AlertDialog.BUTTON_NEGATIVE);
            // A mandatory update hides Later entirely (GONE), so its text is checked only on the
            // optional pass.
            assertEquals(mandatory ? View.GONE : View.VISIBLE, later.getVisibility());
            if (!mandatory) assertEquals(app.getString(R.string.app_update_later), later.getText().toString());
            // Showing the prompt sets updatePending, which the reset at the top of the next pass
            // undoes.
            assertTrue(app.updatePending);
        }
    }
}

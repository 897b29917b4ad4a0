/*
 * Drives the driver app's registration and password-reset screens through Robolectric against the
 * test server, opening each from a login-screen link with openFromLogin. Registration goes through
 * three forms in order. Each form is advanced by next, which waits for the server's reply snackbar
 * and taps its action. The test then reads back what the server stored. Password reset asks for an
 * OTP twice, uses the OTP the server recorded and logs in with the new password. The validation
 * tests check that bad input is refused, reading snackbar text through snackbarText and
 * latestSnackbar.
 */
package com.veldavel.meritcabsdriver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/**
 * Registration of an independent driver and the password reset by OTP, both reached from the
 * login screen's links, against the server stand-in.
 */
public class RegistrationTest extends AppTestBase {

    /**
     * Ten digits and different from the seeded PHONE, so registration makes a new record that
     * server.registration looks up by this key afterwards.
     */
    private static final String NEW_PHONE = "9123456780";

    @Test
    public void aNewDriverRegistersWithDocumentsAndReturnsToLogin() throws Exception {
        // Storage access is granted before the screen opens, but the camera permission is held
        // back until the last document.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Registers MediaProvider under the media authority before any camera intent is started,
        // so the scan that intent causes has a provider to answer it.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        final Activity activity = openFromLogin(R.id.login_register, RegistrationActivity.class);
        type(activity, R.id.phone, NEW_PHONE);
        type(activity, R.id.name, "New Driver");
        type(activity, R.id.regNo, "TN 09 ZZ 1234");
        final Spinner cities = (Spinner) activity.findViewById(R.id.cityList);
        // The city list fills from the server after the screen opens, so choosing before all three
        // entries arrive would pick from an empty or partial list.
        await("the cities", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return cities.getCount() == 3;
            }
        });
        // Index 1 of the three cities is the one the server is later expected to hold as
        // Coimbatore.
        cities.setSelection(1);
        // Ticked here, as in the wrong-length test, where the phone is the only field that
        // differs.
        activity.findViewById(R.id.acceptCheckbBox).performClick();
        activity.findViewById(R.id.registerButton).performClick();
        // next returns only after the profile_updated snackbar's action has been tapped, and the
        // assertion below expects form 2 to be visible at that point.
        next(activity);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.form2).getVisibility());

        type(activity, R.id.cabModel, "Swift Dzire");
        type(activity, R.id.drivingLicense, "DL-0042");
        // The nine documents form 2 requires: three from the gallery, which are not enough to go on,
        // five more, then the last from the camera, whose permission the driver grants only then.
        int[] documents = {R.id.dlFront, R.id.dlBack, R.id.rc, R.id.fitness, R.id.permit, R.id.insurance, R.id.car1, R.id.car2, R.id.panCard};
        for (int i = 0; i < documents.length; i++) {
            // At i == 3 exactly three documents are uploaded, so tapping Complete must show the
            // missing-documents snackbar instead of moving on.
            if (i == 3) {
                activity.findViewById(R.id.completeForm2).performClick();
                assertEquals("Please submit all required Documents to continue..", snackbarText(activity));
            }
            activity.findViewById(documents[i]).performClick();
            // Each document gets distinct content, "photo 0" to "photo 8", so the stored files can
            // be matched to their buttons afterwards.
            byte[] bytes = ("photo " + i).getBytes("UTF-8");
            // Granted just before the camera item is chosen, so only the last document finds the
            // permission already held.
            if (i == 8) shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
            // Each document button opens a popup menu: documents 0 to 7 take the gallery item and
            // document 8 takes the camera item.
            ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(i == 8 ? R.id.camera : R.id.gallery, 0);
            Intent result = new Intent();
            if (i == 8) {
                // The camera result carries no data Uri, so the image must already sit at
                // RegistrationActivity.cameraImagePath when the result is delivered.
                FileOutputStream out = new FileOutputStream(RegistrationActivity.cameraImagePath);
                out.write(bytes);
                out.close();
            } else {
                // Each gallery pick gets its own media Uri, e.g. i = 2 gives .../media/42, and its
                // bytes are registered with the content resolver so the activity can read them.
                Uri picked = Uri.parse("content://media/external/images/media/" + (40 + i));
                shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(bytes));
                result.setData(picked);
            }
            // Answers the picker or camera intent the activity just started with RESULT_OK, which
            // sends the activity through its result handling and upload.
            shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
            final View photo = activity.findViewById(documents[i]);
            // The tapped document's view is hidden once its upload finishes, so each document
            // waits for its own upload before the next one starts.
            await("the upload", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return photo.getVisibility() == View.GONE;
                }
            });
        }
        // With all nine documents uploaded, the same Complete tap is now accepted and answered by
        // the server.
        activity.findViewById(R.id.completeForm2).performClick();
        next(activity);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.form3).getVisibility());

        type(activity, R.id.pan, "ABCDE1234F");
        type(activity, R.id.ifsc, "SBIN0000001");
        type(activity, R.id.acc, "123456789012");
        activity.findViewById(R.id.finish).performClick();
        // After the reply, the OK button of the latest dialog is what takes the driver back to
        // LoginActivity.
        next(activity);
        ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.okButton).performClick();
        assertEquals(LoginActivity.class.getName(), nextStartedActivity().getComponent().getClassName());

        // Reads the record the server built from all three forms, keyed by the new phone.
        JsonObject stored = server.registration(NEW_PHONE);
        assertEquals("New Driver", stored.get("name").getAsString());
        assertEquals("DL-0042", stored.get("driving_licence").getAsString());
        assertEquals("123456789012", stored.get("bank_acc").getAsString());
        assertEquals("Coimbatore", stored.get("city").getAsString());
        // There is one picture entry per document button: DLFRONT holds the first gallery bytes
        // and PANCARD holds the camera bytes.
        assertEquals(9, stored.getAsJsonObject("pics").size());
        assertArrayEquals("photo 0".getBytes("UTF-8"), server.document(NEW_PHONE, "DLFRONT"));
        assertArrayEquals("photo 8".getBytes("UTF-8"), server.document(NEW_PHONE, "PANCARD"));
    }

    @Test
    public void aPhoneOfTheWrongLengthIsRefused() throws Exception {
        Activity activity = openFromLogin(R.id.login_register, RegistrationActivity.class);
        // Every other field is valid and the terms are ticked, so the five-digit phone is the only
        // reason for the refusal.
        type(activity, R.id.phone, "98765");
        type(activity, R.id.name, "New Driver");
        type(activity, R.id.regNo, "TN 09 ZZ 1234");
        activity.findViewById(R.id.acceptCheckbBox).performClick();
        activity.findViewById(R.id.registerButton).performClick();
        // Checked straight after the tap with no await; snackbarText idles the looper first.
        assertEquals(app.getString(R.string.invalid_phone), snackbarText(activity));
    }

    @Test
    public void aResetWithTheSentOtpLetsTheDriverLogIn() throws Exception {
        Activity activity = null;
        for (int open = 0; open < 2; open++) { // asked for an OTP, closed, and opened again
            // The second pass closes the first screen before reopening it, so the OTP read below
            // follows a request made from a fresh screen.
            if (activity != null) activity.findViewById(R.id.close).performClick();
            activity = openFromLogin(R.id.login_forgot_password, ChangePasswordActivity.class);
            // Toasts are cleared on each pass, so the await cannot be satisfied by the previous
            // pass's otp_sent toast.
            ShadowToast.reset();
            activity.findViewById(R.id.getotp).performClick();
            // The wait dialog shows in this screen's window.
            assertSame(activity.getWindow().getAttributes().token, ShadowDialog.getLatestDialog().getWindow().getAttributes().token);
            await("the OTP", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return app.getString(R.string.otp_sent).equals(ShadowToast.getTextOfLatestToast());
                }
            });
        }
        // The OTP is taken from the value the server recorded for the seeded driver.
        type(activity, R.id.otp, server.driver(PHONE).passwordOtp);
        type(activity, R.id.password, "newsecret");
        type(activity, R.id.confirm_password, "newsecret");
        activity.findViewById(R.id.update_password).performClick();
        await("the update", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits for a showing AlertDialog, because a different dialog may be the latest
                // one while the update request runs.
                return ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing();
            }
        });
        AlertDialog updated = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.password_updated), ((TextView) updated.findViewById(android.R.id.message)).getText().toString());
        updated.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles so the finish triggered by the button takes effect before isFinishing is checked.
        idle();
        assertTrue(activity.isFinishing());

        // A fresh login screen shows that the server now accepts the new password, since
        // MainActivity is started only by a successful login.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.login_phone, PHONE);
        type(login, R.id.login_password, "newsecret");
        login.findViewById(R.id.login_button).performClick();
        assertEquals(MainActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aShortPhoneAndMismatchingPasswordsAreRefused() throws Exception {
        Activity activity = openFromLogin(R.id.login_forgot_password, ChangePasswordActivity.class);
        type(activity, R.id.phone, "98765");
        // The five-digit phone is refused by the OTP request, and the error appears on the phone's
        // input layout.
        activity.findViewById(R.id.getotp).performClick();
        assertEquals("Enter a valid phone number", ((TextInputLayout) activity.findViewById(R.id.phone_input_layout)).getError().toString());
        type(activity, R.id.phone, PHONE);
        type(activity, R.id.otp, "123456");
        type(activity, R.id.password, "newsecret");
        // The confirmation differs from the password, so the update is refused on the confirmation
        // field, named confim_password_input_layout.
        type(activity, R.id.confirm_password, "other");
        activity.findViewById(R.id.update_password).performClick();
        assertEquals(app.getString(R.string.password_mismatch), ((TextInputLayout) activity.findViewById(R.id.confim_password_input_layout)).getError().toString());
    }

    /** The login screen, with the seeded phone typed, opens the screen its link starts. */
    private Activity openFromLogin(int link, Class<? extends Activity> screen) throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The seeded phone is typed before the link is tapped, so the screen the link opens starts
        // from the known driver.
        type(login, R.id.login_phone, PHONE);
        login.findViewById(link).performClick();
        Intent intent = nextStartedActivity();
        // The link must start exactly the expected screen, which is then built from that same
        // intent so its extras reach it.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        // Lets work posted during setup run before the caller acts on the screen.
        idle();
        return activity;
    }

    /**
     * Sets the text directly, with no key events, and throws ClassCastException if the view is not
     * an EditText.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Waits for the registration reply's "Next" and taps it. */
    private void next(final Activity activity) throws Exception {
        await("the registration reply", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.getString(R.string.profile_updated).equals(snackbarText(activity));
            }
        });
        // Taps the action of the newest snackbar, then idles so the change that tap causes is
        // applied.
        latestSnackbar(activity).findViewById(R.id.snackbar_action).performClick();
        idle();
    }

    private static String snackbarText(Activity activity) {
        // Idles first so a snackbar posted by the last action is attached, and returns null when
        // no snackbar is showing.
        idle();
        View bar = latestSnackbar(activity);
        return bar == null ? null : ((TextView) bar.findViewById(R.id.snackbar_text)).getText().toString();
    }

    private static View latestSnackbar(Activity activity) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        // Scans from the last child backwards, so when several snackbars are stacked in the
        // content view the newest one is returned.
        for (int i = content.getChildCount() - 1; i >= 0; i--) {
            if (content.getChildAt(i) instanceof Snackbar.SnackbarLayout) return content.getChildAt(i);
        }
        return null;
    }

    /**
     * The device's media provider, which Android asks to scan the file a camera intent names (the
     * app targets API 25); this one finds nothing, so the intent keeps the app's file Uri.
     */
    public static class MediaProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Answers with an empty Bundle rather than null.
            return new Bundle();
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Returns no rows for any query, which is how this provider finds nothing.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}

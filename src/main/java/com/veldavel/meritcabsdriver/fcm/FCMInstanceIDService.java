/*
 * Keeps the Firebase messaging token in step with the saved driver session and the server. When
 * Firebase reports a new token, onTokenRefresh reads it through refreshToken, which passes
 * non-empty tokens to sendTokenToServer. That method writes the token to the stored DriverSession
 * row and, once the shared Retrofit API exists, uploads it, re-scheduling itself every 500 ms
 * until then. onTokenRefresh also fills the shared appSettings from the database, and
 * deleteInstanceId drops the current instance ID and asks for a fresh token.
 */
package com.veldavel.meritcabsdriver.fcm;

import android.os.AsyncTask;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.veldavel.meritcabsdriver.VeldavelApp;
import com.veldavel.meritcabsdriver.data.AppConfig;
import com.veldavel.meritcabsdriver.data.DriverSession;
import com.veldavel.meritcabsdriver.utils.ErrorLog;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.Timer;
import java.util.TimerTask;

public class FCMInstanceIDService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        // refreshToken does not read its argument; the token comes straight from Firebase.
        refreshToken(null);


        try {
            // Settings are loaded only while the shared field is still empty, so values already
            // set in memory (for example by an UPDATE_CONFIG push) are not overwritten.
            if (VeldavelApp.AppState.appSettings == null) {
                AppConfig config = SQLite.select(new IProperty[0]).from(AppConfig.class).querySingle();
                // With no stored row, a default config with a minimum trip response of 15 is
                // created and persisted so later reads find it.
                if (config == null) {
                    config = new AppConfig();
                    config.setMinTripResponse(15);
                    config.save();
                }
                VeldavelApp.AppState.appSettings = config;
            }
        } catch (Exception ex) {

            // Settings failures are logged and swallowed so the refresh callback still returns
            // normally.
            ErrorLog.logException(0, "read_config", ex);
        }
    }

    public static void deleteInstanceId() {

        // Deleting the instance ID does blocking network work, so it runs off the main thread in
        // an AsyncTask.
        new AsyncTask() {


            @Override
            protected Object doInBackground(Object[] objects) {
                try {
                    FirebaseInstanceId.getInstance().deleteInstanceId();
                } catch (Exception ex) {
                    Log.e("instanceid-delete", " " + ex.getLocalizedMessage());
                    ex.printStackTrace();
                } finally {
                    // This sits in finally, so a new token is requested whether or not the delete
                    // succeeded; the app is initialised again with the application instance before
                    // getToken.
                    FirebaseApp.initializeApp(VeldavelApp.instance);
                    FirebaseInstanceId.getInstance().getToken();
                }
                return null;
            }
        }.execute();


    }

    /**
     * Stores the token on the saved driver session and sends it to the server,
     * retrying after 500 ms while the API is not ready or sending fails.
     *
     * @param token The new token.
     */
    private static void sendTokenToServer(final String token) {
        try {
            // This stays null unless a DriverSession row exists, and it gates what follows: with
            // no saved session the token is neither sent nor retried.
            String old_number = null;
            if (token != null) {

                DriverSession user = SQLite.select(new IProperty[0]).from(DriverSession.class).querySingle();

                if (user != null) {
                    old_number = user.getNumber();
                    // The token is saved locally even if the upload that follows fails.
                    user.setFcmToken(token);
                    user.save();
                }

            }


            // There are three cases: if the API is ready and a session number exists, the token is
            // uploaded now; if a session exists but the API is still null, the call is retried in
            // 500 ms; otherwise nothing more happens.
            if (token != null && VeldavelApp.AppState.retrofitService.api != null && old_number != null)
                VeldavelApp.AppState.retrofitService.api.updateFcmToken(token).enqueue(new Callback<Object>() {
                    @Override
                    public void onResponse(Call<Object> call, Response<Object> response) {
                        if (response.isSuccessful()) {

                            ErrorLog.logMessage(1, "FCM_Token", "sent");
                            try {
                                // The accepted token is copied onto the in-memory session object.
                                // An error here is only logged, because the server already has the
                                // token.
                                VeldavelApp.AppState.currentBooking.setFcmToken(token);
                                VeldavelApp.AppState.currentBooking.save();
                            } catch (Exception e) {
                                ErrorLog.logException(0, "fcm_token", e);
                            }
                        } else {
                            ErrorLog.logMessage(0, "FCM_Token", " " + response.errorBody());
                        }
                    }

                    @Override
                    public void onFailure(Call<Object> call, Throwable t) {
                        // A network failure is only logged; unlike the not-ready case, no retry is
                        // scheduled.
                        ErrorLog.logException(0, "FCM_Token", new Exception(t));
                    }
                });

            else if (token != null && old_number != null)
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        sendTokenToServer(token);
                    }
                }, 500);
        } catch (Exception e) {
            ErrorLog.logException(0, "fcm_send", e);
            // Any exception, such as a database error, also schedules a retry with the same token
            // after 500 ms.
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    sendTokenToServer(token);
                }
            }, 500);
        }
    }

    private static void refreshToken(String old_number) {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d("FirebaseInstanceID", "Refreshed token: " + refreshedToken);

        // getToken can return null before a token has been generated; only non-empty tokens are
        // passed on.
        if ((refreshedToken != null) && !refreshedToken.isEmpty())
            sendTokenToServer(refreshedToken);

    }
}

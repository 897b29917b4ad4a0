/*
 * Receives Firebase data messages for the driver app and turns each into an app-side action.
 * onMessageReceived maps the "action" field onto a PushAction constant and branches on it.
 * Trip-related actions wrap the payload in a PushMessage for sendToActivity, SYNC uploads stored
 * logs, UPDATE_CONFIG rewrites the saved AppConfig and the shared appSettings, and force_logout
 * clears the session and opens the login screen. sendToActivity uses isAppInBackground to choose
 * between launching MainActivity and handing the intent to the registered push listener. Only MSG
 * and force_logout go on to post a system notification.
 */
package com.veldavel.meritcabsdriver.fcm;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.veldavel.meritcabsdriver.LoginActivity;
import com.veldavel.meritcabsdriver.MainActivity;
import com.veldavel.meritcabsdriver.VeldavelApp;
import com.veldavel.meritcabsdriver.R;
import com.veldavel.meritcabsdriver.callback.SendCallback;
import com.veldavel.meritcabsdriver.data.AppConfig;
import com.veldavel.meritcabsdriver.data.DriverSession;
import com.veldavel.meritcabsdriver.data.PushMessage;
import com.veldavel.meritcabsdriver.data.TripResponse;
import com.veldavel.meritcabsdriver.utils.ErrorLog;
import com.veldavel.meritcabsdriver.utils.PushAction;
import com.veldavel.meritcabsdriver.utils.RequestType;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FcmMessagingService extends FirebaseMessagingService {

    public FcmMessagingService() {
        super();
    }


    /**
     * Delivery happens only when a DriverSession row exists. The whole PushMessage travels as a
     * Gson JSON string in the socket_data extra, and its action is also set as the intent action.
     */
    private void sendToActivity(final PushMessage pushMessage) {
        ErrorLog.logMessage(1, getString(R.string.log_got_data), pushMessage.getAction());
        try {
            DriverSession user = SQLite.select(new IProperty[0]).from(DriverSession.class).querySingle();
            if (user != null) {
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                // These flags reuse an existing MainActivity instance or bring it to the front
                // instead of stacking a new one. NEW_TASK is needed because a service context
                // starts it.
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.setAction(pushMessage.getAction());
                String data = new Gson().toJson(pushMessage);
                intent.putExtra(getString(R.string.socket_data), data);
                // The else pairs with the inner if. In the background, MainActivity is launched
                // when no pushListener is registered, and otherwise the listener receives the
                // intent. In the foreground, neither branch runs.
                if (isAppInBackground(getApplicationContext()))
                    if (VeldavelApp.AppState.pushListener == null)
                        getApplicationContext().startActivity(intent);
                    else
                        VeldavelApp.AppState.pushListener.onSocketIntent(intent);


            }
        } catch (Exception ex) {
            ErrorLog.logException(0, getString(R.string.err_broadcast), ex);
        }
    }


    /**
     * Returns true when no process of this package is at foreground importance. For example, if
     * the app's process is at IMPORTANCE_FOREGROUND and its package is in pkgList, the loop
     * returns false; if the process is only cached, the loop ends and true is returned.
     */
    public static boolean isAppInBackground(final Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningProcesses;
        int currentapiVersion = android.os.Build.VERSION.SDK_INT;
        if (currentapiVersion >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            runningProcesses = am.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo appProcess : runningProcesses) {
                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    for (String activeProcess : appProcess.pkgList) {
                        if (activeProcess.equals(context.getPackageName())) {
                            return false;
                        }
                    }
                }
            }
            return true;
        } else {
            // Before Lollipop, the top activity of the most recent task decides: if it belongs to
            // another package, the app counts as in the background.
            List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
            ComponentName componentInfo = taskInfo.get(0).topActivity;
            return !componentInfo.getPackageName().equals(context.getPackageName());
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(getString(R.string.log_got_data_fcm), remoteMessage.toString());
        try {
            // valueOf matches the enum constant's name, not its string value, so the payload must
            // carry names such as "booking_request". An unknown or missing action throws and ends
            // in the outer catch, where it is logged.
            PushAction action = PushAction.valueOf(remoteMessage.getData().get("action"));

            Map<String, String> map = remoteMessage.getData();
            PushMessage pushMessage = null;
            if (map != null)
                pushMessage = new PushMessage(map.get("action"));

            switch (action) {
                // These three share one path: the data field is JSON-decoded into a TripResponse
                // and forwarded, and the return skips the notification.
                case booking_request:
                case prebook_request:
                case prebook_cancel:


                    TripResponse request = new Gson().fromJson(map.get("data"), TripResponse.class);
                    pushMessage.setData(request);
                    sendToActivity(pushMessage);
                    return;


                case rider_canceled: {

                    // Here the data string is forwarded undecoded, unlike in the trip request
                    // cases.
                    Map<String, String> map1 = remoteMessage.getData();

                    PushMessage pushMessage1 = new PushMessage(map1.get("action"));
                    pushMessage1.setData(map1.get("data"));
                    sendToActivity(pushMessage1);
                }
                return;


                case TRIP_UPDATE: {
                    // TRIP_UPDATE also forwards the raw data string without decoding it.
                    pushMessage.setData(map.get("data"));
                    sendToActivity(pushMessage);
                }
                return;
                case SYNC:
                    // Integer.valueOf throws on a missing or non-numeric page or size, which ends
                    // in the outer catch.
                    int page = Integer.valueOf(remoteMessage.getData().get("page"));
                    int size = Integer.valueOf(remoteMessage.getData().get("size"));
                    String key = String.valueOf(remoteMessage.getData().get("key"));
                    String phone = String.valueOf(remoteMessage.getData().get("phone"));
                    // Logs are sent only if the phone in the message matches the current session's
                    // phone, ignoring case.
                    if (VeldavelApp.AppState.currentBooking.getPhone().equalsIgnoreCase(phone)) {
                        ErrorLog.sendLogs(page, size, key, new SendCallback() {
                            @Override
                            public void onComplete(final boolean success) {
                                try {
                                    // The toast is posted through a main-looper Handler because a
                                    // Toast needs a looper thread and onComplete may run on
                                    // another thread.
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(getApplicationContext(), success ? getString(R.string.error_sent) : getString(R.string.error_send_failed), Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                } catch (Exception ex) {

                                    ErrorLog.logException(2, "send_error", ex);
                                    Toast.makeText(getApplicationContext(), getString(R.string.error_send_failed), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                    return;

                case UPDATE_CONFIG: {
                    // The config row is created if absent, then saved and assigned to the shared
                    // appSettings, so memory and database agree.
                    int min_trip_response = Integer.valueOf(remoteMessage.getData().get("min_trip_response"));
                    int sms_timer = Integer.valueOf(remoteMessage.getData().get("sms_timer"));
                    AppConfig config = SQLite.select(new IProperty[0]).from(AppConfig.class).querySingle();
                    if (config == null)
                        config = new AppConfig();

                    config.setMinTripResponse(min_trip_response);
                    config.save();
                    VeldavelApp.AppState.appSettings = config;

                }
                return;
                // MSG breaks out of the switch, so it reaches the notification code below.
                case MSG:
                    break;
                case force_logout:
                    try {

                        // The data field is a JSON object. Its fcm_token must equal the token
                        // saved on the current session, so only a logout carrying this device's
                        // current token has any effect.
                        HashMap<String, String> addiotionalData = new Gson().fromJson(remoteMessage.getData().get("data"), HashMap.class);
                        String token = addiotionalData.get("fcm_token");
                        if (VeldavelApp.AppState.currentBooking != null && VeldavelApp.AppState.currentBooking.getFcmToken().equals(token)) {

                            // The in-memory session is cleared and saved and the shared reference
                            // dropped, then every DriverSession row is deleted, so sendToActivity
                            // and the token upload find no logged-in driver.
                            VeldavelApp.AppState.currentBooking.clearSession();
                            VeldavelApp.AppState.currentBooking.save();
                            VeldavelApp.AppState.currentBooking = null;

                            SQLite.delete().from(DriverSession.class).execute();
                            Intent intent = new Intent(this, LoginActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setAction(RequestType.force_logout.getValue());
                            try {
                                // The optional message for the login screen is read separately; if
                                // this fails, it is logged and the login screen still opens.
                                intent.putExtra("message", (String) new Gson().fromJson(remoteMessage.getData().get("data"), HashMap.class).get("message"));
                            } catch (Exception ex) {
                                ErrorLog.logException(2, "fcm_data", ex);
                            }

                            startActivity(intent);
                        } else
                            ErrorLog.logMessage(0, "force_logout", "token mismatch");
                    } catch (Exception ed) {
                        ErrorLog.logException(0, "force_logout", ed);
                    }
                    // Whether or not the token matched, control falls through to the notification
                    // below.
                    break;
                default:
                    // Any other action is ignored and shows no notification.
                    return;
            }

            // The title and text come from the title and msg fields of the payload.
            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Notification.Builder notificationBuilder = new Notification.Builder(getApplicationContext())
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(remoteMessage.getData().get("title"))
                    .setContentText(remoteMessage.getData().get("msg"))
                    .setAutoCancel(true).setSound(defaultSoundUri);

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Notification id 0 is reused, so each new notification replaces the previous one from
            // this service. build() is used from Jelly Bean on, and getNotification() before that.
            notificationManager.notify(0, Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? notificationBuilder.build() : notificationBuilder.getNotification());
        } catch (Exception ex) {
            ErrorLog.logException(0, getString(R.string.log_fcm), ex);
        }
    }


}

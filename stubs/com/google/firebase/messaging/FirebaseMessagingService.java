// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (it needs Google's servers): a
// plain Service; a run delivers a push by calling the app's onMessageReceived(RemoteMessage) itself.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

// Stand-in for Firebase's FirebaseInstanceIdService (the Firebase client needs Google's servers):
// a plain Service; a run refreshes the token by calling the app's onTokenRefresh() itself.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {
    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

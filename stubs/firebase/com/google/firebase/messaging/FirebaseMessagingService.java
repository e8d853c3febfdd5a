// Stand-in for Google's push service, which can't be had here: the app's push receiver extends
// this plain Service, and the host delivers a push by building the service and handing it a
// RemoteMessage.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

// Stand-in for Firebase Messaging's FirebaseMessagingService (served only as an AAR from a registry
// not reached here): a Service on which the FCM host calls onNewToken and onMessageReceived.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {

    public void onNewToken(String token) {}

    public void onMessageReceived(RemoteMessage message) {}

    @Override
    public IBinder onBind(Intent intent) {
        // Null here, while the library's service returns a binder.
        return null;
    }
}

/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: the real one is fed by the push
 * service, absent here. A plain Service for the app to extend; a test delivers a message by calling
 * onMessageReceived with a RemoteMessage.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

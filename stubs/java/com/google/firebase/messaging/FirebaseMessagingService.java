/*
 * Stand-in for Firebase Messaging's FirebaseMessagingService (Google's push service cannot be had
 * here): a plain Service whose message and token hooks the app overrides. Nothing delivers pushes;
 * a run calls onMessageReceived or onNewToken itself.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

// Stand-in for Firebase Cloud Messaging's service base class (firebase-messaging, not served here): a plain
// Service; nothing delivers tokens or messages here, a test may call onNewToken itself.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

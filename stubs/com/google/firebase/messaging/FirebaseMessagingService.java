// Stand-in for Firebase's FirebaseMessagingService (Firebase is not served by any registry reachable
// here): a plain android Service; nothing delivers push messages on this machine, so
// onMessageReceived runs only when a caller hands it a RemoteMessage.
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

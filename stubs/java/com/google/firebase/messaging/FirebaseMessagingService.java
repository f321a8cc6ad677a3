// Stand-in for Firebase Cloud Messaging: no push service runs here; a "message" is an intent started
// at the service, whose extras (as strings) are handed to onMessageReceived, then the service stops.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

public class FirebaseMessagingService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            handleIntent(intent);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void handleIntent(Intent intent) {
        Map<String, String> data = new HashMap<String, String>();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                // Every extra, of any type, goes into the data as its String.valueOf text, whereas
                // Firebase keeps the sender and notification fields out of getData.
                data.put(key, String.valueOf(extras.get(key)));
            }
        }
        onMessageReceived(new RemoteMessage(data));
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onDeletedMessages() {
    }

    public void onMessageSent(String msgId) {
    }

    public void onSendError(String msgId, Exception exception) {
    }
}

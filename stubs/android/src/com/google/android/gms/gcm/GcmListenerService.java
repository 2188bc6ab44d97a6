// Stand-in for Google's push service library (com.google.android.gms:play-services-gcm), which no
// registry here serves: the service a push message is delivered to.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * A push message is delivered by starting this service with an Intent whose extras are the
 * message's data, the sender among them under "from". Each one is handed to onMessageReceived on
 * the main thread, with the sender apart and the rest as data, and the service then stops itself.
 */
public abstract class GcmListenerService extends Service {

    public abstract void onMessageReceived(String from, Bundle data);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            Bundle data = intent.getExtras() != null ? new Bundle(intent.getExtras()) : new Bundle();
            String from = data.getString("from");
            data.remove("from");
            onMessageReceived(from, data);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

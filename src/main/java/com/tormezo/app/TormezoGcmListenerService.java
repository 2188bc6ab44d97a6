package com.tormezo.app;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;

/**
 * Receives each push message and hands its title, body and msgType to GcmIntentService, which
 * builds the notification.
 */
public class TormezoGcmListenerService extends GcmListenerService {

    @Override
    public void onMessageReceived(String from, Bundle data) {
        Intent intent = new Intent(this, GcmIntentService.class);
        intent.putExtra("title", data.getString("title"));
        intent.putExtra("body", data.getString("body"));
        intent.putExtra("msgType", data.getString("msgType"));
        startService(intent);
    }
}

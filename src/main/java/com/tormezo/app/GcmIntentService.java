/*
 * Turns an incoming intent's title, body and msgType extras into a system notification that opens
 * the main activity when tapped. onHandleIntent reads the extras on the IntentService worker
 * thread and hands them to sendNotification. sendNotification picks one of four fixed message
 * types, and each type has its own notification id, PendingIntent request code, ticker text and
 * LED colour. Any exception, including one from a null msgType, is caught and printed, so a bad
 * message posts nothing.
 */
package com.tormezo.app;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

public class GcmIntentService extends IntentService {

    Intent intentGlobal;

    public GcmIntentService() {
        // IntentService uses this string as the name of its worker thread.
        super("YOUR_SENDER_ID");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String title = intent.getStringExtra("title");
        String body = intent.getStringExtra("body");
        String msgType = intent.getStringExtra("msgType");

        try {
            sendNotification(title, body, msgType);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each branch uses the same number for the notifi_id extra and the notification id: priv 1,
     * cal 2, purchInCRNotifi 3, newOrderComment 4. A new message of a type therefore replaces that
     * type's earlier notification. A type outside these four falls through every branch and posts
     * nothing.
     */
    private void sendNotification(String title, String body, String type) {
        try {
            Intent i = new Intent(GcmIntentService.this, main.class);
            // If a main instance already exists in the task, CLEAR_TOP with SINGLE_TOP brings it
            // forward and delivers the intent to it instead of creating another.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // type.equals throws a NullPointerException when the msgType extra was absent; the
            // outer catch swallows it.
            if (type.equals("priv")) {
                Bundle bundle = new Bundle();
                bundle.putInt("notifi_id", 1);
                i.putExtras(bundle);

                // Request codes 99 to 102 differ per type, so each type keeps its own
                // PendingIntent. FLAG_UPDATE_CURRENT replaces the extras of an existing one with
                // the current notifi_id.
                PendingIntent pIntent = PendingIntent.getActivity(GcmIntentService.this, 99, i, PendingIntent.FLAG_UPDATE_CURRENT);
                // Auto-cancel removes the notification once it is tapped; the LED blinks green,
                // 500 ms on and 2000 ms off.
                NotificationCompat.Builder builder =
                        new NotificationCompat.Builder(getApplicationContext())
                                .setAutoCancel(true)
                                .setSmallIcon(R.drawable.favicon2)
                                .setTicker("TormeZo: Личное сообщение")
                                .setContentTitle(title)
                                .setContentText(body)
                                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                                .setLights(Color.GREEN, 500, 2000)
                                .setContentIntent(pIntent);

                NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // Posting with id 1 overwrites any earlier private-message notification that is
                // still shown.
                mNotificationManager.notify(1, builder.build());
            } else if (type.equals("cal")) {
                Bundle bundle = new Bundle();
                bundle.putInt("notifi_id", 2);
                i.putExtras(bundle);

                // Same pattern as priv, with request code 100 and a red LED.
                PendingIntent pIntent = PendingIntent.getActivity(GcmIntentService.this, 100, i, PendingIntent.FLAG_UPDATE_CURRENT);
                NotificationCompat.Builder builder =
                        new NotificationCompat.Builder(getApplicationContext())
                                .setAutoCancel(true)
                                .setSmallIcon(R.drawable.favicon2)
                                .setTicker("TormeZo: Сообщение календаря")
                                .setContentTitle(title)
                                .setContentText(body)
                                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                                .setLights(Color.RED, 500, 2000)
                                .setContentIntent(pIntent);

                NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                mNotificationManager.notify(2, builder.build());
            } else if (type.equals("purchInCRNotifi")) {
                Bundle bundle = new Bundle();
                bundle.putInt("notifi_id", 3);
                i.putExtras(bundle);

                // Purchase-delivered notices blink blue; newOrderComment below uses the same
                // colour and timing.
                PendingIntent pIntent = PendingIntent.getActivity(GcmIntentService.this, 101, i, PendingIntent.FLAG_UPDATE_CURRENT);
                NotificationCompat.Builder builder =
                        new NotificationCompat.Builder(getApplicationContext())
                                .setAutoCancel(true)
                                .setSmallIcon(R.drawable.favicon2)
                                .setTicker("TormeZo: Закупка доставлена!")
                                .setContentTitle(title)
                                .setContentText(body)
                                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                                .setLights(Color.BLUE, 500, 2000)
                                .setContentIntent(pIntent);

                NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                mNotificationManager.notify(3, builder.build());
            } else if (type.equals("newOrderComment")) {
                Bundle bundle = new Bundle();
                bundle.putInt("notifi_id", 4);
                i.putExtras(bundle);

                // Request code 102 and id 4 keep order-comment notices apart from delivery
                // notices, even though both blink blue.
                PendingIntent pIntent = PendingIntent.getActivity(GcmIntentService.this, 102, i, PendingIntent.FLAG_UPDATE_CURRENT);
                NotificationCompat.Builder builder =
                        new NotificationCompat.Builder(getApplicationContext())
                                .setAutoCancel(true)
                                .setSmallIcon(R.drawable.favicon2)
                                .setTicker("TormeZo: комментарий к заказу!")
                                .setContentTitle(title)
                                .setContentText(body)
                                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                                .setLights(Color.BLUE, 500, 2000)
                                .setContentIntent(pIntent);

                NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                mNotificationManager.notify(4, builder.build());
            }
        } catch (Exception e) {
            // Only the stack trace is printed; onHandleIntent sees no error.
            e.printStackTrace();
        }
    }
}

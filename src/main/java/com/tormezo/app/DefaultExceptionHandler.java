/*
 * Handles an uncaught exception on any thread it is set for. It shows a toast on the activity's UI
 * thread, then schedules the main activity to start again one second later through AlarmManager.
 * Finally it finishes the activity and ends the process with status 2. The alarm has to be set
 * before System.exit, because nothing after that line runs.
 */
package com.tormezo.app;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class DefaultExceptionHandler implements Thread.UncaughtExceptionHandler {
    private Thread.UncaughtExceptionHandler defaultUEH;

    Activity activity;

    public DefaultExceptionHandler(Activity activity) {
        this.activity = activity;
    }

    public void uncaughtException(Thread t, Throwable e) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity.getApplicationContext(), "Произошла ошибка. Перезапускаю приложение.", Toast.LENGTH_LONG).show();
            }
        });

        // перезапуск приложения через секунду
        final Intent intent = new Intent(activity, main.class);
        // NEW_TASK together with CLEAR_TASK makes the relaunch start a fresh task and drops the
        // activities left over from the crashed one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(activity.getApplication().getBaseContext(),  0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager mgr = (AlarmManager) activity.getApplication().getBaseContext().getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis()+1000, pendingIntent);

        activity.finish();
        System.exit(2);
    }
}

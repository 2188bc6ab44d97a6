/*
 * Checks that a crash on any thread shows a toast, schedules an alarm that restarts the main
 * activity about a second later, finishes the activity and asks the JVM to exit with status 2. A
 * security manager catches that exit so the test's JVM keeps running. The crash runs on a separate
 * thread so that the uncaught-exception handler in place after start() handles it.
 */
package com.tormezo.app;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.security.Permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 27: restart after a crash. */
public class CrashRestartTest extends ShopTest {

    /** Lets everything but System.exit, which the handler calls last, so the test's JVM lives on. */
    private static class NoExit extends SecurityManager {
        /**
         * The exit status the handler asked for; it stays -1 if System.exit was never reached.
         */
        int exitStatus = -1;

        @Override
        public void checkExit(int status) {
            exitStatus = status;
            // Throwing makes System.exit return by exception, so the handler's thread ends instead
            // of the JVM.
            throw new SecurityException("exit blocked by the test");
        }

        /**
         * Allowing every permission lets the app run as usual and lets the test later remove this
         * manager with setSecurityManager(null).
         */
        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkPermission(Permission perm, Object context) {
        }
    }

    @Test
    public void uncaughtExceptionShowsToastAndSchedulesRestart() throws InterruptedException {
        start();
        NoExit noExit = new NoExit();
        // Read before the crash so it is a lower bound for the alarm's trigger time.
        long crashed = System.currentTimeMillis();
        System.setSecurityManager(noExit);
        try {
            Thread crashing = new Thread(() -> {
                throw new IllegalStateException("crash");
            });
            crashing.start();
            // join returns only after the handler has run, exit attempt included, so exitStatus is
            // set before it is checked.
            crashing.join();
        } finally {
            // Done in finally so later tests never run under the exit-blocking manager.
            System.setSecurityManager(null);
        }
        assertEquals(2, noExit.exitStatus);
        waitFor("the toast", () -> "Произошла ошибка. Перезапускаю приложение.".equals(toast()));

        AlarmManager alarms = (AlarmManager) activity.getApplication().getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.getType());
        // About a second after the crash, by wall-clock time.
        assertTrue(alarm.getTriggerAtMs() >= crashed + 1000 && alarm.getTriggerAtMs() <= System.currentTimeMillis() + 1000);
        Intent restart = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(main.class.getName(), restart.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}

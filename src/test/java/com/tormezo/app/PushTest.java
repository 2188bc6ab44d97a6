package com.tormezo.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Job 26: push notifications. */
public class PushTest extends ShopTest {

    private ActivityController<main> controller;

    /** Job 26: a private-message push becomes a notification whose tap brings `main` to the messages tab. */
    @Test
    public void privateMessagePushOpensMessages() throws Exception {
        startMain();
        push("priv", "Новое сообщение", "olga: Оплата закупки");
        Notification n = notifications().getNotification(1);
        assertEquals("Новое сообщение", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("olga: Оплата закупки", n.extras.getString(Notification.EXTRA_TEXT));

        open(n);
        assertEquals(1, main.tabBar.getCurrentTab());
        waitForText("Оплата закупки");
        assertNull(notifications().getNotification(1));
    }

    /** Job 26: each other push type has its own notification, and its tap opens its tab. */
    @Test
    public void eachTypeHasItsNotificationAndTab() throws Exception {
        startMain();
        String[][] cases = {{"cal", "2", "3"}, {"purchInCRNotifi", "3", "4"}, {"newOrderComment", "4", "4"}};
        for (String[] c : cases) {
            push(c[0], "Заголовок " + c[0], "Текст " + c[0]);
            Notification n = notifications().getNotification(Integer.parseInt(c[1]));
            assertEquals("Заголовок " + c[0], n.extras.getString(Notification.EXTRA_TITLE));
            assertEquals("Текст " + c[0], n.extras.getString(Notification.EXTRA_TEXT));
            open(n);
            assertEquals(c[0], Integer.parseInt(c[2]), main.tabBar.getCurrentTab());
        }
        // a tap cancels its own notification alone, and a later resume keeps the tab chosen since
        push("purchInCRNotifi", "Заголовок", "Текст");
        push("newOrderComment", "Заголовок", "Текст");
        open(notifications().getNotification(4));
        assertNull(notifications().getNotification(4));
        assertNotNull(notifications().getNotification(3));
        tapTab(2);
        controller.pause().resume();
        assertEquals(2, main.tabBar.getCurrentTab());
        int shown = notifications().size();
        push("news", "Заголовок", "Текст");
        assertEquals(shown, notifications().size());
    }

    private void startMain() {
        controller = Robolectric.buildActivity(main.class).setup();
        activity = controller.get();
        waitForText("marina ID: 1");
    }

    /** A push message delivered to the listener service, and the GcmIntentService it starts run on its intent. */
    private void push(String type, String title, String body) {
        Intent message = new Intent(activity, TormezoGcmListenerService.class);
        message.putExtra("from", "shop");
        message.putExtra("title", title);
        message.putExtra("body", body);
        message.putExtra("msgType", type);
        Robolectric.buildService(TormezoGcmListenerService.class, message).create().startCommand(0, 1);
        Intent handedOn = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), handedOn.getComponent().getClassName());
        Robolectric.buildIntentService(GcmIntentService.class, handedOn).create().handleIntent();
    }

    /** The notification tapped: its intent reaches the running `main` as the system delivers it (pause, new intent, resume). */
    private void open(Notification n) throws Exception {
        n.contentIntent.send();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(main.class.getName(), intent.getComponent().getClassName());
        controller.pause().newIntent(intent).resume();
        idle(300);
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
    }
}

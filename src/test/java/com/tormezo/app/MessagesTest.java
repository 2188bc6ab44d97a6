package com.tormezo.app;

import android.app.Dialog;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.daimajia.swipe.SwipeLayout;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Jobs 8 and 9: private messages; read, delete and write a message. */
public class MessagesTest extends ShopTest {

    /** Job 8: inbox with state labels, marked old on the server, pull to refresh, 10 more at the end, re-tap for the outbox. */
    @Test
    public void inboxPagesRefreshesAndTogglesToOutbox() throws Exception {
        openMessages();
        assertTrue(screenText().contains("Новое!\n03.03.2025 04:06\nОплата закупки"));
        assertTrue(screenText().contains("Непроч."));
        assertEquals(0, countNew("1"));

        ListView list = msgsList();
        assertEquals(10, list.getAdapter().getCount());
        list.setSelection(9);
        waitFor("the second page", () -> list.getAdapter().getCount() == 13);
        list.setSelection(12);
        waitForText("Реквизиты");
        assertTrue(screenText().contains("Прочит."));

        JsonObject m = server.data().getAsJsonArray("messages").get(0).getAsJsonObject().deepCopy();
        m.addProperty("id", "99");
        m.addProperty("subject", "Свежее письмо");
        m.addProperty("time", "1999999999");
        server.data().getAsJsonArray("messages").add(m);
        refreshListener().onRefresh();
        waitForText("Свежее письмо");

        retapMessagesTab();
        waitForText("Встреча в ЦР");
        assertTrue(screenText().contains("Кому: \nivan"));
        assertEquals("Входящие", main.tabText_privMsgs.getText().toString());
        retapMessagesTab();
        waitForText("Оплата закупки");
        assertEquals("Исходящие", main.tabText_privMsgs.getText().toString());
    }

    /** Job 9: a row opens the message; swipe and delete removes it here and on the server. */
    @Test
    public void readAndDeleteMessage() {
        openMessages();
        rowOf(0).findViewById(R.id.surface_swipe_ll).performClick();
        waitForText("Входящее сообщение");
        assertTrue(screenText().contains("Входящее сообщение\nОплата закупки"));
        activity.onBackPressed();
        idle(300);

        SwipeLayout row = rowOf(0);
        row.open(false);
        idle(300);
        row.findViewById(R.id.delete_btn).performClick();
        waitFor("the row gone", () -> !screenText().contains("Оплата закупки"));
        waitFor("the toast", () -> "Сообщение удалено.".equals(toast()));
        assertEquals("1", message("1").get("delTo").getAsString());
        assertEquals(9, msgsList().getAdapter().getCount());
    }

    /** Job 9: a new message reaches the named user; an unknown name and an empty field give their toasts. */
    @Test
    public void writeMessage() {
        openMessages();
        activity.findViewById(R.id.newMsg).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        fill(dialog, "", "Тема", "Текст");
        dialog.findViewById(R.id.sendMessage).performClick();
        assertEquals("Ошибка. Необходимо заполнить все поля ввода!", toast());

        fill(dialog, "nobody", "Тема", "Текст");
        dialog.findViewById(R.id.sendMessage).performClick();
        waitFor("the unknown user toast", () -> toast().startsWith("Ошибка в псевдониме"));
        assertTrue(dialog.isShowing());

        fill(dialog, "olga", "Раздача", "Когда раздача?");
        dialog.findViewById(R.id.sendMessage).performClick();
        waitFor("the sent toast", () -> "Отправлено".equals(toast()));
        assertFalse(dialog.isShowing());
        JsonObject sent = message("17");
        assertEquals("1", sent.get("from").getAsString());
        assertEquals("2", sent.get("to").getAsString());
        assertEquals("Когда раздача?", sent.get("text").getAsString());
    }

    private void openMessages() {
        start();
        waitForText("marina ID: 1");
        main.tabBar.getTabWidget().getChildAt(1).performClick();
        waitFor("the inbox", () -> msgsList() != null && msgsList().getAdapter() != null);
        idle(300);
    }

    private ListView msgsList() {
        return (ListView) activity.findViewById(R.id.msgsList);
    }

    private SwipeLayout rowOf(int position) {
        ListView list = msgsList();
        return (SwipeLayout) list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** A tap on the messages tab while it is the current one. */
    private void retapMessagesTab() {
        View tab = main.tabBar.getTabWidget().getChildAt(1);
        tab.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        idle(300);
    }

    private SwipeRefreshLayout.OnRefreshListener refreshListener() throws Exception {
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        return (SwipeRefreshLayout.OnRefreshListener) f.get(activity.findViewById(R.id.swipe_container));
    }

    private static void fill(Dialog dialog, String to, String subject, String text) {
        ((EditText) dialog.findViewById(R.id.targetUserNickname)).setText(to);
        ((EditText) dialog.findViewById(R.id.newMsgTitle)).setText(subject);
        ((EditText) dialog.findViewById(R.id.newMsgDesc)).setText(text);
    }

    private JsonObject message(String id) {
        for (JsonElement e : server.data().getAsJsonArray("messages")) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) return e.getAsJsonObject();
        }
        throw new AssertionError("no message " + id);
    }

    private int countNew(String userId) {
        int n = 0;
        for (JsonElement e : server.data().getAsJsonArray("messages")) {
            JsonObject m = e.getAsJsonObject();
            if (m.get("to").getAsString().equals(userId) && m.get("isNew").getAsInt() == 1) n++;
        }
        return n;
    }
}

/*
 * Drives the private messages tab against the fake server's messages array: listing, paging,
 * refreshing, switching between inbox and outbox, reading, deleting and writing. openMessages
 * starts the app, waits for the logged-in user and opens tab 1, then waits until the list has an
 * adapter; most tests begin there. Rows are reached by adapter position through rowOf, refreshes
 * are triggered through the SwipeRefreshLayout's listener read by reflection, and a re-tap on the
 * current tab switches boxes. Server-side effects are checked through message and countNew, and
 * server.requests(INBOX) counts page requests. stateLabels builds rows in the JSON shape
 * adapter_msgs_list reads and tests the labels without the server.
 */
package com.tormezo.app;

import android.app.Dialog;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Jobs 8 and 9: private messages; read, delete and write a message. */
public class MessagesTest extends ShopTest {

    /** Job 8: inbox rows, marked old on the server, 10 more at the end, pull to refresh, re-tap for the outbox and back. */
    @Test
    public void inboxPagesRefreshesAndTogglesToOutbox() throws Exception {
        openMessages();
        assertTrue(screenText().contains("От: \nolga"));
        assertTrue(screenText().contains("Оплата закупки"));
        // Opening the inbox clears the isNew flag of user 1's messages on the server.
        waitFor("the inbox marked old on the server", () -> countNew("1") == 0);

        ListView list = msgsList();
        // The first page holds 10 rows; showing the tenth fetches the next page, which brings the
        // total to 13.
        assertEquals(10, list.getAdapter().getCount());
        list.setSelection(9);
        waitFor("the second page", () -> list.getAdapter().getCount() == 13);
        list.setSelection(12);
        waitForText("Реквизиты");
        assertTrue(screenText().contains("Прочит."));

        // Deep-copied so changing the id, subject and time leaves message 1 as it was.
        JsonObject m = message("1").deepCopy();
        m.addProperty("id", "99");
        m.addProperty("subject", "Свежее письмо");
        m.addProperty("time", "1999999999");
        server.data().getAsJsonArray("messages").add(m);
        // Calls the listener directly, as a pull gesture would, so the list is fetched again and
        // includes the new message.
        refreshListener().onRefresh();
        waitForText("Свежее письмо");
        assertTrue(screenText().contains("Непроч."));

        // Re-tapping the current tab switches boxes, and the tab then shows the name of the other
        // box: Входящие while the outbox is shown.
        retapMessagesTab();
        waitForText("Встреча в ЦР");
        assertTrue(screenText().contains("Кому: \nivan"));
        assertEquals("Входящие", main.tabText_privMsgs.getText().toString());
        retapMessagesTab();
        waitForText("Оплата закупки");
        assertEquals("Исходящие", main.tabText_privMsgs.getText().toString());
    }

    /** Job 8: the inbox labels by msg_new and msg_unread; the outbox shows none. */
    @Test
    public void stateLabels() {
        start();
        JsonArray rows = new JsonArray();
        // Arguments are id, msg_new and msg_unread; msg_new takes priority, so (1,1) is new, (0,1)
        // unread and (0,0) read.
        rows.add(row(1, 1, 1));
        rows.add(row(2, 0, 1));
        rows.add(row(3, 0, 0));
        adapter_msgs_list inbox = new adapter_msgs_list(activity, rows, 1);
        assertEquals("Новое!", label(inbox, 0).getText().toString());
        assertEquals("Непроч.", label(inbox, 1).getText().toString());
        assertEquals("Прочит.", label(inbox, 2).getText().toString());
        // Type 2 is the outbox, where the label is hidden.
        assertEquals(View.GONE, label(new adapter_msgs_list(activity, rows, 2), 0).getVisibility());
    }

    /** Job 9: a row opens the message, its text loaded and the inbox one made read; swipe and delete removes it
     *  here and on the server, the next page follows the rows left, and a delete at the list's end keeps the app up. */
    @Test
    public void readAndDeleteMessage() throws Exception {
        openMessages();
        // Tapping the row's surface, not the swipe layer, opens the message.
        rowOf(0).findViewById(R.id.surface_swipe_ll).performClick();
        waitForText("Оплата закупки\n\nМарина, добрый день! Оплатите, пожалуйста, закупку до конца недели.");
        assertTrue(screenText().contains("Входящее сообщение"));
        activity.onBackPressed();
        // Refreshing reloads the rows, so the label can show that the server marked message 1 as
        // read.
        refreshListener().onRefresh();
        waitFor("the read label", () -> "Прочит.".equals(((TextView) rowOf(0).findViewById(R.id.isNew_txt)).getText().toString()));
        assertEquals(0, message("1").get("unread").getAsInt());

        SwipeLayout row = rowOf(0);
        // Opens the swipe layer without animation, which exposes the delete button.
        row.open(false);
        idle(300);
        row.findViewById(R.id.delete_btn).performClick();
        waitFor("the row gone", () -> !screenText().contains("Оплата закупки"));
        waitFor("the toast", () -> "Сообщение удалено.".equals(toast()));
        // Deleting keeps the message on the server and sets its delTo flag for the recipient.
        assertEquals("1", message("1").get("delTo").getAsString());
        assertEquals(9, msgsList().getAdapter().getCount());

        // With 9 rows left, the next page adds 3 to make 12; its offset follows the remaining
        // rows, so no message is skipped.
        msgsList().setSelection(8);
        waitFor("the second page", () -> msgsList().getAdapter().getCount() == 12);
        msgsList().setSelection(11);
        waitForText("Отзыв");
        // Row 11 is the last one; deleting it must not break the list's end-of-list loading.
        rowOf(11).open(false);
        idle(300);
        rowOf(11).findViewById(R.id.delete_btn).performClick();
        waitFor("the last row gone", () -> msgsList().getAdapter().getCount() == 11);

        retapMessagesTab();
        waitForText("Вопрос по оплате");
        rowOf(0).findViewById(R.id.surface_swipe_ll).performClick();
        // An outbox message opens under the outgoing heading with its subject and text.
        waitForText("Исходящее сообщение\nВопрос по оплате\n\nКак оплатить закупку картой?");
    }

    /** Job 9: a message the server no longer has stays listed, with the server's word, and opens to an error. */
    @Test
    public void deleteRefusedByServer() {
        openMessages();
        // A delTo already set makes the server refuse the delete as if the message were gone.
        message("1").addProperty("delTo", "1");
        rowOf(0).open(false);
        idle(300);
        rowOf(0).findViewById(R.id.delete_btn).performClick();
        waitFor("the refusal", () -> "Сообщение не найдено.".equals(toast()));
        // The refused row stays in the list.
        assertEquals(10, msgsList().getAdapter().getCount());
        assertTrue(screenText().contains("Оплата закупки"));
        // nor can it be read: the app's error toast
        server.data().getAsJsonArray("messages").remove(message("1"));
        rowOf(0).findViewById(R.id.surface_swipe_ll).performClick();
        waitForToast("Ошибка. Попробуйте ещё.");
    }

    /** Job 9: a new message reaches the named user; an unknown name and an empty field give their toasts. */
    @Test
    public void writeMessage() {
        openMessages();
        activity.findViewById(R.id.newMsg).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        fill(dialog, "", "Тема", "Текст");
        dialog.findViewById(R.id.sendMessage).performClick();
        // The empty recipient is refused before any request, so the toast is checked without
        // waiting.
        assertEquals("Ошибка. Необходимо заполнить все поля ввода!", toast());

        fill(dialog, "nobody", "Тема", "Текст");
        dialog.findViewById(R.id.sendMessage).performClick();
        waitFor("the unknown user toast", () -> toast().startsWith("Ошибка в псевдониме"));
        // An unknown recipient keeps the dialog open so the fields can be corrected.
        assertTrue(dialog.isShowing());

        fill(dialog, "olga", "Раздача", "Когда раздача?");
        dialog.findViewById(R.id.sendMessage).performClick();
        waitFor("the sent toast", () -> "Отправлено".equals(toast()));
        assertFalse(dialog.isShowing());
        // The sent message gets id 17, from user 1 to user 2 (olga).
        JsonObject sent = message("17");
        assertEquals("1", sent.get("from").getAsString());
        assertEquals("2", sent.get("to").getAsString());
        assertEquals("Когда раздача?", sent.get("text").getAsString());
    }

    /** Job 8: the next page is asked once while it loads, and none is asked again once the server has no more. */
    @Test
    public void nextPageAskedOnceAndNotPastTheEnd() {
        openMessages();
        ListAdapter adapter = msgsList().getAdapter();
        // The count before the test, so both later checks are relative to it.
        int before = server.requests(INBOX);
        adapter.getView(9, null, msgsList());
        // A second getView for the last row while the page is loading must not send another
        // request.
        adapter.getView(9, null, msgsList());
        waitFor("the second page", () -> adapter.getCount() >= 13);
        idle(300);
        assertEquals(13, adapter.getCount());
        assertEquals(before + 1, server.requests(INBOX));

        // The last row of the second page asks once more; the server has nothing left, and its
        // loading dialog then closes.
        adapter.getView(12, null, msgsList());
        Dialog loading = ShadowDialog.getLatestDialog();
        waitFor("the end", () -> !loading.isShowing());
        idle(300);
        // Once the end is known, asking again for the last row sends nothing, so the total stays
        // at two requests.
        adapter.getView(12, null, msgsList());
        idle(300);
        assertEquals(before + 2, server.requests(INBOX));
    }

    /** Job 8: a messages screen left before its load fails closes its dialog and stays quiet. */
    @Test
    public void leftBeforeFailedLoad() {
        start();
        waitForText("marina ID: 1");
        server.stop();
        fragment_private_msgs left = new fragment_private_msgs();
        left.initInputType();
        // commitNow adds the fragment at once, which starts its load and shows the dialog; the
        // removal right after detaches it before the failure arrives.
        main.fragmentManager.beginTransaction().add(R.id.fragContainer_main, left).commitNow();
        Dialog dialog = ShadowDialog.getLatestDialog();
        main.fragmentManager.beginTransaction().remove(left).commitNow();
        waitFor("the dialog closed", () -> !dialog.isShowing());
        // Gives the failed load's callback time to run on the removed fragment.
        idle(300);
    }

    /**
     * The key under which the fake server counts inbox page requests.
     */
    private static final String INBOX = "take me private msgs_in";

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
        // getChildAt counts only the rows in view, so the first visible position is subtracted; a
        // row off screen gives null.
        return (SwipeLayout) list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** A tap on the messages tab while it is the current one. */
    private void retapMessagesTab() {
        View tab = main.tabBar.getTabWidget().getChildAt(1);
        // Only an ACTION_UP is sent, inside the tab at (1,1), for a tab that is already current.
        tab.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        idle(300);
    }

    private SwipeRefreshLayout.OnRefreshListener refreshListener() throws Exception {
        // The support SwipeRefreshLayout keeps its listener in the private mListener field, read
        // here by reflection.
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

    /**
     * Builds a row with the field names adapter_msgs_list reads; only the id and the two flags
     * change between rows.
     */
    private static JsonObject row(int id, int isNew, int unread) {
        JsonObject row = new JsonObject();
        row.addProperty("msg_id", id);
        row.addProperty("authorMsg_id", "2");
        row.addProperty("autor_name", "olga");
        row.addProperty("msg_unread", unread);
        row.addProperty("msg_time", 1740974800);
        row.addProperty("msg_subj", "Тема " + id);
        row.addProperty("msg_new", isNew);
        row.addProperty("usernameTO", "marina");
        return row;
    }

    private TextView label(adapter_msgs_list adapter, int position) {
        // Built with no parent, since only the label's text and visibility are checked.
        return (TextView) adapter.getView(position, null, null).findViewById(R.id.isNew_txt);
    }

    private int countNew(String userId) {
        int n = 0;
        for (JsonElement e : server.data().getAsJsonArray("messages")) {
            JsonObject m = e.getAsJsonObject();
            // Counts messages to this user that still carry isNew equal to 1.
            if (m.get("to").getAsString().equals(userId) && m.get("isNew").getAsInt() == 1) n++;
        }
        return n;
    }
}

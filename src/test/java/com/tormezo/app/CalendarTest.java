/*
 * Tests the calendar tab's list of events: its badge, paging, opening one event, swipe deletion on
 * the server, and behaviour when loads fail. list() and row() find the event list and a row by
 * adapter position, and deleteFirstEvent swipes the top row open and deletes it. Page requests are
 * counted on the fake server under the EVENTS request name, which lets the paging test show that
 * each page is asked for once.
 */
package com.tormezo.app;

import android.app.Dialog;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.google.gson.JsonElement;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 10: calendar messages. */
public class CalendarTest extends ShopTest {

    /** Jobs 10, 11: events listed with paging, one opened in fragment_msg, one deleted here and on the server; then seen. */
    @Test
    public void eventsListedOpenedAndDeleted() {
        start();
        // The badge shows 4 before the calendar tab is opened.
        waitFor("the calendar badge", () -> "4".equals(badge(R.id.cal_badge_ll)));
        main.tabBar.getTabWidget().getChildAt(3).performClick();
        waitFor("the events", () -> list() != null && list().getAdapter() != null);
        idle(300);
        assertTrue(screenText().contains("olga\nНовое!"));
        assertTrue(screenText().contains("Оплата закупки «Джинсы и брюки» до 25.03"));
        assertEquals(10, list().getAdapter().getCount());
        list().setSelection(9);
        // Events come 10 per page; selecting row 9 brings the total to 12.
        waitFor("the second page", () -> list().getAdapter().getCount() == 12);
        list().setSelection(11);
        idle(300);
        // Back at the top, so row(0) and row(1) are the first two children of the list.
        list().setSelection(0);
        idle(300);

        row(1).findViewById(R.id.surface_swipe_ll).performClick();
        waitForText("Событие календаря");
        TextView text = (TextView) main.fragmentMsg.getView().findViewById(R.id.msgText_txt);
        assertEquals("Раздача «Детская обувь» в ЦР Северный.", text.getText().toString().trim());
        activity.onBackPressed();
        idle(300);

        deleteFirstEvent();
        // 12 less the deleted event leaves 11; the server no longer holds event 1, and the row
        // that moved to the top is closed.
        assertEquals(11, list().getAdapter().getCount());
        assertFalse(screenText().contains("Джинсы и брюки"));
        assertEquals(SwipeLayout.Status.Close, row(0).getOpenStatus());
        for (JsonElement e : server.data().getAsJsonArray("events")) assertFalse(e.getAsJsonObject().get("id").getAsString().equals("1"));
        // the listed events are seen: the next badge refresh (a tab change) drops the count
        tapTab(0);
        // The tab change refreshes the badge, which disappears once the listed events are counted
        // as seen.
        waitFor("the calendar badge hidden", () -> badge(R.id.cal_badge_ll) == null);
    }

    /** Job 10: after a delete the next page follows the rows left, is asked once while it loads, and none is asked past the end. */
    @Test
    public void pagingAfterDeleteAndAtTheEnd() {
        start();
        waitForText("marina ID: 1");
        main.tabBar.getTabWidget().getChildAt(3).performClick();
        waitFor("the events", () -> list() != null && list().getAdapter() != null);
        idle(300);
        deleteFirstEvent();
        ListAdapter adapter = list().getAdapter();
        int before = server.requests(EVENTS);
        // After the delete 9 rows are loaded, so position 8 is the last; binding it twice must add
        // one request and bring the count to 12 − 1 = 11.
        adapter.getView(8, null, list());
        adapter.getView(8, null, list());
        waitFor("the second page", () -> adapter.getCount() == 11);
        idle(300);
        assertEquals(before + 1, server.requests(EVENTS));

        // Position 10 is now the last of all 11 events: binding it asks once more and finds
        // nothing, and once that load's dialog closes a further bind must not ask again, two
        // requests in all.
        adapter.getView(10, null, list());
        Dialog loading = ShadowDialog.getLatestDialog();
        waitFor("the end", () -> !loading.isShowing());
        idle(300);
        adapter.getView(10, null, list());
        idle(300);
        assertEquals(before + 2, server.requests(EVENTS));
    }

    /** Job 10: a failed load closes its dialog and says so; a screen left before its load fails stays quiet. */
    @Test
    public void failedLoad() {
        start();
        waitForText("marina ID: 1");
        server.stop();
        main.tabBar.getTabWidget().getChildAt(3).performClick();
        // Captured right after the click, so the wait checks the fragment that started the failing
        // load.
        fragment_cal_msgs shown = main.fragmentCalMsgs;
        waitFor("the dialog closed", () -> shown.thisMsgsFragmentViewHolder != null && !shown.thisMsgsFragmentViewHolder.progressDialog.isShowing());
        waitForToast("Произошла непредвиденная ошибка. Проверьте соединение с интернетом.");

        // A second fragment is added, which starts its load and shows its dialog, and is removed
        // at once; its dialog must still close when the load fails.
        fragment_cal_msgs left = new fragment_cal_msgs();
        main.fragmentManager.beginTransaction().add(R.id.fragContainer_calendar, left).commitNow();
        Dialog dialog = ShadowDialog.getLatestDialog();
        main.fragmentManager.beginTransaction().remove(left).commitNow();
        waitFor("the left screen's dialog closed", () -> !dialog.isShowing());
        // The idle lets any late callback of the removed fragment run before the test ends.
        idle(300);
    }

    /** Swipes the first event open and deletes it. */
    private void deleteFirstEvent() {
        row(0).open(false);
        idle(300);
        row(0).findViewById(R.id.delete_btn).performClick();
        waitFor("the toast", () -> "Событие удалено.".equals(toast()));
        idle(300);
    }

    /**
     * Request name under which the fake server counts event page requests.
     */
    private static final String EVENTS = "take me mess of calendar, please";

    private ListView list() {
        return (ListView) activity.findViewById(R.id.fragContainer_calendar).findViewById(R.id.msgsList);
    }

    private SwipeLayout row(int position) {
        // Child index is the adapter position less the first visible one, so only rows on screen
        // can be reached.
        return (SwipeLayout) list().getChildAt(position - list().getFirstVisiblePosition());
    }
}

package com.tormezo.app;

import android.widget.ListView;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.google.gson.JsonElement;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 10: calendar messages. */
public class CalendarTest extends ShopTest {

    /** Jobs 10, 11: events listed with paging, one opened in fragment_msg, one deleted here and on the server; then seen. */
    @Test
    public void eventsListedOpenedAndDeleted() {
        start();
        waitFor("the calendar badge", () -> "4".equals(badge(R.id.cal_badge_ll)));
        main.tabBar.getTabWidget().getChildAt(3).performClick();
        waitFor("the events", () -> list() != null && list().getAdapter() != null);
        idle(300);
        assertTrue(screenText().contains("olga\nНовое!"));
        assertTrue(screenText().contains("Оплата закупки «Джинсы и брюки» до 25.03"));
        assertEquals(10, list().getAdapter().getCount());
        list().setSelection(9);
        waitFor("the second page", () -> list().getAdapter().getCount() == 12);
        list().setSelection(11);
        idle(300);
        list().setSelection(0);
        idle(300);

        row(1).findViewById(R.id.surface_swipe_ll).performClick();
        waitForText("Событие календаря");
        TextView text = (TextView) main.fragmentMsg.getView().findViewById(R.id.msgText_txt);
        assertEquals("Раздача «Детская обувь» в ЦР Северный.", text.getText().toString().trim());
        activity.onBackPressed();
        idle(300);

        row(0).open(false);
        idle(300);
        row(0).findViewById(R.id.delete_btn).performClick();
        waitFor("the toast", () -> "Событие удалено.".equals(toast()));
        idle(300);
        assertEquals(11, list().getAdapter().getCount());
        assertFalse(screenText().contains("Джинсы и брюки"));
        assertEquals(SwipeLayout.Status.Close, row(0).getOpenStatus());
        for (JsonElement e : server.data().getAsJsonArray("events")) assertFalse(e.getAsJsonObject().get("id").getAsString().equals("1"));
        // the listed events are seen: the next badge refresh (a tab change) drops the count
        tapTab(0);
        waitFor("the calendar badge hidden", () -> badge(R.id.cal_badge_ll) == null);
    }

    private ListView list() {
        return (ListView) activity.findViewById(R.id.fragContainer_calendar).findViewById(R.id.msgsList);
    }

    private SwipeLayout row(int position) {
        return (SwipeLayout) list().getChildAt(position - list().getFirstVisiblePosition());
    }
}

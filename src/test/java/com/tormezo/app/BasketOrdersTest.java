/*
 * Drives the basket's orders screen for one purchase through the running app and checks each
 * action against the fake server's JSON data: swipe delete, editing an order's parameters, reading
 * the organiser's comment, refusals for an order in work, and paging. Every test but the last
 * reaches the screen through openDressOrders, which has to load the second page of purchases
 * first, since the target purchase is row 11. order(id) then reads an order's current server
 * record, so assertions see what the app sent rather than what it shows. The purchase has 7
 * orders: the first page loads 5 and the next page brings the rest.
 */
package com.tormezo.app;

import android.widget.ListView;

import com.daimajia.swipe.SwipeLayout;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 18: orders of a purchase. */
public class BasketOrdersTest extends ShopTest {

    /** Opens the basket and taps the row of marina's dress purchase (7 orders, on the second page). */
    private ListView openDressOrders() {
        start();
        waitForText("marina ID: 1");
        tapTab(4);
        waitForText("[1] Спортивная одежда");
        ListView purchases = activity.findViewById(R.id.basketPurch_List);
        // Row 9 is the last of the first 10-row page; selecting it makes the list bind that row,
        // which asks for the next page and brings the basket to 12 purchases.
        purchases.setSelection(9);
        waitFor("the second page", () -> purchases.getAdapter().getCount() == 12);
        purchases.setSelection(11);
        // The click goes to the surface layout inside the row's SwipeLayout, the view a tap on the
        // row's front reaches.
        around("[7] Летние платья от производителя", SwipeLayout.class).findViewById(R.id.surface_swipe_ll).performClick();
        waitForText("Платье «Ромашка»");
        return activity.findViewById(R.id.basketOrders_List);
    }

    /**
     * Linear search of the server's orders array by string id; null when none matches, which the
     * deletion assertions rely on.
     */
    private JsonObject order(String id) {
        for (JsonElement o : server.data().getAsJsonArray("orders")) {
            if (o.getAsJsonObject().get("id").getAsString().equals(id)) return o.getAsJsonObject();
        }
        return null;
    }

    @Test
    public void ordersListedParametersSavedOrderDeletedCommentsRead() {
        ListView orders = openDressOrders();
        // Only the first page, 5 of the purchase's 7 orders, is loaded at this point.
        assertEquals(5, orders.getAdapter().getCount());

        // a swiped order is deleted, and the next page follows the 4 rows left
        orders.setSelection(1);
        SwipeLayout row = around("Платье «Лето»", SwipeLayout.class);
        row.open(false);
        row.findViewById(R.id.deleteOrder_btn).performClick();
        waitForToast("Заказ удалён.");
        assertNull(order("2"));
        assertEquals(4, orders.getAdapter().getCount());
        orders.setSelection(3);
        // 7 orders less the deleted one leaves 6: the 4 loaded plus 2 fetched, so any skipped or
        // repeated order would change this count.
        waitFor("the second page", () -> orders.getAdapter().getCount() == 6);

        // a new order's parameters: the ordered ones checked, others chosen and saved
        orders.setSelection(0);
        around("Платье «Ромашка»", SwipeLayout.class).findViewById(R.id.surface_swipe_ll).performClick();
        waitForText("СОХРАНИТЬ");
        ListView sizes = around("46", ListView.class);
        // Before any tap, the size list's checked row is the size stored in the order's props, 44
        // here.
        assertEquals("44", sizes.getItemAtPosition(sizes.getCheckedItemPosition()));
        tapItem("46");
        tapItem("белый");
        activity.findViewById(R.id.toBasket_btn).performClick();
        waitForToast("Изменения успешно сохранены.");
        // The props object is compared as JSON text, so key names, their order and the values must
        // all match the server record.
        assertEquals("{\"Размер\":\"46\",\"Цвет\":\"белый\"}", order("1").get("props").toString());
        activity.onBackPressed();

        // the organiser's comment is shown and marked read
        orders.setSelection(1);
        row = around("Платье «Мята»", SwipeLayout.class);
        row.open(false);
        row.findViewById(R.id.comment_btn).performClick();
        waitForText("Комментарии к заказу");
        assertTrue(screenText().contains("Размер 42 подтверждён."));
        // The read mark is set on the server after the comments open, so it is polled instead of
        // asserted once.
        waitFor("the comment marked read", () -> "1".equals(order("3").get("orgCommentRead").getAsString()));
    }

    /**
     * Order 3 is in work: both the delete from the row menu and a size change must be refused with
     * a toast and leave the server record as it was.
     */
    @Test
    public void orderInWorkIsNeitherDeletedNorChanged() {
        ListView orders = openDressOrders();
        orders.setSelection(2);
        around("Платье «Мята»", SwipeLayout.class).findViewById(R.id.dots_menu).performClick();
        tapInWindow("Удалить заказ");
        waitForToast("К сожалению, статус заказа не позволяет удалить данную позицию.");
        assertNotNull(order("3"));

        around("Платье «Мята»", SwipeLayout.class).findViewById(R.id.surface_swipe_ll).performClick();
        waitForText("СОХРАНИТЬ");
        tapItem("44");
        activity.findViewById(R.id.toBasket_btn).performClick();
        waitForToast("Изменение параметров возможно только у Нового заказа.");
        // The tap on 44 was refused, so the stored size is still 42.
        assertEquals("42", order("3").getAsJsonObject("props").get("Размер").getAsString());
    }

    @Test
    public void rowAfterADeletedOpenOneStaysClosed() {
        ListView orders = openDressOrders();
        orders.setSelection(1);
        SwipeLayout row = around("Платье «Лето»", SwipeLayout.class);
        row.open(false);
        row.findViewById(R.id.deleteOrder_btn).performClick();
        // Waiting for the text to vanish ensures the list has rebound its rows, so the next row's
        // view is the one checked.
        waitFor("the row gone", () -> viewWithText("Платье «Лето»") == null);
        assertEquals(SwipeLayout.Status.Close, around("Платье «Мята»", SwipeLayout.class).getOpenStatus());
    }

    /** The list's last order deleted: the rows' layout passes that follow run without a crash. */
    @Test
    public void lastOrderDeleted() {
        // The seventh order gets status 0 before the screen loads, so the delete below succeeds
        // with the same toast a new order gets.
        server.data().getAsJsonArray("orders").get(6).getAsJsonObject().addProperty("status", 0);
        ListView orders = openDressOrders();
        orders.setSelection(4);
        // Row 4 is the last of the first page; the next page brings the count to all 7.
        waitFor("the second page", () -> orders.getAdapter().getCount() == 7);
        orders.setSelection(6);
        SwipeLayout row = around("Платье «Прованс»", SwipeLayout.class);
        row.open(false);
        row.findViewById(R.id.deleteOrder_btn).performClick();
        waitForToast("Заказ удалён.");
        // The idle lets the layout passes after the delete run; the count of 6 shows that only the
        // one order went.
        idle(500);
        assertEquals(6, orders.getAdapter().getCount());
    }

    @Test
    public void lastRowBoundTwiceAsksForTheNextPageOnce() {
        ListView orders = openDressOrders();
        int asked = server.requests("my lots");
        // Binding the last loaded row, position 4, twice before the next page arrives stands for
        // two layout passes; the request count must still rise by one.
        orders.getAdapter().getView(4, null, orders);
        orders.getAdapter().getView(4, null, orders);
        waitFor("the second page", () -> orders.getAdapter().getCount() >= 7);
        // The extra idle gives a duplicate request time to reach the server before counting.
        idle(300);
        assertEquals(asked + 1, server.requests("my lots"));
        assertEquals(7, orders.getAdapter().getCount());
    }

    @Test
    public void failedLoadClosesTheDialog() {
        start();
        waitForText("marina ID: 1");
        tapTab(4);
        waitForText("[1] Спортивная одежда");
        // With the server stopped, the tap on a purchase starts an orders load that fails, and the
        // loading dialog it opened must close.
        server.stop();
        around("[1] Спортивная одежда", SwipeLayout.class).findViewById(R.id.surface_swipe_ll).performClick();
        waitFor("the failed load to close its dialog", () -> !dialogShowing());
    }
}

/*
 * Covers the basket's list of purchases: paging, the need-to-pay filter, archiving and restoring,
 * full removal with its confirmation, refusals for purchases in work, and the state of rows whose
 * views are reused. openBasket opens the basket tab and stores its ListView in the list field,
 * which tests reassign each time a tab tap rebuilds the list. basket(purchase) reads the first
 * user's basket entry from the fake server, so each action is checked on the server side as well
 * as on screen. Two tests call an adapter directly: one builds adapter_basket_purchases on a
 * hand-made row, the other binds the last row twice to count page requests.
 */
package com.tormezo.app;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.tormezo.app.models.input.BasketPurchase;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 17: basket purchases. */
public class BasketPurchasesTest extends ShopTest {

    /**
     * Set by openBasket and reassigned after each tab switch; a stale reference would point at a
     * list no longer on screen.
     */
    private ListView list;

    private void openBasket() {
        start();
        waitForText("marina ID: 1");
        tapTab(4);
        waitForText("[1] Спортивная одежда");
        list = activity.findViewById(R.id.basketPurch_List);
    }

    /** marina's basket entry for the purchase, or null. */
    private JsonObject basket(String purchase) {
        for (JsonElement b : server.data().getAsJsonArray("baskets")) {
            JsonObject o = b.getAsJsonObject();
            // Only entries of user 1 match, with both ids compared as strings; the first match is
            // returned.
            if (o.get("user").getAsString().equals("1") && o.get("purchase").getAsString().equals(purchase)) return o;
        }
        return null;
    }

    @Test
    public void listPagesArchivesRestoresRemovesAndOpensInCatalogue() {
        openBasket();
        assertTrue(screenText().contains("4063.50 руб."));
        assertEquals(10, list.getAdapter().getCount());
        list.setSelection(9);
        // The first page holds 10 purchases and the second brings the total to 12.
        waitFor("the second page", () -> list.getAdapter().getCount() == 12);

        // the row menu moves a finished purchase to the archive
        list.setSelection(0);
        around("[1] Спортивная одежда", SwipeLayout.class).findViewById(R.id.dots_menu).performClick();
        tapInWindow("В архив");
        waitForToast("Закупка перемещена в архив.");
        // The server stores the archived flag as the string "1".
        assertEquals("1", basket("24").get("archived").getAsString());

        // a re-tap shows the archive, where the swiped row restores it
        tapTab(4);
        waitForText("[1] Зимние шапки");
        // The second tap on the current basket tab shows the archive, and the tab's label then
        // offers the way back to active purchases.
        assertEquals("Активные закупки", main.tabText_basket.getText().toString());
        list = activity.findViewById(R.id.basketPurch_List);
        list.setSelection(2);
        SwipeLayout row = around("[1] Спортивная одежда", SwipeLayout.class);
        row.open(false);
        // In the archive the same swipe button restores instead of archiving, and the flag returns
        // to "0".
        row.findViewById(R.id.sendToArchive_btn).performClick();
        waitForToast("Закупка восстановлена из архива.");
        assertEquals("0", basket("24").get("archived").getAsString());

        // back in the active list, a swiped row removes a purchase of new orders after a confirmation
        tapTab(4);
        waitForText("[1] Спортивная одежда");
        list = activity.findViewById(R.id.basketPurch_List);
        list.setSelection(9);
        row = around("[1] Блузки и рубашки", SwipeLayout.class);
        row.open(false);
        row.findViewById(R.id.fullRemovePurchase_btn).performClick();
        // Removal needs this confirmation; afterwards the basket entry for purchase 3 is gone on
        // the server.
        tapInWindow("Подтверждаю");
        waitForToast("Закупка полностью удалена из корзины");
        assertNull(basket("3"));

        // the row menu opens the purchase in the catalogue
        list.setSelection(0);
        around("[1] Спортивная одежда", SwipeLayout.class).findViewById(R.id.dots_menu).performClick();
        tapInWindow("Открыть закупку в каталоге");
        // The purchase opens in the catalogue tab, index 2, showing its status.
        waitForText("Спортивная одежда\nСТАТУС: Груз получен");
        assertEquals(2, main.tabBar.getCurrentTab());
    }

    @Test
    public void needPayFilterListsOnlyPurchasesToPay() {
        openBasket();
        tap("К оплате");
        // Of the 12 purchases, three are due for payment.
        waitFor("the filtered list", () -> list.getAdapter().getCount() == 3);
        assertTrue(screenText().contains("[1] Спортивная одежда"));
        assertFalse(screenText().contains("[1] Витамины и ортопедия"));
    }

    @Test
    public void purchaseInWorkIsNeitherArchivedNorRemoved() {
        openBasket();
        // the menu's archive item is disabled for a purchase not yet finished
        around("[1] Витамины и ортопедия", SwipeLayout.class).findViewById(R.id.dots_menu).performClick();
        // The disabled item's tap has no effect; no toast is expected for it.
        tapInWindow("В архив");

        // the server refuses to remove a purchase whose orders are in work

        list.setSelection(9);
        waitFor("the second page", () -> list.getAdapter().getCount() == 12);
        list.setSelection(11);
        SwipeLayout row = around("[7] Летние платья от производителя", SwipeLayout.class);
        row.open(false);
        row.findViewById(R.id.fullRemovePurchase_btn).performClick();
        tapInWindow("Подтверждаю");
        // The removal fails with an error toast; the basket entries checked below are unchanged,
        // entry 1 still present and entry 19 not archived.
        waitForToast("Произошла ошибка удаления. Попробуйте еще раз.");
        assertNotNull(basket("1"));
        assertEquals("0", basket("19").get("archived").getAsString());
    }

    @Test
    public void rowAfterAnArchivedOneKeepsItsPurchase() {
        openBasket();
        list.setSelection(3);
        around("[2] Детская обувь", SwipeLayout.class).findViewById(R.id.dots_menu).performClick();
        tapInWindow("В архив");
        waitForToast("Закупка перемещена в архив.");
        // the next page follows the 9 rows left, skipping none
        list.setSelection(8);
        // 12 purchases less the archived one leave 11, so the next page adds 2 to the 9 rows of
        // the first.
        waitFor("the second page", () -> list.getAdapter().getCount() == 11);
        list.setSelection(10);
        waitForText("[2] Джинсы и брюки");
        list.setSelection(3);
        // the row moved up in its place pays for its own purchase
        around("[1] Детская одежда", SwipeLayout.class).findViewById(R.id.dots_menu).performClick();
        tapInWindow("Сообщить об оплате");
        waitForText("СООБЩИТЬ ОБ ОПЛАТЕ");
        // The payment screen's title must name the row's own purchase, not the archived one whose
        // position it took.
        assertEquals("[1] Детская одежда", ((TextView) main.fragmentBasketPurchasePay.getView().findViewById(R.id.purchName_txt)).getText().toString());
    }

    @Test
    public void rowAfterAnArchivedOpenOneStaysClosed() {
        openBasket();
        // The first row is swiped open before being archived, so its open state could outlive it
        // on a reused view.
        SwipeLayout row = around("[1] Спортивная одежда", SwipeLayout.class);
        row.open(false);
        row.findViewById(R.id.sendToArchive_btn).performClick();
        waitFor("the row gone", () -> viewWithText("[1] Спортивная одежда") == null);
        // The purchase that moved up into the archived row's place must show a closed swipe.
        assertEquals(SwipeLayout.Status.Close, around("[1] Витамины и ортопедия", SwipeLayout.class).getOpenStatus());
    }

    @Test
    public void recycledRowsShowOnlyTheirOwnSwipeAndMarker() {
        openBasket();
        list.setSelection(3);
        // Row 3 is swiped open; the two scrolls that follow reuse its view for a later row.
        around("[2] Детская обувь", SwipeLayout.class).open(false);
        // two scrolls on, the views of rows 3 and 4 come back for rows 7 and 8, without new comments
        list.setSelection(5);
        // The idle lets each scroll's layout run, so views are actually reused before the check.
        idle(300);
        list.setSelection(7);
        idle(300);
        // For each visible row, the swipe must be closed and the new-comments marker shown exactly
        // when element 12 of its purchase's data is "1".
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            List<?> purchase = (List<?>) list.getItemAtPosition(list.getFirstVisiblePosition() + i);
            assertEquals(SwipeLayout.Status.Close, ((SwipeLayout) row.findViewById(R.id.basketPurchaseSwipeLL)).getOpenStatus());
            assertEquals("1".equals(purchase.get(12)), row.findViewById(R.id.newComments).getVisibility() == View.VISIBLE);
        }
    }

    @Test
    public void purchaseWithoutPaidSumCountsNothingPaid() {
        openBasket();
        // A single hand-made row with a pay sum of 100.00 and no paid sum at all.
        JsonObject row = new JsonObject();
        row.addProperty("purch_id_", 24);
        row.addProperty("purch_countOrders_", 1);
        row.addProperty("purchase_name", "Спортивная одежда");
        row.addProperty("purch_pay_sum", "100.00");
        JsonArray rows = new JsonArray();
        rows.add(row);
        // The adapter is given that row and one empty BasketPurchase and is bound at position 0
        // outside the list's own flow.
        adapter_basket_purchases adapter = new adapter_basket_purchases(activity, R.id.basketPurchaseSwipeLL, rows, 0, "ALL",
                new ArrayList<>(Collections.singletonList(new BasketPurchase())));
        View view = adapter.getView(0, null, list);
        // A missing paid sum counts as 0.00, so the row shows 0.00 paid and 0.00 − 100.00 =
        // −100.00 still owed.
        assertEquals("0.00 (-100.00) руб.", ((TextView) view.findViewById(R.id.payed_txt)).getText().toString());
    }

    @Test
    public void lastRowBoundTwiceAsksForTheNextPageOnce() {
        openBasket();
        int asked = server.requests("myPurchasesAndroid");
        // Row 9 is the last of the first page; binding it twice before the page arrives must still
        // send one request.
        list.getAdapter().getView(9, null, list);
        list.getAdapter().getView(9, null, list);
        waitFor("the second page", () -> list.getAdapter().getCount() >= 12);
        // The idle gives a duplicate request time to reach the server before counting.
        idle(300);
        assertEquals(asked + 1, server.requests("myPurchasesAndroid"));
        assertEquals(12, list.getAdapter().getCount());
    }

    @Test
    public void failedLoadClosesTheDialog() {
        openBasket();
        server.stop();
        tap("К оплате");
        // The failed filter request shows the no-results view and must leave no dialog open.
        waitFor("the failed request", () -> activity.findViewById(R.id.noResults_basket).getVisibility() == View.VISIBLE);
        assertFalse(dialogShowing());
    }
}

package com.tormezo.app;

import android.widget.ListView;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 17: basket purchases. */
public class BasketPurchasesTest extends ShopTest {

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
        waitFor("the second page", () -> list.getAdapter().getCount() == 12);

        // the row menu moves a finished purchase to the archive
        list.setSelection(0);
        around("[1] Спортивная одежда", SwipeLayout.class).findViewById(R.id.dots_menu).performClick();
        tapInWindow("В архив");
        waitForToast("Закупка перемещена в архив.");
        assertEquals("1", basket("24").get("archived").getAsString());

        // a re-tap shows the archive, where the swiped row restores it
        tapTab(4);
        waitForText("[1] Зимние шапки");
        assertEquals("Активные закупки", main.tabText_basket.getText().toString());
        list = activity.findViewById(R.id.basketPurch_List);
        list.setSelection(2);
        SwipeLayout row = around("[1] Спортивная одежда", SwipeLayout.class);
        row.open(false);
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
        tapInWindow("Подтверждаю");
        waitForToast("Закупка полностью удалена из корзины");
        assertNull(basket("3"));

        // the row menu opens the purchase in the catalogue
        list.setSelection(0);
        around("[1] Спортивная одежда", SwipeLayout.class).findViewById(R.id.dots_menu).performClick();
        tapInWindow("Открыть закупку в каталоге");
        waitForText("Спортивная одежда\nСТАТУС: Груз получен");
        assertEquals(2, main.tabBar.getCurrentTab());
    }

    @Test
    public void needPayFilterListsOnlyPurchasesToPay() {
        openBasket();
        tap("К оплате");
        waitFor("the filtered list", () -> list.getAdapter().getCount() == 3);
        assertTrue(screenText().contains("[1] Спортивная одежда"));
        assertFalse(screenText().contains("[1] Витамины и ортопедия"));
    }

    @Test
    public void purchaseInWorkIsNeitherArchivedNorRemoved() {
        openBasket();
        // the menu's archive item is disabled for a purchase not yet finished
        around("[1] Витамины и ортопедия", SwipeLayout.class).findViewById(R.id.dots_menu).performClick();
        tapInWindow("В архив");

        // the server refuses to remove a purchase whose orders are in work

        list.setSelection(9);
        waitFor("the second page", () -> list.getAdapter().getCount() == 12);
        list.setSelection(11);
        SwipeLayout row = around("[7] Летние платья от производителя", SwipeLayout.class);
        row.open(false);
        row.findViewById(R.id.fullRemovePurchase_btn).performClick();
        tapInWindow("Подтверждаю");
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
        waitFor("the second page", () -> list.getAdapter().getCount() == 11);
        list.setSelection(10);
        waitForText("[2] Джинсы и брюки");
        list.setSelection(3);
        // the row moved up in its place pays for its own purchase
        around("[1] Детская одежда", SwipeLayout.class).findViewById(R.id.dots_menu).performClick();
        tapInWindow("Сообщить об оплате");
        waitForText("СООБЩИТЬ ОБ ОПЛАТЕ");
        assertEquals("[1] Детская одежда", ((TextView) main.fragmentBasketPurchasePay.getView().findViewById(R.id.purchName_txt)).getText().toString());
    }
}

package com.tormezo.app;

import android.widget.ListView;

import com.daimajia.swipe.SwipeLayout;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 19: choose the distribution centre (CR) of a basket purchase. */
public class BasketCentreTest extends ShopTest {

    /** Opens the basket, swipes the purchase's row open and taps its "ЦР". */
    private ListView openCentres(String purchase, int position) {
        start();
        waitForText("marina ID: 1");
        tapTab(4);
        waitForText("[1] Спортивная одежда");
        ((ListView) activity.findViewById(R.id.basketPurch_List)).setSelection(position);
        SwipeLayout row = around(purchase, SwipeLayout.class);
        row.open(false);
        row.findViewById(R.id.selectCR).performClick();
        waitFor("the centres", () -> activity.findViewById(R.id.cr_List) != null
                && ((ListView) activity.findViewById(R.id.cr_List)).getCount() > 0);
        return activity.findViewById(R.id.cr_List);
    }

    private String office(String purchase) {
        for (JsonElement b : server.data().getAsJsonArray("baskets")) {
            JsonObject o = b.getAsJsonObject();
            if (o.get("user").getAsString().equals("1") && o.get("purchase").getAsString().equals(purchase)) return o.get("office").getAsString();
        }
        return null;
    }

    @Test
    public void currentCentreCheckedAndChoiceSaved() {
        ListView centres = openCentres("[1] Витамины и ортопедия", 1);
        assertEquals(2, centres.getCount());
        assertEquals("ЦР Центральный", centres.getItemAtPosition(centres.getCheckedItemPosition()));
        assertTrue(screenText().contains("Вы выбрали: ЦР Центральный"));

        tapItem("ЦР Северный");
        waitForText("Вы выбрали: ЦР Северный");
        assertEquals("2", office("19"));
        assertEquals("ЦР Северный", centres.getItemAtPosition(centres.getCheckedItemPosition()));
        assertTrue(screenText().contains("пр. Мира, 45. Вт-Сб 12:00-19:00."));
    }

    @Test
    public void centreFixedByTheOrganiserCannotBeChanged() {
        ListView centres = openCentres("[1] Спортивная одежда", 0);
        waitForText("Вы выбрали: ЦР Центральный\nСтатус: зафиксирован организатором\nСтоимость услуг ЦР: 50");
        assertFalse(centres.isEnabled());
    }

    @Test
    public void purchaseWithoutCentreAsksForOne() {
        openCentres("[1] Бельё и колготки", 8);
        waitForText("Вы еще не выбрали ЦР.");
    }
}

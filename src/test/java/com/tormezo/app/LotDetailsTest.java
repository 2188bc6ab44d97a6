/*
 * Opens a lot's details by walking the catalogue with real taps, then checks the price, images,
 * choices and adding to the basket against the fake server's data. openLot goes from section to
 * subsection to purchase to catalogue to lot, and waits for each level before it taps the next.
 * Before the taps that create main.fragmentLots and main.fragmentLotDetails it sets them to null,
 * so each wait passes only for a new fragment. details and text read from that fragment's view,
 * addToBasket presses the basket button, and lastOrder takes the newest order from the server.
 * Other tests cover a failed add, leaving before the row grid's reply, rotation, and a logged-out
 * user.
 */
package com.tormezo.app;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.daimajia.slider.library.SliderLayout;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Job 15: lot details and add to basket. */
public class LotDetailsTest extends ShopTest {

    private ListView catalogList() {
        // The list is looked up on each call, because each level of the catalogue may put a new
        // view in the container.
        return main.fragmentManager.findFragmentById(R.id.fragContainer_catalog).getView().findViewById(R.id.itemsList);
    }

    private View details() {
        return main.fragmentLotDetails.getView();
    }

    /** Catalogue tab → section → subsection → purchase row → catalogue → lot row: the lot's details. */
    private void openLot(int subsection, int purchase, int catalogue, int lot) {
        // Keeps an activity the test has already set up, for example the one built by
        // rotationOnALot or the one left by logOut, and starts one only if there is none.
        if (activity == null) start();
        tapTab(2);
        idle(200);
        // Position and id are passed as the same number; the first row opens the first section.
        catalogList().performItemClick(null, 0, 0);
        idle(200);
        catalogList().performItemClick(null, subsection, subsection);
        // Purchase rows are recognised by their itemPurch_ll child, so this wait passes only once
        // the list has moved past the subsections.
        waitFor("the purchases", () -> catalogList().getChildCount() > 0 && catalogList().getChildAt(0).findViewById(R.id.itemPurch_ll) != null);
        catalogList().getChildAt(purchase).findViewById(R.id.itemPurch_ll).performClick();
        waitFor("the catalogues", () -> main.fragmentCatalog.getView() != null && catalogList().getCount() > 0);
        // Cleared so the wait below passes only after the catalogue tap has assigned a fresh lots
        // fragment.
        main.fragmentLots = null;
        catalogList().performItemClick(null, catalogue, catalogue);
        waitFor("the lots", () -> main.fragmentLots != null && main.fragmentLots.getView() != null && main.fragmentLots.thisLotsFragmentViewHolder.lotsList.getChildCount() > 0);
        main.fragmentLotDetails = null;
        // The lot argument is a child index among the rows in view, not an adapter position.
        main.fragmentLots.thisLotsFragmentViewHolder.lotsList.getChildAt(lot).findViewById(R.id.item_LL).performClick();
        waitFor("the lot", () -> main.fragmentLotDetails != null && details() != null);
    }

    private String text(int id) {
        return ((TextView) details().findViewById(id)).getText().toString();
    }

    private void addToBasket() {
        details().findViewById(R.id.toBasket_btn).performClick();
        // Gives the click's own work time to run; callers that need the server's reply wait for
        // the toast themselves.
        idle(200);
    }

    private JsonObject lastOrder() {
        JsonElement last = null;
        // Orders are appended, so the last element is the newest. With an empty array last stays
        // null and getAsJsonObject throws.
        for (JsonElement o : server.data().getAsJsonArray("orders")) last = o;
        return last.getAsJsonObject();
    }

    /** Job 15: images, CR choice, quantity, "added", and the order in the server's data and on the basket tab. */
    @Test
    public void addALotToTheBasket() {
        // The first lot of the first purchase, which the asserts below show is lot 38 at 3990.
        openLot(0, 0, 0, 0);
        assertEquals("3990 руб.", text(R.id.costLabel));
        assertEquals("[1/2]", text(R.id.imgIndex));
        // The slider starts on the first of the two images, its URL built on the fake server's
        // base.
        assertEquals(server.base() + "/img/grey_big.png", ((SliderLayout) details().findViewById(R.id.lotSlider)).getCurrentSlider().getUrl());
        assertEquals("Пуховики и куртки", text(R.id.purchaseName));
        assertEquals("Пуховики", text(R.id.catalogName));
        assertEquals("Синтепон 100 г.", text(R.id.lotInfo_txt));

        Spinner cr = details().findViewById(R.id.crSpinner);
        assertEquals(View.VISIBLE, cr.getVisibility());
        // Adding with no distribution centre chosen is refused with a toast and no wait, so no
        // request is needed for it.
        addToBasket();
        assertEquals("Выберите Центр Раздач (ЦР), пожалуйста!", toast());
        assertEquals("ЦР Южный", cr.getAdapter().getItem(2));
        cr.setSelection(2);
        ((EditText) details().findViewById(R.id.lotCount_txt)).setText("2");
        // Counted first so the assert below proves that exactly one order was appended.
        int orders = server.data().getAsJsonArray("orders").size();
        addToBasket();
        waitFor("the order", () -> "Товар успешно добавлен в корзину.".equals(toast()));

        assertEquals(orders + 1, server.data().getAsJsonArray("orders").size());
        assertEquals("38", lastOrder().get("lot").getAsString());
        assertEquals(2, lastOrder().get("count").getAsInt());
        // The newest basket records purchase 4 and office 3 for the centre chosen at spinner
        // position 2.
        JsonElement basket = server.data().getAsJsonArray("baskets").get(server.data().getAsJsonArray("baskets").size() - 1);
        assertEquals("4", basket.getAsJsonObject().get("purchase").getAsString());
        assertEquals("3", basket.getAsJsonObject().get("office").getAsString());

        tapTab(4);
        // The basket tab now lists this purchase.
        waitForText("[1] Пуховики и куртки");
    }

    /** Job 15's rules: the description's 125px box toggles, every parameter must be chosen, the row grid takes the order. */
    @Test
    public void descriptionParametersAndRowGrid() {
        // The description is edited after start but before openLot, because the details are
        // fetched when the lot opens.
        start();
        // A description longer than the box; in lines, as the host's text layout doesn't wrap by width.
        for (JsonElement lot : server.data().getAsJsonArray("lots")) {
            if (lot.getAsJsonObject().get("id").getAsString().equals("2")) {
                // Five lines separated by newlines, so the line count does not depend on width.
                lot.getAsJsonObject().addProperty("desc", "Хлопок, длина 91 см.\nСвободный крой.\nКороткий рукав.\nЗастёжка на спине.\nСтирка при 30 градусах.");
            }
        }
        // Second subsection, first purchase and catalogue, second lot in view.
        openLot(1, 0, 0, 1);
        assertEquals("990 руб.", text(R.id.costLabel));

        TextView description = details().findViewById(R.id.lotInfo_txt);
        TextView more = details().findViewById(R.id.more_btn);
        // The collapsed box is 125 px high and does not depend on the text.
        assertEquals(125, description.getLayoutParams().height);
        waitFor("the description's lines", () -> description.getLineCount() == 5);
        // The toggle appears only when the text is longer than the box.
        assertEquals(View.VISIBLE, more.getVisibility());
        more.performClick();
        assertEquals("...меньше", more.getText().toString());
        // Expanding lifts the fixed height, and a second tap restores 125.
        assertTrue(description.getLayoutParams().height > 125);
        more.performClick();
        assertEquals("Еще...", more.getText().toString());
        assertEquals(125, description.getLayoutParams().height);

        TableLayout grid = details().findViewById(R.id.ryds);
        // Before the order the grid has one row, holding "42".
        waitFor("the row grid", () -> grid.getChildCount() == 1);
        assertEquals("42", ((TextView) ((TableRow) grid.getChildAt(0)).getChildAt(0)).getText().toString());

        LinearLayout parameters = details().findViewById(R.id.lotLayout);
        assertEquals("Размер", ((TextView) parameters.getChildAt(0)).getText().toString());
        // The parameter layout alternates a label and a list: child 1 is the sizes list and child
        // 3 is the colours list.
        ListView sizes = (ListView) parameters.getChildAt(1);
        ListView colours = (ListView) parameters.getChildAt(3);
        // Only a size is chosen, so the add is refused until every parameter list has a choice.
        sizes.performItemClick(null, 1, 1);
        addToBasket();
        assertEquals("Выберите параметры товара из всех доступных...", toast());

        colours.performItemClick(null, 1, 1);
        addToBasket();
        waitFor("the order", () -> "Товар успешно добавлен в корзину.".equals(toast()));
        // The order's props maps each parameter name to the chosen value; the second item of each
        // list gives 44 and red.
        JsonObject props = lastOrder().getAsJsonObject("props");
        assertEquals("44", props.get("Размер").getAsString());
        assertEquals("красный", props.get("Цвет").getAsString());
        // The grid gains a row for the order just placed.
        waitFor("a second row", () -> grid.getChildCount() == 2);
    }

    /** Job 15's failure: adding fails (no connection), the loading dialog closes and the message says so. */
    @Test
    public void aFailedAddClosesTheDialog() {
        openLot(0, 0, 0, 0);
        ((Spinner) details().findViewById(R.id.crSpinner)).setSelection(2);
        // The server is stopped after the centre is chosen, so the add fails on the connection and
        // not on validation.
        server.stop();
        addToBasket();
        waitForToast("Произошла непредвиденная ошибка. Проверьте соединение с интернетом.");
        // The loading dialog shown for the request is closed on failure as well.
        assertFalse(dialogShowing());
    }

    /** Job 15: leaving a lot before its row grid's request fails does not crash. */
    @Test
    public void leavingBeforeTheRowGridArrives() throws IOException {
        openLot(0, 0, 0, 0);
        ((Spinner) details().findViewById(R.id.crSpinner)).setSelection(2);
        // Kept so the wait can check this fragment after the back press has detached it.
        fragment_lot_details lot = main.fragmentLotDetails;
        // A CatalogTest.Blackhole takes requests at its url() and lists them in taken;
        // try-with-resources closes it when the block ends.
        try (CatalogTest.Blackhole blackhole = new CatalogTest.Blackhole()) {
            details().findViewById(R.id.toBasket_btn).performClick();
            // the order goes to the server; the grid's request that follows it goes nowhere
            main.globals_.serviceURL = blackhole.url();
            waitForToast("Товар успешно добавлен в корзину.");
            activity.onBackPressed();
            // A null context means the fragment is detached; one taken request means the grid
            // request went out before the fragment left.
            waitFor("the lot left", () -> lot.getContext() == null && blackhole.taken.size() == 1);
        }
        // Runs after the blackhole is closed, so the pending request fails while the fragment is
        // gone; a crash would end the test here.
        idle(500);
    }

    /** Job 15: rotating the device on a lot's details rebuilds the app without a crash. */
    @Test
    public void rotationOnALot() {
        // Built directly rather than through start, because recreate needs the controller; openLot
        // then reuses this activity.
        ActivityController<main> controller = Robolectric.buildActivity(main.class).setup();
        activity = controller.get();
        idle(1500);
        openLot(0, 0, 0, 0);
        controller.recreate();
        // Recreating replaces the activity instance, so the field is read again.
        activity = controller.get();
        // After recreation the app shows the main tab and not the lot.
        waitFor("the main tab", () -> main.tabBar.getCurrentTab() == 0 && main.fragmentMain.getView() != null);
    }

    /** Job 15, logged out: "В КОРЗИНУ" opens the login screen. */
    @Test
    public void loggedOutTheBasketButtonAsksToLogIn() {
        start();
        // openLot then reuses the logged-out activity instead of starting a new one.
        logOut();
        openLot(0, 0, 0, 0);
        // Cleared so the wait below passes only once the tap has made a new auth fragment.
        main.fragmentAuth = null;
        details().findViewById(R.id.toBasket_btn).performClick();
        waitFor("the login screen", () -> main.fragmentAuth != null && main.fragmentAuth.getView() != null);
        assertNotNull(main.fragmentAuth.getView().findViewById(R.id.auth_signBtn));
        assertTrue(screenText().contains("Забыли пароль?"));
    }
}

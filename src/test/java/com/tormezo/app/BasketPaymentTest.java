/*
 * Exercises the payment report screen reached from a basket purchase's row menu: the payment list
 * and its deletion, form validation, the bank-dependent card field, the stored payment records,
 * the buyer's saved name, and links inside the organiser's requisites. openPayment brings the
 * screen up, report fills and submits the form, and payment(id) and marina() read the fake
 * server's records so each test compares what the app sent. tapRequisitesLink and waitForTopic
 * together check that a link in the requisites HTML is taken over by the screen's web view client
 * and ends on the right forum topic.
 */
package com.tormezo.app;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.daimajia.swipe.SwipeLayout;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 20: report a payment. */
public class BasketPaymentTest extends ShopTest {

    /** Opens the basket and, from the purchase row's menu, its payment screen. */
    private void openPayment(String purchase, int position) {
        start();
        waitForText("marina ID: 1");
        tapTab(4);
        waitForText("[1] Спортивная одежда");
        ListView purchases = activity.findViewById(R.id.basketPurch_List);
        // Purchases past row 9 lie on the second page, which has to load first; the basket then
        // holds 12 rows.
        if (position > 9) {
            purchases.setSelection(9);
            waitFor("the second page", () -> purchases.getAdapter().getCount() == 12);
        }
        purchases.setSelection(position);
        around(purchase, SwipeLayout.class).findViewById(R.id.dots_menu).performClick();
        tapInWindow("Сообщить об оплате");
        waitForText("СООБЩИТЬ ОБ ОПЛАТЕ");
    }

    /** Fills the form (the card's digits typed into its empty slots, the date from its picker) and taps "СООБЩИТЬ ОБ ОПЛАТЕ". */
    private void report(String card, String surname, String name, String patronymic) {
        EditText cardNum = activity.findViewById(R.id.cardNum_edit);
        // Cleared first, then the digits are inserted at the cursor, so they arrive as an edit at
        // the selection rather than a wholesale text replacement; an empty card string inserts
        // nothing.
        cardNum.setText("");
        cardNum.getText().insert(cardNum.getSelectionStart(), card);
        // The date comes from confirming the picker's preset value with OK.
        activity.findViewById(R.id.date_edit).performClick();
        tapInWindow("OK");
        ((EditText) activity.findViewById(R.id.surname_edit)).setText(surname);
        ((EditText) activity.findViewById(R.id.name_edit)).setText(name);
        ((EditText) activity.findViewById(R.id.patronymic_edit)).setText(patronymic);
        // Tapped once the name fields are set, so the app validates the full form.
        activity.findViewById(R.id.sendPay_btn).performClick();
    }

    /**
     * Linear search of the server's payments by string id; null when absent, as the deletion and
     * refusal checks expect.
     */
    private JsonObject payment(String id) {
        for (JsonElement p : server.data().getAsJsonArray("payments")) {
            if (p.getAsJsonObject().get("id").getAsString().equals(id)) return p.getAsJsonObject();
        }
        return null;
    }

    private JsonObject marina() {
        // The first entry of the server's users array, whose name fields the form reads and the
        // app writes back.
        return server.data().getAsJsonArray("users").get(0).getAsJsonObject();
    }

    /** The link of the requisites with this text, tapped: the web view hands it to the screen's client. */
    private void tapRequisitesLink(String text) {
        WebView requisites = activity.findViewById(R.id.requisitesWV);
        // The link text goes into the regex unescaped, so it must hold no regex metacharacters;
        // the href is taken from the HTML last passed to loadDataWithBaseURL.
        Matcher link = Pattern.compile("<a href=\"([^\"]+)\">" + text + "</a>").matcher(shadowOf(requisites).getLastLoadDataWithBaseURL().data);
        assertTrue(link.find());
        // True means the app's client handles the link itself instead of letting the web view load
        // it.
        assertTrue(shadowOf(requisites).getWebViewClient().shouldOverrideUrlLoading(requisites, link.group(1)));
        // Runs the tasks the client posted to the main looper, so the navigation it started takes
        // effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void waitForTopic(String id) {
        // The topic counts as shown only when its view is on screen and its web view last loaded
        // the page for that topic id.
        waitFor("topic " + id + " shown", () -> main.fragmentTopic != null && main.fragmentTopic.getView() != null && main.fragmentTopic.getView().isShown()
                && shadowOf((WebView) main.fragmentTopic.getView().findViewById(R.id.topicWV)).getLastLoadedUrl().endsWith("/forum/topic" + id + ".html"));
    }

    /**
     * The three name parts are emptied on the server before the screen opens, so the form starts
     * without a name and saving one can be observed.
     */
    @Test
    public void paymentsListedDeletedReportedAndNameSaved() {
        // a buyer who has not given her name yet
        for (String part : new String[] {"surname", "name", "patronymic"}) marina().addProperty(part, "");
        openPayment("[2] Джинсы и брюки", 10);
        waitForText("Не зафиксировано");
        // The fixed payment of 1500.00 is listed with its status, next to the one not yet fixed.
        assertTrue(screenText().contains("1500.00\nСтатус:\nЗафиксировано"));

        // the payment not yet fixed is deleted
        View row = viewWithText("Не зафиксировано");
        while (!(row.getParent() instanceof ListView)) row = (View) row.getParent();
        // The loop above climbs from the status text to the ListView's direct child, the whole
        // row, where the row's delete button lives.
        row.findViewById(R.id.deletePay_btn).performClick();
        waitForToast("Чек удалён.");
        assertNull(payment("2"));

        // a new one is reported, listed, and the name kept
        assertEquals("3618.4", ((EditText) activity.findViewById(R.id.sum_edit)).getText().toString());
        report("4321", "Петрова", "Марина", "Ивановна");
        waitForToast("Чек об оплате успешно сохранён.");
        // After saving, a window asks about the name; its СОХРАНИТЬ keeps it, which the server
        // check below shows.
        tapInWindow("СОХРАНИТЬ");
        waitForText("3618.40");
        JsonObject saved = payment("5");
        assertEquals("Петрова Марина Ивановна", saved.get("fio").getAsString());
        assertEquals("4321", saved.get("card").getAsString());
        // The bank spinner was never touched, so its default bank is recorded.
        assertEquals("Сбербанк", saved.get("bank").getAsString());
        waitFor("the name saved", () -> "Петрова".equals(marina().get("surname").getAsString()));
        assertEquals("Ивановна", marina().get("patronymic").getAsString());

        // a link of the requisites opens the organiser's topic
        tapRequisitesLink("тема организатора");
        waitForTopic("25");
    }

    @Test
    public void nameAndCardChecks() {
        openPayment("[2] Джинсы и брюки", 10);
        // An empty first name fails the name check; then "12" leaves slots of the 4-slot card
        // field empty and fails the completeness check.
        report("4321", "Петрова", "", "Ивановна");
        waitForToast("Пожалуйста, перепроверьте данные ФИО");
        report("12", "Петрова", "Марина", "Ивановна");
        waitForToast("Ошибка. Имеются незаполненные поля.");
        // Neither refused attempt created payment 5 on the server.
        assertNull(payment("5"));

        // no patronymic: saved once confirmed, as "-"
        report("4321", "Петрова", "Марина", "");
        // An empty patronymic is saved only after this confirmation.
        tapInWindow("Подтверждаю");
        waitForToast("Чек об оплате успешно сохранён.");
        assertEquals("Петрова Марина -", payment("5").get("fio").getAsString());
    }

    @Test
    public void alfaBankPaymentsWithAndWithoutReference() {
        openPayment("[2] Джинсы и брюки", 10);
        EditText card = activity.findViewById(R.id.cardNum_edit);
        // The default bank's field has 4 empty slots; the second bank switches it to 16 characters
        // with a fixed leading C.
        assertEquals("____", card.getText().toString());
        ((Spinner) activity.findViewById(R.id.payment_bank_spin)).setSelection(1);
        waitForText("Референс, если есть:");
        assertEquals("C_______________", card.getText().toString());
        // 15 digits fill the 15 free slots after the C and are stored together with it.
        report("123456789012345", "Петрова", "Марина", "Ивановна");
        waitFor("the payment with a reference", () -> payment("5") != null);
        assertEquals("C123456789012345", payment("5").get("card").getAsString());
        assertEquals("АльфаБанк", payment("5").get("bank").getAsString());
        // An empty reference is accepted for this bank and stored as an empty string, not as the
        // bare C.
        report("", "Петрова", "Марина", "Ивановна");
        waitFor("the payment without one", () -> payment("6") != null);
        assertEquals("", payment("6").get("card").getAsString());
        assertEquals("АльфаБанк", payment("6").get("bank").getAsString());
    }

    @Test
    public void postLinkOfTheRequisitesOpensItsTopic() {
        openPayment("[1] Спортивная одежда", 0);
        tapRequisitesLink("сообщении организатора");
        waitForTopic("3");
    }

    @Test
    public void purchaseWithoutRequisitesIsNotPaidYet() {
        start();
        waitForText("marina ID: 1");
        tapTab(4);
        // This purchase has no requisites, so its swipe payment button only shows a toast instead
        // of opening the form.
        SwipeLayout row = around("[1] Витамины и ортопедия", SwipeLayout.class);
        row.open(false);
        row.findViewById(R.id.paymentForm).performClick();
        waitForToast("Ещё не время платить...");
    }

    @Test
    public void paymentTimeAndCommentAreSent() {
        openPayment("[2] Джинсы и брюки", 10);
        // The time picker's OK fills the field as HH:MM; whatever time it chose must reach the
        // server unchanged.
        activity.findViewById(R.id.time_edit).performClick();
        tapInWindow("OK");
        String time = ((EditText) activity.findViewById(R.id.time_edit)).getText().toString();
        assertTrue(time.matches("\\d\\d:\\d\\d"));
        ((EditText) activity.findViewById(R.id.comment_edit)).setText("Оплачено с карты мужа");
        report("4321", "Петрова", "Марина", "Ивановна");
        waitFor("the payment", () -> payment("5") != null);
        assertEquals(time, payment("5").get("time").getAsString());
        assertEquals("Оплачено с карты мужа", payment("5").get("comment").getAsString());
    }
}

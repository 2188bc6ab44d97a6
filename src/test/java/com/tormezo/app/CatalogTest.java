/*
 * Walks the catalogue tab from sections down to lots and checks what each screen lists, then
 * covers subscribing to a purchase, the basket's subscriptions view, and an organiser's purchases.
 * openWomensClothing, openPurchase and openLots each drive one step and wait for the screen it
 * leads to, so they are called in that order; openLots clears main.fragmentLots first so its wait
 * cannot see an older screen. Blackhole replaces the service URL with a local socket that holds
 * requests open until closed, letting a test leave a screen or cause a failure while a request is
 * pending. Expected data is read back from the fake server's JSON through server.data().
 */
package com.tormezo.app;

import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import org.junit.Test;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Jobs 12 (catalogue browsing), 13 (subscribing to a purchase), 22 (subscribed purchases), 30 (an organiser's purchases). */
public class CatalogTest extends ShopTest {

    /** The list of the catalogue tab's top screen. */
    private ListView catalogList() {
        // Looks up whatever fragment is in the catalogue container, so the same itemsList serves
        // sections, subsections, purchases and catalogues.
        return main.fragmentManager.findFragmentById(R.id.fragContainer_catalog).getView().findViewById(R.id.itemsList);
    }

    private ListView lotsList() {
        return main.fragmentLots.thisLotsFragmentViewHolder.lotsList;
    }

    private String firstLot() {
        return ((TextView) lotsList().getChildAt(0).findViewById(R.id.lotName_txt)).getText().toString();
    }

    /** Catalogue tab → "Товары для взрослых" → "Женская одежда": that section's purchases. */
    private void openWomensClothing() {
        // Starts the app only when no activity exists, so a test that already started and logged
        // out keeps that state.
        if (activity == null) start();
        tapTab(2);
        idle(200);
        // performItemClick with a null view selects by position: section 0, then subsection 1.
        catalogList().performItemClick(null, 0, 0);
        idle(200);
        catalogList().performItemClick(null, 1, 1);
        // Only purchase rows carry purch_info, so the wait cannot pass on the subsection list.
        waitFor("the purchases", () -> catalogList().getChildCount() > 0 && catalogList().getChildAt(0).findViewById(R.id.purch_info) != null);
    }

    /** A purchase row's tap, then its catalogues. */
    private void openPurchase(int row) {
        // The tap goes to the row's itemPurch_ll view rather than through the list's item click.
        catalogList().getChildAt(row).findViewById(R.id.itemPurch_ll).performClick();
        // The purchControls bar becoming visible marks the purchase's catalogue screen.
        waitFor("the catalogues", () -> main.fragmentCatalog.getView() != null && main.fragmentCatalog.getView().findViewById(R.id.purchControls).getVisibility() == View.VISIBLE);
    }

    private void openLots(Runnable tap) {
        // Cleared so that the wait below passes only on the lots screen this tap opens.
        main.fragmentLots = null;
        tap.run();
        waitFor("the lots", () -> main.fragmentLots != null && main.fragmentLots.getView() != null && lotsList().getChildCount() > 0);
    }

    /** Job 12: sections → subsections → purchases (status, fill bar) → catalogues → lots, price sort, paging. */
    @Test
    public void browseFromSectionsToLotsSortedAndPaged() {
        openWomensClothing();
        assertEquals(4, catalogList().getCount());
        View purchase = catalogList().getChildAt(0);
        assertEquals("Летние платья от производителя\nСТАТУС: Старт до 30.06", ((TextView) purchase.findViewById(R.id.purch_info)).getText().toString());
        assertEquals("olga", ((TextView) purchase.findViewById(R.id.orgName_txt)).getText().toString());
        // The first purchase is 82% filled, shown both as bar progress and as percent text.
        assertEquals(82, ((ProgressBar) purchase.findViewById(R.id.purch_progress)).getProgress());
        assertEquals("82 %", ((TextView) purchase.findViewById(R.id.proc_text)).getText().toString());
        assertEquals("Джинсы и брюки\nСТАТУС: Оплата до 25.03", ((TextView) catalogList().getChildAt(1).findViewById(R.id.purch_info)).getText().toString());

        openPurchase(0);
        assertEquals(3, catalogList().getCount());
        // Catalogue items are plain name strings.
        assertEquals("Платья", catalogList().getAdapter().getItem(0));

        openLots(() -> catalogList().performItemClick(null, 0, 0));
        assertTrue(screenText().contains("Закупка: Летние платья от производителя\nКаталог: Платья"));
        // Lots come 10 per page: row 9 brings 20, row 19 brings the last 3 for 23.
        assertEquals(10, lotsList().getCount());
        assertEquals("Платье «Ромашка»", firstLot());
        assertEquals("1023.50", ((TextView) lotsList().getChildAt(0).findViewById(R.id.lotSum_txt)).getText().toString());

        lotsList().setSelection(9);
        waitFor("the second page", () -> lotsList().getCount() == 20);
        lotsList().setSelection(19);
        waitFor("the last page", () -> lotsList().getCount() == 23);

        View sort = main.fragmentLots.getView().findViewById(R.id.costSort_btn);
        sort.performClick();
        // The first tap sorts by price from a fresh first page of 10 rows.
        waitFor("ascending", () -> lotsList().getCount() == 10 && firstLot().equals("Платье «Ромашка»"));
        sort.performClick();
        // The second tap reverses the order.
        waitFor("descending", () -> lotsList().getChildCount() > 0 && firstLot().equals("Платье «Василёк»"));
    }

    /** Job 12: the last row drawn again before its page arrives asks for that page once, and a failed page is asked for again. */
    @Test
    public void pagingAsksForEachPageOnce() throws IOException {
        openWomensClothing();
        openPurchase(0);
        openLots(() -> catalogList().performItemClick(null, 0, 0));
        adapter_lots_list adapter = main.fragmentLots.thisLotsFragmentViewHolder.adapterLotsList;
        // The real address is kept so it can be restored after the failing page.
        String address = main.globals_.serviceURL;
        try (Blackhole blackhole = new Blackhole()) {
            main.globals_.serviceURL = blackhole.url();
            // Binding row 9 sends the next-page request to the blackhole, where it waits until the
            // block closes and answers it with a body that is not JSON.
            adapter.getView(9, null, lotsList());
            waitFor("the page's request", () -> blackhole.taken.size() == 1);
        }
        waitForToast("Произошла непредвиденная ошибка. Проверьте соединение с интернетом.");
        // The address is restored only after the failure toast, so the retry below reaches the
        // server.
        main.globals_.serviceURL = address;

        int asked = server.requests("get lots of catalog");
        // After the failed page the same row must ask anew, and two binds in a row must ask once.
        adapter.getView(9, null, lotsList());
        adapter.getView(9, null, lotsList());
        waitFor("the second page", () -> lotsList().getCount() > 10);
        idle(300);
        assertEquals(asked + 1, server.requests("get lots of catalog"));
        // The 10 rows of the first page plus 10 of the second give 20, with the second page's
        // first lot at index 10, its name being element 1 of the row's list.
        assertEquals(20, lotsList().getCount());
        assertEquals("Платье «Лайм»", ((List<?>) adapter.getItem(10)).get(1));
    }

    /**
     * An address that takes the app's requests and answers none until it is closed, when each fails.
     * It lets a screen be left while its request is still on its way.
     */
    static class Blackhole implements AutoCloseable {
        private final ServerSocket socket;
        /**
         * Synchronized because the accepting thread adds sockets while the test thread reads the
         * list's size.
         */
        final List<Socket> taken = Collections.synchronizedList(new ArrayList<>());

        Blackhole() throws IOException {
            // Port 0 lets the system pick a free port; the socket listens on loopback only, with a
            // backlog of 50.
            socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            // Accepts until the server socket closes; accept then throws and the thread ends.
            Thread accepting = new Thread(() -> {
                try {
                    while (true) taken.add(socket.accept());
                } catch (IOException closed) {
                    // no more requests
                }
            });
            // A daemon thread cannot keep the JVM alive after the tests.
            accepting.setDaemon(true);
            accepting.start();
        }

        String url() {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/mobile/service";
        }

        /** Answers each request taken with a body that is no JSON, so that each fails. */
        @Override
        public void close() throws IOException {
            // Closed first, so no new connection is taken while the held ones are answered.
            socket.close();
            for (Socket s : taken) {
                InputStream in = s.getInputStream();
                StringBuilder head = new StringBuilder();
                // The head is read byte by byte up to the blank line that ends HTTP headers, or to
                // the end of the stream.
                int c;
                while (!head.toString().endsWith("\r\n\r\n") && (c = in.read()) >= 0) head.append((char) c);
                // Content-Length, matched in any case, gives how many body bytes to drain before
                // replying; without it none are read, and for a length of 42 the loop reads 42
                // more bytes.
                Matcher length = Pattern.compile("(?i)content-length: *(\\d+)").matcher(head);
                int left = length.find() ? Integer.parseInt(length.group(1)) : 0;
                while (left > 0 && in.read() >= 0) left--;
                // A 200 response with a one-byte body and Connection: close, so the app gets a
                // complete answer it cannot parse.
                s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 1\r\nConnection: close\r\n\r\nx".getBytes(StandardCharsets.US_ASCII));
                s.close();
            }
        }
    }

    /** Job 12: leaving a screen before its request fails closes the loading dialog and does not crash. */
    @Test
    public void leavingBeforeARequestFails() throws IOException {
        openWomensClothing();
        openPurchase(0);
        openLots(() -> catalogList().performItemClick(null, 0, 0));
        // Kept so its context can still be checked after back navigation detaches it.
        fragment_lots lots = main.fragmentLots;
        try (Blackhole blackhole = new Blackhole()) {
            main.globals_.serviceURL = blackhole.url();
            // The sort tap starts a request that the blackhole holds; going back then detaches the
            // fragment, shown by its null context, while the request is still pending.
            lots.getView().findViewById(R.id.costSort_btn).performClick();
            activity.onBackPressed();
            waitFor("the lots left", () -> lots.getContext() == null && blackhole.taken.size() == 1);
        }
        // When the block's close fails the held request, the loading dialog must close although
        // its screen is gone.
        waitFor("the dialog closed", () -> !dialogShowing());

        activity.onBackPressed();
        waitFor("the purchases", () -> catalogList().getChildCount() > 0 && catalogList().getChildAt(0).findViewById(R.id.purch_info) != null);
        Fragment purchases = main.fragmentManager.findFragmentById(R.id.fragContainer_catalog);
        try (Blackhole blackhole = new Blackhole()) {
            main.globals_.serviceURL = blackhole.url();
            // The same check on the purchases screen, with the strip's second tab starting the
            // held request.
            fragment_catalog.tabHost_switcher.getTabWidget().getChildAt(1).performClick();
            activity.onBackPressed();
            waitFor("the purchases left", () -> purchases.getContext() == null && blackhole.taken.size() == 1);
        }
        waitFor("the dialog closed", () -> !dialogShowing());
    }

    /** Job 12: a purchase's popular lots and its description in fragment_msg. */
    @Test
    public void popularLotsAndPurchaseDescription() {
        openWomensClothing();
        openPurchase(0);
        // The popular button opens a lots list paged by 10 like a catalogue's.
        openLots(() -> main.fragmentCatalog.getView().findViewById(R.id.popular_btn).performClick());
        assertEquals(10, lotsList().getCount());
        assertEquals("Платье «Ромашка»", firstLot());
        lotsList().setSelection(9);
        waitFor("more popular lots", () -> lotsList().getCount() == 20);

        activity.onBackPressed();
        // Cleared so that the wait sees only the description screen this tap opens.
        main.fragmentMsg = null;
        main.fragmentCatalog.getView().findViewById(R.id.purchInfo_btn).performClick();
        waitFor("the description", () -> main.fragmentMsg != null && main.fragmentMsg.getView() != null);
        assertEquals("Описание закупки", ((TextView) main.fragmentMsg.getView().findViewById(R.id.msgTitle_txt)).getText().toString());
        assertEquals("Орг. сбор 15%, доставка до ЦР включена.", ((TextView) main.fragmentMsg.getView().findViewById(R.id.msgText_txt)).getText().toString().trim());
    }

    /** Job 12: the new / sale / hit strip above a section's purchases (getNewLotsForMain). */
    @Test
    public void newSaleHitStrip() {
        openWomensClothing();
        View strip = fragment_catalog.tabHost_switcher.getTabWidget().getChildAt(0);
        // "Новинки" is already current: a tap on it comes as a touch, not as a tab change.
        openLots(() -> {
            // A down and up touch pair at 0,0 reaches the strip tab although it is already
            // current.
            strip.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
            strip.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        });
        assertEquals(10, lotsList().getCount());
        assertEquals("Блузка с бантом", firstLot());

        activity.onBackPressed();
        openLots(() -> fragment_catalog.tabHost_switcher.getTabWidget().getChildAt(2).performClick());
        // The third strip tab opens the lots screen with list type 5.
        assertEquals(5, main.fragmentLots.listType);
        assertEquals("Рубашка оверсайз", firstLot());
    }

    private TextView subscribeLabel() {
        return main.fragmentCatalog.getView().findViewById(R.id.subscribeBtn_txt);
    }

    private JsonArray subscriptions() {
        // The subscriptions array of the first user in the fake server's data.
        return server.data().getAsJsonArray("users").get(0).getAsJsonObject().getAsJsonArray("subscriptions");
    }

    /** Job 13: on a purchase's catalogue screen the label flips and the server records the subscription, and its end. */
    @Test
    public void subscribeAndUnsubscribe() {
        openWomensClothing();
        openPurchase(1);
        // Purchase row 1 starts unsubscribed; after the tap its id "2" must be in the server list.
        assertEquals("ПОДПИСАТЬСЯ НА ЗАКУПКУ", subscribeLabel().getText().toString());
        main.fragmentCatalog.getView().findViewById(R.id.subscribe_btn).performClick();
        waitFor("the label", () -> subscribeLabel().getText().toString().equals("ОТПИСАТЬСЯ ОТ ЗАКУПКИ"));
        assertTrue(subscriptions().contains(new JsonPrimitive("2")));
        // a second tap sends what the label now shows
        main.fragmentCatalog.getView().findViewById(R.id.subscribe_btn).performClick();
        waitFor("the label", () -> subscribeLabel().getText().toString().equals("ПОДПИСАТЬСЯ НА ЗАКУПКУ"));
        assertFalse(subscriptions().contains(new JsonPrimitive("2")));
        main.fragmentCatalog.getView().findViewById(R.id.subscribe_btn).performClick();
        waitFor("the label", () -> subscribeLabel().getText().toString().equals("ОТПИСАТЬСЯ ОТ ЗАКУПКИ"));

        // Reopened while subscribed, the screen must show the unsubscribe label again, and one tap
        // ends the subscription.
        activity.onBackPressed();
        openPurchase(1);
        waitFor("the label", () -> subscribeLabel().getText().toString().equals("ОТПИСАТЬСЯ ОТ ЗАКУПКИ"));
        main.fragmentCatalog.getView().findViewById(R.id.subscribe_btn).performClick();
        waitFor("the label", () -> subscribeLabel().getText().toString().equals("ПОДПИСАТЬСЯ НА ЗАКУПКУ"));
        assertFalse(subscriptions().contains(new JsonPrimitive("2")));
    }

    /** Job 13's error path: logged out, the server answers request_BAD and the label stays. */
    @Test
    public void subscribingLoggedOutIsRefused() {
        start();
        // Logged out before browsing, so the subscribe request is refused.
        logOut();
        openWomensClothing();
        openPurchase(1);
        main.fragmentCatalog.getView().findViewById(R.id.subscribe_btn).performClick();
        waitFor("the toast", () -> "Ошибка. Попробуйте ещё.".equals(toast()));
        // The refusal leaves the label unchanged.
        assertEquals("ПОДПИСАТЬСЯ НА ЗАКУПКУ", subscribeLabel().getText().toString());
    }

    /** Job 22: basket tab, "Подписки": the purchases subscribed to, the one of job 13 among them. */
    @Test
    public void subscribedPurchases() {
        openWomensClothing();
        openPurchase(1);
        main.fragmentCatalog.getView().findViewById(R.id.subscribe_btn).performClick();
        waitFor("the label", () -> subscribeLabel().getText().toString().equals("ОТПИСАТЬСЯ ОТ ЗАКУПКИ"));

        tapTab(4);
        waitFor("the basket", () -> main.fragmentBasketPurchases.getView() != null);
        main.fragmentBasketPurchases.getView().findViewById(R.id.showSubscribes_btn).performClick();
        // The subscriptions open in the catalogue tab, index 2, as purchase rows whose element 1
        // is the name, in this order.
        waitFor("the subscriptions", () -> main.fragmentCatalog.getView() != null && catalogList().getCount() > 0);
        assertEquals(2, main.tabBar.getCurrentTab());
        List<String> names = new ArrayList<>();
        for (int i = 0; i < catalogList().getCount(); i++) names.add(((List<?>) catalogList().getAdapter().getItem(i)).get(1).toString());
        assertEquals(Arrays.asList("Летние платья от производителя", "Пуховики и куртки", "Чай, кофе, сладости", "Джинсы и брюки"), names);
    }

    /** Job 30: fragment_catalog.initOrgPurchases(org_id), shown in the catalogue tab, lists that organiser's purchases. */
    @Test
    public void organiserPurchases() {
        start();
        tapTab(2);
        idle(200);
        // Created by hand and set up for organiser 4 before being added, then put on the back
        // stack under catSections.
        main.fragmentCatalog = new fragment_catalog();
        main.fragmentCatalog.initOrgPurchases("4");
        main.fragmentManager.beginTransaction().add(R.id.fragContainer_catalog, main.fragmentCatalog).addToBackStack("catSections").commit();
        waitFor("the purchases", () -> main.fragmentCatalog.getView() != null && catalogList().getCount() > 0);
        // The expected count is every purchase whose org is "4" in the fake server's data, so the
        // list must neither drop nor add any.
        int svetlanas = 0;
        for (JsonElement p : server.data().getAsJsonArray("purchases")) {
            if (p.getAsJsonObject().get("org").getAsString().equals("4")) svetlanas++;
        }
        assertEquals(svetlanas, catalogList().getCount());
        // The first row names that organiser and starts with the purchase Джинсы и брюки.
        assertEquals("svetlana", ((TextView) catalogList().getChildAt(0).findViewById(R.id.orgName_txt)).getText().toString());
        assertTrue(((TextView) catalogList().getChildAt(0).findViewById(R.id.purch_info)).getText().toString().startsWith("Джинсы и брюки\n"));
    }
}

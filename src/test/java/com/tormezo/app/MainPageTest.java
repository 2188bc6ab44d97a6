package com.tormezo.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daimajia.slider.library.SliderLayout;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main tab: banner slider and GIF banners, new/sale/hit lots, update check. */
public class MainPageTest extends ShopTest {

    /** Job 2: banner slider and GIF banners. */
    @Test
    public void slidesComeFromTheDataAndOpenTheirCatalogueOrTopic() {
        start();
        SliderLayout slider = main.fragmentMain.sliderShow;
        waitFor("the slides", () -> main.globals_.sliderUrls.size() == 4);
        // The four enabled banners of the data, in order; the disabled fifth is left out.
        String[] images = {"blue", "orange", "green", "purple"};
        for (int i = 0; i < images.length; i++) {
            slider.setCurrentPosition(i, false);
            assertEquals(server.base() + "/img/" + images[i] + "_big.png", slider.getCurrentSlider().getUrl());
        }

        fragment_lots section = main.fragmentLots;
        tapSlide(0);
        waitFor("the section's lots", () -> main.fragmentLots != section && main.fragmentLots.isAdded());
        assertEquals("Женская одежда", textIn(main.fragmentLots.getView(), R.id.dirLots_label));
        assertTrue(textIn(main.fragmentLots.getView(), R.id.lotsList).contains("Блузка с бантом"));

        activity.onBackPressed();
        fragment_topic topic = main.fragmentTopic;
        tapSlide(1);
        waitFor("the topic", () -> main.fragmentTopic != topic && main.fragmentTopic.isAdded());
        assertEquals(server.base() + "/forum/topic2.html", shadowOf(main.fragmentTopic.topicWV).getLastLoadedUrl());

        // The GIF banners can't decode under the host: their links are read, and the banners stay hidden.
        assertEquals(server.base() + "/forum/topic26.html", main.fragmentMain.gifBanner2_source);
        assertEquals(server.base() + "/forum/topic19.html", main.fragmentMain.gifBanner1_source);
        assertEquals(View.GONE, main.fragmentMain.getView().findViewById(R.id.gifBanner2).getVisibility());
        assertEquals(View.GONE, main.fragmentMainLots.getView().findViewById(R.id.gifBanner1).getVisibility());
    }

    /** Slide links of the forum's other forms: "-tID.html" and a post anchor "#pID" (the server names its topic). */
    @Test
    public void slideLinksByTopicTailOrPostOpenTheirTopics() {
        start();
        waitFor("the slides", () -> main.globals_.sliderUrls.size() == 4);
        fragment_topic before = main.fragmentTopic;
        tapSlide(2);
        waitFor("topic 5", () -> main.fragmentTopic != before && main.fragmentTopic.isAdded());
        assertEquals("5", main.fragmentTopic.topic_id);

        activity.onBackPressed();
        fragment_topic topic5 = main.fragmentTopic;
        tapSlide(3);
        waitFor("the topic of post 12", () -> main.fragmentTopic != topic5 && main.fragmentTopic.isAdded());
        assertEquals("3", main.fragmentTopic.topic_id);
    }

    /** Links of no topic form: a short one, one with "-t" but no ".htm", a topic path with no ".htm": a tap opens nothing. */
    @Test
    public void slideLinksOfNoTopicFormOpenNothing() {
        String[] links = {"/faq", "{base}/forum/spring-tops", "{base}/forum/topic2"};
        for (int i = 0; i < links.length; i++) {
            server.data().getAsJsonArray("slider").get(i + 1).getAsJsonObject().addProperty("sourceUrl", links[i]);
        }
        start();
        waitFor("the slides", () -> main.globals_.sliderUrls.size() == 4);
        fragment_topic before = main.fragmentTopic;
        for (int i = 1; i <= links.length; i++) tapSlide(i);
        idle(300);
        assertEquals(before, main.fragmentTopic);
    }

    /** Job 3: new / sale / hit lots on the main tab. */
    @Test
    public void lotRowsFollowTheInnerTabsPageOnScrollAndOpenLotsAndSections() {
        start();
        waitFor("24 rows of new lots", () -> rowType(24).equals("1"));
        assertRowOfType(3, "1");
        tapInnerTab(1);
        waitFor("24 rows of sale lots", () -> rowType(24).equals("3"));
        assertRowOfType(3, "3");
        tapInnerTab(2);
        waitFor("24 rows of hits", () -> rowType(24).equals("2"));
        assertRowOfType(3, "2");

        // Section 23 has 11 hits: 10 at first, the 11th when the row is scrolled to its end, and then no more.
        RecyclerView row = row(3);
        assertEquals(10, row.getAdapter().getItemCount());
        row.scrollToPosition(9);
        waitFor("the 11th hit", () -> row.getAdapter().getItemCount() == 11);
        row.scrollToPosition(10);
        idle(300);
        assertEquals(11, row.getAdapter().getItemCount());

        JsonObject lot = lotNamed(((TextView) row(1).getChildAt(0).findViewById(R.id.lotName)).getText().toString());
        fragment_lot_details details = main.fragmentLotDetails;
        row(1).getChildAt(0).findViewById(R.id.item_LL).performClick();
        waitFor("the lot's details", () -> main.fragmentLotDetails != details && main.fragmentLotDetails.isAdded());
        assertEquals(lot.get("cost").getAsString() + " руб.", textIn(main.fragmentLotDetails.getView(), R.id.costLabel));
        assertEquals(lot.get("desc").getAsString(), textIn(main.fragmentLotDetails.getView(), R.id.lotInfo_txt));

        activity.onBackPressed();
        fragment_lots section = main.fragmentLots;
        main.fragmentMainLots.getView().findViewById(R.id.horizont2_ll).performClick();
        waitFor("the section's lots", () -> main.fragmentLots != section && main.fragmentLots.isAdded());
        assertEquals("Хиты: Женская одежда", textIn(main.fragmentLots.getView(), R.id.dirLots_label));
        assertTrue(textIn(main.fragmentLots.getView(), R.id.lotsList).contains("Рубашка оверсайз"));
    }

    /** A section with no lots to show hides its card, and the rows after it are still filled. */
    @Test
    public void emptySectionHidesItsCard() {
        for (JsonElement purchase : server.data().getAsJsonArray("purchases")) {
            if (purchase.getAsJsonObject().get("section").getAsString().equals("14")) purchase.getAsJsonObject().addProperty("status", 6);
        }
        start();
        waitFor("24 rows", () -> rowType(24).equals("1"));
        assertEquals(View.GONE, main.fragmentMainLots.getView().findViewById(R.id.card_1).getVisibility());
        assertEquals(View.VISIBLE, main.fragmentMainLots.getView().findViewById(R.id.card_2).getVisibility());
    }

    /** A section request that fails says so. */
    @Test
    public void failedSectionRequestSaysSo() {
        start();
        waitFor("24 rows", () -> rowType(24).equals("1"));
        server.stop();
        tapInnerTab(1);
        waitForToast("Произошла непредвиденная ошибка. Проверьте соединение с интернетом.");
    }

    /** One tap on the left menu button (down, a move, up) calls the menu once. */
    @Test
    public void leftMenuTapCallsTheMenuOnce() {
        start();
        int[] calls = {0};
        main.fragmentMain.callback = what -> calls[0]++;
        View button = main.fragmentMain.getView().findViewById(R.id.leftMenu_btn);
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            button.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
        }
        assertEquals(1, calls[0]);
    }

    /** Job 4: update check. */
    @Test
    public void updateButtonOpensTheStore() {
        start();
        tap("Есть обновление (жми)");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("Установленная версия: 1.0.\nАктуальная версия: 1.1."));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.tormezo.app", store.getDataString());
    }

    @Test
    public void updateButtonStaysHiddenWhenTheVersionsMatch() {
        server.data().getAsJsonObject("app").addProperty("ver", "1.0");
        start();
        View button = main.fragmentMain.getView().findViewById(R.id.updateAppBtn);
        waitFor("the version reply", () -> main.fragmentMain.latestVer.equals("1.0"));
        assertEquals(View.GONE, button.getVisibility());
    }

    /** Taps the slide at this position as shown: the slider's page that lies in view. */
    private void tapSlide(int position) {
        SliderLayout slider = main.fragmentMain.sliderShow;
        slider.setCurrentPosition(position, false);
        idle(50);
        ViewGroup pager = (ViewGroup) slider.findViewById(R.id.daimajia_slider_viewpager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                pager.getChildAt(i).performClick();
                idle(50);
                return;
            }
        }
        throw new AssertionError("no slide in view at " + position);
    }

    private void tapInnerTab(int index) {
        fragment_main.tabBar.getTabWidget().getChildTabViewAt(index).performClick();
        idle(50);
    }

    /** Row n (1 to 24) of the lots tab shown now. */
    private RecyclerView row(int n) {
        View view = main.fragmentMainLots.getView();
        return view == null ? new RecyclerView(activity)
                : (RecyclerView) view.findViewById(activity.getResources().getIdentifier("recyclerView_" + n, "id", activity.getPackageName()));
    }

    /** The type of lots in row n: "1" new, "3" sale, "2" hit; "" while the row is empty. */
    private String rowType(int n) {
        RecyclerViewAdapter_mainLots adapter = (RecyclerViewAdapter_mainLots) row(n).getAdapter();
        return adapter == null ? "" : adapter.type;
    }

    /** Every lot shown in the row is one of the server's lots of that type. */
    private void assertRowOfType(int n, String type) {
        RecyclerView row = row(n);
        assertTrue(row.getChildCount() > 1);
        for (int i = 0; i < row.getChildCount(); i++) {
            String name = ((TextView) row.getChildAt(i).findViewById(R.id.lotName)).getText().toString();
            assertTrue(name + " is of type " + type, lotNamed(name).get("types").getAsString().contains(type));
        }
    }

    /** The text of the view with this id inside root, or the texts of the views within it, one a line. */
    private static String textIn(View root, int id) {
        return texts(root.findViewById(id)).trim();
    }

    private static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder texts = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) texts.append(texts(((ViewGroup) view).getChildAt(i)));
        return texts.toString();
    }

    private JsonObject lotNamed(String name) {
        for (JsonElement lot : server.data().getAsJsonArray("lots")) {
            if (lot.getAsJsonObject().get("name").getAsString().equals(name)) return lot.getAsJsonObject();
        }
        throw new AssertionError("no lot " + name);
    }
}

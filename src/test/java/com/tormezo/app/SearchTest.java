/*
 * Tests the product search reached from the main tab, and the catalogue search results fragment.
 * The search tests open the screen with real touch events on the search button, submit queries
 * through the editor action, and then work through main's fragment fields: the category tree, then
 * the lots list, the purchases list and a lot's details. Before a tap that should open a fragment,
 * the matching field on `main` is set to null, so the wait passes only once a new fragment has
 * been stored and shows its views. The catalogue tests build the results fragment directly with
 * init and add it to main's container, or to a bare FragmentActivity for the recreation test.
 */
package com.tormezo.app;

import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Jobs 14 (search) and 29 (catalogue search results). */
public class SearchTest extends ShopTest {

    private ExpandableListView tree() {
        return main.fragmentNewSearchCat.sections_list_exp;
    }

    private ListView lotsList() {
        return main.fragmentLots.thisLotsFragmentViewHolder.lotsList;
    }

    /**
     * getChildAt counts the rows now laid out, so row 0 is the first row shown, which is not
     * always adapter position 0.
     */
    private String lot(int row) {
        return ((TextView) lotsList().getChildAt(row).findViewById(R.id.lotName_txt)).getText().toString();
    }

    private void openLots(Runnable tap) {
        // Without clearing the field first, a lots fragment left from an earlier step would
        // satisfy the wait at once.
        main.fragmentLots = null;
        tap.run();
        // The checks go in this order so that getView and lotsList are reached only once the
        // fragment exists.
        waitFor("the lots", () -> main.fragmentLots != null && main.fragmentLots.getView() != null && lotsList().getChildCount() > 0);
    }

    /** A finger's tap on the main tab's search button: down, a move and up, dispatched from the window's root. */
    private void tapSearchButton() {
        View button = main.fragmentMain.getView().findViewById(R.id.search_btn);
        int[] at = new int[2];
        button.getLocationInWindow(at);
        // The centre of the button in window coordinates. For example, a button at (100, 200) that
        // is 80 by 40 is touched at (140, 220).
        float x = at[0] + button.getWidth() / 2f, y = at[1] + button.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            // Each event is sent from the window's root, so it goes down the view tree to the
            // button's touch listener as a real touch would. All three events share one timestamp.
            activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        }
    }

    /** The main tab's search button, tapped (its touch listener opens the search screen). */
    private void openSearch() {
        start();
        tapSearchButton();
        waitFor("the search screen", () -> main.fragmentNewSearchCat.getView() != null);
    }

    /** One tap on the search button opens one search screen, left with one Back. */
    @Test
    public void oneTapOpensOneSearchScreen() {
        start();
        // The count before the tap. A tap must add exactly one back-stack entry, so a double open
        // fails the first assert.
        int before = main.fragmentManager.getBackStackEntryCount();
        tapSearchButton();
        idle(200);
        assertEquals(before + 1, main.fragmentManager.getBackStackEntryCount());
        activity.onBackPressed();
        idle(200);
        assertEquals(before, main.fragmentManager.getBackStackEntryCount());
    }

    private void search(String query) {
        EditText field = main.fragmentNewSearchCat.getView().findViewById(R.id.inputValue_edit);
        field.setText(query);
        // Setting the text does not submit it. The search action does, as the keyboard's search
        // key would.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /** Job 14: category tree with counts, a category's lots with price range and sort, purchases with matches, search inside one. */
    @Test
    public void searchLotsAndPurchases() {
        openSearch();
        search("джинс");
        waitFor("the category tree", () -> tree().getVisibility() == View.VISIBLE && tree().getChildCount() > 0);
        assertEquals("Товары для взрослых [3]", ((TextView) tree().getChildAt(0).findViewById(R.id.section_name)).getText().toString());
        assertTrue(screenText().contains("Разное [0]"));

        // Expanding group 0 puts its category rows right under it, so child view 1 is its first
        // category.
        tree().performItemClick(tree().getChildAt(0), 0, 0);
        waitForText("[3] Женская одежда");
        openLots(() -> tree().getChildAt(1).findViewById(R.id.mainLL_child).performClick());
        assertEquals(3, lotsList().getCount());

        View fragment = main.fragmentLots.getView();
        ((EditText) fragment.findViewById(R.id.costStart)).setText("1500");
        EditText to = fragment.findViewById(R.id.costEnd);
        to.setText("1900");
        to.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor("the price range", () -> lotsList().getCount() == 2);
        // The first tap is expected to sort by ascending price and the second by descending price.
        fragment.findViewById(R.id.costSort_btn).performClick();
        waitFor("ascending", () -> lot(0).equals("Джинсы скинни"));
        fragment.findViewById(R.id.costSort_btn).performClick();
        waitFor("descending", () -> lot(0).equals("Джинсы прямые") && lot(1).equals("Джинсы скинни"));

        // Cleared for the same reason as in openLots, so the wait sees the purchases fragment
        // opened by this tap.
        main.fragmentCatalog = null;
        fragment.findViewById(R.id.openPurchases_btn).performClick();
        waitFor("the purchases", () -> main.fragmentCatalog != null && main.fragmentCatalog.getView() != null
                && ((ListView) main.fragmentCatalog.getView().findViewById(R.id.itemsList)).getChildCount() == 2);
        // Opening purchases is expected to switch the tab bar to tab 2.
        assertEquals(2, main.tabBar.getCurrentTab());
        ListView purchases = main.fragmentCatalog.getView().findViewById(R.id.itemsList);
        assertTrue(((TextView) purchases.getChildAt(0).findViewById(R.id.purch_info)).getText().toString().startsWith("Летние платья от производителя\n"));
        openLots(() -> purchases.getChildAt(1).findViewById(R.id.itemPurch_ll).performClick());
        assertEquals(6, main.fragmentLots.listType);
        assertEquals(2, lotsList().getCount());
        assertEquals("Джинсы прямые", lot(0));

        // Cleared so that the wait below passes only for the details opened from this row.
        main.fragmentLotDetails = null;
        lotsList().getChildAt(0).findViewById(R.id.item_LL).performClick();
        waitFor("the lot", () -> main.fragmentLotDetails != null && main.fragmentLotDetails.getView() != null);
        assertEquals("1890 руб.", ((TextView) main.fragmentLotDetails.getView().findViewById(R.id.costLabel)).getText().toString());
    }

    /** Job 14: a group's "Показать всё" row opens that group's lots, though another category has the same count. */
    @Test
    public void showAllOpensItsOwnGroup() {
        openSearch();
        search("лис");
        waitFor("the category tree", () -> tree().getVisibility() == View.VISIBLE && tree().getChildCount() > 0);
        // Two groups with the same count of 1 appear side by side, so picking a group by its count
        // alone would open the wrong one.
        assertTrue(screenText().contains("Товары для дома [1]\nПродукты питания [1]"));
        // Expands the group at position 2. Its rows then follow it, so view 3 is expected to be
        // its "show all" row.
        tree().performItemClick(tree().getChildAt(2), 2, 2);
        waitForText("[1] Показать всё");
        openLots(() -> tree().getChildAt(3).findViewById(R.id.mainLL_child).performClick());
        assertEquals(1, lotsList().getCount());
        assertEquals("Плед флисовый", lot(0));
    }

    /** Job 14's rules: fewer than 3 characters are not searched; no match says so; every third search goes on without the ad. */
    @Test
    public void shortQueriesNoResultsAndTheThirdSearch() {
        openSearch();
        TextView note = main.fragmentNewSearchCat.getView().findViewById(R.id.noResults_search);
        // A two-letter query stays below the three-character minimum, so no search runs and the ad
        // counter stays at 0.
        search("дж");
        idle(500);
        assertTrue(note.getText().toString().startsWith("Для начала поиска введите запрос."));
        assertEquals(0, main.globals_.adsDelayCounter);

        search("зонтик");
        waitFor("no results", () -> note.getText().toString().equals("К сожалению, поиск не дал результатов."));
        // The too-short query was not counted. The no-result query counts 1 and this query counts
        // 2, as the wait below expects.
        search("платье");
        waitFor("the second search", () -> main.globals_.adsDelayCounter == 2 && tree().getVisibility() == View.VISIBLE);
        search("джинс");
        // The third counted search brings the counter back to 0, and the results are still shown.
        waitFor("the third search", () -> main.globals_.adsDelayCounter == 0 && screenText().contains("Товары для взрослых [3]"));
    }

    /** Job 29: fragment_searchCatalogs.init(results, query), shown in the main tab: "[count] name" rows; a row opens that category's lots. */
    @Test
    public void catalogueSearchResults() {
        start();
        // Counts and ids arrive as strings, in the field names that init reads.
        JsonArray results = JsonParser.parseString("[{\"cat_id\":\"23\",\"cat_label\":\"Женская одежда\",\"lots_count_\":\"23\"},"
                + "{\"cat_id\":\"28\",\"cat_label\":\"Всё для свадьбы\",\"lots_count_\":\"1\"}]").getAsJsonArray();
        main.fragmentSearchCatalogs = new fragment_searchCatalogs();
        main.fragmentSearchCatalogs.init(results, "платье");
        // Added on main's back stack in the main container, the way the app shows it in the main
        // tab.
        main.fragmentManager.beginTransaction().add(R.id.fragContainer_main, main.fragmentSearchCatalogs).addToBackStack("main").commit();
        waitForText("[1] Всё для свадьбы");
        assertTrue(screenText().contains("Результаты поиска:\n[23] Женская одежда\n[1] Всё для свадьбы"));

        ListView list = main.fragmentSearchCatalogs.catalogsList;
        // Row 1 is the second category, with a lot count of 1, so exactly one lot is expected.
        openLots(() -> list.performItemClick(list.getChildAt(1), 1, 1));
        assertEquals(1, lotsList().getCount());
        assertEquals("Платье свадебное «Аврора»", lot(0));
    }

    /** Job 29's failure: the lots request fails, the wait dialog closes and the message says so. */
    @Test
    public void catalogueSearchResultsRequestFails() {
        start();
        main.fragmentSearchCatalogs = new fragment_searchCatalogs();
        main.fragmentSearchCatalogs.init(JsonParser.parseString("[{\"cat_id\":\"28\",\"cat_label\":\"Всё для свадьбы\",\"lots_count_\":\"1\"}]").getAsJsonArray(), "платье");
        main.fragmentManager.beginTransaction().add(R.id.fragContainer_main, main.fragmentSearchCatalogs).addToBackStack("main").commit();
        waitForText("[1] Всё для свадьбы");
        // The server is stopped after the rows are shown, so only the lots request for the tapped
        // row fails.
        server.stop();
        ListView list = main.fragmentSearchCatalogs.catalogsList;
        list.performItemClick(list.getChildAt(0), 0, 0);
        waitForToast("Произошла непредвиденная ошибка. Проверьте соединение с интернетом.");
        // The wait dialog must be closed after the failure, not left open over the screen.
        assertFalse(dialogShowing());
    }

    /** Job 29: the results screen rebuilt by the system (a rotation) still shows its rows. */
    @Test
    public void catalogueSearchResultsSurviveRecreation() {
        // A bare host, so only the fragment's own saving and restoring is tested, not main's.
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        fragment_searchCatalogs results = new fragment_searchCatalogs();
        results.init(JsonParser.parseString("[{\"cat_id\":\"28\",\"cat_label\":\"Всё для свадьбы\",\"lots_count_\":\"1\"}]").getAsJsonArray(), "платье");
        // commitNow attaches the fragment right away, so it is in place before recreate.
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, results).commitNow();
        // The manager rebuilds the fragment as a new instance, and init is never called on it, so
        // its rows must come from what the fragment saved.
        host.recreate();
        fragment_searchCatalogs rebuilt = (fragment_searchCatalogs) host.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
        // The adapter holds the formatted row text, which is why the item equals the "[count]
        // name" string.
        assertEquals("[1] Всё для свадьбы", rebuilt.catalogsList.getAdapter().getItem(0));
    }
}

/*
 * Builds one level of a catalog browser: a fixed list of sections, fixed subsection lists, or
 * lists loaded from the server (purchases, a purchase's catalogs, new, sale and hit lots by tab).
 * A caller creates a fresh instance and calls one init method before showing it, because that sets
 * formType and the ids that onCreateView reads to choose a branch. Each deeper level opens as a
 * new fragment stored in a field of main, added on top of fragContainer_catalog with a back-stack
 * entry, so Back returns to the level below. Server branches post a JSON command to
 * main.globals_.serviceURL through Ion, show a progress dialog, and fill the ListView from the
 * reply or show a toast when the request fails. The parse helpers turn reply arrays into plain
 * string lists for the adapters.
 */
package com.tormezo.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;

import java.util.ArrayList;

public class fragment_catalog extends Fragment{
    /**
     * Read once, in onCreateView, to pick which branch builds the screen. Besides the values
     * listed below, 8 shows search results for productCat_id and queryText and 9 shows the user's
     * subscribed purchases. None of these fields is saved into fragment arguments, so an instance
     * rebuilt through the empty constructor starts again at 0.
     */
    int formType = 0;
    //1 - init sections
    //2 - init subsections
    //3 - init purchases
    //4 - init purch catalogs
    //5 - show purchase
    //6 - show lots of catalog from basket. Need targetCatalog_id
    //7 - init orgPurchases

    int selectedSection = 0;
    //0 - adults
    //1 - children
    //2 - home
    //3 - food
    //4 - misc.

    String productCat_id = "";
    /**
     * Read by formType 4 and 5, and also by the popular and info button clicks and by
     * changeSubscribeStatus. Those read the field at click time, not when the view was built.
     */
    String purchase_id = "";
    String org_id = "";
    String purchaseName = "";
    String targetCatalog_id = "";
    /**
     * Sent as lot_name only in formType 8, and passed on to the adapter there together with
     * productCat_id.
     */
    String queryText = "";

    /**
     * Static, so it holds the TabHost of the most recent formType 3 view across all instances. The
     * tab listeners and setupTab reach the tabs through this field, not through a local variable.
     */
    public static TabHost tabHost_switcher;

    /**
     * A fragment needs a public no-argument constructor so the system can recreate it. All setup
     * therefore goes through the init methods instead of constructor arguments.
     */
    public fragment_catalog(){}
    /**
     * Selects the fixed five-item section list. It needs no ids because the click handler maps
     * each position itself.
     */
    public void initSections(){
        formType = 1;
    }
    /**
     * Example: initSubsections(1) sets formType 2 and selectedSection 1, so onCreateView builds
     * the children's subsection list with ids 43, 4, 34, 5, 7 and 6.
     */
    public void initSubsections(int selectedSection){
        formType = 2;
        this.selectedSection = selectedSection;
    }
    /**
     * The id is sent as productcat_id in formType 3. It is also passed to the new, sale and hit
     * tabs as their sectionID.
     */
    public void initPurchases(String productCat_id){
        formType = 3;
        this.productCat_id = productCat_id;
    }
    /**
     * The name is not shown here. It is only passed on to fragment_lots when a catalog of this
     * purchase is opened.
     */
    public void initPurchCatalogs(String purchase_id, String purchaseName){
        formType = 4;
        this.purchase_id = purchase_id;
        this.purchaseName = purchaseName;
    }
    /**
     * Uses the same purchase_id field as formType 4, but formType 5 sends it under the key
     * purch_id.
     */
    public void initPurchaseFromBasket(String purchase_id){
        formType = 5;
        this.purchase_id = purchase_id;
    }
    public void initLotsOfCatalogFromBasket(String targetCatalog_id){
        formType = 6;
        this.targetCatalog_id = targetCatalog_id;
    }
    /**
     * Loads the purchases of one org_id through the get_list_of_orgPurchases command.
     */
    public void initOrgPurchases(String org_id){
        formType = 7;
        this.org_id = org_id;
    }
    /**
     * Both values go into the request body and also into the five-argument adapter_cat_purchases
     * constructor.
     */
    public void initPurchasesFromSearch(String productCat_id, String queryText){
        formType = 8;
        this.productCat_id = productCat_id;
        this.queryText = queryText;
    }
    /**
     * Needs no id of its own. The request takes main.globals_.user_id when the view is created.
     */
    public void initPurchasesFromSubscribes(){
        formType = 9;
    }

    /**
     * Returns at once with the inflated layout. For server branches the list stays empty until the
     * Ion callback sets an adapter on the main thread later. Only the branch matching formType
     * runs, and each one wires its own click handlers.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The list, tab host, subscribe button and purchase controls all live in this one layout.
        // Each branch makes visible only the parts it uses.
        View v = inflater.inflate(R.layout.fragment_catalog, null);
        final ListView list = (ListView)v.findViewById(R.id.itemsList);

        // One dialog serves the branch's first request and, in formType 4, every later request
        // started from its clicks. Reusing it means at most one of these dialogs is on screen for
        // this view.
        final ProgressDialog progressDialog;
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage("Загружаю. Подождите...");
        // Cancelable only hides the dialog. No cancel listener stops the Ion request, so its
        // callback still runs and may open a new screen after the user dismissed the wait.
        progressDialog.setCancelable(true);

        // Fixed top level, with no network use. The order of the names decides which position each
        // click handler case gets.
        if(formType==1){
            //MAIN SECTIONS
            final ArrayList<String> sectionsNamesArray = new ArrayList<String>();
            sectionsNamesArray.add("Товары для взрослых");
            sectionsNamesArray.add("Товары для детей");
            sectionsNamesArray.add("Товары для дома");
            sectionsNamesArray.add("Продукты питания");
            sectionsNamesArray.add("Разное");

            // The raw ArrayAdapter constructor is used with a String list, so each row shows the
            // string as it is.
            ArrayAdapter<String> adapter = new ArrayAdapter(getContext(), android.R.layout.simple_list_item_1, sectionsNamesArray);
            list.setAdapter(adapter);
            list.setOnItemClickListener(new ListView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Positions 0, 1 and 4 open a subsection list for that same section number.
                    // Positions 2 and 3 skip subsections and open purchases directly, with product
                    // category ids "8" and "9".
                    switch (position){
                        case 0:{
                            // Overwrites main.fragmentCatalog with the new level. After this, that
                            // field points at the top fragment, not this one.
                            main.fragmentCatalog = new fragment_catalog();
                            main.fragmentCatalog.initSubsections(position);
                            // add keeps this fragment under the new one instead of replacing it,
                            // so its list and scroll position remain when Back pops the
                            // "catSections" entry.
                            main.fragmentManager.beginTransaction().add(R.id.fragContainer_catalog, main.fragmentCatalog).addToBackStack("catSections").setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
                            break;
                        }
                        case 1:{
                            main.fragmentCatalog = new fragment_catalog();
                            main.fragmentCatalog.initSubsections(position);
                            main.fragmentManager.beginTransaction().add(R.id.fragContainer_catalog, main.fragmentCatalog).addToBackStack("catSections").setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
                            break;
                        }
                        case 2:{
                            main.fragmentCatalog = new fragment_catalog();
                            // Example: tapping the third row calls initPurchases("8"), so the new
                            // fragment's formType 3 request carries productcat_id "8".
                            main.fragmentCatalog.initPurchases("8");
                            main.fragmentManager.beginTransaction().add(R.id.fragContainer_catalog, main.fragmentCatalog).addToBackStack("catSections").setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
                            break;
                        }
                        case 3:{
                            main.fragmentCatalog = new fragment_catalog();
                            main.fragmentCatalog.initPurchases("9");
                            main.fragmentManager.beginTransaction().add(R.id.fragContainer_catalog, main.fragmentCatalog).addToBackStack("catSections").setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
                            break;
                        }
                        case 4:{
                            main.fragmentCatalog = new fragment_catalog();
                            main.fragmentCatalog.initSubsections(position);
                            main.fragmentManager.beginTransaction().add(R.id.fragContainer_catalog, main.fragmentCatalog).addToBackStack("catSections").setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
                            break;
                        }
                    }

                }
            });
            //END OF MAIN SECTIONS
        }else if(formType==2){
            //SUBSECTIONS
            switch (selectedSection){
                // Within this class, initSubsections is called only from the main list with
                // positions 0, 1 and 4.
                case 0:{
                    final ArrayList<String> subsectionsNamesArray = new ArrayList<String>();
                    final ArrayList<String> subsectionsIDs_arr = new ArrayList<String>();

                    // Names and ids are added in pairs. A row's id is at the same index in
                    // subsectionsIDs_arr as its name is in subsectionsNamesArray, and the click
                    // handler depends on that.
                    subsectionsNamesArray.add("Женская верхняя одежда и головные уборы");
                    subsectionsIDs_arr.add("1");
                    subsectionsNamesArray.add("Женская одежда");
                    subsectionsIDs_arr.add("23");
                    subsectionsNamesArray.add("Женский трикотаж, нижнее белье, чулочно-носочные изделия");
                    subsectionsIDs_arr.add("24");
                    subsectionsNamesArray.add("Мужская одежда");
                    subsectionsIDs_arr.add("25");
                    subsectionsNamesArray.add("Одежда для беременных и товары для новорожденных");
                    subsectionsIDs_arr.add("26");
                    subsectionsNamesArray.add("Обувь женская и мужская");
                    subsectionsIDs_arr.add("2");
                    subsectionsNamesArray.add("Аксессуары: сумки, очки, ремни, бижутерия и пр.");
                    subsectionsIDs_arr.add("3");
                    // The adapter shows only the names. The ids stay in the parallel list, which
                    // the click handler reads by position.
                    ArrayAdapter<String> adapter = new ArrayAdapter(getContext(),
                            android.R.layout.simple_list_item_1, subsectionsNamesArray);
                    list.setAdapter(adapter);
                    list.setOnItemClickListener(new ListView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            main.fragmentCatalog = new fragment_catalog();
                            // Example: tapping the second row, "Женская одежда", looks up index 1
                            // and calls initPurchases("23").
                            main.fragmentCatalog.initPurchases(subsectionsIDs_arr.get(position));
                            // The back-stack name here is "catSubsections", so this level is
                            // popped on its own, separate from the section level.
                            main.fragmentManager.beginTransaction().add(R.id.fragContainer_catalog, main.fragmentCatalog).addToBackStack("catSubsections").setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
                        }
                    });
                    //END OF SUBSECTIONS
                    break;
                }
                case 1:{
                    final ArrayList<String> subsectionsNamesArray = new ArrayList<String>();
                    final ArrayList<String> subsectionsIDs_arr = new ArrayList<String>();

                    // The ids here do not follow the display order, for example index 1 maps to
                    // "4" and index 3 to "5", so only the parallel list gives the right id.
                    subsectionsNamesArray.add("Детская верхняя одежда и головные уборы");
                    subsectionsIDs_arr.add("43");
                    subsectionsNamesArray.add("Детская одежда");
                    subsectionsIDs_arr.add("4");
                    subsectionsNamesArray.add("Детский трикотаж, белье и чулочно-носочные изделия");
                    subsectionsIDs_arr.add("34");
                    subsectionsNamesArray.add("Детская Обувь");
                    subsectionsIDs_arr.add("5");
                    subsectionsNamesArray.add("Детские товары");
                    subsectionsIDs_arr.add("7");
                    subsectionsNamesArray.add("Игрушки");
                    subsectionsIDs_arr.add("6");
                    ArrayAdapter<String> adapter = new ArrayAdapter(getContext(),
                            android.R.layout.simple_list_item_1, subsectionsNamesArray);
                    list.setAdapter(adapter);
                    list.setOnItemClickListener(new ListView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            main.fragmentCatalog = new fragment_catalog();
                            main.fragmentCatalog.initPurchases(subsectionsIDs_arr.get(position));
                            main.fragmentManager.beginTransaction().add(R.id.fragContainer_catalog, main.fragmentCatalog).addToBackStack("catSubsections").setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
                        }
                    });
                    //END OF SUBSECTIONS
                    break;
                }
                case 3:{
                    break;
                }
                // Reached from the fifth main-list row, position 4. Its eight rows map to ids 10,
                // 11, 12, 13, 14, 40, 39 and 35 in that order.
                case 4:{
                    final ArrayList<String> subsectionsNamesArray = new ArrayList<String>();
                    final ArrayList<String> subsectionsIDs_arr = new ArrayList<String>();

                    subsectionsNamesArray.add("Косметика-Парфюмерия");
                    subsectionsIDs_arr.add("10");
                    subsectionsNamesArray.add("Товары для здоровья");
                    subsectionsIDs_arr.add("11");
                    subsectionsNamesArray.add("Всё для животных");
                    subsectionsIDs_arr.add("12");
                    subsectionsNamesArray.add("Авто-СП");
                    subsectionsIDs_arr.add("13");
                    subsectionsNamesArray.add("Новогодний базар");
                    subsectionsIDs_arr.add("14");
                    subsectionsNamesArray.add("Рукоделие, товары для творчества");
                    subsectionsIDs_arr.add("40");
                    subsectionsNamesArray.add("Спорт-товары");
                    subsectionsIDs_arr.add("39");
                    subsectionsNamesArray.add("Школьный базар");
                    subsectionsIDs_arr.add("35");
                    ArrayAdapter<String> adapter = new ArrayAdapter(getContext(),
                            android.R.layout.simple_list_item_1, subsectionsNamesArray);
                    list.setAdapter(adapter);
                    list.setOnItemClickListener(new ListView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            main.fragmentCatalog = new fragment_catalog();
                            main.fragmentCatalog.initPurchases(subsectionsIDs_arr.get(position));
                            main.fragmentManager.beginTransaction().add(R.id.fragContainer_catalog, main.fragmentCatalog).addToBackStack("catSubsections").setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
                        }
                    });
                    //END OF SUBSECTIONS
                    break;
                }
            }
        }else if(formType==3){
            // Only formType 3 shows the tab host. The lookup result is stored in the static field
            // so that setupTab and the listeners below can reach it.
            tabHost_switcher = (TabHost) v.findViewById(R.id.tabHost_switcher);
            tabHost_switcher.setVisibility(View.VISIBLE);

            // A TabHost found with findViewById needs setup() before any addTab call, or adding
            // tabs fails.
            tabHost_switcher.setup();
            // The order of these calls gives the tab order, new then sale then hit. Adding the
            // first tab makes newLots_tab the current tab.
            setupTab("newLots_tab");
            setupTab("sale_tab");
            setupTab("hit_tab");

            // Registered after the tabs are added, so the automatic selection of the first tab
            // during addTab does not start a load. A load only follows a real change of tab.
            tabHost_switcher.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
                @Override
                public void onTabChanged(String s) {
                    // Maps each tab to a server type code: new sends "1", sale sends "3", hit
                    // sends "2". The section is this fragment's productCat_id.
                    if(s.equals("newLots_tab")){
                        showLotsFromTabbar(productCat_id, "1");
                        View viewClicked = tabHost_switcher.findViewById(R.id.tabsLayout_new);
                        // Clears the highlight on the tapped tab's indicator layout, so it does
                        // not keep looking selected while the lots screen opens on top.
                        viewClicked.setPressed(false);
                        viewClicked.setSelected(false);
                    }else if(s.equals("sale_tab")){
                        showLotsFromTabbar(productCat_id, "3");
                        View viewClicked = tabHost_switcher.findViewById(R.id.tabsLayout_sale);
                        viewClicked.setPressed(false);
                        viewClicked.setSelected(false);
                    }else if(s.equals("hit_tab")){
                        showLotsFromTabbar(productCat_id, "2");
                        View viewClicked = tabHost_switcher.findViewById(R.id.tabsLayout_hit);
                        viewClicked.setPressed(false);
                        viewClicked.setSelected(false);
                    }
                }
            });

            // The count comes from the TabWidget after the three setupTab calls, so it matches the
            // number of tabs added above.
            int count_of_tabs = tabHost_switcher.getTabWidget().getChildCount();
            // Clears the selected state that the first tab got when it was added, so no tab looks
            // highlighted at first.
            View viewClicked = tabHost_switcher.findViewById(R.id.tabsLayout_new);
            viewClicked.setPressed(false);
            viewClicked.setSelected(false);

            for(int i = 0; i < count_of_tabs; i++)
            {
                // A tap on the tab that is already current does not change the tab, so
                // onTabChanged never fires for it. This listener detects that case and loads the
                // lots itself.
                tabHost_switcher.getTabWidget().getChildAt(i).setOnTouchListener(new View.OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent event) {
                        // Acts only on finger release, so a tap is handled once and not for every
                        // move event.
                        if (event.getAction()==MotionEvent.ACTION_UP) {
                            //this gets the tag string set in each tab
                            String selectedTabTag = tabHost_switcher.getCurrentTabTag();
                            // The tag was set in createTabView to the same string used as the spec
                            // tag. That is why the comparison with getCurrentTabTag can match.
                            String tagOfTabClicked = (String)v.getTag();
                            // Example: newLots_tab is current after setup. A tap on it makes both
                            // tags "newLots_tab", so this branch loads type "1" even though the
                            // tab does not change.
                            if(selectedTabTag.equalsIgnoreCase(tagOfTabClicked)) {
                                // Setting the tab that is already current leaves the current tag
                                // as it was. The read that follows gets the same tab back.
                                tabHost_switcher.setCurrentTabByTag(tagOfTabClicked);
                                //deal with touching a tab when it's already currently selected
                                String currentTabTag = tabHost_switcher.getCurrentTabTag();


                                if(currentTabTag.contains("newLots_tab")){
                                    showLotsFromTabbar(productCat_id, "1");
                                    View viewClicked = tabHost_switcher.findViewById(R.id.tabsLayout_new);
                                    viewClicked.setPressed(false);
                                    viewClicked.setSelected(false);
                                }else if(currentTabTag.toLowerCase().contains("sale_tab")){
                                    showLotsFromTabbar(productCat_id, "3");
                                    View viewClicked = tabHost_switcher.findViewById(R.id.tabsLayout_sale);
                                    viewClicked.setPressed(false);
                                    viewClicked.setSelected(false);
                                }else if(currentTabTag.toLowerCase().contains("hit_tab")){
                                    showLotsFromTabbar(productCat_id, "2");
                                    View viewClicked = tabHost_switcher.findViewById(R.id.tabsLayout_hit);
                                    viewClicked.setPressed(false);
                                    viewClicked.setSelected(false);
                                }

                                // Consuming the release stops the TabWidget's own click handling
                                // for a tab that is already selected.
                                return true;
                            }
                        }
                        // Returning false for other tabs and other events leaves normal tab
                        // switching in place, which then fires onTabChanged.
                        return false;
                    }
                });
            }

            //GET LIST OF ALL PURCHASES

            progressDialog.show();
            // Example body: {"command":"get list of purchases","productcat_id":"8"} when the
            // section came from the third main-list row.
            JsonObject json = new JsonObject();
            json.addProperty("command", "get list of purchases");
            json.addProperty("productcat_id", productCat_id);
            // Ion sends the JSON object as the request body and parses the reply as a JSON object.
            // The callback receives either an exception or the parsed reply, never both.
            Ion.with(getContext()).load(main.globals_.serviceURL)
                    .progress(new ProgressCallback() {
                        @Override
                        public void onProgress(long downloaded, long total) {
                            // The dialog closes from the download progress callback once
                            // downloaded reaches total, and at the latest in onCompleted, so a
                            // failed request closes it too. Every request in this class uses the
                            // same pattern.
                            if(downloaded>=total){
                                progressDialog.dismiss();
                            }
                        }
                    })
                    .setJsonObjectBody(json)
                    .asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject result) {
                            progressDialog.dismiss();
                            // The fragment may have been detached while the request ran. With no
                            // context, neither the adapter nor the toast can be built, so the
                            // callback stops after closing the dialog.
                            if (getContext() == null) return;
                            if(e==null){
                                try {
                                    // Gson returns null for an absent key.
                                    // parseJSONarray_purchases then throws on the null array, and
                                    // the catch below swallows it, leaving an empty list.
                                    JsonArray jResultArray = result.getAsJsonArray("res_get_purchList");
                                    adapter_cat_purchases purchasesAdapter = new adapter_cat_purchases(getContext(), parseJSONarray_purchases(jResultArray));
                                    list.setAdapter(purchasesAdapter);
                                } catch (Exception e1) {
                                    // A malformed reply only prints a stack trace. The user sees
                                    // an empty list and no toast, unlike a failed request.
                                    e1.printStackTrace();
                                }
                            }else{
                                Toast.makeText(getContext(), "Произошла непредвиденная ошибка. Проверьте соединение с интернетом.", Toast.LENGTH_LONG).show();
                            }
                        }
                    });
        }else if(formType==4){
            // The button is visible before the reply arrives but has no click listener until the
            // catalogs load successfully. Taps before then do nothing.
            final LinearLayout subscribe_btn = (LinearLayout)v.findViewById(R.id.subscribe_btn);
            final TextView subscribeBtn_txt = (TextView)v.findViewById(R.id.subscribeBtn_txt);
            subscribe_btn.setVisibility(View.VISIBLE);

            progressDialog.show();
            JsonObject json = new JsonObject();
            json.addProperty("command", "get catalogs of purchase");
            json.addProperty("purchase_id", purchase_id);
            // user_id lets the reply include the subscribed flag that the label below is set from.
            json.addProperty("user_id", main.globals_.user_id);
            Ion.with(getContext()).load(main.globals_.serviceURL)
                    .progress(new ProgressCallback() {
                        @Override
                        public void onProgress(long downloaded, long total) {
                            if(downloaded>=total){
                                progressDialog.dismiss();
                            }
                        }
                    })
                    .setJsonObjectBody(json)
                    .asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject result) {
                            progressDialog.dismiss();
                            if (getContext() == null) return;
                            if(e==null){
                                try {
                                    JsonArray jResultArray = result.getAsJsonArray("res_get_catalogList");
                                    // The subscribed flag sets the label once here. The click
                                    // handler below sends the command that the label shows.
                                    final String subscribed = result.getAsJsonPrimitive("subscribed").getAsString();
                                    // Any value other than "1" leaves the label with the text from
                                    // the layout.
                                    if(subscribed.equals("1")){
                                        subscribeBtn_txt.setText("ОТПИСАТЬСЯ ОТ ЗАКУПКИ");
                                    }
                                    subscribe_btn.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Only this exact text sends a subscribe. Any other
                                            // label text, including the unsubscribe one, sends
                                            // unsubscribe.
                                            if(subscribeBtn_txt.getText().toString().equals("ПОДПИСАТЬСЯ НА ЗАКУПКУ")){
                                                changeSubscribeStatus(true, subscribeBtn_txt);
                                            }else{
                                                changeSubscribeStatus(false, subscribeBtn_txt);
                                            }
                                        }
                                    });
                                    // Both helpers walk the same array, so the names and ids line
                                    // up by index only while every element has both catalog_name
                                    // and catalog_id. Each helper skips the elements it cannot
                                    // read.
                                    final ArrayList<String> catalog_ids = parseJSONarray_catIDs(jResultArray);
                                    final ArrayList<String> catalog_names = parseJSONarray_catNames(jResultArray);
                                    ArrayAdapter<String> catalogsAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, catalog_names);
                                    list.setAdapter(catalogsAdapter);

                                    list.setOnItemClickListener(new ListView.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                            // Example: tapping row 2 reads catalog_names.get(2)
                                            // and catalog_ids.get(2). The id goes to the server,
                                            // and the name goes on to fragment_lots for display.
                                            final String selectedCatalog = catalog_names.get(position);
                                            final String selectedCatalog_id = catalog_ids.get(position);

                                            // Shows the same dialog the first request used. It was
                                            // dismissed by then, so it appears again for this
                                            // nested request.
                                            progressDialog.show();
                                            JsonObject json = new JsonObject();
                                            json.addProperty("command", "get lots of catalog");
                                            // Sends lots_watched 0 and costOrder asc as strings.
                                            // The whole reply object is handed on to fragment_lots
                                            // without being parsed here.
                                            json.addProperty("lots_watched", Integer.toString(0));
                                            json.addProperty("catalog_id", selectedCatalog_id);
                                            json.addProperty("costOrder", "asc");
                                            Ion.with(getContext()).load(main.globals_.serviceURL)
                                                    .progress(new ProgressCallback() {
                                                        @Override
                                                        public void onProgress(long downloaded, long total) {
                                                            if(downloaded>=total){
                                                                progressDialog.dismiss();
                                                            }
                                                        }
                                                    })
                                                    .setJsonObjectBody(json)
                                                    .asJsonObject()
                                                    .setCallback(new FutureCallback<JsonObject>() {
                                                        @Override
                                                        public void onCompleted(Exception e, JsonObject result) {
                                                            progressDialog.dismiss();
                                                            if (getContext() == null) return;
                                                            if(e==null){
                                                                try {
                                                                    main.fragmentLots = new fragment_lots();
                                                                    // Passes the reply together with the purchase name,
                                                                    // catalog name, catalog id and purchase id, so the
                                                                    // lots screen has all of them without another
                                                                    // request.
                                                                    main.fragmentLots.initCatalogType(result, purchaseName, selectedCatalog, selectedCatalog_id, purchase_id);
                                                                    // The "purchCatalogs" back-stack entry means Back
                                                                    // from the lots returns to this catalog list.
                                                                    main.fragmentManager.beginTransaction().add(R.id.fragContainer_catalog, main.fragmentLots).addToBackStack("purchCatalogs").setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
                                                                } catch (Exception e1) {
                                                                    e1.printStackTrace();
                                                                }
                                                            }else{
                                                                Toast.makeText(getContext(), "Произошла непредвиденная ошибка. Проверьте соединение с интернетом.", Toast.LENGTH_LONG).show();
                                                            }
                                                        }
                                                    });
                                        }
                                    });

                                    // v here is onCreateView's view, because the onClick
                                    // parameters named v are not in scope. The controls appear
                                    // only after the catalog reply was read without an exception
                                    // up to this point.
                                    final LinearLayout purchControls = (LinearLayout) v.findViewById(R.id.purchControls);
                                    purchControls.setVisibility(View.VISIBLE);

                                    LinearLayout popular_btn = (LinearLayout)v.findViewById(R.id.popular_btn);
                                    LinearLayout purchInfo_btn = (LinearLayout)v.findViewById(R.id.purchInfo_btn);

                                    popular_btn.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            progressDialog.show();
                                            JsonObject json = new JsonObject();
                                            // Same shape as the catalog lots request, but keyed by
                                            // purchase_id, so it covers the whole purchase instead
                                            // of one catalog.
                                            json.addProperty("command", "getPopularInPurch");
                                            json.addProperty("lots_watched", Integer.toString(0));
                                            json.addProperty("purchase_id", purchase_id);
                                            json.addProperty("costOrder", "asc");
                                            Ion.with(getContext()).load(main.globals_.serviceURL)
                                                    .progress(new ProgressCallback() {
                                                        @Override
                                                        public void onProgress(long downloaded, long total) {
                                                            if(downloaded>=total){
                                                                progressDialog.dismiss();
                                                            }
                                                        }
                                                    })
                                                    .setJsonObjectBody(json)
                                                    .asJsonObject()
                                                    .setCallback(new FutureCallback<JsonObject>() {
                                                        @Override
                                                        public void onCompleted(Exception e, JsonObject result) {
                                                            progressDialog.dismiss();
                                                            if (getContext() == null) return;
                                                            if(e==null){
                                                                try {
                                                                    main.fragmentLots = new fragment_lots();
                                                                    // Only the reply and purchase_id are passed on. No
                                                                    // catalog or purchase name goes to this lots screen.
                                                                    main.fragmentLots.initPopularInPurchType(result, purchase_id);
                                                                    main.fragmentManager.beginTransaction().add(R.id.fragContainer_catalog, main.fragmentLots).addToBackStack("purchCatalogs").setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
                                                                } catch (Exception e1) {
                                                                    e1.printStackTrace();
                                                                }
                                                            }else{
                                                                Toast.makeText(getContext(), "Произошла непредвиденная ошибка. Проверьте соединение с интернетом.", Toast.LENGTH_LONG).show();
                                                            }
                                                        }
                                                    });
                                        }
                                    });
                                    purchInfo_btn.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            progressDialog.show();
                                            JsonObject json = new JsonObject();
                                            // Reads purchase_id from the field at click time,
                                            // which is the id this fragment was initialised with.
                                            json.addProperty("command", "get purchases info");
                                            json.addProperty("purchase_id", purchase_id);
                                            Ion.with(getContext()).load(main.globals_.serviceURL)
                                                    .progress(new ProgressCallback() {
                                                        @Override
                                                        public void onProgress(long downloaded, long total) {
                                                            if(downloaded>=total){
                                                                progressDialog.dismiss();
                                                            }
                                                        }
                                                    })
                                                    .setJsonObjectBody(json)
                                                    .asJsonObject()
                                                    .setCallback(new FutureCallback<JsonObject>() {
                                                        @Override
                                                        public void onCompleted(Exception e, JsonObject result) {
                                                            progressDialog.dismiss();
                                                            if (getContext() == null) return;
                                                            if(e==null){
                                                                try {
                                                                    // The reply needs a purch_desc string. If it is
                                                                    // missing, the catch skips opening the message
                                                                    // screen and only prints a stack trace.
                                                                    String purchInfo = result.getAsJsonPrimitive("purch_desc").getAsString();

                                                                    main.fragmentMsg = new fragment_msg();
                                                                    // Passes the extracted description together with the
                                                                    // full reply, so fragment_msg gets both the text and
                                                                    // any other fields.
                                                                    main.fragmentMsg.init("0", "0", 4, purchInfo, result);
                                                                    main.fragmentManager.beginTransaction().add(R.id.fragContainer_catalog, main.fragmentMsg).addToBackStack("purchCatalogs").setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
                                                                } catch (Exception e1) {
                                                                    e1.printStackTrace();
                                                                }
                                                            }else{
                                                                Toast.makeText(getContext(), "Произошла непредвиденная ошибка. Проверьте соединение с интернетом.", Toast.LENGTH_LONG).show();
                                                            }
                                                        }
                                                    });
                                        }
                                    });
                                } catch (Exception e1) {
                                    // An exception anywhere above lands here, for example a
                                    // missing subscribed key. It skips everything after that
                                    // point, including the subscribe listener, the catalog list,
                                    // its click handler and the purchase controls.
                                    e1.printStackTrace();
                                }
                            }else{
                                Toast.makeText(getContext(), "Произошла непредвиденная ошибка. Проверьте соединение с интернетом.", Toast.LENGTH_LONG).show();
                            }
                        }
                    });
        }else if(formType==5){

            // Renders the reply in the same way as formType 3, by reading res_get_purchList into
            // adapter_cat_purchases. Only the command and the id key differ.
            progressDialog.show();
            JsonObject json = new JsonObject();
            json.addProperty("command", "get purchase");
            // This command takes the id as purch_id, while formType 4 and changeSubscribeStatus
            // send the same field as purchase_id.
            json.addProperty("purch_id", purchase_id);
            Ion.with(getContext()).load(main.globals_.serviceURL)
                    .progress(new ProgressCallback() {
                        @Override
                        public void onProgress(long downloaded, long total) {
                            if(downloaded>=total){
                                progressDialog.dismiss();
                            }
                        }
                    })
                    .setJsonObjectBody(json)
                    .asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject result) {
                            progressDialog.dismiss();
                            if (getContext() == null) return;
                            if(e==null){
                                try {
                                    JsonArray jResultArray = result.getAsJsonArray("res_get_purchList");
                                    adapter_cat_purchases purchasesAdapter = new adapter_cat_purchases(getContext(), parseJSONarray_purchases(jResultArray));
                                    list.setAdapter(purchasesAdapter);
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                            }else{
                                Toast.makeText(getContext(), "Произошла непредвиденная ошибка. Проверьте соединение с интернетом.", Toast.LENGTH_LONG).show();
                            }
                        }
                    });
        }else if(formType==7){

            // Same rendering as formType 3, filtered by the organiser id instead of a product
            // category.
            progressDialog.show();
            JsonObject json = new JsonObject();
            json.addProperty("command", "get_list_of_orgPurchases");
            json.addProperty("org_id", org_id);
            Ion.with(getContext()).load(main.globals_.serviceURL)
                    .progress(new ProgressCallback() {
                        @Override
                        public void onProgress(long downloaded, long total) {
                            if(downloaded>=total){
                                progressDialog.dismiss();
                            }
                        }
                    })
                    .setJsonObjectBody(json)
                    .asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject result) {
                            progressDialog.dismiss();
                            if (getContext() == null) return;
                            if(e==null){
                                try {
                                    JsonArray jResultArray = result.getAsJsonArray("res_get_purchList");
                                    adapter_cat_purchases purchasesAdapter = new adapter_cat_purchases(getContext(), parseJSONarray_purchases(jResultArray));
                                    list.setAdapter(purchasesAdapter);
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                            }else{
                                Toast.makeText(getContext(), "Произошла непредвиденная ошибка. Проверьте соединение с интернетом.", Toast.LENGTH_LONG).show();
                            }
                        }
                    });
        }else if(formType==8){

            progressDialog.show();
            JsonObject json = new JsonObject();
            json.addProperty("command", "getPurchasesOfCatalog");
            // The search request uses its own key names, prodCat_id and lot_name, which differ
            // from productcat_id in formType 3.
            json.addProperty("prodCat_id", productCat_id);
            json.addProperty("lot_name", queryText);
            Ion.with(getContext()).load(main.globals_.serviceURL)
                    .progress(new ProgressCallback() {
                        @Override
                        public void onProgress(long downloaded, long total) {
                            if(downloaded>=total){
                                progressDialog.dismiss();
                            }
                        }
                    })
                    .setJsonObjectBody(json)
                    .asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject result) {
                            progressDialog.dismiss();
                            if (getContext() == null) return;
                            if(e==null){
                                try {
                                    JsonArray jResultArray = result.getAsJsonArray("res_get_purchList");
                                    // The only branch using the five-argument adapter constructor.
                                    // It hands the adapter the search category and query along
                                    // with the rows.
                                    adapter_cat_purchases purchasesAdapter = new adapter_cat_purchases(getContext(), parseJSONarray_purchases(jResultArray), false, productCat_id, queryText);
                                    list.setAdapter(purchasesAdapter);
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                            }else{
                                Toast.makeText(getContext(), "Произошла непредвиденная ошибка. Проверьте соединение с интернетом.", Toast.LENGTH_LONG).show();
                            }
                        }
                    });
        }else if(formType==9){

            progressDialog.show();
            JsonObject json = new JsonObject();
            json.addProperty("command", "getSubscribedPurchases");
            // Only the user id is sent. The server chooses which purchases come back.
            json.addProperty("user_id", main.globals_.user_id);
            Ion.with(getContext()).load(main.globals_.serviceURL)
                    .progress(new ProgressCallback() {
                        @Override
                        public void onProgress(long downloaded, long total) {
                            if(downloaded>=total){
                                progressDialog.dismiss();
                            }
                        }
                    })
                    .setJsonObjectBody(json)
                    .asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject result) {
                            progressDialog.dismiss();
                            if (getContext() == null) return;
                            if(e==null){
                                try {
                                    JsonArray jResultArray = result.getAsJsonArray("res_get_purchList");
                                    adapter_cat_purchases purchasesAdapter = new adapter_cat_purchases(getContext(), parseJSONarray_purchases(jResultArray));
                                    list.setAdapter(purchasesAdapter);
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                            }else{
                                Toast.makeText(getContext(), "Произошла непредвиденная ошибка. Проверьте соединение с интернетом.", Toast.LENGTH_LONG).show();
                            }
                        }
                    });
        }

        // Every server branch has only started its request by this point. The caller gets the view
        // with the list still empty, and the callbacks fill it in later.
        return v;
    }

    /**
     * Turns each element of the array into a row of ten strings, so a reply of three purchases
     * gives a list of three rows.
     */
    public ArrayList<ArrayList<String>> parseJSONarray_purchases(JsonArray jArray){
        ArrayList<ArrayList<String>> purchasesJSON_arr = new ArrayList<>();

        for (JsonElement jsonElement : jArray){
            //Парсим закупки
            //"purch_id"
            //"purch_name"
            //"purch_status_t"
            //"purch_status_d"
            //"purch_paymentInfo"

            String purchId = "";
            // Each field sits in its own try, so one missing or non-string field leaves only that
            // entry as "" and the rest of the row is still read.
            try{
                purchId = jsonElement.getAsJsonObject().getAsJsonPrimitive("purch_id").getAsString();
            }catch (Exception e){
                e.printStackTrace();
            }

            String purchName = "";
            try{
                purchName = jsonElement.getAsJsonObject().getAsJsonPrimitive("purch_name").getAsString();
                // Only the name is passed through main.helpFuncs.replaceBadSymbols. If that call
                // throws, purchName keeps the raw value that was already assigned.
                purchName = main.helpFuncs.replaceBadSymbols(purchName);
            }catch (Exception e){
                e.printStackTrace();
            }

            String purchStatus_title = "";
            try{
                purchStatus_title = jsonElement.getAsJsonObject().getAsJsonPrimitive("purch_status_t").getAsString();
            }catch (Exception e){
                e.printStackTrace();
            }

            String purchStatus_desc = "";
            try{
                purchStatus_desc = jsonElement.getAsJsonObject().getAsJsonPrimitive("purch_status_d").getAsString();
            }catch (Exception e){
                e.printStackTrace();
            }

            String purchPaymentInfo = "";
            try{
                purchPaymentInfo = jsonElement.getAsJsonObject().getAsJsonPrimitive("purch_paymentInfo").getAsString();
            }catch (Exception e){
                e.printStackTrace();
            }

            // These four fields and orgName are read in the same way as the ones listed above.
            String min_proc = "";
            try{
                min_proc = jsonElement.getAsJsonObject().getAsJsonPrimitive("min_proc").getAsString();
            }catch (Exception e){
                e.printStackTrace();
            }

            String min_rule = "";
            try{
                min_rule = jsonElement.getAsJsonObject().getAsJsonPrimitive("min_rule").getAsString();
            }catch (Exception e){
                e.printStackTrace();
            }

            String min_sum = "";
            try{
                min_sum = jsonElement.getAsJsonObject().getAsJsonPrimitive("min_sum").getAsString();
            }catch (Exception e){
                e.printStackTrace();
            }

            String usr_count = "";
            try{
                usr_count = jsonElement.getAsJsonObject().getAsJsonPrimitive("usr_count").getAsString();
            }catch (Exception e){
                e.printStackTrace();
            }

            String orgName = "";
            try{
                orgName = jsonElement.getAsJsonObject().getAsJsonPrimitive("orgName").getAsString();
            }catch (Exception e){
                e.printStackTrace();
            }

            // Rows carry no keys, only positions 0 to 9: id, name, status title, status
            // description, payment info, min_proc, min_rule, min_sum, usr_count, orgName. Changing
            // this order changes what every reader of a given index gets.
            ArrayList<String> purchasesJSON_str = new ArrayList<>();
            purchasesJSON_str.add(purchId);
            purchasesJSON_str.add(purchName);
            purchasesJSON_str.add(purchStatus_title);
            purchasesJSON_str.add(purchStatus_desc);
            purchasesJSON_str.add(purchPaymentInfo);
            purchasesJSON_str.add(min_proc);
            purchasesJSON_str.add(min_rule);
            purchasesJSON_str.add(min_sum);
            purchasesJSON_str.add(usr_count);
            purchasesJSON_str.add(orgName);

            // A row is added even when all ten reads failed, for example when the element is not
            // an object. Such an element becomes ten empty strings, not a skipped entry.
            purchasesJSON_arr.add(purchasesJSON_str);
        }


        return purchasesJSON_arr;
    }

    /**
     * Unlike the purchase parser, a failing element is skipped entirely. The result can therefore
     * be shorter than the array.
     */
    public ArrayList<String> parseJSONarray_catNames(JsonArray jArray){
        ArrayList<String> catalogNames = new ArrayList<>();

        for (JsonElement jsonElement : jArray){
            //Парсим каталоги закупки
            //"catalog_name"

            try{
                String catalogName = jsonElement.getAsJsonObject().getAsJsonPrimitive("catalog_name").getAsString();
                // The cleaned name is what the list shows and what is later passed to
                // fragment_lots as the catalog name.
                catalogName = main.helpFuncs.replaceBadSymbols(catalogName);
                catalogNames.add(catalogName);
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        return catalogNames;
    }

    /**
     * Produces the ids read by index in formType 4's click handler, alongside the list from
     * parseJSONarray_catNames.
     */
    public ArrayList<String> parseJSONarray_catIDs(JsonArray jArray){
        ArrayList<String> catalogIds = new ArrayList<>();

        for (JsonElement jsonElement : jArray){
            //Парсим каталоги закупки
            //"catalog_id"

            try{
                String catalogId = jsonElement.getAsJsonObject().getAsJsonPrimitive("catalog_id").getAsString();
                catalogIds.add(catalogId);
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        return catalogIds;
    }

    private void setupTab(final String name) {
        View tabview = createTabView(tabHost_switcher.getContext(), name);
        // This spec, with newLots_tab as content, is the one kept when name matches neither check
        // below.
        TabHost.TabSpec tabSpec = tabHost_switcher.newTabSpec(name).setIndicator(tabview).setContent(R.id.newLots_tab);
        if(name.equals("newLots_tab")){
            tabSpec = tabHost_switcher.newTabSpec(name).setIndicator(tabview).setContent(R.id.newLots_tab);
        }else if(name.equals("sale_tab")){
            tabSpec = tabHost_switcher.newTabSpec(name).setIndicator(tabview).setContent(R.id.sale_tab);
        }
        // Must run after tabHost_switcher.setup(). The spec tag equals name, and createTabView
        // sets the same string as the view's tag.
        tabHost_switcher.addTab(tabSpec);
    }
    /**
     * Returns null for any text other than the three tab names. Each known name gets its own
     * indicator layout.
     */
    private static View createTabView(final Context context, final String text) {
        View view = null;

        if(text.equals("newLots_tab")){
            view = LayoutInflater.from(context).inflate(R.layout.tabbar_newlots_tab, null);
            // The touch listener compares this tag with the host's current tag, so it must match
            // the name given to newTabSpec.
            view.setTag("newLots_tab");
            // The new-lots layout uses the id tabsText, while the sale and hit layouts use
            // tabText.
            TextView tv = (TextView) view.findViewById(R.id.tabsText);
            tv.setText("Новинки");
        }else if(text.equals("sale_tab")){
            view = LayoutInflater.from(context).inflate(R.layout.tabbar_sale_tab, null);
            view.setTag("sale_tab");
            TextView tv = (TextView) view.findViewById(R.id.tabText);
            tv.setText("Распродажа");
        }else if(text.equals("hit_tab")){
            view = LayoutInflater.from(context).inflate(R.layout.tabbar_hit_tab, null);
            view.setTag("hit_tab");
            TextView tv = (TextView) view.findViewById(R.id.tabText);
            tv.setText("Хиты");
        }
        return view;
    }

    /**
     * Called from both tab listeners. It creates its own dialog because it runs outside
     * onCreateView and cannot reach that method's local one.
     */
    public void showLotsFromTabbar(final String sectionID, final String type){
        final ProgressDialog progressDialog_new;
        progressDialog_new = new ProgressDialog(getContext());
        progressDialog_new.setMessage("Загружаю. Подождите...");
        progressDialog_new.setCancelable(true);
        progressDialog_new.show();
        //type = 1 //new
        //type = 2 //hit
        //type = 3  //saled

        JsonObject json = new JsonObject();
        // Example for the sale tab in section "8": type "3", sectionID "8", lotsWatched "0",
        // showAll "1" and an empty costOrder.
        json.addProperty("command", "getNewLotsForMain");
        json.addProperty("lotsWatched", "0");
        json.addProperty("type", type);
        json.addProperty("sectionID", sectionID);
        json.addProperty("showAll", "1");
        json.addProperty("costOrder", "");
        Ion.with(getContext()).load(main.globals_.serviceURL)
                .progress(new ProgressCallback() {
                    @Override
                    public void onProgress(long downloaded, long total) {
                        if(downloaded>=total){
                            progressDialog_new.dismiss();
                        }
                    }
                })
                .setJsonObjectBody(json)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        progressDialog_new.dismiss();
                        if (getContext() == null) return;
                        if(e==null){
                            try{
                                // A reply without a result field throws here, and the catch only
                                // prints the stack trace.
                                String resultStatus = result.getAsJsonPrimitive("result").getAsString();

                                // Only "request_OK" opens the lots screen, and "request_BAD" shows
                                // a retry toast. Any other status does nothing visible.
                                if(resultStatus.equals("request_OK")){
                                    //Применяем результат в список
                                    main.fragmentLots = new fragment_lots();
                                    // The raw reply, the section id and the type code are all
                                    // handed over, so fragment_lots can tell which tab it was
                                    // opened from.
                                    main.fragmentLots.initNewSaleHit_FromCatalog(result, sectionID, type);
                                    // Stacked under the "main" back-stack name, so Back returns to
                                    // the tab screen of this purchase list.
                                    main.fragmentManager.beginTransaction().add(R.id.fragContainer_catalog, main.fragmentLots).addToBackStack("main").setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();

                                }else if(resultStatus.equals("request_BAD")){
                                    Toast.makeText(getContext(), "Ошибка. Попробуйте ещё.", Toast.LENGTH_LONG).show();
                                }
                            }catch (Exception e2){
                                e2.printStackTrace();
                            }
                        }else{
                            Toast.makeText(getContext(), "Произошла непредвиденная ошибка. Проверьте соединение с интернетом.", Toast.LENGTH_LONG).show();
                        }
                    }
                });

    }

    /**
     * Sends a subscribe or unsubscribe for this fragment's purchase_id and flips the label only
     * when the server confirms. Example: with the subscribe label shown, a click passes true, the
     * server answers "request_OK", and the label changes to the unsubscribe text, so the next
     * click sends unsubscribePurchase.
     */
    public void changeSubscribeStatus(boolean subscribe, final TextView subscribeBtnText){
        final ProgressDialog progressDialog_new;
        progressDialog_new = new ProgressDialog(getContext());
        progressDialog_new.setMessage("Загружаю. Подождите...");
        progressDialog_new.setCancelable(true);
        progressDialog_new.show();
        //подписаться = true
        //отписаться = false
        JsonObject json = new JsonObject();
        // The flag only picks the command name. The rest of the body is the same for both
        // directions.
        if(subscribe){
            json.addProperty("command", "subscribePurchase");
        }else {
            json.addProperty("command", "unsubscribePurchase");
        }
        json.addProperty("purchase_id", purchase_id);
        json.addProperty("user_id", main.globals_.user_id);
        Ion.with(getContext()).load(main.globals_.serviceURL)
                .progress(new ProgressCallback() {
                    @Override
                    public void onProgress(long downloaded, long total) {
                        if(downloaded>=total){
                            progressDialog_new.dismiss();
                        }
                    }
                })
                .setJsonObjectBody(json)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        // The dialog is closed before the context check, so it also goes away when
                        // the fragment was detached.
                        progressDialog_new.dismiss();
                        if (getContext() == null) return;
                        if(e==null){
                            try{
                                String resultStatus = result.getAsJsonPrimitive("result").getAsString();

                                // The label is the only record of the subscription state in this
                                // class. Leaving it unchanged on failure keeps it matching what
                                // the server last confirmed.
                                if(resultStatus.equals("request_OK")){
                                    if(subscribe){
                                        subscribeBtnText.setText("ОТПИСАТЬСЯ ОТ ЗАКУПКИ");
                                    }else {
                                        subscribeBtnText.setText("ПОДПИСАТЬСЯ НА ЗАКУПКУ");
                                    }
                                }else if(resultStatus.equals("request_BAD")){
                                    // A rejected request leaves the label as it was, so the same
                                    // click retries the same command.
                                    Toast.makeText(getContext(), "Ошибка. Попробуйте ещё.", Toast.LENGTH_LONG).show();
                                }
                            }catch (Exception e2){
                                e2.printStackTrace();
                            }
                        }else{
                            Toast.makeText(getContext(), "Произошла непредвиденная ошибка. Проверьте соединение с интернетом.", Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }
}

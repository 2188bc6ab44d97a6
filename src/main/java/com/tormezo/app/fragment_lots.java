/*
 * Shows a list of lots in one of six modes, chosen by calling one init method before the view is
 * built. That method stores the mode in listType together with ids, query text and, for modes 1 to
 * 5, a server reply that is already fetched. onCreateView wires the price boxes and the sort
 * button, then switches on listType to fill the ListView from that reply. Mode 6 fetches at once
 * instead. Each newDataLoad_ method posts a JSON command to the service URL with the current
 * costOrder, shows a cancelable progress dialog, and on success puts a new adapter_lots_list built
 * from the reply on the list. The sort button calls the reload that matches listType, and the
 * price boxes always call the plain search reload.
 */
package com.tormezo.app;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.res.ResourcesCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;

import java.util.ArrayList;

/**
 * Mode and data live in plain fields filled by an init method, and nothing here writes them to a
 * Bundle, so they exist only on this instance.
 */
public class fragment_lots extends Fragment {

    /*
    listType - тип списка:
    1 - поиск
    2 - каталог
    3 - популярные товары в закупке
    4 - все с главной
    5 - новинки, хиты, распродажа из каталога
    6 - поиск в закупке
    */

    public int listType;

    /**
     * Created in onCreateView and read again by every reload callback when the reply arrives, so a
     * reload fills whichever holder is current at that moment.
     */
    lotsFragmentViewHolder thisLotsFragmentViewHolder;

    /**
     * Set by the init methods for modes 1 to 5. onCreateView reads arrays from it with no null
     * check, so those modes need it set before the view is created. Mode 6 never sets it. Only the
     * catalog reload replaces it with a newer reply.
     */
    JsonObject jsonData;

    /**
     * Both ids default to "0" and change only through the init methods that take them.
     */
    String catalog_id = "0";
    String purchase_id = "0";
    /**
     * Stays null unless mode 1 or 6 is chosen. Both search requests send it as prodcat_id, and the
     * button that opens purchases passes it on.
     */
    String selectedSearchCatalog_id; //Для поиска.
    String queryText = ""; //Текст поискового запроса

    /**
     * sectionID and type are set by modes 4 and 5 and are sent unchanged in the getNewLotsForMain
     * request. In mode 4, type also picks the label prefix.
     */
    String sectionID = "";
    String type = "1"; //Обычно 1,2,3 - new,hit,discount
    String dirLots_str = ""; //Путь к товару
    /**
     * costOrder starts empty, and the sort button turns it into asc, then switches between desc
     * and asc; every request sends it. costStart and costEnd are read from the price boxes and
     * sent only by the plain search reload.
     */
    String costOrder="";
    String costStart="";
    String costEnd="";

    /**
     * Mode 1. Must be called before the view is created, because onCreateView reads listType and
     * jsonData just once. jsonData must hold the arrays res_get_LotList and all_lots_pics_array.
     */
    public void initSearchType(JsonObject jsonData, String queryText, String selectedSearchCatalog_id){
        listType = 1;
        this.jsonData = jsonData;
        this.queryText = queryText;
        this.selectedSearchCatalog_id = selectedSearchCatalog_id;
    }

    /**
     * Used only for the two-line label of mode 2.
     */
    String purchaseName = "";
    String catalogName = "";

    /**
     * Mode 2. jsonData must hold res_get_LotList and all_lots_pics_array. catalog_id is later sent
     * by the catalog reload, and both ids go to the adapter.
     */
    public void initCatalogType(JsonObject jsonData, String purchaseName, String catalogName, String catalog_id, String purchase_id){
        listType = 2;
        this.jsonData = jsonData;
        this.purchaseName = purchaseName;
        this.catalogName = catalogName;
        this.catalog_id = catalog_id; //Попутно пошлём в адаптер
        this.purchase_id = purchase_id;
    }

    /**
     * Mode 3 reads its lots from res_getPopular rather than res_get_LotList, both here and on
     * reload.
     */
    public void initPopularInPurchType(JsonObject jsonData, String purchase_id){
        listType = 3;
        this.jsonData = jsonData;
        this.purchase_id = purchase_id;
    }

    /**
     * Mode 4. An empty type shows dirLots_str alone as the label. Any other type must parse as an
     * integer, because the label switch in onCreateView calls Integer.parseInt on it.
     */
    public void initAllFromMain(JsonObject jsonData, final String sectionID, String type, String dirLots_str){ //Тип - хит, новинка или распродажа
        listType = 4;
        this.jsonData = jsonData;
        this.sectionID = sectionID;
        this.dirLots_str = dirLots_str;
        this.type = type;
    }

    /**
     * Mode 5 sends the same request as mode 4 on reload. It differs only in the list type given to
     * the adapter and in showing no label.
     */
    public void initNewSaleHit_FromCatalog(JsonObject jsonData, final String sectionID, String type){
        listType = 5;
        this.jsonData = jsonData;
        this.sectionID = sectionID;
        this.type = type;
    }

    //Для поиска в закупке
    public void initFromSearchedPurchType(String queryText, String selectedSearchCatalog_id, String purchase_id) {
        // Mode 6 takes no reply. The list is fetched when the view is created, so jsonData may
        // stay null here.
        listType = 6;
        this.queryText = queryText;
        this.selectedSearchCatalog_id = selectedSearchCatalog_id;
        this.purchase_id = purchase_id;
    }

    /**
     * Builds the view, wires the price and sort controls, then fills the list for the current
     * mode. A listType outside 1 to 6, for example 0 when no init method ran, matches no case, and
     * the list keeps no adapter.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the root of R.layout.fragment_lots does not get layout
        // params generated from container.
        View view = inflater.inflate(R.layout.fragment_lots, null);

        // A new holder is made each time the view is created, and the field is pointed at it
        // before any listener or reload can run.
        thisLotsFragmentViewHolder = new lotsFragmentViewHolder(getContext());
        thisLotsFragmentViewHolder.lotsList = (ListView) view.findViewById(R.id.lotsList);
        thisLotsFragmentViewHolder.pathToLots = (TextView) view.findViewById(R.id.pathToLots);
        thisLotsFragmentViewHolder.costSort_btn = (LinearLayout) view.findViewById(R.id.costSort_btn);
        thisLotsFragmentViewHolder.openPurchases_btn = (LinearLayout) view.findViewById(R.id.openPurchases_btn);

        thisLotsFragmentViewHolder.costRange_ll = (LinearLayout) view.findViewById(R.id.costRange_ll);
        // Both boxes sit inside costRange_ll, which only mode 1 makes visible, so in practice only
        // the plain search uses them.
        final EditText costStart_txt = (EditText) thisLotsFragmentViewHolder.costRange_ll.findViewById(R.id.costStart);
        final EditText costEnd_txt = (EditText) thisLotsFragmentViewHolder.costRange_ll.findViewById(R.id.costEnd);

        // Reacts only to the search key. It hides the keyboard, reads both boxes and reloads the
        // plain search. Both boxes are read so that a range such as 100 typed in the start box and
        // 500 confirmed in the end box is sent as costStart 100 and costEnd 500. Returning false
        // leaves the action to the default handling.
        costStart_txt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(costStart_txt.getWindowToken(), 0);
                    costStart = costStart_txt.getText().toString();
                    costEnd = costEnd_txt.getText().toString();
                    newDataLoad_search();
                }
                return false;
            }
        });

        // Same as the start box, with the two reads in the other order. The values sent are the
        // same.
        costEnd_txt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(costEnd_txt.getWindowToken(), 0);
                    costEnd = costEnd_txt.getText().toString();
                    costStart = costStart_txt.getText().toString();
                    newDataLoad_search();
                }
                return false;
            }
        });

        // Changes costOrder and its icon before the reload, so the request already carries the new
        // order. Example: "" becomes asc, asc becomes desc, desc becomes asc. Any other value
        // leaves costOrder and the icon as they are, but the reload still runs.
        thisLotsFragmentViewHolder.costSort_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(costOrder.equals("asc")) {
                    costOrder = "desc";
                    ((ImageView) thisLotsFragmentViewHolder.costSort_btn.findViewById(R.id.orderImage)).setImageDrawable(ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.sort_desc, null));
                } else if(costOrder.equals("desc") || costOrder.equals("")) {
                    costOrder = "asc";
                    ((ImageView) thisLotsFragmentViewHolder.costSort_btn.findViewById(R.id.orderImage)).setImageDrawable(ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.sort_asc, null));
                }

                // Each mode has its own reload. A listType not covered here changes only the order
                // and the icon, with no new request.
                if(listType == 2){
                    newDataLoad_catalog();
                } else if(listType == 1){
                    newDataLoad_search();
                } else if(listType == 3){
                    newDataLoad_popular();
                } else if(listType == 4){
                    newDataLoad_allFromMain();
                } else if(listType == 5){
                    newDataLoad_NewSaleHit_fromCatalog();
                } else if(listType == 6){
                    newDataLoad_purchSearch();
                }
            }
        });

        // Modes 1 to 5 build the adapter from the jsonData given to the init method. Mode 6 loads
        // over the network instead.
        switch (listType){
            case 1: {
                thisLotsFragmentViewHolder.costRange_ll.setVisibility(View.VISIBLE);
                // Only the search mode shows the price range and the button that opens purchases.
                thisLotsFragmentViewHolder.openPurchases_btn.setVisibility(View.VISIBLE);
                thisLotsFragmentViewHolder.openPurchases_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Switches to tab index 2 and adds a purchase list for the same catalog
                        // and query over the catalog container. The back stack entry lets Back
                        // return to this list.
                        main.tabBar.setCurrentTab(2);
                        main.fragmentCatalog = new fragment_catalog();
                        main.fragmentCatalog.initPurchasesFromSearch(selectedSearchCatalog_id, queryText);
                        main.fragmentManager.beginTransaction()
                                .add(R.id.fragContainer_catalog, main.fragmentCatalog)
                                .addToBackStack("catSections")
                                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
                    }
                });

                //**Показываем список найденных лотов
                ArrayList<Object> all_lots_pics_array = main.helpFuncs.parseBadLotImagesURLArray(jsonData.getAsJsonArray("all_lots_pics_array"));
                // Mode 1 gives the adapter nine values, including the price range. The other modes
                // give eight, with costOrder last.
                thisLotsFragmentViewHolder.adapterLotsList = new adapter_lots_list(getContext(), jsonData.getAsJsonArray("res_get_LotList"), all_lots_pics_array, 1, queryText, selectedSearchCatalog_id, costOrder, costStart, costEnd);
                thisLotsFragmentViewHolder.lotsList.setAdapter(thisLotsFragmentViewHolder.adapterLotsList);
                break;
            }
            case 2:{
                thisLotsFragmentViewHolder.dirLots_label = (TextView)view.findViewById(R.id.dirLots_label);
                thisLotsFragmentViewHolder.dirLots_label.setVisibility(View.VISIBLE);
                // Two lines. For example, purchase A and catalog B give "Закупка: A" on the first
                // line and "Каталог: B" on the second.
                thisLotsFragmentViewHolder.dirLots_label.setText("Закупка: "+purchaseName+"\nКаталог: "+catalogName);

                ArrayList<Object> all_lots_pics_array = main.helpFuncs.parseBadLotImagesURLArray(jsonData.getAsJsonArray("all_lots_pics_array"));
                thisLotsFragmentViewHolder.adapterLotsList = new adapter_lots_list(getContext(), jsonData.getAsJsonArray("res_get_LotList"), all_lots_pics_array, 2, catalog_id, purchase_id, "", costOrder);
                thisLotsFragmentViewHolder.lotsList.setAdapter(thisLotsFragmentViewHolder.adapterLotsList);
                break;
            }
            case 3: {
                ArrayList<Object> all_lots_pics_array = main.helpFuncs.parseBadLotImagesURLArray(jsonData.getAsJsonArray("all_lots_pics_array"));
                // Mode 3 passes an empty string where other modes pass the first id.
                thisLotsFragmentViewHolder.adapterLotsList = new adapter_lots_list(getContext(), jsonData.getAsJsonArray("res_getPopular"), all_lots_pics_array, listType, "", purchase_id, "", costOrder);
                thisLotsFragmentViewHolder.lotsList.setAdapter(thisLotsFragmentViewHolder.adapterLotsList);
                break;
            }
            case 4: {
                thisLotsFragmentViewHolder.dirLots_label = (TextView) view.findViewById(R.id.dirLots_label);
                thisLotsFragmentViewHolder.dirLots_label.setVisibility(View.VISIBLE);
                String type_str ="";
                // An empty type shows the path alone. Otherwise Integer.parseInt throws
                // NumberFormatException on non-numeric text, and building the view fails. A number
                // other than 1 to 3 leaves the label empty. Example: type "3" with dirLots_str "X"
                // gives "Распродажа: X".
                if(type.equals("")) { //all
                    type_str = dirLots_str;
                } else {
                    switch (Integer.parseInt(type)) {

                        case 1:
                            type_str = "Новинки: "+dirLots_str;
                            break;

                        case 2:
                            type_str = "Хиты: "+dirLots_str;
                            break;

                        case 3:
                            type_str = "Распродажа: " + dirLots_str;
                            break;

                        default:
                            break;
                    }
                }
                thisLotsFragmentViewHolder.dirLots_label.setText(type_str);

                ArrayList<Object> all_lots_pics_array = main.helpFuncs.parseBadLotImagesURLArray(jsonData.getAsJsonArray("all_lots_pics_array"));
                thisLotsFragmentViewHolder.adapterLotsList = new adapter_lots_list(getContext(), jsonData.getAsJsonArray("res_get_LotList"), all_lots_pics_array, listType, sectionID, type, "", costOrder);
                thisLotsFragmentViewHolder.lotsList.setAdapter(thisLotsFragmentViewHolder.adapterLotsList);
                break;
            }
            case 5: {
                ArrayList<Object> all_lots_pics_array = main.helpFuncs.parseBadLotImagesURLArray(jsonData.getAsJsonArray("all_lots_pics_array"));
                // Same adapter call as mode 4 apart from listType. Mode 5 shows no path label.
                thisLotsFragmentViewHolder.adapterLotsList = new adapter_lots_list(getContext(), jsonData.getAsJsonArray("res_get_LotList"), all_lots_pics_array, listType, sectionID, type, "", costOrder);
                thisLotsFragmentViewHolder.lotsList.setAdapter(thisLotsFragmentViewHolder.adapterLotsList);
                break;
            }
            case 6: { //Search in purchase
                // Fetches right away. The list stays empty until the reply arrives.
                newDataLoad_purchSearch();
                break;
            }
        }

        return view;
    }

    /**
     * Reloads the lots of catalog_id in the current costOrder for mode 2. lots_watched is sent as
     * "0" on every reload, and the reply replaces the whole adapter instead of adding to it.
     */
    public void newDataLoad_catalog(){
        // Each reload makes its own dialog, kept final so that both callbacks can dismiss it.
        final ProgressDialog progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage("Загружаю. Подождите...");
        progressDialog.setCancelable(true);
        progressDialog.show();

        final JsonObject json = new JsonObject();
        json.addProperty("command", "get lots of catalog");
        json.addProperty("lots_watched", Integer.toString(0));
        json.addProperty("catalog_id", catalog_id);
        json.addProperty("costOrder", costOrder);

        Ion.getDefault(getContext());
        Ion.with(getContext()).load(main.globals_.serviceURL).progress(new ProgressCallback() {
            @Override
            public void onProgress(long downloaded, long total) {
                // The dialog closes once the byte count reaches the reported total, or at the
                // latest when the request completes. Its cancelable flag also lets the user close
                // it by hand.
                if (downloaded >= total) {
                    progressDialog.dismiss();
                }
            }
        }).setJsonObjectBody(json).asJsonObject().setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject result) {
                // Dismissed before any check, so an error or a detached fragment still closes the
                // dialog.
                progressDialog.dismiss();
                // A null context means the fragment is no longer attached. The reply is dropped,
                // because the adapter and the Toast both need a context.
                if (getContext() == null) return;
                if(e == null) {
                    try {
                        // Only this reload stores the reply in jsonData, so if the view is
                        // recreated in mode 2, it is rebuilt from the latest sorted reply.
                        jsonData = result;

                        ArrayList<Object> all_lots_pics_array = main.helpFuncs.parseBadLotImagesURLArray(jsonData.getAsJsonArray("all_lots_pics_array"));
                        thisLotsFragmentViewHolder.adapterLotsList = new adapter_lots_list(getContext(), jsonData.getAsJsonArray("res_get_LotList"), all_lots_pics_array, 2, catalog_id, purchase_id, "", costOrder);
                        thisLotsFragmentViewHolder.lotsList.setAdapter(thisLotsFragmentViewHolder.adapterLotsList);

                    } catch (Exception e1){
                        e1.printStackTrace();
                    }
                } else {
                    // e is set when the request or the JSON parse fails, and the user sees one
                    // generic message for all such cases.
                    Toast.makeText(getContext(), "Произошла непредвиденная ошибка. Проверьте соединение с интернетом.", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Reruns the mode 1 search with the current sort and price range. costStart and costEnd go out
     * as they were last read from the boxes, or as their initial empty text if no range was ever
     * confirmed.
     */
    public void newDataLoad_search(){
        final ProgressDialog progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage("Загружаю. Подождите...");
        progressDialog.setCancelable(true);
        progressDialog.show();

        final JsonObject json = new JsonObject();
        json.addProperty("command", "find lots_prod");
        json.addProperty("lots_watched", Integer.toString(0));
        json.addProperty("lot_name", queryText);
        json.addProperty("prodcat_id", selectedSearchCatalog_id);
        json.addProperty("costOrder", costOrder);

        json.addProperty("costStart", costStart);
        json.addProperty("costEnd", costEnd);

        Ion.getDefault(getContext());
        Ion.with(getContext()).load(main.globals_.serviceURL).progress(new ProgressCallback() {
            @Override
            public void onProgress(long downloaded, long total) {
                if (downloaded >= total) {
                    progressDialog.dismiss();
                }
            }
        }).setJsonObjectBody(json).asJsonObject().setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject result) {
                progressDialog.dismiss();
                if (getContext() == null) return;
                if(e == null) {
                    try {

                        // Unlike the catalog reload, the reply only feeds the adapter, and
                        // jsonData keeps the data from initSearchType.
                        ArrayList<Object> all_lots_pics_array = main.helpFuncs.parseBadLotImagesURLArray(result.getAsJsonArray("all_lots_pics_array"));
                        thisLotsFragmentViewHolder.adapterLotsList = new adapter_lots_list(getContext(), result.getAsJsonArray("res_get_LotList"), all_lots_pics_array, 1, queryText, selectedSearchCatalog_id, costOrder, costStart, costEnd);
                        thisLotsFragmentViewHolder.lotsList.setAdapter(thisLotsFragmentViewHolder.adapterLotsList);
                    } catch (Exception e1){
                        e1.printStackTrace();
                    }
                } else {
                    Toast.makeText(getContext(), "Произошла непредвиденная ошибка. Проверьте соединение с интернетом.", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Searches within purchase_id. Mode 6 uses it both for the first display and for each sort
     * change. It sends the same command as the plain search plus purchase_id, and without the
     * price range.
     */
    public void newDataLoad_purchSearch(){
        final ProgressDialog progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage("Загружаю. Подождите...");
        progressDialog.setCancelable(true);
        progressDialog.show();

        final JsonObject json = new JsonObject();
        json.addProperty("command", "find lots_prod");
        json.addProperty("lots_watched", Integer.toString(0));
        json.addProperty("lot_name", queryText);
        json.addProperty("prodcat_id", selectedSearchCatalog_id);
        json.addProperty("purchase_id",purchase_id);
        json.addProperty("costOrder", costOrder);

        Ion.getDefault(getContext());
        Ion.with(getContext()).load(main.globals_.serviceURL).progress(new ProgressCallback() {
            @Override
            public void onProgress(long downloaded, long total) {
                if (downloaded >= total) {
                    progressDialog.dismiss();
                }
            }
        }).setJsonObjectBody(json).asJsonObject().setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject result) {
                progressDialog.dismiss();
                if (getContext() == null) return;
                if(e == null) {
                    try {

                        ArrayList<Object> all_lots_pics_array = main.helpFuncs.parseBadLotImagesURLArray(result.getAsJsonArray("all_lots_pics_array"));
                        // Gives the adapter listType 6 with the catalog id, purchase id and query
                        // in that order, unlike mode 1, where the query comes first.
                        thisLotsFragmentViewHolder.adapterLotsList = new adapter_lots_list(getContext(), result.getAsJsonArray("res_get_LotList"), all_lots_pics_array, 6, selectedSearchCatalog_id, purchase_id, queryText, costOrder);
                        thisLotsFragmentViewHolder.lotsList.setAdapter(thisLotsFragmentViewHolder.adapterLotsList);
                    } catch (Exception e1){
                        e1.printStackTrace();
                    }
                } else {
                    Toast.makeText(getContext(), "Произошла непредвиденная ошибка. Проверьте соединение с интернетом.", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Reloads the popular lots of purchase_id in the current order for mode 3. The lots are read
     * from res_getPopular.
     */
    public void newDataLoad_popular(){
        final ProgressDialog progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage("Загружаю. Подождите...");
        progressDialog.setCancelable(true);
        progressDialog.show();

        final JsonObject json = new JsonObject();
        json.addProperty("command", "getPopularInPurch");
        json.addProperty("lots_watched", Integer.toString(0));
        json.addProperty("purchase_id", purchase_id);
        json.addProperty("costOrder", costOrder);

        Ion.getDefault(getContext());
        Ion.with(getContext()).load(main.globals_.serviceURL).progress(new ProgressCallback() {
            @Override
            public void onProgress(long downloaded, long total) {
                if (downloaded >= total) {
                    progressDialog.dismiss();
                }
            }
        }).setJsonObjectBody(json).asJsonObject().setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject result) {
                progressDialog.dismiss();
                if (getContext() == null) return;
                if(e == null) {
                    try {
                        ArrayList<Object> all_lots_pics_array = main.helpFuncs.parseBadLotImagesURLArray(result.getAsJsonArray("all_lots_pics_array"));
                        // On reload, purchase_id fills both id positions of the adapter call,
                        // while onCreateView passes an empty string in the first.
                        thisLotsFragmentViewHolder.adapterLotsList = new adapter_lots_list(getContext(), result.getAsJsonArray("res_getPopular"), all_lots_pics_array, 3, purchase_id, purchase_id, "", costOrder);
                        thisLotsFragmentViewHolder.lotsList.setAdapter(thisLotsFragmentViewHolder.adapterLotsList);
                    } catch (Exception e1){
                        e1.printStackTrace();
                    }
                } else {
                    Toast.makeText(getContext(), "Произошла непредвиденная ошибка. Проверьте соединение с интернетом.", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Reloads the full list for mode 4. This command sends the keys lotsWatched and showAll, while
     * the other commands use lots_watched.
     */
    public void newDataLoad_allFromMain(){
        final ProgressDialog progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage("Загружаю. Подождите...");
        progressDialog.setCancelable(true);
        progressDialog.show();

        final JsonObject json = new JsonObject();
        json.addProperty("command", "getNewLotsForMain");
        json.addProperty("lotsWatched", "0");
        json.addProperty("type", type);
        json.addProperty("sectionID", sectionID);
        json.addProperty("showAll", "1");
        json.addProperty("costOrder", costOrder);

        Ion.getDefault(getContext());
        Ion.with(getContext()).load(main.globals_.serviceURL).progress(new ProgressCallback() {
            @Override
            public void onProgress(long downloaded, long total) {
                if (downloaded >= total) {
                    progressDialog.dismiss();
                }
            }
        }).setJsonObjectBody(json).asJsonObject().setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject result) {
                progressDialog.dismiss();
                if (getContext() == null) return;
                if(e == null) {
                    try {
                        ArrayList<Object> all_lots_pics_array = main.helpFuncs.parseBadLotImagesURLArray(result.getAsJsonArray("all_lots_pics_array"));
                        // Rebuilt with the same sectionID and type that were sent, so the adapter
                        // and the request stay consistent.
                        thisLotsFragmentViewHolder.adapterLotsList = new adapter_lots_list(getContext(), result.getAsJsonArray("res_get_LotList"), all_lots_pics_array, 4, sectionID, type, "", costOrder);
                        thisLotsFragmentViewHolder.lotsList.setAdapter(thisLotsFragmentViewHolder.adapterLotsList);
                    } catch (Exception e1){
                        e1.printStackTrace();
                    }
                } else {
                    Toast.makeText(getContext(), "Произошла непредвиденная ошибка. Проверьте соединение с интернетом.", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Sends the same request as newDataLoad_allFromMain. Only the listType 5 given to the adapter
     * differs.
     */
    public void newDataLoad_NewSaleHit_fromCatalog(){
        final ProgressDialog progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage("Загружаю. Подождите...");
        progressDialog.setCancelable(true);
        progressDialog.show();

        final JsonObject json = new JsonObject();
        json.addProperty("command", "getNewLotsForMain");
        json.addProperty("lotsWatched", "0");
        json.addProperty("type", type);
        json.addProperty("sectionID", sectionID);
        json.addProperty("showAll", "1");
        json.addProperty("costOrder", costOrder);

        Ion.getDefault(getContext());
        Ion.with(getContext()).load(main.globals_.serviceURL).progress(new ProgressCallback() {
            @Override
            public void onProgress(long downloaded, long total) {
                if (downloaded >= total) {
                    progressDialog.dismiss();
                }
            }
        }).setJsonObjectBody(json).asJsonObject().setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject result) {
                progressDialog.dismiss();
                if (getContext() == null) return;
                if(e == null) {
                    try {
                        ArrayList<Object> all_lots_pics_array = main.helpFuncs.parseBadLotImagesURLArray(result.getAsJsonArray("all_lots_pics_array"));
                        // The list type 5 is the only thing that tells this adapter apart from the
                        // one built for mode 4.
                        thisLotsFragmentViewHolder.adapterLotsList = new adapter_lots_list(getContext(), result.getAsJsonArray("res_get_LotList"), all_lots_pics_array, 5, sectionID, type, "", costOrder);
                        thisLotsFragmentViewHolder.lotsList.setAdapter(thisLotsFragmentViewHolder.adapterLotsList);
                    } catch (Exception e1){
                        e1.printStackTrace();
                    }
                } else {
                    Toast.makeText(getContext(), "Произошла непредвиденная ошибка. Проверьте соединение с интернетом.", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Groups the views of one inflated layout with the current adapter, so the fragment and its
     * callbacks reach them through one field.
     */
    static class lotsFragmentViewHolder {
        TextView pathToLots;

        ListView lotsList;

        adapter_lots_list adapterLotsList;

        TextView dirLots_label;

        public String purchase_id = "0"; //Попутно сохраним

        ProgressDialog progressDialog;

        LinearLayout costSort_btn;
        LinearLayout openPurchases_btn;

        LinearLayout costRange_ll;

        /**
         * Prepares a cancelable dialog with the loading text but does not show it.
         */
        lotsFragmentViewHolder(Context context){
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Загружаю. Подождите...");
            progressDialog.setCancelable(true);
        }
    }
}

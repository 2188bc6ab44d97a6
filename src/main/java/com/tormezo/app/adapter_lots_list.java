/*
 * Backs a list of lots with rows parsed from the service's JSON. Each row shows the lot's name,
 * its cost, its percent, the cost with that percent added, and a thumbnail, and the list pages in
 * more lots when its last row is drawn. Each row is a list of eight strings that the parsers
 * build, getView draws and the click handler reads by index. lotURLs_array pairs lot ids with
 * lists of image URLs. Tapping a row fetches that lot's details and adds a details fragment whose
 * container and back-stack name depend on listType. Paging uses lotsWatched, loadingMore and
 * canGetNew, plus the filter fields the constructors set.
 */
package com.tormezo.app;

import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;
import com.squareup.picasso.Picasso;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;

/**
 * Extends the raw ArrayAdapter but keeps its own data. getCount, getItem and getItemId all read
 * values or the position, so the base adapter's own object list plays no part in what the list
 * shows.
 */
public class adapter_lots_list extends ArrayAdapter {
    /**
     * The context given to the constructor. getView takes the layout inflater from it, and
     * getMoreData builds its progress dialog and shows its toasts with it or with getContext(),
     * which returns the same context passed to super.
     */
    private Context context;
    /**
     * One row per lot, each a list of eight strings in a fixed order: lot id, name, cost, percent,
     * prop, description, bundle and purchase id. parseJSONarray leaves prop and bundle empty, and
     * parseJSONarray_popular fills them. getView reads indexes 0 to 3 and the click handler reads
     * index 0. getMoreData only appends, so a position already drawn keeps pointing at the same
     * lot.
     */
    public ArrayList<ArrayList<String>> values;
    /**
     * Entries whose element 0 is a lot id and whose element 1 is a list of image URLs, as getView
     * casts and reads them. The field holds the caller's own list object, and getMoreData appends
     * to that object with addAll, so the caller's list grows with each page as well.
     */
    public ArrayList<Object> lotURLs_array;


    /**
     * Rebuilt for every row in getView and set as that row's tag. The field therefore only ever
     * refers to the holder of the most recently drawn row, and the click listeners do not read it.
     */
    lotViewHolder thisLotHolder = new lotViewHolder();
    /**
     * Cleared when the initial list or a fetched page holds fewer than 10 rows. Once false,
     * getView stops calling getMoreData, and nothing in this class sets it back to true. The first
     * constructor never clears it, so it stays true there whatever the initial size.
     */
    Boolean canGetNew = true;
    /**
     * Sent as catalog_id by type 2 paging and as sectionID by types 4 and 5. It stays "0" when the
     * constructor used does not assign it, and that "0" is then what those requests send.
     */
    String catalog_id = "0";
    String purchase_id = "0";//переменные-фильтры для запросов на получение доп. списка из сервиса (1-я - для категории товаров, 2-я - для покупок)
    String costOrder = "asc";//по умолчанию - от дешевых к дорогим
    /**
     * The lower and upper price bounds. Only the search constructor sets them, and only the type 1
     * branch of getMoreData sends them. Every other path leaves them as empty strings, and they go
     * into no other request.
     */
    String costStart = "";
    String costEnd = "";

    String selectedSearchCatalog_id = "";//id каталога, в котором надо искать при подгрузке новых данных
    String queryText = "";// текст поиска, который надо вставить в запрос, при подгрузке новых данных из поиска


    /**
     * Value 0 still opens lot details on click through its own branch. getView pages only for
     * types above 0, however, and getMoreData has no branch for 0, so a type 0 list never grows
     * past its first data.
     */
    public int listType;//тип списка лотов (на основании этого переменного при клике на лот выбираем разные методы получения деталей лота)
            // - 1 - это список из поиска
            // - 2 - это спискок товаров по каталогу
            // - 3 - это спискок товаров по популярности)
            // - 4 - это из новинок на главном экране
            // - 5 - это все пришедшие лоты из закладки "Каталог"
            // - 6 - товары, пришедшие по запросу на получение товаров, продаваемых в выбранной покупке


    int lotsWatched;//для подгрузки новых данных
    /**
     * True while a page request of getMoreData is on its way, so a last row drawn again meanwhile
     * does not ask for the next page too.
     */
    private boolean loadingMore = false;


    /**
     * For a list with no filters. catalog_id and purchase_id stay "0" and the price and search
     * fields stay empty. canGetNew is left true even for a short list, so drawing the last row of
     * such a list with a type above 0 still asks the service for a page.
     */
    public adapter_lots_list(Context context, JsonArray json_lots, ArrayList<Object> lotURLs_array__, int listType_) {
        super(context, R.layout.item_lots_list);

        this.context = context;
        // Uses the plain parser, so prop and bundle are empty in every row. Each element of
        // json_lots must be an object carrying every key that parser reads, or the constructor
        // throws.
        this.values = parseJSONarray(json_lots);
        this.lotURLs_array = lotURLs_array__;
        this.listType = listType_;

        // The paging offset starts at 0. The first getMoreData call raises it to 10 before
        // sending, so the first page request asks the service for lots starting at offset 10.
        lotsWatched = 0;
    }

    // 1-я функция для поиска по каталогу
    public adapter_lots_list(Context context, JsonArray json_lots, ArrayList<Object> lotURLs_array__, int listType_,
                             String catalog_id_, String purchase_id_, String queryText_, String costOrder_) {
        super(context, R.layout.item_lots_list);

        this.context = context;
        this.costOrder = costOrder_;
        this.lotURLs_array = lotURLs_array__;
        this.listType = listType_;

        // Only types 2 to 6 assign values in this constructor. For any other type values stays
        // null, and the size check below throws NullPointerException, so callers of this
        // constructor pass one of those five types. queryText_ is stored only for type 6.
        if (this.listType == 2) {
            this.catalog_id = catalog_id_;
            this.purchase_id = purchase_id_;
            this.values = parseJSONarray(json_lots);
        } else if (this.listType == 3) {
            this.purchase_id = purchase_id_;
            this.values = parseJSONarray_popular(json_lots);
        } else if ((this.listType == 4) || (this.listType == 5)) {
            this.catalog_id = catalog_id_;//для списка из новинок вместо каталога используется секция
            this.purchase_id = purchase_id_;//передаётся как тип секции при подгрузке новых данных
            this.values = parseJSONarray(json_lots);
        } else if (this.listType == 6) {
            this.selectedSearchCatalog_id = catalog_id_;
            this.purchase_id = purchase_id_;
            this.queryText = queryText_;
            this.values = parseJSONarray(json_lots);
        }


        lotsWatched = 0;


        // Fewer than 10 initial rows marks the list as complete. For example, 7 rows sets
        // canGetNew to false and drawing row 6 never calls getMoreData, while exactly 10 rows
        // leaves paging on.
        if (this.values.size() < 10) {
            canGetNew = false;
        }

    }

    //2-я функция для поиска
    public adapter_lots_list(Context context, JsonArray json_lots, ArrayList<Object> lotURLs_array__, int listType_,
                             String queryText__, String selectedSearchCatalog_id__, String costOrder_, String costStart_, String costEnd_) {
        super(context, R.layout.item_lots_list);

        this.context = context;
        // Every type is parsed with the plain parser here. The price bounds, the query text and
        // the chosen catalog set below are read only by the type 1 and type 6 branches of
        // getMoreData.
        this.values = parseJSONarray(json_lots);
        this.lotURLs_array = lotURLs_array__;
        this.listType = listType_;

        lotsWatched = 0;

        this.costOrder = costOrder_;
        this.costStart = costStart_;
        this.costEnd = costEnd_;

        this.queryText = queryText__;
        this.selectedSearchCatalog_id = selectedSearchCatalog_id__;

        // Uses the same cutoff as the catalog constructor: fewer than 10 initial rows turns paging
        // off from the start.
        if (this.values.size() < 10) {
            canGetNew = false;
        }
    }


    /**
     * Reads values directly, so once getMoreData appends a page and calls notifyDataSetChanged,
     * the ListView asks again and sees the larger count. values must be non-null here.
     */
    @Override
    public int getCount() {
        return values.size();
    }

    /**
     * Returns the row list itself rather than a copy, so a caller that changes it also changes
     * what getView later draws for that position.
     */
    @Override
    public Object getItem(int pos) {
        return values.get(pos);
    }

    /**
     * The position doubles as the id. Rows are only ever appended by getMoreData, so a given id
     * keeps naming the same lot while this adapter lives.
     */
    @Override
    public long getItemId(int pos) {
        return pos;
    }

    /**
     * Builds a fresh row on every call instead of reusing convertView. It fills the row from
     * values at this position and attaches a click handler that fetches the lot's details. When
     * this is the last row, it may also start loading the next page.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With a null root, inflate applies no parent layout params to the row. The root view of
        // item_lots_list is returned as is.
        final View rowView = inflater.inflate(R.layout.item_lots_list, null, false);

        //ProgressDialog
        final ProgressDialog pd = new ProgressDialog(getContext());
        // One dialog is made for every row drawn, and it is shown only when that row is tapped.
        // The click callbacks capture it, so each tap shows and dismisses the dialog of the row it
        // came from.
        pd.setMessage("Загружаю. Подождите...");
        // The dialog is closed from the progress callback and again when the request completes,
        // so a failed request closes it too. Being cancelable lets the user close it with Back.
        pd.setCancelable(true);


        thisLotHolder = new adapter_lots_list.lotViewHolder();
        thisLotHolder.position = position;//передаём порядковый номер (позицию) данной таблицы в виджет (нужно для того, чтобы проверить, последняя ли данная таблица в списке - если да, то можно попробовать загрузить ещё данных из БД)
        thisLotHolder.lotName_txt = (TextView) rowView.findViewById(R.id.lotName_txt);
        thisLotHolder.lotCost_txt = (TextView) rowView.findViewById(R.id.lotCost_txt);
        thisLotHolder.lotSum_txt = (TextView) rowView.findViewById(R.id.lotSum_txt);
        thisLotHolder.orgPercent_txt = (TextView) rowView.findViewById(R.id.orgPercent_txt);
        thisLotHolder.lot_thumb = (ImageView) rowView.findViewById(R.id.lot_thumb);

        thisLotHolder.item_LL = (LinearLayout) rowView.findViewById(R.id.item_LL);


        // Index 1, the name, passes through main.helpFuncs.replaceBadSymbols before display. Index
        // 2, the cost, is shown exactly as the service sent it.
        thisLotHolder.lotName_txt.setText(main.helpFuncs.replaceBadSymbols(values.get(position).get(1))); //название
        thisLotHolder.lotCost_txt.setText(values.get(position).get(2));//цена

        // The percent at index 3 and the cost at index 2 must both parse as floats. A null makes
        // Float.parseFloat throw NullPointerException and other text makes it throw
        // NumberFormatException, and either one leaves getView without returning a row.
        float orgPercent_float = Float.parseFloat(values.get(position).get(3));
        float costLots_float = Float.parseFloat(values.get(position).get(2));

        // The total is the cost plus the cost times the percent over 100, rounded to 2 places with
        // HALF_DOWN. new BigDecimal keeps the float's exact binary value, so only exact ties round
        // down. Cost 81 with percent 12.5 gives 1012.5 / 100 = 10.125, plus 81 = 91.125, which a
        // float holds exactly, so the total becomes 91.12.
        float sum_float = new BigDecimal(costLots_float * orgPercent_float / 100.0F + costLots_float).setScale(2, RoundingMode.HALF_DOWN).floatValue();
        // The percent is rounded the same way, so 12.5 stays 12.5. Turning both numbers into text
        // is left to main.helpFuncs.show2zerosForFloat, and " %" is appended to the percent only.
        float orgPercent_float_short = new BigDecimal(orgPercent_float).setScale(2, RoundingMode.HALF_DOWN).floatValue();

        thisLotHolder.orgPercent_txt.setText(main.helpFuncs.show2zerosForFloat(orgPercent_float_short) + " %");

        thisLotHolder.lotSum_txt.setText(main.helpFuncs.show2zerosForFloat(sum_float));

        //картинка
        for (ArrayList arr_ : (ArrayList<ArrayList>) (ArrayList) lotURLs_array) {
            if (arr_.get(0).toString().equals(values.get(position).get(0))) {
                //Картинки для этого лота есть

                ArrayList imagesArray = (ArrayList) arr_.get(1);
                if(imagesArray.size()>0){//если массив пуст (лот выложен без картинок), то картинку не грузим
                    // Only the first URL becomes the thumbnail. The full list reaches the details
                    // screen through main.helpFuncs.getLotImagesByID when the row is tapped.
                    String thisURL_str = imagesArray.get(0).toString();

                    try {
                        // Picasso loads the image in the background, and fit with centerCrop
                        // scales it to fill the ImageView. The catch only covers exceptions thrown
                        // while building the request: they are printed and the row is still
                        // returned.
                        Picasso.with(getContext()).load(thisURL_str)
                                .fit()
                                .centerCrop()
                                .into(thisLotHolder.lot_thumb);
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                }


            }
        }





        // The listener captures the final position and pd, so it reads values at click time.
        // Because rows are only appended, that position still names the same lot. Every branch
        // sends the same getLotInfo_new request. The branches differ in where purchase_id comes
        // from, which container receives the details and the back-stack name.
        thisLotHolder.item_LL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //по типу списка выбираем, куда открывать детали лота
                    switch (listType){
                        // Type 0 takes purchase_id from the reply's lotInfo and always adds the
                        // details to fragContainer_main under catalogLots, whatever tab is
                        // current.
                        case 0:
                            //listType == 0
                            //запрайшиваем на сервис данные по лоту (за деталями)
                            pd.show();
                            // The body goes as JSON to main.globals_.serviceURL and holds the
                            // command, the lot id from index 0 and main.globals_.user_id. The same
                            // three fields are sent by every branch below.
                            JsonObject json = new JsonObject();
                            final String lot_id = values.get(position).get(0);
                            json.addProperty("command", "getLotInfo_new");
                            json.addProperty("lot_id", lot_id);
                            json.addProperty("user_id", main.globals_.user_id);
                            Ion.getDefault(getContext());
                            Ion.with(getContext())
                                    .load(main.globals_.serviceURL)
                                    .progress(new ProgressCallback() {
                                        @Override
                                        public void onProgress(long downloaded, long total) {
                                            // The dialog closes once the whole body is received,
                                            // or at the latest when the request completes.
                                            if (downloaded>=total) {
                                                pd.dismiss();
                                            }
                                        }
                                    })
                                    .setJsonObjectBody(json)
                                    .asJsonObject()
                                    .setCallback(new FutureCallback<JsonObject>() {
                                        @Override
                                        public void onCompleted(Exception e, JsonObject result) {
                                            pd.dismiss();
                                            if (e == null) {
                                                // Any exception while reading the reply is caught
                                                // and only printed. That covers a null result or a
                                                // missing result, lotInfo or purchase_id key, for
                                                // which Gson returns null and the next call throws.
                                                // The dialog is already closed, so in that case
                                                // nothing visible happens.
                                                try {
                                                    // Only the exact string request_OK opens the
                                                    // details. Any other value in result gets the retry
                                                    // toast.
                                                    if (result.getAsJsonPrimitive("result").getAsString().equals("request_OK")) {//данные в порядке.

                                                        //открываем следующий экран и передаём ему данные для дальнейшей обработки
                                                        main.fragmentLotDetails = new fragment_lot_details();
                                                        String purchase_id = result.getAsJsonObject("lotInfo").getAsJsonPrimitive("purchase_id").getAsString();
                                                        // init receives, in order, the purchase id, the
                                                        // lotInfo object, this lot's image URLs taken from
                                                        // lotURLs_array, the list type, and the whole reply.
                                                        main.fragmentLotDetails.init(purchase_id,
                                                                result.getAsJsonObject("lotInfo"),
                                                                main.helpFuncs.getLotImagesByID(lot_id, lotURLs_array),
                                                                listType,
                                                                result
                                                        );
                                                        // add rather than replace leaves the list fragment
                                                        // in place under the details. addToBackStack lets
                                                        // Back remove the details and show this list again.
                                                        main.fragmentManager
                                                                .beginTransaction()
                                                                .add(R.id.fragContainer_main, main.fragmentLotDetails)
                                                                .addToBackStack("catalogLots")
                                                                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                                                                .commit();


                                                    } else {
                                                        Toast toast2 = Toast.makeText(getContext(), "Хм... Странно... Ошибка получения данных по товару. Еще раз?", Toast.LENGTH_LONG);
                                                        toast2.show();
                                                    }
                                                }
                                                catch (Exception e2){
                                                    e2.printStackTrace();
                                                }
                                            } else {
                                                // e is set when the request itself failed, for
                                                // example with no connection, and the reply is not
                                                // read at all.
                                                Toast toast2 = Toast.makeText(getContext(), "Произошла непредвиденная ошибка. Проверьте соединение с интернетом.", Toast.LENGTH_LONG);
                                                toast2.show();
                                            }
                                    }
                                });





                            break;
                        // Search results take purchase_id from the reply. The container follows
                        // the current tab: fragContainer_main for tab 0 and fragContainer_catalog
                        // for tab 2. On any other tab, the details fragment is built and
                        // initialised but no transaction adds it.
                        case 1:
                            //listType == 1 (список из поиска)
                            //запрайшиваем на сервис данные по лоту (за деталями)
                            pd.show();
                            // The body is the same as in type 0. Only the local names differ,
                            // because every branch declares its own final variables for the
                            // callback to capture.
                            JsonObject json_ = new JsonObject();
                            final String lot_id_ = values.get(position).get(0);
                            json_.addProperty("command", "getLotInfo_new");
                            json_.addProperty("lot_id", lot_id_);
                            json_.addProperty("user_id", main.globals_.user_id);
                            Ion.getDefault(getContext());
                            Ion.with(getContext())
                                    .load(main.globals_.serviceURL)
                                    .progress(new ProgressCallback() {
                                        @Override
                                        public void onProgress(long downloaded, long total) {
                                            if (downloaded>=total) {
                                                pd.dismiss();
                                            }
                                        }
                                    })
                                    .setJsonObjectBody(json_)
                                    .asJsonObject()
                                    .setCallback(new FutureCallback<JsonObject>() {
                                        @Override
                                        public void onCompleted(Exception e, JsonObject result) {
                                            pd.dismiss();
                                            if (e == null) {
                                                try {
                                                    if (result.getAsJsonPrimitive("result").getAsString().equals("request_OK")) {//данные в порядке.

                                                        //открываем следующий экран и передаём ему данные для дальнейшей обработки
                                                        main.fragmentLotDetails = new fragment_lot_details();
                                                        String purchase_id = result.getAsJsonObject("lotInfo").getAsJsonPrimitive("purchase_id").getAsString();
                                                        main.fragmentLotDetails.init(purchase_id,
                                                                result.getAsJsonObject("lotInfo"),
                                                                main.helpFuncs.getLotImagesByID(lot_id_, lotURLs_array),
                                                                listType,
                                                                result
                                                        );
                                                        if (main.tabBar.getCurrentTab() == 0) {//если вкладка "Главная"
                                                            main.fragmentManager
                                                                    .beginTransaction()
                                                                    .add(R.id.fragContainer_main, main.fragmentLotDetails)
                                                                    .addToBackStack("catalogLots")
                                                                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                                                                    .commit();
                                                        }else if(main.tabBar.getCurrentTab() == 2){
                                                            main.fragmentManager
                                                                    .beginTransaction()
                                                                    .add(R.id.fragContainer_catalog, main.fragmentLotDetails)
                                                                    .addToBackStack("catalogLots")
                                                                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                                                                    .commit();
                                                        }


                                                    } else {
                                                        Toast toast2 = Toast.makeText(getContext(), "Хм... Странно... Ошибка получения данных по товару. Еще раз?", Toast.LENGTH_LONG);
                                                        toast2.show();
                                                    }
                                                }
                                                catch (Exception e2){
                                                    e2.printStackTrace();
                                                }
                                            } else {
                                                Toast toast2 = Toast.makeText(getContext(), "Произошла непредвиденная ошибка. Проверьте соединение с интернетом.", Toast.LENGTH_LONG);
                                                toast2.show();
                                            }
                                        }
                                    });






                            break;
                        // Catalog lists pass the adapter's own purchase_id field, which the
                        // catalog constructor sets, rather than the purchase id in the reply. The
                        // container choice by tab works as it does for type 1.
                        case 2:
                            //listType == 2 (товары по каталогу)
                            //запрайшиваем на сервис данные по лоту (за деталями)
                            pd.show();
                            JsonObject json_KatalogCase = new JsonObject();
                            final String lot_id_KatalogCase = values.get(position).get(0);
                            json_KatalogCase.addProperty("command", "getLotInfo_new");
                            json_KatalogCase.addProperty("lot_id", lot_id_KatalogCase);
                            json_KatalogCase.addProperty("user_id", main.globals_.user_id);
                            Ion.getDefault(getContext());
                            Ion.with(getContext())
                                    .load(main.globals_.serviceURL)
                                    .progress(new ProgressCallback() {
                                        @Override
                                        public void onProgress(long downloaded, long total) {
                                            if (downloaded>=total) {
                                                pd.dismiss();
                                            }
                                        }
                                    })
                                    .setJsonObjectBody(json_KatalogCase)
                                    .asJsonObject()
                                    .setCallback(new FutureCallback<JsonObject>() {
                                        @Override
                                        public void onCompleted(Exception e, JsonObject result) {
                                            pd.dismiss();
                                            if (e == null) {
                                                try {
                                                    if (result.getAsJsonPrimitive("result").getAsString().equals("request_OK")) {//данные в порядке.

                                                        //открываем следующий экран и передаём ему данные для дальнейшей обработки
                                                        main.fragmentLotDetails = new fragment_lot_details();
                                                        // No local purchase_id exists in this branch, so the
                                                        // name resolves to the adapter field. It is "0"
                                                        // unless the constructor assigned one.
                                                        main.fragmentLotDetails.init(purchase_id,
                                                                result.getAsJsonObject("lotInfo"),
                                                                main.helpFuncs.getLotImagesByID(lot_id_KatalogCase, lotURLs_array),
                                                                listType,
                                                                result
                                                        );

                                                        if (main.tabBar.getCurrentTab() == 0) {//если вкладка "Главная"
                                                            main.fragmentManager
                                                                    .beginTransaction()
                                                                    .add(R.id.fragContainer_main, main.fragmentLotDetails)
                                                                    .addToBackStack("catalogLots")
                                                                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                                                                    .commit();
                                                        }else if(main.tabBar.getCurrentTab() == 2){
                                                            main.fragmentManager
                                                                    .beginTransaction()
                                                                    .add(R.id.fragContainer_catalog, main.fragmentLotDetails)
                                                                    .addToBackStack("catalogLots")
                                                                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                                                                    .commit();
                                                        }


                                                    } else {
                                                        Toast toast2 = Toast.makeText(getContext(), "Хм... Странно... Ошибка получения данных по товару. Еще раз?", Toast.LENGTH_LONG);
                                                        toast2.show();
                                                    }
                                                }
                                                catch (Exception e2){
                                                    e2.printStackTrace();
                                                }
                                            } else {
                                                Toast toast2 = Toast.makeText(getContext(), "Произошла непредвиденная ошибка. Проверьте соединение с интернетом.", Toast.LENGTH_LONG);
                                                toast2.show();
                                            }
                                        }
                                    });




                            break;
                        // Popular lists also pass the field purchase_id, set by the catalog
                        // constructor for type 3. They always open the details in
                        // fragContainer_catalog under catalogLots, whatever the current tab.
                        case 3:
                            //listType == 3 (товары по популярности)
                            //запрайшиваем на сервис данные по лоту (за деталями)
                            pd.show();
                            JsonObject json_PopularCase = new JsonObject();
                            final String lot_id_PopularCase = values.get(position).get(0);
                            json_PopularCase.addProperty("command", "getLotInfo_new");
                            json_PopularCase.addProperty("lot_id", lot_id_PopularCase);
                            json_PopularCase.addProperty("user_id", main.globals_.user_id);
                            Ion.getDefault(getContext());
                            Ion.with(getContext())
                                    .load(main.globals_.serviceURL)
                                    .progress(new ProgressCallback() {
                                        @Override
                                        public void onProgress(long downloaded, long total) {
                                            if (downloaded>=total) {
                                                pd.dismiss();
                                            }
                                        }
                                    })
                                    .setJsonObjectBody(json_PopularCase)
                                    .asJsonObject()
                                    .setCallback(new FutureCallback<JsonObject>() {
                                        @Override
                                        public void onCompleted(Exception e, JsonObject result) {
                                            pd.dismiss();
                                            if (e == null) {
                                                try {
                                                    if (result.getAsJsonPrimitive("result").getAsString().equals("request_OK")) {//данные в порядке.

                                                        //открываем следующий экран и передаём ему данные для дальнейшей обработки
                                                        main.fragmentLotDetails = new fragment_lot_details();
                                                        // The adapter's purchase_id is the purchase the
                                                        // popular list was built for. It is sent here
                                                        // instead of the lot's own purchase id from lotInfo.
                                                        main.fragmentLotDetails.init(purchase_id,
                                                                result.getAsJsonObject("lotInfo"),
                                                                main.helpFuncs.getLotImagesByID(lot_id_PopularCase, lotURLs_array),
                                                                listType,
                                                                result
                                                        );
                                                        main.fragmentManager
                                                                .beginTransaction()
                                                                .add(R.id.fragContainer_catalog, main.fragmentLotDetails)
                                                                .addToBackStack("catalogLots")
                                                                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                                                                .commit();



                                                    } else {
                                                        Toast toast2 = Toast.makeText(getContext(), "Хм... Странно... Ошибка получения данных по товару. Еще раз?", Toast.LENGTH_LONG);
                                                        toast2.show();
                                                    }
                                                }
                                                catch (Exception e2){
                                                    e2.printStackTrace();
                                                }
                                            } else {
                                                Toast toast2 = Toast.makeText(getContext(), "Произошла непредвиденная ошибка. Проверьте соединение с интернетом.", Toast.LENGTH_LONG);
                                                toast2.show();
                                            }
                                        }
                                    });





                            break;
                        // New lots from the main screen take purchase_id from the reply and always
                        // add the details to fragContainer_main. The back-stack entry is named
                        // allFromMainLots rather than catalogLots.
                        case 4:
                            //listType == 4 (новинки на главном экране)
                            //запрайшиваем на сервис данные по лоту (за деталями)
                            pd.show();
                            JsonObject json_NovinkiCase = new JsonObject();
                            final String lot_id_NovinkiCase = values.get(position).get(0);
                            json_NovinkiCase.addProperty("command", "getLotInfo_new");
                            json_NovinkiCase.addProperty("lot_id", lot_id_NovinkiCase);
                            json_NovinkiCase.addProperty("user_id", main.globals_.user_id);
                            Ion.getDefault(getContext());
                            Ion.with(getContext())
                                    .load(main.globals_.serviceURL)
                                    .progress(new ProgressCallback() {
                                        @Override
                                        public void onProgress(long downloaded, long total) {
                                            if (downloaded>=total) {
                                                pd.dismiss();
                                            }
                                        }
                                    })
                                    .setJsonObjectBody(json_NovinkiCase)
                                    .asJsonObject()
                                    .setCallback(new FutureCallback<JsonObject>() {
                                        @Override
                                        public void onCompleted(Exception e, JsonObject result) {
                                            pd.dismiss();
                                            if (e == null) {
                                                try {
                                                    if (result.getAsJsonPrimitive("result").getAsString().equals("request_OK")) {//данные в порядке.

                                                        //открываем следующий экран и передаём ему данные для дальнейшей обработки
                                                        main.fragmentLotDetails = new fragment_lot_details();
                                                        // Read from lotInfo because types 4 and 5 keep a
                                                        // section type in the purchase_id field, not a
                                                        // purchase.
                                                        String purchase_id = result.getAsJsonObject("lotInfo").getAsJsonPrimitive("purchase_id").getAsString();
                                                        main.fragmentLotDetails.init(purchase_id,
                                                                result.getAsJsonObject("lotInfo"),
                                                                main.helpFuncs.getLotImagesByID(lot_id_NovinkiCase, lotURLs_array),
                                                                listType,
                                                                result
                                                        );
                                                        main.fragmentManager
                                                                .beginTransaction()
                                                                .add(R.id.fragContainer_main, main.fragmentLotDetails)
                                                                .addToBackStack("allFromMainLots")
                                                                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                                                                .commit();



                                                    } else {
                                                        Toast toast2 = Toast.makeText(getContext(), "Хм... Странно... Ошибка получения данных по товару. Еще раз?", Toast.LENGTH_LONG);
                                                        toast2.show();
                                                    }
                                                }
                                                catch (Exception e2){
                                                    e2.printStackTrace();
                                                }
                                            } else {
                                                Toast toast2 = Toast.makeText(getContext(), "Произошла непредвиденная ошибка. Проверьте соединение с интернетом.", Toast.LENGTH_LONG);
                                                toast2.show();
                                            }
                                        }
                                    });

                            break;
                        // Type 5 works like type 4, except the details go into
                        // fragContainer_catalog. The back-stack name is again allFromMainLots.
                        case 5:
                            //listType == 5 (все лоты из закладки "Каталог")
                            //запрайшиваем на сервис данные по лоту (за деталями)
                            pd.show();
                            JsonObject json_AllLotsCase = new JsonObject();
                            final String lot_id_AllLotsCase = values.get(position).get(0);
                            json_AllLotsCase.addProperty("command", "getLotInfo_new");
                            json_AllLotsCase.addProperty("lot_id", lot_id_AllLotsCase);
                            json_AllLotsCase.addProperty("user_id", main.globals_.user_id);
                            Ion.getDefault(getContext());
                            Ion.with(getContext())
                                    .load(main.globals_.serviceURL)
                                    .progress(new ProgressCallback() {
                                        @Override
                                        public void onProgress(long downloaded, long total) {
                                            if (downloaded>=total) {
                                                pd.dismiss();
                                            }
                                        }
                                    })
                                    .setJsonObjectBody(json_AllLotsCase)
                                    .asJsonObject()
                                    .setCallback(new FutureCallback<JsonObject>() {
                                        @Override
                                        public void onCompleted(Exception e, JsonObject result) {
                                            pd.dismiss();
                                            if (e == null) {
                                                try {
                                                    if (result.getAsJsonPrimitive("result").getAsString().equals("request_OK")) {//данные в порядке.

                                                        //открываем следующий экран и передаём ему данные для дальнейшей обработки
                                                        main.fragmentLotDetails = new fragment_lot_details();
                                                        // As in type 4, the purchase comes from the reply,
                                                        // since the field purchase_id holds the section type
                                                        // for this list.
                                                        String purchase_id = result.getAsJsonObject("lotInfo").getAsJsonPrimitive("purchase_id").getAsString();
                                                        main.fragmentLotDetails.init(purchase_id,
                                                                result.getAsJsonObject("lotInfo"),
                                                                main.helpFuncs.getLotImagesByID(lot_id_AllLotsCase, lotURLs_array),
                                                                listType,
                                                                result
                                                        );
                                                        main.fragmentManager
                                                                .beginTransaction()
                                                                .add(R.id.fragContainer_catalog, main.fragmentLotDetails)
                                                                .addToBackStack("allFromMainLots")
                                                                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                                                                .commit();



                                                    } else {
                                                        Toast toast2 = Toast.makeText(getContext(), "Хм... Странно... Ошибка получения данных по товару. Еще раз?", Toast.LENGTH_LONG);
                                                        toast2.show();
                                                    }
                                                }
                                                catch (Exception e2){
                                                    e2.printStackTrace();
                                                }
                                            } else {
                                                Toast toast2 = Toast.makeText(getContext(), "Произошла непредвиденная ошибка. Проверьте соединение с интернетом.", Toast.LENGTH_LONG);
                                                toast2.show();
                                            }
                                        }
                                    });

                            break;
                        case 6:
                            //case-ы из списка, пришедшего как ответ на поиск товаров, продаваемых в выбранной покупке
                            //listType == 6
                            //запрайшиваем на сервис данные по лоту (за деталями)
                            pd.show();
                            // Type 6 takes purchase_id from the reply and opens the details in
                            // fragContainer_catalog under the back-stack name
                            // lotsFromSearchedPurch.
                            JsonObject json_LotsFromSearchedPurch = new JsonObject();
                            final String lot_id_LotsFromSearchedPurch = values.get(position).get(0);

                            json_LotsFromSearchedPurch.addProperty("command", "getLotInfo_new");
                            json_LotsFromSearchedPurch.addProperty("lot_id", lot_id_LotsFromSearchedPurch);
                            json_LotsFromSearchedPurch.addProperty("user_id", main.globals_.user_id);



                            Ion.getDefault(getContext());
                            Ion.with(getContext())
                                    .load(main.globals_.serviceURL)
                                    .progress(new ProgressCallback() {
                                        @Override
                                        public void onProgress(long downloaded, long total) {
                                            if (downloaded>=total) {
                                                pd.dismiss();
                                            }
                                        }
                                    })
                                    .setJsonObjectBody(json_LotsFromSearchedPurch)
                                    .asJsonObject()
                                    .setCallback(new FutureCallback<JsonObject>() {
                                        @Override
                                        public void onCompleted(Exception e, JsonObject result) {
                                            pd.dismiss();
                                            if (e == null) {
                                                try {
                                                    if (result.getAsJsonPrimitive("result").getAsString().equals("request_OK")) {//данные в порядке.

                                                        //открываем следующий экран и передаём ему данные для дальнейшей обработки
                                                        main.fragmentLotDetails = new fragment_lot_details();
                                                        String purchase_id = result.getAsJsonObject("lotInfo").getAsJsonPrimitive("purchase_id").getAsString();
                                                        main.fragmentLotDetails.init(
                                                                purchase_id,
                                                                result.getAsJsonObject("lotInfo"),
                                                                main.helpFuncs.getLotImagesByID(lot_id_LotsFromSearchedPurch, lotURLs_array),
                                                                listType,
                                                                result
                                                        );
                                                        main.fragmentManager
                                                                .beginTransaction()
                                                                .add(R.id.fragContainer_catalog, main.fragmentLotDetails)
                                                                .addToBackStack("lotsFromSearchedPurch")
                                                                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                                                                .commit();



                                                    } else {
                                                        Toast toast2 = Toast.makeText(getContext(), "Хм... Странно... Ошибка получения данных по товару. Еще раз?", Toast.LENGTH_LONG);
                                                        toast2.show();
                                                    }
                                                }
                                                catch (Exception e2){
                                                    e2.printStackTrace();
                                                }
                                            } else {
                                                Toast toast2 = Toast.makeText(getContext(), "Произошла непредвиденная ошибка. Проверьте соединение с интернетом.", Toast.LENGTH_LONG);
                                                toast2.show();
                                            }
                                        }
                                    });

                            break;
                    }
                }
            });


        // The holder is attached to the row. Since convertView is never reused, getView itself
        // never reads this tag back.
        rowView.setTag(thisLotHolder);

        //пробуем подгрузить новые данные
        if (thisLotHolder.position == values.size() - 1 && !loadingMore) {
            if (canGetNew) {
                if (listType > 0) {
                    getMoreData(listType);
                }

            }
        }



        return rowView;
    }


    /**
     * Turns each object in the array into an eight-string row, leaving prop at index 4 and bundle
     * at index 6 empty so the layout matches parseJSONarray_popular. Each element must be an
     * object whose LOT_id, LOT_name, LOT_cost, LOT_org, LOT_desc and LOT_purchase_id are all
     * primitives. A missing key gives null from Gson, and getAsString then throws for the whole
     * call. An empty array returns an empty list.
     */
    public ArrayList<ArrayList<String>> parseJSONarray(JsonArray jsonArr_lots) {

        ArrayList<ArrayList<String>> returnArr = new ArrayList<>();

        //разбираем поля каждого лота в список строк
        for (JsonElement element_ : jsonArr_lots) {
            String lot_id, lot_name, lot_cost, lot_org, lot_desc, purchase_id;
            lot_id = element_.getAsJsonObject().getAsJsonPrimitive("LOT_id").getAsString();
            lot_name = element_.getAsJsonObject().getAsJsonPrimitive("LOT_name").getAsString();
            lot_cost = element_.getAsJsonObject().getAsJsonPrimitive("LOT_cost").getAsString();
            lot_org = element_.getAsJsonObject().getAsJsonPrimitive("LOT_org").getAsString();
            lot_desc = element_.getAsJsonObject().getAsJsonPrimitive("LOT_desc").getAsString();
            purchase_id = element_.getAsJsonObject().getAsJsonPrimitive("LOT_purchase_id").getAsString();

            ArrayList<String> lotRow = new ArrayList<String>();
            lotRow.add(lot_id);
            lotRow.add(lot_name);
            lotRow.add(lot_cost);
            lotRow.add(lot_org);
            // An empty placeholder for prop, so the description lands at index 5 as it does in
            // popular rows.
            lotRow.add("");
            lotRow.add(lot_desc);
            // An empty placeholder for bundle, which keeps the purchase id at index 7 in both row
            // layouts.
            lotRow.add("");
            lotRow.add(purchase_id);

            returnArr.add(lotRow);
        }

        return returnArr;
    }

    /**
     * Builds the same row layout as parseJSONarray, but also requires LOT_prop and LOT_bundle and
     * stores them at indexes 4 and 6. getMoreData uses it for types 3, 4 and 5. A lot in those
     * replies that lacks either key makes the call throw, and the caller's catch then drops the
     * whole page.
     */
    public ArrayList<ArrayList<String>> parseJSONarray_popular(JsonArray jsonArr_lots) {

        ArrayList<ArrayList<String>> returnArr = new ArrayList<>();

        //разбираем поля каждого лота в список строк (со свойствами и комплектом)
        for (JsonElement element_ : jsonArr_lots) {
            String lot_id, lot_name, lot_cost, lot_org, lot_prop, lot_desc, lot_bundle, purchase_id;
            lot_id = element_.getAsJsonObject().getAsJsonPrimitive("LOT_id").getAsString();
            lot_name = element_.getAsJsonObject().getAsJsonPrimitive("LOT_name").getAsString();
            lot_cost = element_.getAsJsonObject().getAsJsonPrimitive("LOT_cost").getAsString();
            lot_org = element_.getAsJsonObject().getAsJsonPrimitive("LOT_org").getAsString();
            lot_prop = element_.getAsJsonObject().getAsJsonPrimitive("LOT_prop").getAsString();
            lot_desc = element_.getAsJsonObject().getAsJsonPrimitive("LOT_desc").getAsString();
            lot_bundle = element_.getAsJsonObject().getAsJsonPrimitive("LOT_bundle").getAsString();
            purchase_id = element_.getAsJsonObject().getAsJsonPrimitive("LOT_purchase_id").getAsString();


            ArrayList<String> lotRow = new ArrayList<>();
            lotRow.add(lot_id);
            lotRow.add(lot_name);
            lotRow.add(lot_cost);
            lotRow.add(lot_org);
            lotRow.add(lot_prop);
            lotRow.add(lot_desc);
            lotRow.add(lot_bundle);
            lotRow.add(purchase_id);

            returnArr.add(lotRow);
        }

        return returnArr;
    }

    /**
     * Holds the views of one row as getView finds them by id, plus the row's position. A new
     * holder is made for every row because rows are never recycled here.
     */
    static class lotViewHolder {
        TextView lotName_txt;
        TextView lotCost_txt;
        TextView lotSum_txt;
        TextView orgPercent_txt;
        ImageView lot_thumb;
        LinearLayout item_LL;

        int position;//здесь хранится порядковый номер таблицы, которую дан виджет. Нужно это для того, чтобы понять, последняя ли данная таблица в списке - если да, то можно попробовать загрузить ещё данных из БД
    }


    /**
     * Requests the next 10 lots for the given list type and appends them to values and
     * lotURLs_array. lotsWatched is the offset sent to the service; a failed request takes it
     * back, so the same page is asked for again. A failure in the reply is caught, so paging just
     * stops adding rows.
     */
    public void getMoreData(int listType_) {
        // A fresh dialog is made for each page request, and every branch shows it before sending.
        // A type with no branch here creates the dialog but never shows it, and it sends nothing.
        final ProgressDialog pd = new ProgressDialog(context);
        pd.setMessage("Загружаю. Подождите...");
        // Cancelable, so Back can close the dialog while the request keeps running. The completion
        // callback still clears loadingMore and applies the reply.
        pd.setCancelable(true);
        switch (listType_) {

            // Search paging sends the query text as lot_name, the catalog chosen in the first
            // search as prodcat_id, the price order and both price bounds. The offset goes under
            // lots_watched as a string.
            case 1://лоты из поиска
                // Each branch raises the offset by 10 and sets loadingMore before sending. The
                // first call sends 10, and the next call after a success sends 20.
                lotsWatched += 10;
                loadingMore = true;
                //запрайшиваем на сервис новые лоты
                pd.show();
                JsonObject json = new JsonObject();
                json.addProperty("command", "find lots_prod");
                json.addProperty("lots_watched", Integer.toString(lotsWatched));
                json.addProperty("lot_name", queryText);
                json.addProperty("prodcat_id", selectedSearchCatalog_id);//каталог, выбранный при первом поиске

                //фильтры:
                json.addProperty("costOrder", costOrder);
                json.addProperty("costStart", costStart);
                json.addProperty("costEnd", costEnd);

                Ion.getDefault(getContext());
                Ion.with(getContext())
                        .load(main.globals_.serviceURL)
                        .progress(new ProgressCallback() {
                            @Override
                            public void onProgress(long downloaded, long total) {
                                if (downloaded>=total) {
                                    pd.dismiss();
                                }
                            }
                        })
                        .setJsonObjectBody(json)
                        .asJsonObject()
                        .setCallback(new FutureCallback<JsonObject>() {
                            @Override
                            public void onCompleted(Exception e, JsonObject result) {
                                pd.dismiss();
                                // Cleared on every completion, success or failure, so the next
                                // drawing of the last row can ask again.
                                loadingMore = false;
                                if (e == null) {

                                    try{
                                        // The image entries are appended before the rows are
                                        // parsed. If parsing the rows then throws, the new image
                                        // entries stay, no rows are added and lotsWatched keeps
                                        // its raised value, so the next request skips that page.
                                        ArrayList<Object> lotURLs_array_new = main.helpFuncs.parseBadLotImagesURLArray(result.getAsJsonArray("all_lots_pics_array"));

                                        adapter_lots_list.this.lotURLs_array.addAll(lotURLs_array_new);
                                        // Search replies carry their lots under res_get_LotList
                                        // and go through the plain parser, so prop and bundle stay
                                        // empty.
                                        ArrayList<ArrayList<String>> tempValues = adapter_lots_list.this.parseJSONarray(result.getAsJsonArray("res_get_LotList"));

                                        adapter_lots_list.this.values.addAll(tempValues);
                                        // Tells the ListView to redraw. getCount now returns the
                                        // larger size, and drawing the new last row can start the
                                        // next page.
                                        adapter_lots_list.this.notifyDataSetChanged();


                                        // A short page ends paging: for example, 4 new rows set
                                        // canGetNew to false. A full 10 rows keeps it on, so one
                                        // more request follows when the new last row is drawn.
                                        if (tempValues.size() < 10) {
                                            adapter_lots_list.this.canGetNew = false;
                                        }
                                    }
                                    catch (Exception e2){
                                        e2.printStackTrace();
                                    }







                                } else {
                                    // Takes back the step made before sending, so a retry asks for
                                    // the same offset. For example, 20 drops back to 10, and the
                                    // next call raises it to 20 again.
                                    lotsWatched -= 10;
                                    Toast toast2 = Toast.makeText(getContext(), "Произошла непредвиденная ошибка. Проверьте соединение с интернетом.", Toast.LENGTH_LONG);
                                    toast2.show();

                                }
                            }
                        });
                break;
            // Catalog paging sends catalog_id and the price order. The price bounds, the query
            // text and purchase_id are not part of this request.
            case 2://лоты по каталогу


                pd.show();
                lotsWatched += 10;
                loadingMore = true;
                JsonObject json2 = new JsonObject();
                json2.addProperty("command", "get lots of catalog");
                json2.addProperty("lots_watched", Integer.toString(lotsWatched));
                json2.addProperty("catalog_id", catalog_id);
                json2.addProperty("costOrder", costOrder);


                Ion.getDefault(getContext());
                Ion.with(getContext())
                        .load(main.globals_.serviceURL)
                        .progress(new ProgressCallback() {
                            @Override
                            public void onProgress(long downloaded, long total) {
                                if (downloaded>=total) {
                                    pd.dismiss();
                                }
                            }
                        })
                        .setJsonObjectBody(json2)
                        .asJsonObject()
                        .setCallback(new FutureCallback<JsonObject>() {
                            @Override
                            public void onCompleted(Exception e, JsonObject result) {
                                pd.dismiss();
                                loadingMore = false;
                                if (e == null) {
                                    try{
                                        ArrayList<Object> lotURLs_array_new = main.helpFuncs.parseBadLotImagesURLArray(result.getAsJsonArray("all_lots_pics_array"));
                                        adapter_lots_list.this.lotURLs_array.addAll(lotURLs_array_new);

                                        ArrayList<ArrayList<String>> tempValues = adapter_lots_list.this.parseJSONarray(result.getAsJsonArray("res_get_LotList"));
                                        adapter_lots_list.this.values.addAll(tempValues);
                                        adapter_lots_list.this.notifyDataSetChanged();
                                        // The same short-page rule as in the search branch: fewer
                                        // than 10 rows stops any further catalog requests.
                                        if (tempValues.size() < 10) {
                                            adapter_lots_list.this.canGetNew = false;
                                        }
                                    }
                                    catch (Exception e2){
                                        e2.printStackTrace();
                                    }






                                } else {
                                    lotsWatched -= 10;
                                    Toast toast2 = Toast.makeText(getContext(), "Произошла непредвиденная ошибка. Проверьте соединение с интернетом.", Toast.LENGTH_LONG);
                                    toast2.show();

                                }
                            }
                        });
                break;
            // Popular paging is keyed by purchase_id and reads the reply's res_getPopular array
            // with parseJSONarray_popular. Every lot in it must therefore carry LOT_prop and
            // LOT_bundle.
            case 3://лоты по популярности

                pd.show();
                lotsWatched += 10;
                loadingMore = true;
                JsonObject json3 = new JsonObject();
                json3.addProperty("command", "getPopularInPurch");
                json3.addProperty("lots_watched", Integer.toString(lotsWatched));
                json3.addProperty("purchase_id", purchase_id);
                json3.addProperty("costOrder", costOrder);

                Ion.getDefault(getContext());
                Ion.with(getContext())
                        .load(main.globals_.serviceURL)
                        .progress(new ProgressCallback() {
                            @Override
                            public void onProgress(long downloaded, long total) {
                                if (downloaded>=total) {
                                    pd.dismiss();
                                }
                            }
                        })
                        .setJsonObjectBody(json3)
                        .asJsonObject()
                        .setCallback(new FutureCallback<JsonObject>() {
                            @Override
                            public void onCompleted(Exception e, JsonObject result) {
                                pd.dismiss();
                                loadingMore = false;
                                if (e == null) {
                                    try{
                                        ArrayList<Object> lotURLs_array_new = main.helpFuncs.parseBadLotImagesURLArray(result.getAsJsonArray("all_lots_pics_array"));
                                        adapter_lots_list.this.lotURLs_array.addAll(lotURLs_array_new);

                                        ArrayList<ArrayList<String>> tempValues = adapter_lots_list.this.parseJSONarray_popular(result.getAsJsonArray("res_getPopular"));
                                        adapter_lots_list.this.values.addAll(tempValues);
                                        adapter_lots_list.this.notifyDataSetChanged();
                                        if (tempValues.size() < 10) {
                                            adapter_lots_list.this.canGetNew = false;
                                        }
                                    }
                                    catch (Exception e2){
                                        e2.printStackTrace();
                                    }




                                } else {
                                    lotsWatched -= 10;
                                    Toast toast2 = Toast.makeText(getContext(), "Произошла непредвиденная ошибка. Проверьте соединение с интернетом.", Toast.LENGTH_LONG);
                                    toast2.show();

                                }
                            }
                        });
                break;
            // Main-screen new lots send the offset under the key lotsWatched, not lots_watched.
            // purchase_id goes out as type and catalog_id as sectionID, along with showAll "1" and
            // the price order.
            case 4://новинки на главном экране

                pd.show();
                lotsWatched += 10;
                loadingMore = true;
                JsonObject json4 = new JsonObject();
                json4.addProperty("command", "getNewLotsForMain");
                json4.addProperty("lotsWatched", Integer.toString(lotsWatched));
                json4.addProperty("type", purchase_id);//тип секции
                json4.addProperty("sectionID", catalog_id);//catalog_id используем в роли sectionID

                json4.addProperty("showAll", "1");//показать все
                json4.addProperty("costOrder", costOrder);

                Ion.getDefault(getContext());
                Ion.with(getContext())
                        .load(main.globals_.serviceURL)
                        .progress(new ProgressCallback() {
                            @Override
                            public void onProgress(long downloaded, long total) {
                                if (downloaded>=total) {
                                    pd.dismiss();
                                }
                            }
                        })
                        .setJsonObjectBody(json4)
                        .asJsonObject()
                        .setCallback(new FutureCallback<JsonObject>() {
                            @Override
                            public void onCompleted(Exception e, JsonObject result) {
                                pd.dismiss();
                                loadingMore = false;
                                if (e == null) {
                                    try{
                                        ArrayList<Object> lotURLs_array_new = main.helpFuncs.parseBadLotImagesURLArray(result.getAsJsonArray("all_lots_pics_array"));
                                        adapter_lots_list.this.lotURLs_array.addAll(lotURLs_array_new);

                                        // The rows come from res_get_LotList but go through
                                        // parseJSONarray_popular. A lot missing LOT_prop or
                                        // LOT_bundle makes the parser throw, and the catch then
                                        // drops the whole page.
                                        ArrayList<ArrayList<String>> tempValues = adapter_lots_list.this.parseJSONarray_popular(result.getAsJsonArray("res_get_LotList"));
                                        adapter_lots_list.this.values.addAll(tempValues);
                                        adapter_lots_list.this.notifyDataSetChanged();
                                        if (tempValues.size() < 10) {
                                            adapter_lots_list.this.canGetNew = false;
                                        }
                                    }
                                    catch (Exception e2){
                                        e2.printStackTrace();
                                    }




                                } else {
                                    lotsWatched -= 10;
                                    Toast toast2 = Toast.makeText(getContext(), "Произошла непредвиденная ошибка. Проверьте соединение с интернетом.", Toast.LENGTH_LONG);
                                    toast2.show();

                                }
                            }
                        });
                break;
            // Sends the same command and the same fields as type 4 and reads the reply the same
            // way. The one difference is how the offset is added.
            case 5://все лоты, пришедшие из каталога



                pd.show();
                lotsWatched += 10;
                loadingMore = true;
                JsonObject json5 = new JsonObject();
                json5.addProperty("command", "getNewLotsForMain");
                // The offset is added as a JSON number rather than a string, so it goes out as 10
                // instead of "10". The key lotsWatched is the same as in type 4.
                json5.addProperty("lotsWatched", lotsWatched);
                json5.addProperty("type", purchase_id);//тип секции
                json5.addProperty("sectionID", catalog_id);//catalog_id используем в роли sectionID

                json5.addProperty("showAll", "1");//показать все
                json5.addProperty("costOrder", costOrder);

                Ion.getDefault(getContext());
                Ion.with(getContext())
                        .load(main.globals_.serviceURL)
                        .progress(new ProgressCallback() {
                            @Override
                            public void onProgress(long downloaded, long total) {
                                if (downloaded>=total) {
                                    pd.dismiss();
                                }
                            }
                        })
                        .setJsonObjectBody(json5)
                        .asJsonObject()
                        .setCallback(new FutureCallback<JsonObject>() {
                            @Override
                            public void onCompleted(Exception e, JsonObject result) {
                                pd.dismiss();
                                loadingMore = false;
                                if (e == null) {
                                    try{
                                        ArrayList<Object> lotURLs_array_new = main.helpFuncs.parseBadLotImagesURLArray(result.getAsJsonArray("all_lots_pics_array"));
                                        adapter_lots_list.this.lotURLs_array.addAll(lotURLs_array_new);

                                        ArrayList<ArrayList<String>> tempValues = adapter_lots_list.this.parseJSONarray_popular(result.getAsJsonArray("res_get_LotList"));
                                        adapter_lots_list.this.values.addAll(tempValues);
                                        adapter_lots_list.this.notifyDataSetChanged();
                                        if (tempValues.size() < 10) {
                                            adapter_lots_list.this.canGetNew = false;
                                        }
                                    }
                                    catch (Exception e2){
                                        e2.printStackTrace();
                                    }






                                } else {
                                    lotsWatched -= 10;
                                    Toast toast2 = Toast.makeText(getContext(), "Произошла непредвиденная ошибка. Проверьте соединение с интернетом.", Toast.LENGTH_LONG);
                                    toast2.show();

                                }
                            }
                        });
                break;
            // Search inside one purchase works like type 1 but adds purchase_id and sends no price
            // bounds. The catalog and query come from the type 6 branch of the catalog
            // constructor.
            case 6://лоты из поиска по покупке
                //listType_ == 6

                lotsWatched += 10;
                loadingMore = true;
                //запрайшиваем на сервис новые лоты
                pd.show();
                JsonObject json_ = new JsonObject();
                json_.addProperty("command", "find lots_prod");
                json_.addProperty("lots_watched", Integer.toString(lotsWatched));
                json_.addProperty("lot_name", queryText);
                json_.addProperty("prodcat_id", selectedSearchCatalog_id);//каталог, выбранный при первом поиске
                json_.addProperty("purchase_id", purchase_id);//покупка, в которой идёт поиск

                //фильтры:
                json_.addProperty("costOrder", costOrder);

                Ion.getDefault(getContext());
                Ion.with(getContext())
                        .load(main.globals_.serviceURL)
                        .progress(new ProgressCallback() {
                            @Override
                            public void onProgress(long downloaded, long total) {
                                if (downloaded>=total) {
                                    pd.dismiss();
                                }
                            }
                        })
                        .setJsonObjectBody(json_)
                        .asJsonObject()
                        .setCallback(new FutureCallback<JsonObject>() {
                            @Override
                            public void onCompleted(Exception e, JsonObject result) {
                                pd.dismiss();
                                loadingMore = false;
                                if (e == null) {
                                    try{
                                        ArrayList<Object> lotURLs_array_new = main.helpFuncs.parseBadLotImagesURLArray(result.getAsJsonArray("all_lots_pics_array"));
                                        adapter_lots_list.this.lotURLs_array.addAll(lotURLs_array_new);

                                        // Uses the plain parser, as type 1 does, so prop and
                                        // bundle stay empty in these rows.
                                        ArrayList<ArrayList<String>> tempValues = adapter_lots_list.this.parseJSONarray(result.getAsJsonArray("res_get_LotList"));

                                        adapter_lots_list.this.values.addAll(tempValues);
                                        adapter_lots_list.this.notifyDataSetChanged();


                                        if (tempValues.size() < 10) {
                                            adapter_lots_list.this.canGetNew = false;
                                        }
                                    }
                                    catch (Exception e2){
                                        e2.printStackTrace();
                                    }







                                } else {
                                    // Rolls back the offset only when the request failed. An
                                    // exception inside the try after a successful reply leaves the
                                    // raised offset in place.
                                    lotsWatched -= 10;
                                    Toast toast2 = Toast.makeText(getContext(), "Произошла непредвиденная ошибка. Проверьте соединение с интернетом.", Toast.LENGTH_LONG);
                                    toast2.show();

                                }
                            }
                        });
                break;
        }

    }


}

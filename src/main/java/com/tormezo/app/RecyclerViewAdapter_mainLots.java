/*
 * Feeds a RecyclerView with lot rows, each a list of strings whose index 0 is the lot ID and index
 * 1 the name, and pages in more rows from the server as the user scrolls. Binding the last row
 * calls getMoreData, which posts getNewLotsForMain through Ion. It appends the reply to both
 * values and lotURLs_array, the same list objects the caller passed in, and then redraws. Tapping
 * a row posts getLotInfo_new and, on request_OK, adds a fragment_lot_details screen on top of the
 * list.
 */
package com.tormezo.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

import java.util.ArrayList;

public class RecyclerViewAdapter_mainLots extends RecyclerView.Adapter<RecyclerViewAdapter_mainLots.ViewHolder> {

    /**
     * These are the rows the adapter shows. getMoreData appends to this same list object, so the
     * caller's list grows too.
     */
    private ArrayList<ArrayList<String>> values;
    /**
     * Each entry is itself a list whose index 0 is a lot ID and index 1 a list of image URLs, the
     * shape onBindViewHolder casts it to.
     */
    ArrayList<Object> lotURLs_array;
    Context context;
    String sectionID = "";
    String type = "1"; // тип выдачи
    /**
     * Raised by 10 before each page request, so the first request sends 10 and the second sends
     * 20.
     */
    int lotsWatched = 0; // количество уже просмотренных товаров для подгрузки новых

    /**
     * Once set to false it is never set back, so paging stops for the life of this adapter.
     */
    Boolean canGetNew = true; // если пришло вместо 10 новых товаров меньше, то запрещаем дальнейшую подгрузку товаров, так как больше нет


    // конструктор
    public RecyclerViewAdapter_mainLots(ArrayList<ArrayList<String>> values, Context context, ArrayList<Object> lotURLs_array, String sectionID, String type) {
        this.values = values;
        this.lotURLs_array = lotURLs_array; // массив, содержащий URL адреса для каждого товара текущей вкладки
        this.sectionID = sectionID;
        this.context = context;
        this.type = type;
    }

    @Override
    public RecyclerViewAdapter_mainLots.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.main_lots_item, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        ArrayList<String> value = values.get(position);
        holder.lotName.setText(main.helpFuncs.replaceBadSymbols(value.get(1)));

        // Holders are recycled, so the click listener must be pointed at this row's data on every
        // bind. Otherwise a tap would open a lot shown earlier in the same view.
        holder.openLotListener.setValue(value);   // установка значений

        // No path: clears the recycled holder's picture; the lot's own is loaded below.
        Picasso.with(context).load((String) null).into(holder.lotImg);

        // поиск и установка фотки лота
        for (ArrayList<Object> img_row : (ArrayList<ArrayList<Object>>) (ArrayList) lotURLs_array) {
            if (img_row.get(0).toString().equals(values.get(position).get(0))) {
                ArrayList<Object> img_arr = (ArrayList<Object>) img_row.get(1);
                if (img_arr.size() > 0) {
                    String img_URL = img_arr.get(0).toString();
                    // Exceptions thrown while starting the load, such as for an empty path, are
                    // printed, and the row keeps the blank image.
                    try {
                        Picasso.with(context).load(img_URL).fit().centerCrop().into(holder.lotImg);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // если последний товар - подгружаю новые
        if (position == values.size() - 1) {
            if (canGetNew) {
                getMoreData(sectionID);
            }
        }


    }

    @Override
    public int getItemCount() {
        return values.size();
    }

    /**
     * Caches the row's views and its own click listener, so a bind only updates data, not
     * listeners.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        private TextView lotName, lotCost;
        private ImageView lotImg;
        private OpenLotListener openLotListener;
        private LinearLayout item_LL;

        //  класс в конструкторе считывает идентификаторы в разметке и подключает к объектам. + связываем обработчик
        public ViewHolder(View itemView) {
            super(itemView);
            lotName = (TextView) itemView.findViewById(R.id.lotName);
            lotImg = (ImageView) itemView.findViewById(R.id.lotImg);
            item_LL = (LinearLayout) itemView.findViewById(R.id.item_LL);
            // One listener per holder, created once and re-targeted by setValue in
            // onBindViewHolder.
            openLotListener = new OpenLotListener();
            item_LL.setOnClickListener(openLotListener);
        }
    }


    private class OpenLotListener implements View.OnClickListener {

        private ArrayList<String> value;

        public void setValue(ArrayList<String> value) {
            this.value = value;
        }


        // нужно передавать данные о лоте
        @Override
        public void onClick(View v) {
            // Stays shown until the progress callback sees the download reach its total length.
            final ProgressDialog pDialog = new ProgressDialog(context);
            pDialog.setMessage("Загружаю. Подождите...");
            pDialog.setCancelable(true);
            pDialog.show();

            JsonObject json = new JsonObject();


            // Index 0 of the row is the lot ID that is sent to the server and used to collect the
            // lot's images.
            final String lotId = value.get(0);

            json.addProperty("command", "getLotInfo_new");
            json.addProperty("user_id", main.globals_.user_id);
            json.addProperty("lot_id", lotId);
            // result: request_OK / request_BAD

            Ion.getDefault(context);
            Ion.with(context).load(main.globals_.serviceURL).progress(new ProgressCallback() {
                @Override
                public void onProgress(long downloaded, long total) {
                    if (downloaded >= total) {
                        pDialog.dismiss();
                    }
                }
            }).setJsonObjectBody(json).asJsonObject().setCallback(new FutureCallback<JsonObject>() {
                @Override
                public void onCompleted(Exception e, JsonObject jsonObject) {
                    if (e == null) {
                        try {


                            // A reply without a result field throws here; the catch below prints
                            // it and no Toast is shown.
                            String result = jsonObject.getAsJsonPrimitive("result").getAsString();

                            if (result.equals("request_OK")) {
                                // The new fragment replaces any earlier reference in
                                // main.fragmentLotDetails. It receives the lot's purchase_id, its
                                // lotInfo object, its images gathered from lotURLs_array by ID,
                                // and the whole reply. add() then stacks it over the list in
                                // fragContainer_main with the back-stack entry mainLots, so Back
                                // returns to the list.
                                main.fragmentLotDetails = new fragment_lot_details();
                                String purchaseId = jsonObject.getAsJsonObject("lotInfo").getAsJsonPrimitive("purchase_id").getAsString();
                                main.fragmentLotDetails.init(purchaseId, jsonObject.getAsJsonObject("lotInfo"), main.helpFuncs.getLotImagesByID(lotId, lotURLs_array), 0, jsonObject); // передать инфу о товаре

                                // выполняю добавление фрагмента
                                main.fragmentManager.beginTransaction().add(R.id.fragContainer_main, main.fragmentLotDetails).addToBackStack("mainLots").setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
                            } else { // request_BAD или другая ошибка
                                Toast.makeText(context, "Хм... Странно... Ошибка получения данных по товару. Еще раз?", Toast.LENGTH_LONG).show();
                            }

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else {
                        // e is non-null when Ion's request or JSON parsing fails, and the user is
                        // told to check the connection.
                        Toast.makeText(context, "Произошла непредвиденная ошибка. Проверьте соединение с интернетом.", Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }


    // парсим JSON массив, который пришел от сервера, в ArrayList
    // [lotID, name, cost, org, img_URLs, desc, lotQty, purchaseID]
    public ArrayList<ArrayList<String>> parseJSONarray(JsonArray res_get_LotList)  {
        // Each JSON object must carry all six LOT_ keys as primitives. A missing one makes
        // getAsJsonPrimitive return null and getAsString throw, and getMoreData's catch prints
        // that. An empty array returns an empty list.
        ArrayList<ArrayList<String>> retArrList = new ArrayList<ArrayList<String>>();

        for (JsonElement element : res_get_LotList) {        //здесь проходимся по нашему JsonArray и начинаем доставать элементы
            String lotID = element.getAsJsonObject().getAsJsonPrimitive("LOT_id").getAsString();
            String name = element.getAsJsonObject().getAsJsonPrimitive("LOT_name").getAsString();
            String cost = element.getAsJsonObject().getAsJsonPrimitive("LOT_cost").getAsString();
            String org = element.getAsJsonObject().getAsJsonPrimitive("LOT_org").getAsString();
            String desc = element.getAsJsonObject().getAsJsonPrimitive("LOT_desc").getAsString();
            String purchaseID = element.getAsJsonObject().getAsJsonPrimitive("LOT_purchase_id").getAsString();

            // img_URLs and lotQty stay empty strings only to keep desc at index 5 and purchaseID
            // at index 7.
            String img_URLs = ""; // сейчас не используется
            String lotQty = "";

            ArrayList<String> current_lot = new ArrayList<String>();
            current_lot.add(lotID);
            current_lot.add(name);
            current_lot.add(cost);
            current_lot.add(org);
            current_lot.add(img_URLs);
            current_lot.add(desc);
            current_lot.add(lotQty);
            current_lot.add(purchaseID);

            retArrList.add(current_lot);

        }
        return retArrList;
    }

    // подгружаем еще 10 товаров при скролле
    public void getMoreData(String sectionID_)  {

        // прогресс бар
        final ProgressDialog pDialog = new ProgressDialog(context);
        pDialog.setMessage("Загружаю. Подождите...");
        pDialog.setCancelable(true);
        pDialog.show();

        lotsWatched += 10;

        JsonObject json = new JsonObject();
        json.addProperty("command", "getNewLotsForMain");
        // Sent as a string, not as a JSON number.
        json.addProperty("lotsWatched", Integer.toString(lotsWatched)); // количество УЖЕ просмотренных товаров
        json.addProperty("type", type); // тип выдачи
        json.addProperty("sectionID", sectionID_); // ID вкладки, к которой принадлежит

        Ion.getDefault(context);
        Ion.with(context).load(main.globals_.serviceURL).progress(new ProgressCallback() {
            @Override
            public void onProgress(long downloaded, long total) {
                // закрываю диалог по завершении загрузки
                if (downloaded >= total) {
                    pDialog.dismiss();
                }
            }
            // .setJsonObjectBody позволяет не писать JSON заголовков и тд. Просто передать объект.
        }).setJsonObjectBody(json).asJsonObject().setCallback(new FutureCallback<JsonObject>() {

            public void onCompleted(Exception e, JsonObject jsonObject) {
                // Closes the dialog on every outcome, including errors, where the progress
                // callback may never have reached the total.
                pDialog.dismiss();
                if (e == null) {
                    try {

                        // A result other than request_OK or request_BAD falls through both
                        // branches and changes nothing.
                        String result = jsonObject.getAsJsonPrimitive("result").getAsString();

                        if (result.equals("request_OK")) {

                            // Image rows are appended before the lots are parsed, so
                            // onBindViewHolder can find the new lots' pictures when
                            // notifyDataSetChanged redraws.
                            ArrayList<Object> parsedArrayWithImg_urls = main.helpFuncs.parseBadLotImagesURLArray(jsonObject.getAsJsonArray("all_lots_pics_array"));

                            lotURLs_array.addAll(parsedArrayWithImg_urls); // дополнение массива новыми

                            ArrayList<ArrayList<String>> new_items = parseJSONarray(jsonObject.getAsJsonArray("res_get_LotList"));

                            // значения для адаптера
                            values.addAll(new_items);

                            // обновление грида
                            notifyDataSetChanged();

                            // Example: a page of 7 lots sets canGetNew to false. A page of exactly
                            // 10 keeps paging on, and the next page with fewer than 10 then stops
                            // it.
                            if (new_items.size() < 10) {
                                // значит больше подгружать не нужно, тк больше и нет ещё
                                canGetNew = false;
                            }
                        } else if (result.equals("request_BAD")) {
                            // сервер не достал данные
                            Toast.makeText(context, "Ошибка: запрос не выполнен.", Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception ee) {
                        // A missing key in the reply lands here and is only printed.
                        ee.printStackTrace();
                    }
                }
                else {
                    // ошибка подключения к интернету, проверьте соединение с интернетом
                    Toast.makeText(context, "Произошла непредвиденная ошибка. Проверьте соединение с интернетом.", Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}

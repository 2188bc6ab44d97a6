/*
 * Fetches the lots of one purchase from the service in a single JSON request when the view is
 * created, and shows them in a list. init must run before the view is created, because purchase_id
 * and isArchive are read both when the request is built and in the completion callback. The
 * request carries the command, the user id from main.globals_, the purchase id and watchedOrders.
 * The reply's "basket_lots" array and the parsed "all_lots_pics_array" go into
 * adapter_basket_orders, together with isArchive and purchase_id.
 */
package com.tormezo.app;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;

import java.util.ArrayList;

public class fragment_basket_orders extends Fragment {

    /**
     * isArchive is only handed on to the adapter; watchedOrders is never changed in this class, so
     * the request always sends 0.
     */
    int
            isArchive =0,
            watchedOrders =0;
    String
            purchase_id="";


    /**
     * Must be called before the fragment's view is created; otherwise the request goes out with
     * the defaults 0 and "".
     */
    public void init(int isArchive, String purchase_id){
    this.isArchive = isArchive;
    this.purchase_id = purchase_id;
    }



    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_basket_orders, null);

        final ProgressDialog progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage("Загружаю. Подождите...");
        progressDialog.setCancelable(true);

        final ListView basketOrders_List = (ListView) view.findViewById(R.id.basketOrders_List);

        progressDialog.show();

        JsonObject json = new JsonObject();
        json.addProperty("command", "my lots");
        json.addProperty("user_id", main.globals_.user_id);
        json.addProperty("purch_id", purchase_id);
        json.addProperty("watched_lots", watchedOrders);

        Ion.getDefault(getContext());
        try {
            // The progress callback closes the dialog once downloaded reaches total, and the
            // completion callback closes it too, so a failed request does not leave it open.
            Ion.with(getContext())
                    .load(main.globals_.serviceURL)
                    .progress(new ProgressCallback() {
                        @Override
                        public void onProgress(long downloaded, long total) {
                            if (downloaded >= total)
                                progressDialog.dismiss();
                        }
                    })
                    .setJsonObjectBody(json)
                    .asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject result) {
                            progressDialog.dismiss();
                            // Once the fragment is detached getContext returns null, so the
                            // adapter and toast are skipped; the dialog was already dismissed
                            // above either way.
                            if (getContext() == null) return;
                            // On a failed request the list keeps no adapter and a toast says so.
                            if (e == null) {
                                // Any exception while reading the reply or building the adapter is
                                // only printed, so the list stays empty and no toast appears.
                                try {
                                    JsonArray resultArray = result.getAsJsonArray("basket_lots");

                                    ArrayList<Object> all_lots_pics_array = main.helpFuncs.parseBadLotImagesURLArray(result.getAsJsonArray("all_lots_pics_array"));
                                    adapter_basket_orders adapter = new adapter_basket_orders(getContext(), R.id.basketOrderSwipeLL, resultArray, isArchive, all_lots_pics_array, purchase_id);
                                    basketOrders_List.setAdapter(adapter);

                                } catch (Exception e2) {
                                    e2.printStackTrace();
                                }

                            } else {
                                Toast.makeText(getContext(), "Произошла непредвиденная ошибка. Проверьте соединение с интернетом.", Toast.LENGTH_LONG).show();
                            }

                        }
                    });


        } catch (Exception e) {
            // Only catches exceptions thrown while the request is being built and started; errors
            // that come later reach onCompleted as e.
            e.printStackTrace();
        }


        return view;
    }

}

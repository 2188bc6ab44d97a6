/*
 * Turns a JSON array of catalog matches into a clickable list and, on a tap, asks the service for
 * that catalog's lots matching the same query, then opens them in a fragment_lots pushed onto the
 * back stack. init builds two parallel lists in one pass: display labels for the adapter, and
 * id/label/count rows for lookups. Because of that shared order, a list position indexes both.
 * onCreateView rebuilds that state from the arguments when the fields are empty, then wires the
 * click handler, which posts the request through Ion and hands the reply to main.fragmentLots.
 */
package com.tormezo.app;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;

import java.util.ArrayList;

/**
 * Shows the catalogs that matched a search, one row per catalog. init must run before the view is
 * created, because onCreateView reads normalCatalogsArray. init keeps its values in the arguments
 * too, and a fragment rebuilt by the system (a rotation) runs init again from them.
 */
public class fragment_searchCatalogs extends Fragment {

    /**
     * Search text kept from init; it is sent again as lot_name when a catalog is picked, so the
     * lots request repeats the same query.
     */
    String queryText = "";
    /**
     * Display rows, built in the same loop as normalCatalogsArray, so index n in one matches index
     * n in the other.
     */
    ArrayList<String> listLabels;
    ArrayList<ArrayList<String>> normalCatalogsArray; //массив каталогов для поиска возврата
    ListView catalogsList;

    /**
     * Each element must hold cat_id, cat_label and lots_count_; all three are read as strings, and
     * a missing key ends init in an exception.
     */
    public void init(JsonArray catalogsArray, String queryText_)
    {
        queryText = queryText_;
        listLabels = new ArrayList<>();
        normalCatalogsArray = new ArrayList<>();
        for(JsonElement jsonElement : catalogsArray)
        {
            String tmp_id = jsonElement.getAsJsonObject().getAsJsonPrimitive("cat_id").getAsString();
            String tmp_name = jsonElement.getAsJsonObject().getAsJsonPrimitive("cat_label").getAsString();
            String tmp_count = jsonElement.getAsJsonObject().getAsJsonPrimitive("lots_count_").getAsString();

            // Example: {"cat_id":"5","cat_label":"Shoes","lots_count_":"12"} gives the row
            // ["5","Shoes","12"] here and the label "[12] Shoes" below.
            ArrayList<String> normal_cat_array_tmp= new ArrayList<String>();
            normal_cat_array_tmp.add(tmp_id);
            normal_cat_array_tmp.add(tmp_name);
            normal_cat_array_tmp.add(tmp_count);

            normalCatalogsArray.add(normal_cat_array_tmp);

            listLabels.add("["+tmp_count+"] "+tmp_name);
        }
        // The array is kept as its JSON text with the query beside it, so onCreateView can parse
        // them back after the system recreates the fragment; each call of init replaces the
        // arguments.
        Bundle args = new Bundle();
        args.putString("catalogsArray", catalogsArray.toString());
        args.putString("queryText", queryText_);
        setArguments(args);
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_search_catalogs, null);
        // On a fragment rebuilt by the system the fields are null while the arguments survive, so
        // init runs again from them before anything reads the lists.
        if (normalCatalogsArray == null && getArguments() != null)
            init(JsonParser.parseString(getArguments().getString("catalogsArray")).getAsJsonArray(), getArguments().getString("queryText"));

        catalogsList = (ListView) v.findViewById(R.id.searchCatalogsList);
        TextView noResultText = (TextView) v.findViewById(R.id.noSearchResults);

        // With an empty array the text view keeps the text from the layout; only a non-empty
        // result swaps in the results heading.
        if (normalCatalogsArray.size()>0)
        {
            noResultText.setText("Результаты поиска:");
        }

        // The adapter wraps listLabels itself, so rows appear in the order init built them.
        ArrayAdapter adapter = new ArrayAdapter(getContext(),android.R.layout.simple_list_item_1,listLabels);

        catalogsList.setAdapter(adapter);

        catalogsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l)
            {

                // The position maps straight into normalCatalogsArray because labels and rows were
                // added together; element 0 is cat_id.
                final String selectedCat_id = normalCatalogsArray.get(position).get(0);

                final ProgressDialog waitBar = new ProgressDialog(getContext());
                waitBar.setMessage("Загружаю. Подождите...");
                waitBar.setCancelable(true);
                waitBar.show();

                // Body for the lots search: the command, lots_watched as the string "0", the
                // original query and the chosen catalog id.
                JsonObject json = new JsonObject();
                json.addProperty("command","find lots_prod");
                json.addProperty("lots_watched", Integer.toString(0));
                json.addProperty("lot_name", queryText);
                json.addProperty("prodcat_id",selectedCat_id);

                Ion.getDefault(getContext());
                Ion.with(getContext())
                        .load(main.globals_.serviceURL)

                        .progress(new ProgressCallback() {
                            @Override
                            public void onProgress(long downloaded, long total) {

                                // The dialog closes once the reported download reaches its total,
                                // or at the latest when the request completes.
                                if (downloaded >= total) {
                                    waitBar.dismiss();
                                }
                            }
                        })
                        .setJsonObjectBody(json)
                        .asJsonObject()
                        .setCallback(new FutureCallback<JsonObject>() {
                            @Override
                            public void onCompleted(Exception e, JsonObject result) {
                                waitBar.dismiss();
                                // After the fragment is detached getContext returns null, so the
                                // callback stops before building fragments or showing a toast.
                                if (getContext() == null) return;

                                // On a failed request no screen is opened and a message is shown.
                                if (e == null) { //запрос выполнен успешно
                                    try {

                                        //тут все сообщения уже в формате JSON
                                        main.fragmentLots = new fragment_lots();
                                        // The new fragment gets the raw reply, the query and the
                                        // catalog id before it is added; main.fragmentLots is a
                                        // static slot, so it now points at this new instance.
                                        main.fragmentLots.initSearchType(result,queryText,selectedCat_id);
                                        // add keeps this list underneath, and addToBackStack means
                                        // Back removes the lots screen and shows the catalogs
                                        // again.
                                        main.fragmentManager.beginTransaction()
                                                .add(R.id.fragContainer_main, main.fragmentLots)
                                                .addToBackStack("search-catalogs")
                                                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                                                .commit();
                                    }
                                    catch (Exception ex)
                                    {
                                        // A malformed reply or a failed transaction is only
                                        // logged; the user sees no message.
                                        ex.printStackTrace();
                                    }
                                } else {
                                    Toast.makeText(getContext(), "Произошла непредвиденная ошибка. Проверьте соединение с интернетом.", Toast.LENGTH_LONG).show();
                                }
                            }
                        });

            }
        });



        return v;
    }
}

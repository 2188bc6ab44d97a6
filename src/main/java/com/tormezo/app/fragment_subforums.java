/*
 * Fetches the child forums of forum_id from the service and shows them through
 * adapter_subforums_list, keeping a progress dialog up while the request runs. forum_id must be
 * assigned before onCreateView, since the request is built there from its value.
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

public class fragment_subforums extends Fragment {

    /**
     * Public so the caller can set the parent forum before the fragment is shown; left unset, the
     * empty string is sent.
     */
    public String forum_id = "";
    ListView subforumsListView;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the topics-list layout; the ListView inside it has the id topicsList.
        View v = inflater.inflate(R.layout.fragment_topics_list, null);


        final ProgressDialog waitBar = new ProgressDialog(getContext());
        waitBar.setMessage("Загружаю. Подождите...");
        waitBar.setCancelable(true);
        waitBar.show();

        subforumsListView = (ListView)v.findViewById(R.id.topicsList);

        JsonObject json = new JsonObject(); //получим дочерние форумы по родительскому форуму
        json.addProperty("command","getSubForums");
        json.addProperty("forum_id", forum_id);
        // subforumsWatched is sent as the string "0", not as a number.
        json.addProperty("subforumsWatched", Integer.toString(0));

        Ion.getDefault(getContext());
        Ion.with(getContext())
                .load(main.globals_.serviceURL)
                .progress(new ProgressCallback() {
                    @Override
                    public void onProgress(long downloaded, long total) {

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
                        // After detaching, getContext is null, so the callback stops before
                        // building the adapter or showing a toast.
                        if (getContext() == null) return;
                        if (e == null) { //запрос выполнен успешно
                            try {

                                // Only a result of request_OK fills the list; any other value
                                // leaves it empty and shows no message.
                                if (result.getAsJsonPrimitive("result").getAsString().equals("request_OK")) {

                                    JsonArray subforumsArray = result.getAsJsonArray("subforums"); //массив дочерних форумов

                                    // The adapter gets the raw subforums array, the parent
                                    // forum_id and the string "0".
                                    adapter_subforums_list subforumsListAdapter = new adapter_subforums_list(getContext(),subforumsArray, forum_id, "0");
                                    subforumsListView.setAdapter(subforumsListAdapter);

                                }
                            } catch (Exception ex) {
                                // A reply missing result or subforums is only logged; the list
                                // stays empty.
                                ex.printStackTrace();
                            }
                        }
                        else
                        {
                            Toast.makeText(getContext(), "Произошла непредвиденная ошибка. Проверьте соединение с интернетом.", Toast.LENGTH_LONG).show();
                        }
                    }
                });


        return v;
    }
}

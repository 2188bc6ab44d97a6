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

/**
 * Lists the topics of forum_id. Set forum_id before the view is created, or "" is sent. Only the
 * first page is loaded here; adapter_topics_list loads the next ones itself.
 */
public class fragment_topics extends Fragment {

    public String forum_id = "";
    ListView topicsListView;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_topics_list, null);


        final ProgressDialog waitBar = new ProgressDialog(getContext());
        waitBar.setMessage("Загружаю. Подождите...");
        waitBar.setCancelable(true);
        waitBar.show();

        topicsListView = (ListView)v.findViewById(R.id.topicsList);

        JsonObject json = new JsonObject(); //получим первые топики форума
        json.addProperty("command","getTopicsList");
        // The forum id goes under the key topic_id, as adapter_topics_list sends it for the next
        // pages.
        json.addProperty("topic_id", forum_id);
        json.addProperty("topicsWatched", Integer.toString(0));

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
                        if (getContext() == null) return;
                        if (e == null) { //запрос выполнен успешно
                            try {

                                // Any result other than "request_OK" leaves the list empty with
                                // no message.
                                if (result.getAsJsonPrimitive("result").getAsString().equals("request_OK")) {

                                    JsonArray topicsArray = result.getAsJsonArray("resultArray"); //массив топиков

                                    // Parent forum "18" sets isSP to "1", as in adapter_bookmarksAndSubs.
                                    String isSP = "0";
                                    if (topicsArray.size() > 0 && topicsArray.get(0).getAsJsonObject().getAsJsonPrimitive("forumParent_id").getAsString().equals("18"))
                                        isSP = "1";

                                    adapter_topics_list topicsListAdapter = new adapter_topics_list(getContext(), topicsArray, forum_id, isSP);
                                    topicsListView.setAdapter(topicsListAdapter);

                                }
                            } catch (Exception ex) {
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

/*
 * Shows either the user's bookmarks or subscriptions in one list, loaded from the service when the
 * view is created. isBookmarks picks which command is sent, so it must be set before the view
 * exists. Apart from the command, the two branches send the same body and handle the reply the
 * same way: the list is filled from "resultArray" only when "result" equals "request_OK".
 * isBookmarks is also handed to adapter_bookmarksAndSubs along with the array.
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

public class fragment_bookmarks_and_subs extends Fragment {

ListView topicsListView;
    /**
     * A boxed Boolean, so setting it to null makes the check in onCreateView throw on unboxing.
     */
    public Boolean isBookmarks = true;

    /**
     * The framework recreates fragments through this public no-argument constructor; isBookmarks
     * is not kept in arguments, so a recreated instance falls back to true.
     */
    public fragment_bookmarks_and_subs() {
    }



    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Uses the shared fragment_topics_list layout; both modes fill the same topicsList view.
        View view = inflater.inflate(R.layout.fragment_topics_list, null);

        final ProgressDialog progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage("Загружаю. Подождите...");
        progressDialog.setCancelable(true);
        // One dialog covers whichever branch runs; each branch's callbacks dismiss it.
        progressDialog.show();

        topicsListView = (ListView) view.findViewById(R.id.topicsList);

        if (isBookmarks){
            JsonObject json = new JsonObject();
            json.addProperty("command", "getBookmarks");
            json.addProperty("user_id", main.globals_.user_id);
            // topicsWatched is always sent as the string "0".
            json.addProperty("topicsWatched", Integer.toString(0));

            Ion.getDefault(getContext());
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
                            // Skips the adapter and toast once the fragment is detached, after the
                            // dialog is already closed.
                            if (getContext() == null) return;
                            if (e == null) {
                                try {

                                    // Any other result leaves the list without an adapter and
                                    // shows no toast; a reply without "result" throws here and the
                                    // catch only prints it.
                                    if (result.getAsJsonPrimitive("result").getAsString().equals("request_OK")) {

                                        JsonArray resultArray = result.getAsJsonArray("resultArray");
                                        adapter_bookmarksAndSubs adapter = new adapter_bookmarksAndSubs(getContext(), resultArray, isBookmarks );
                                        topicsListView.setAdapter(adapter);

                                    }

                                } catch (Exception e2) {
                                    e2.printStackTrace();
                                }
                            } else {
                                // The toast appears only when the request itself fails, not when
                                // the service answers with a non-OK result.
                                Toast.makeText(getContext(), "Произошла непредвиденная ошибка. Проверьте соединение с интернетом.", Toast.LENGTH_LONG).show();
                            }
                        }
                    });
        } else {

            // Same request as the bookmarks branch except for the command.
            JsonObject json = new JsonObject();
            json.addProperty("command", "getSubs");
            json.addProperty("user_id", main.globals_.user_id);
            json.addProperty("topicsWatched", Integer.toString(0));

            Ion.getDefault(getContext());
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
                            if (getContext() == null) return;
                            if (e == null) {
                                try {

                                    // As above, only "request_OK" fills the list; anything else is
                                    // silently ignored.
                                    if (result.getAsJsonPrimitive("result").getAsString().equals("request_OK")) {

                                        JsonArray resultArray = result.getAsJsonArray("resultArray");
                                        adapter_bookmarksAndSubs adapter = new adapter_bookmarksAndSubs(getContext(), resultArray, isBookmarks );
                                        topicsListView.setAdapter(adapter);

                                    }

                                } catch (Exception e2) {
                                    e2.printStackTrace();
                                }
                            } else {
                                Toast.makeText(getContext(), "Произошла непредвиденная ошибка. Проверьте соединение с интернетом.", Toast.LENGTH_LONG).show();
                            }
                        }
                    });
        }



        return view;
    }

}

/*
 * Shows the user's calendar messages in a pull-to-refresh list and clears notification id 2
 * whenever the view is created. The view references, the current adapter and one reused progress
 * dialog live in calMsgsFragmentViewHolder, which onCreateView builds before the first load, so
 * getCalMsgs must not run earlier. getCalMsgs runs on creation and on each refresh, and its
 * callback replaces the list only when the service answers "msgs_exist". Tab badges are refreshed
 * through main.helpFuncs right after the first load starts.
 */
package com.tormezo.app;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;

public class fragment_cal_msgs extends Fragment {

    JsonObject jsonData;

    /**
     * Rebuilt on each onCreateView, so every view gets a fresh dialog and fresh view references.
     */
    calMsgsFragmentViewHolder thisMsgsFragmentViewHolder;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cal_msgs, null);

        NotificationManager nMgr = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancelled on every view creation, so that notification disappears as soon as this screen
        // is opened.
        nMgr.cancel(2);


        thisMsgsFragmentViewHolder = new calMsgsFragmentViewHolder(getContext());

        thisMsgsFragmentViewHolder.swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        thisMsgsFragmentViewHolder.msgsList = (ListView) view.findViewById(R.id.msgsList);
        thisMsgsFragmentViewHolder.swipeLayout.setEnabled(true);

        thisMsgsFragmentViewHolder.swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // getCalMsgs shows the holder's dialog again, so a refresh shows both the spinner
                // and the dialog.
                thisMsgsFragmentViewHolder.swipeLayout.setRefreshing(true);
                getCalMsgs();
            }
        });

        thisMsgsFragmentViewHolder.swipeLayout.setColorSchemeColors(
                Color.parseColor("#FF0310FF")
                , Color.parseColor("#FFE90505")
                , Color.parseColor("#FF30B60E")
                , Color.parseColor("#FF8F0ECA")
                , Color.parseColor("#FF12D4BA")
        );

        getCalMsgs();
        // Runs while the request is still in flight, so the badges do not wait for this reply.
        main.helpFuncs.setBadgesOnTabs(getContext());
        return view;
    }


    /**
     * Every load, including refreshes, reuses the one dialog kept in the holder. It is shown here
     * and dismissed from the progress callback or, at the latest, when the request completes.
     */
    void getCalMsgs(){

        thisMsgsFragmentViewHolder.progressDialog.show();
        JsonObject json = new JsonObject();
        json.addProperty("command", "take me mess of calendar, please");
        // watched_msgs is always sent as the string "0".
        json.addProperty("watched_msgs", Integer.toString(0));
        json.addProperty("user_id", main.globals_.user_id);

        Ion.getDefault(getContext());
        Ion.with(getContext())
                .load(main.globals_.serviceURL)
                .progress(new ProgressCallback() {
                    @Override
                    public void onProgress(long downloaded, long total) {
                        if (downloaded >= total)
                            thisMsgsFragmentViewHolder.progressDialog.dismiss();
                    }
                })
                .setJsonObjectBody(json)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        thisMsgsFragmentViewHolder.progressDialog.dismiss();
                        if (getContext() == null) return;
                        if (e == null) {
                            try {
                                // Any other result leaves the previous adapter in place, so a
                                // refresh that finds no messages keeps the old list on screen.
                                if (result.getAsJsonPrimitive("result").getAsString().equals("msgs_exist")) {

                                    // The adapter is kept in the holder, so the latest one stays
                                    // reachable after it is set on the list.
                                    thisMsgsFragmentViewHolder.adapterMsgsList = new adapter_cal_msgs_list(getContext(), result.getAsJsonArray("res_get_events"));
                                    thisMsgsFragmentViewHolder.msgsList.setAdapter(thisMsgsFragmentViewHolder.adapterMsgsList);

                                }

                            } catch (Exception e2) {
                                e2.printStackTrace();
                            }
                        } else {
                            Toast.makeText(getContext(), "Произошла непредвиденная ошибка. Проверьте соединение с интернетом.", Toast.LENGTH_LONG).show();
                        }

                        // Runs after success, error and non-matching results alike, so the spinner
                        // always stops once the callback fires while the screen is shown.
                        thisMsgsFragmentViewHolder.swipeLayout.setRefreshing(false);
                    }
                });
    }

    /**
     * Being a static nested class, it holds no implicit reference to the fragment, only the views
     * and objects assigned to it.
     */
    static class calMsgsFragmentViewHolder{

        ProgressDialog progressDialog;
        ListView msgsList;
        adapter_cal_msgs_list adapterMsgsList;
        SwipeRefreshLayout swipeLayout;

        /**
         * The dialog is bound to the context passed in, which onCreateView takes from the fragment
         * at creation time.
         */
        calMsgsFragmentViewHolder(Context context) {

            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Загружаю. Подождите...");
            progressDialog.setCancelable(true);

        }
    }

}

/*
 * Shows subforums that a web service returns as JSON, and loads more of them page by page. The
 * constructor turns the first JSON array into rows of seven strings. getView builds a view for
 * each row and makes a tap open a topics fragment, or a nested subforums fragment for forum id
 * 318. When getView draws the last row, getMoreData posts a getSubForums request with the running
 * offset, and the page that comes back is parsed and appended to values. Paging stops for good
 * once any parsed batch holds fewer than 15 rows, and loadingMore blocks a second request while
 * one is still running.
 */
package com.tormezo.app;

import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;

import java.util.ArrayList;

public class adapter_subforums_list extends ArrayAdapter {
    private Context context;
    /**
     * Rows use the index layout in the comment below. getView reads them, and getMoreData grows
     * the list in place.
     */
    public ArrayList<ArrayList<String>> values;
    /**
     * Offset sent to the service. It starts at 0 and moves in steps of 15.
     */
    public int subforumsWatched;
    /**
     * Only parseJSONarray writes this, and it only ever sets it to true, so once a short batch
     * arrives no later scroll fetches again.
     */
    public Boolean noMoreSubforums = false;
    public String forum_id = "";
    public String isSP = "0";
    /**
     * Stays true from the start of getMoreData until onCompleted runs, whatever the outcome.
     */
    private boolean loadingMore = false;

    /*
    * Значения, которые парсим из JSON:
    * forum_id -- 0
    * forum_name -- 1
    * forum_topics -- 2
    * forum_posts -- 3
    * forum_last_post_time -- 4
    * forum_last_poster_name -- 5
    * forum_last_poster_colour -- 6
    * */

    public adapter_subforums_list(Context c, JsonArray dataFromService, String forum_id, String isSP) {
        // The counts, items and ids come from the overrides below, which read values, so
        // ArrayAdapter's own item storage is never filled.
        super(c, R.layout.topics_list_item);

        this.context = c;

        // If the first page already has fewer than 15 rows, this call sets noMoreSubforums, and
        // reaching the bottom then loads nothing.
        this.values = parseJSONarray(dataFromService);

        this.subforumsWatched = 0;

        this.forum_id = forum_id;
        this.isSP = isSP;
    }

    @Override
    public int getCount() {
        return values.size();
    }

    @Override
    public Object getItem(int position) {
        return values.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position in values, not forum_id.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh row is inflated on every call and convertView is ignored, so no row state
        // carries over between positions.
        View v = vi.inflate(R.layout.forum_list_item_exp, null, false);

        TextView forumName = (TextView) v.findViewById(R.id.forumName_level2);
        TextView topicsPostsCount = (TextView) v.findViewById(R.id.topicsPostsCount);
        TextView lastPostTime = (TextView) v.findViewById(R.id.lastPostTime);
        TextView lastMsgFromName = (TextView) v.findViewById(R.id.lastMsgFrom_name);

        forumName.setText(main.helpFuncs.replaceBadSymbols(values.get(position).get(1)));
        topicsPostsCount.setText("Тем: " + values.get(position).get(2) + " Сообщений: " + values.get(position).get(3));
        lastPostTime.setText("Посл. сообщ.: " + main.helpFuncs.time_convert(values.get(position).get(4)));

        lastMsgFromName.setText(main.helpFuncs.replaceBadSymbols(values.get(position).get(5)));
        String a_color = values.get(position).get(6);
        // The colour is stored without '#'. An empty value becomes "#000000", and "AA0000" becomes
        // "#AA0000". Color.parseColor throws IllegalArgumentException for any other malformed
        // text.
        lastMsgFromName.setTextColor(Color.parseColor("#" + (a_color.equals("") ? "000000" : a_color)));

        LinearLayout mainLL = (LinearLayout) v.findViewById(R.id.mainLL_childForumList);
        mainLL.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                // The id is compared as a string. Because position is final, each row's listener
                // reads its own row.
                if(!values.get(position).get(0).equals("318")) {
                    //для всех форумов, кроме 318, показываем топики
                    main.fragmentTopics = new fragment_topics();
                    main.fragmentTopics.forum_id = values.get(position).get(0);
                    // add() puts the new fragment on top of the current one, and the back-stack
                    // entry lets Back remove it again.
                    main.fragmentManager.beginTransaction()
                            .add(R.id.fragContainer_main, main.fragmentTopics)
                            .addToBackStack("main_fragment")
                            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                            .commit();
                }else{
                    //для форума 318 дальше показываем его сабфорумы
                    main.fragmentSubforums = new fragment_subforums();
                    main.fragmentSubforums.forum_id = values.get(position).get(0);
                    main.fragmentManager.beginTransaction()
                            .add(R.id.fragContainer_main, main.fragmentSubforums)
                            .addToBackStack("main_fragment")
                            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                            .commit();
                }
            }
        });

        //если дошли до последнего сабфорума и там еще есть сабфорумы, то подгружаем их
        if (position == values.size() - 1 && !loadingMore) {
            // With 15 rows loaded, drawing position 14 starts the next fetch. The loadingMore
            // check keeps a redraw of that row from sending a duplicate request.
            if(!noMoreSubforums){
                getMoreData();
            }
        }

        return v;
    }

    public ArrayList<ArrayList<String>> parseJSONarray(JsonArray dataFromService) {
        ArrayList<ArrayList<String>> res = new ArrayList<ArrayList<String>>();
        for (JsonElement jsonElement : dataFromService) {

            // If a key is missing, getAsJsonPrimitive returns null and getAsString throws a
            // NullPointerException. In the constructor this reaches the caller, while in
            // onCompleted it falls into the catch block. Numeric JSON values come back as their
            // string form.
            String forum_id = jsonElement.getAsJsonObject().getAsJsonPrimitive("forum_id").getAsString();
            String forum_name = jsonElement.getAsJsonObject().getAsJsonPrimitive("forum_name").getAsString();
            String forum_topics = jsonElement.getAsJsonObject().getAsJsonPrimitive("forum_topics").getAsString();
            String forum_posts = jsonElement.getAsJsonObject().getAsJsonPrimitive("forum_posts").getAsString();
            String forum_last_post_time = jsonElement.getAsJsonObject().getAsJsonPrimitive("forum_last_post_time").getAsString();
            String forum_last_poster_name = jsonElement.getAsJsonObject().getAsJsonPrimitive("forum_last_poster_name").getAsString();
            String forum_last_poster_colour = jsonElement.getAsJsonObject().getAsJsonPrimitive("forum_last_poster_colour").getAsString();

            ArrayList<String> subForumElement = new ArrayList<String>();

            // The order of these adds must match the indices that getView reads.
            subForumElement.add(forum_id);
            subForumElement.add(forum_name);
            subForumElement.add(forum_topics);
            subForumElement.add(forum_posts);
            subForumElement.add(forum_last_post_time);
            subForumElement.add(forum_last_poster_name);
            subForumElement.add(forum_last_poster_colour);

            res.add(subForumElement);
        }

        // The threshold equals the page step. A batch of 15 keeps paging going and a batch of 7
        // stops it. If the last real page holds exactly 15, one more request runs and returns
        // fewer rows, possibly none, and that ends paging.
        if(res.size() < 15){
            noMoreSubforums = true;
        }

        return res;
    }

    //получаем еще сабфорумы, если скролл дошел до последнего
    public void getMoreData() {

        //нужна, чтобы показать, что чет грузится
        // TODO: заменить на spinner
        final ProgressDialog mProgressDialog = new ProgressDialog(context);
        mProgressDialog.setMessage("Загружаю. Подождите...");
        mProgressDialog.setCancelable(true);

        // The offset grows before the request. The first call sends 15, which skips the 15 rows
        // the constructor already parsed. The next call sends 30, and so on. A failed or refused
        // request takes its 15 back, so the same page is asked for again.
        this.subforumsWatched += 15;
        // The flag is set before the dialog and the request, so a getView call for the last row
        // that comes in meanwhile sends nothing.
        loadingMore = true;

        mProgressDialog.show();

        //создаем объект для отправки запроса
        JsonObject post = new JsonObject();
        post.addProperty("command", "getSubForums");
        post.addProperty("forum_id", forum_id);
        // Because the offset was already raised, the first request sends "15".
        post.addProperty("subforumsWatched", Integer.toString(subforumsWatched));

        Ion.getDefault(getContext());
        Ion.with(getContext())
                .load(main.globals_.serviceURL)
                .progress(new ProgressCallback() {
                    @Override
                    public void onProgress(long downloaded, long total) {
                        // The dialog is dismissed here, once downloaded bytes reach the reported
                        // total, and again in onCompleted for a request that fails.
                        if(downloaded >= total){
                            mProgressDialog.dismiss();
                        }
                    }
                })
                .setJsonObjectBody(post)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        // loadingMore is cleared on every path. After a failure, the next redraw
                        // of the last row retries with the rolled-back offset.
                        mProgressDialog.dismiss();
                        loadingMore = false;
                        if (e == null) {
                            try {
                                // A missing "result" or "resultArray" makes a NullPointerException
                                // here. The catch below handles it the same way as a refused
                                // request.
                                JsonElement jsonResult = result.getAsJsonPrimitive("result");
                                if (jsonResult.getAsString().equals("request_OK")) {
                                    JsonArray jarr = result.getAsJsonArray("resultArray");
                                    // The new rows go to the end of values. notifyDataSetChanged
                                    // redraws the list, and the new last row can then ask for the
                                    // following page.
                                    values.addAll(parseJSONarray(jarr));
                                    notifyDataSetChanged();
                                } else {
                                    subforumsWatched -= 15;
                                }
                            }catch (Exception e2){
                                subforumsWatched -= 15;
                                e2.printStackTrace();
                            }

                        } else {
                            subforumsWatched -= 15;
                            // The toast appears only for transport errors. A refused request or a
                            // parse error just rolls back the offset, with no message.
                            Toast.makeText(getContext(), "Произошла непредвиденная ошибка. Проверьте соединение с интернетом.", Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }


}

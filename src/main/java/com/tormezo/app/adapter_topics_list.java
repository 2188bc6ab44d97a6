/*
 * Shows the topics of one forum that a web service returns as JSON, and loads more page by page as
 * the user scrolls. The constructor parses the first JSON array into rows of eleven strings.
 * getView fills each row view from those strings, and a tap opens a topic fragment that carries
 * the row's topic id and this adapter's isSP. Drawing the last row calls getMoreData, which posts
 * getTopicsList with the forum id and the running offset. It then appends the parsed page and
 * refreshes the list, until a batch shorter than 15 rows sets noMoreTopics.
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

public class adapter_topics_list extends ArrayAdapter {
    private Context context;
    /**
     * Rows follow the index layout in the comment below. getView reads them, and getMoreData
     * appends to this same list.
     */
    public ArrayList<ArrayList<String>> values;
    /**
     * Offset of topics already fetched. It begins at 0 and moves in steps of 15.
     */
    public int topicsWatched;
    /**
     * Only parseJSONarray assigns this, and only to true, so after one short batch no later scroll
     * loads again.
     */
    public Boolean noMoreTopics = false;
    public String forum_id = "";
    /**
     * Passed unchanged to each fragment_topic opened from a row.
     */
    public String isSP = "0";
    /**
     * Guards getMoreData from the start of a request until its callback runs.
     */
    private boolean loadingMore = false;

    /*
    * Значения, которые парсим из JSON:
    * topic_id -- 0,
    * topic_title -- 1,
    * topic_replies -- 2,
    * topic_views -- 3,
    * topic_last_post_time -- 4,
    * topic_last_poster_id -- 5,
    * topic_last_poster_name -- 6,
    * topic_last_poster_colour -- 7,
    * topicPoster -- 8,
    * topicPosterColour -- 9,
    * forumParent_id -- 10
    * */

    public adapter_topics_list(Context c, JsonArray dataFromService, String forum_id, String isSP) {
        // The overrides below serve the count, items and ids from values, so ArrayAdapter's
        // built-in list stays empty.
        super(c, R.layout.topics_list_item);

        this.context = c;

        // A first batch of fewer than 15 rows already sets noMoreTopics here, and then no extra
        // page is ever requested.
        this.values = parseJSONarray(dataFromService);

        this.topicsWatched = 0;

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
        // The id is the list position, not topic_id.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new view is inflated for every call and convertView is not reused.
        View v = vi.inflate(R.layout.topics_list_item, null, false);

        TextView topicName = (TextView) v.findViewById(R.id.topicName);
        TextView authorName = (TextView) v.findViewById(R.id.authorName);
        TextView reAndWatches = (TextView) v.findViewById(R.id.reAndWatches);
        TextView lastPostTime = (TextView) v.findViewById(R.id.lastPostTime);
        TextView lastMsgFromName = (TextView) v.findViewById(R.id.lastMsgFrom_name);
        LinearLayout mainLL_topicElList = (LinearLayout) v.findViewById(R.id.mainLL_topicsListItem);

        topicName.setText(main.helpFuncs.replaceBadSymbols(values.get(position).get(1)));
        // Index 8 holds the topic author, and index 9 holds that author's colour.
        authorName.setText(main.helpFuncs.replaceBadSymbols(values.get(position).get(8)));
        reAndWatches.setText("Ответы: " + values.get(position).get(2) + " Просмотры: " + values.get(position).get(3));
        lastPostTime.setText("Посл. сообщ.: " + main.helpFuncs.time_convert(values.get(position).get(4)));

        String a_color = values.get(position).get(9);
        // The colour comes without '#'. An empty string becomes "#000000", and "3366CC" becomes
        // "#3366CC". Text that is not a valid hex colour makes Color.parseColor throw.
        authorName.setTextColor(Color.parseColor("#" + (a_color.equals("") ? "000000" : a_color)));

        // a_color is reused for the last poster's colour at index 7. Index 6 holds that poster's
        // name, and index 5 (poster id) is not shown.
        a_color = values.get(position).get(7);
        lastMsgFromName.setText(main.helpFuncs.replaceBadSymbols(values.get(position).get(6)));
        lastMsgFromName.setTextColor(Color.parseColor("#" + (a_color.equals("") ? "000000" : a_color)));

        mainLL_topicElList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //здесь нужно запустить фрагмент, отображающий содержимое топика
                main.fragmentTopic = new fragment_topic();
                // Because position is final, each listener opens the topic of its own row.
                main.fragmentTopic.topic_id = values.get(position).get(0);
                main.fragmentTopic.isSP = isSP;
                // add() keeps the topics list under the opened topic, and the "topics" back-stack
                // entry lets Back return to it.
                main.fragmentManager.beginTransaction()
                        .add(R.id.fragContainer_main, main.fragmentTopic)
                        .addToBackStack("topics")
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                        .commit();
            }
        });

        //если дошли до последнего топика и там еще есть топики, то подгружаем их
        if (position == values.size() - 1 && !loadingMore) {
            // For example, with 30 rows loaded, drawing position 29 fetches the next page, unless
            // a request is already running or a short batch has ended paging.
            if(!noMoreTopics){
                getMoreData();
            }
        }

        return v;
    }

    public ArrayList<ArrayList<String>> parseJSONarray(JsonArray dataFromService) {
        ArrayList<ArrayList<String>> res = new ArrayList<ArrayList<String>>();
        for (JsonElement jsonElement : dataFromService) {

            // A missing key makes getAsJsonPrimitive return null, so getAsString throws a
            // NullPointerException. In the constructor this reaches the caller, and during a page
            // load the catch in onCompleted handles it.
            String topic_id = jsonElement.getAsJsonObject().getAsJsonPrimitive("topic_id").getAsString();
            String topic_title = jsonElement.getAsJsonObject().getAsJsonPrimitive("topic_title").getAsString();
            String topic_replies = jsonElement.getAsJsonObject().getAsJsonPrimitive("topic_replies").getAsString();
            String topic_views = jsonElement.getAsJsonObject().getAsJsonPrimitive("topic_views").getAsString();
            String topic_last_post_time = jsonElement.getAsJsonObject().getAsJsonPrimitive("topic_last_post_time").getAsString();
            String topic_last_poster_id = jsonElement.getAsJsonObject().getAsJsonPrimitive("topic_last_poster_id").getAsString();
            String topic_last_poster_name = jsonElement.getAsJsonObject().getAsJsonPrimitive("topic_last_poster_name").getAsString();
            String topic_last_poster_colour = jsonElement.getAsJsonObject().getAsJsonPrimitive("topic_last_poster_colour").getAsString();
            String topicPoster = jsonElement.getAsJsonObject().getAsJsonPrimitive("topicPoster").getAsString();
            String topicPoster_colour = jsonElement.getAsJsonObject().getAsJsonPrimitive("topicPosterColour").getAsString();
            String forumParent_id = jsonElement.getAsJsonObject().getAsJsonPrimitive("forumParent_id").getAsString();

            ArrayList<String> topicsListElement = new ArrayList<String>();

            // These adds must stay in the same order as the indices that getView uses.
            topicsListElement.add(topic_id);
            topicsListElement.add(topic_title);
            topicsListElement.add(topic_replies);
            topicsListElement.add(topic_views);
            topicsListElement.add(topic_last_post_time);
            topicsListElement.add(topic_last_poster_id);
            topicsListElement.add(topic_last_poster_name);
            topicsListElement.add(topic_last_poster_colour);
            topicsListElement.add(topicPoster);
            topicsListElement.add(topicPoster_colour);
            topicsListElement.add(forumParent_id);

            res.add(topicsListElement);
        }

        // The threshold matches the step of 15. A batch of 15 continues paging and a batch of 9
        // ends it. If the final page has exactly 15 topics, one more request comes back short,
        // possibly empty, and ends paging.
        if(res.size() < 15){
            noMoreTopics = true;
        }

        return res;
    }

    //получаем еще топики, если скролл дошел до последнего
    public void getMoreData() {

        //нужна, чтобы показать, что чет грузится
        // TODO: заменить на spinner
        final ProgressDialog mProgressDialog = new ProgressDialog(context);
        mProgressDialog.setMessage("Загружаю. Подождите...");
        mProgressDialog.setCancelable(true);

        // The offset grows before the request. The first call sends 15, which skips the 15 rows
        // the constructor already parsed. Later calls send 30, 45, and so on. A failed or refused
        // request takes its 15 back, so the same page is asked for again.
        this.topicsWatched += 15;
        // The flag is raised before anything else happens, so a redraw of the last row during the
        // request does not send a second one.
        loadingMore = true;

        mProgressDialog.show();

        //создаем объект для отправки запроса
        JsonObject post = new JsonObject();
        post.addProperty("command", "getTopicsList");
        // The forum id is sent under the key "topic_id".
        post.addProperty("topic_id", forum_id);
        // The offset was already increased, so the first page request carries "15".
        post.addProperty("topicsWatched", Integer.toString(topicsWatched));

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
                        // loadingMore is cleared before the response is checked, so after any
                        // failure a redraw of the last row retries the same offset.
                        mProgressDialog.dismiss();
                        loadingMore = false;
                        if (e == null) {
                            try {
                                // A missing "result" or "resultArray" causes a
                                // NullPointerException. The catch block treats it like a refused
                                // request.
                                JsonElement jsonResult = result.getAsJsonPrimitive("result");
                                if (jsonResult.getAsString().equals("request_OK")) {

                                    JsonArray jarr = result.getAsJsonArray("resultArray");
                                    // New topics are added after the existing ones.
                                    // notifyDataSetChanged redraws the list, and the new last row
                                    // can trigger the next page.
                                    values.addAll(parseJSONarray(jarr));
                                    notifyDataSetChanged();
                                } else {
                                    topicsWatched -= 15;
                                }
                            }catch (Exception e2)
                            {
                                topicsWatched -= 15;
                                e2.printStackTrace();
                            }

                        } else {
                            topicsWatched -= 15;
                            // Only transport errors show this toast. A refused request or a bad
                            // payload rolls back the offset with no message.
                            Toast.makeText(getContext(), "Произошла непредвиденная ошибка. Проверьте соединение с интернетом.", Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }
}

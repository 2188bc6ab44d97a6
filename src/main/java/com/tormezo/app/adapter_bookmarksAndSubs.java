/*
 * Shows a paged list of forum topics, either bookmarks or subscriptions, from JSON pages that the
 * server sends 15 rows at a time. The constructor parses the first page into values. When getView
 * builds the last row, getMoreData posts the next request with a growing offset and appends the
 * parsed rows. The flags noMoreTopics and loadingMore gate that trigger, and topicsWatched carries
 * the offset between calls. Tapping a row opens a fragment_topic for that topic in the main
 * container.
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

/**
 * Each entry of values is a list of seven strings, in the order parseJSONarray builds it: title,
 * forum name, last post time, last poster name, poster colour, topic id, parent forum id. getView
 * and the click handler read them by these indexes.
 */
public class adapter_bookmarksAndSubs extends ArrayAdapter
{
    private Context context;
    public ArrayList<ArrayList<String>> values;
    /**
     * Offset sent to the server. It grows by 15 before each request, so the first extra request
     * sends 15 and the next sends 30; a failed or refused request takes its 15 back.
     */
    public int topicsWatched;
    /**
     * Set by parseJSONarray whenever a parsed page has fewer than 15 rows, including the first
     * page handed to the constructor. Nothing here sets it back to false, so once it is set no
     * further page is requested.
     */
    public Boolean noMoreTopics=false;
    /**
     * Picks the request command in getMoreData: getBookmarks when true, getSubs otherwise.
     */
    public Boolean isBookmarks=true;
    /**
     * True from the moment getMoreData sends a request until its callback runs, so rebuilding the
     * last row while a page is in flight does not start a second request.
     */
    private boolean loadingMore = false;

    /**
     * The first page is parsed right away and assumed to sit at offset 0. If it holds fewer than
     * 15 rows, noMoreTopics is already true when the adapter is built.
     */
    public adapter_bookmarksAndSubs(Context context, JsonArray incomingObj, Boolean isBookmarks)
    {
        // Only the layout id goes to the superclass and no item list, so count, items and ids come
        // solely from the overrides below, which read values.
        super(context,R.layout.topics_list_item);
        this.context = context;
        this.values = parseJSONarray(incomingObj);
        this.topicsWatched=0;
        this.isBookmarks=isBookmarks;
    }

    @Override
    public int getCount() {
        return values.size();
    }

    @Override
    public Object getItem(int i) {
        return values.get(i);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so it is not stable once rows are appended or the list
        // changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater mInflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call and convertView is not reused, so each row gets its own
        // listeners.
        View view =mInflater.inflate(R.layout.bookmarks_and_subs_list_item,null,false);

        final TextView topicName_txt=(TextView) view.findViewById(R.id.topicName);
        final TextView forumName_txt=(TextView) view.findViewById(R.id.forumName);
        TextView lastPostTime_txt=(TextView) view.findViewById(R.id.lastPostTime);
        TextView lastMsgFrom_txt=(TextView) view.findViewById(R.id.lastMsgFrom_name);
        LinearLayout item_LL=(LinearLayout) view.findViewById(R.id.mainLL_bookmarksAndSubsListItem);

        // Index 0 is the topic title and index 1 the forum name. Both pass through
        // replaceBadSymbols before display.
        topicName_txt.setText(main.helpFuncs.replaceBadSymbols(values.get(position).get(0)));

        forumName_txt.setText(main.helpFuncs.replaceBadSymbols(values.get(position).get(1)));

        String time=main.helpFuncs.time_convert(values.get(position).get(2));
        lastPostTime_txt.setText("Посл. сообщ.: "+time);

        lastMsgFrom_txt.setText(main.helpFuncs.replaceBadSymbols(values.get(position).get(3)));

        // Index 4 is a hex colour without '#'. For example "AA0000" becomes "#AA0000". An empty
        // value falls back to "000000", which gives black. Any other value must be a form
        // Color.parseColor accepts, or it throws IllegalArgumentException.
        String colour=values.get(position).get(4);
        if (colour.equals("")) colour="000000";
        int color = Color.parseColor("#"+colour);
        lastMsgFrom_txt.setTextColor(color);

        item_LL.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Each tap builds a new fragment and stores it in main.fragmentTopic, replacing
                // the one held there before. It is added, not replaced, on top of
                // fragContainer_main under back-stack name "topics", so going back returns to this
                // list.
                main.fragmentTopic=new fragment_topic();
                main.fragmentTopic.topic_id=values.get(position).get(5);
                String forumParent_id=values.get(position).get(6);
                // The parent forum id decides the isSP flag: a row whose id is "18" gets "1", and
                // every other id gets "0".
                if (forumParent_id.equals("18")) main.fragmentTopic.isSP="1";
                else main.fragmentTopic.isSP="0";
                main.fragmentManager.beginTransaction().add(R.id.fragContainer_main,main.fragmentTopic).addToBackStack("topics").setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
            }
        });

        // Building the last row triggers the next page load, unless the last page was already
        // shorter than 15 or a page is still loading.
        if ((position==values.size()-1)&&(!noMoreTopics)&&!loadingMore)
        {
            getMoreData();
        }
        return view;
    }

    /**
     * Every element must be an object with all seven fields as primitives. If a field is missing,
     * getAsJsonPrimitive gives null and getAsString throws a NullPointerException. In the
     * constructor that exception reaches the caller; in the request callbacks it is caught. As a
     * side effect, a result shorter than 15 rows sets noMoreTopics.
     */
    public ArrayList<ArrayList<String>> parseJSONarray(JsonArray incomingObj)
    {
        ArrayList<String> row=new ArrayList<String>();
        ArrayList<ArrayList<String>> outArr=new ArrayList<ArrayList<String>>();

        for (JsonElement jsonElement : incomingObj)
        {
            String topic_title=jsonElement.getAsJsonObject().getAsJsonPrimitive("topic_title").getAsString();
            String forum_name=jsonElement.getAsJsonObject().getAsJsonPrimitive("forum_name").getAsString();
            String topic_last_post_time=jsonElement.getAsJsonObject().getAsJsonPrimitive("topic_last_post_time").getAsString();
            String topic_last_poster_name=jsonElement.getAsJsonObject().getAsJsonPrimitive("topic_last_poster_name").getAsString();
            String topic_last_poster_colour=jsonElement.getAsJsonObject().getAsJsonPrimitive("topic_last_poster_colour").getAsString();
            String topic_id=jsonElement.getAsJsonObject().getAsJsonPrimitive("topic_id").getAsString();
            String forumParent_id=jsonElement.getAsJsonObject().getAsJsonPrimitive("forumParent_id").getAsString();

            row=new ArrayList<String>();
            row.add(topic_title);
            row.add(forum_name);
            row.add(topic_last_post_time);
            row.add(topic_last_poster_name);
            row.add(topic_last_poster_colour);
            row.add(topic_id);
            row.add(forumParent_id);
            outArr.add(row);
        }

        // a page holds 15 topics; a shorter one is the last
        if (outArr.size()<15) noMoreTopics=true;

        return outArr;
    }

    /**
     * For example, the first call raises topicsWatched from 0 to 15 and sends "15". If that
     * request fails, the offset drops back to 0, so the next trigger asks for the same page again.
     */
    public void getMoreData()
    {
        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Загружаю. Подождите...");
        progressDialog.setCancelable(true);

        // The offset grows before the request is sent; the failure paths take it back.
        this.topicsWatched=this.topicsWatched+15;
        loadingMore = true;

        progressDialog.show();

        // Both branches send the same request shape to serviceURL and handle the answer the same
        // way. Only the command string differs.
        if (isBookmarks==true)
        {
            JsonObject request=new JsonObject();
            request.addProperty("command","getBookmarks");
            request.addProperty("user_id",main.globals_.user_id);
            request.addProperty("topicsWatched", Integer.toString(topicsWatched));

            Ion.getDefault(getContext());
            Ion.with(getContext())
                    .load(main.globals_.serviceURL)
                    .progress(
                            new ProgressCallback() {
                                @Override
                                public void onProgress(long downloaded, long total) {
                                    // The dialog closes as soon as the download reports
                                    // completion. onCompleted dismisses it again, which covers
                                    // responses where progress never reaches total.
                                    if (downloaded >= total) progressDialog.dismiss();
                                }
                            })
                    .setJsonObjectBody(request)
                    .asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>()
                    {
                        @Override
                        public void onCompleted(Exception e, JsonObject result)
                        {
                            progressDialog.dismiss();
                            // Cleared before the outcome is checked, so success, refusal and
                            // failure all let the next build of the last row try again.
                            loadingMore = false;
                            if (e == null)
                            {
                                try
                                {
                                    String res=result.getAsJsonPrimitive("result").getAsString();
                                    // Any result other than "request_OK" counts as refused and
                                    // takes the offset back. After a successful append,
                                    // notifyDataSetChanged rebuilds the rows, so the new last row
                                    // may start the next page at once unless this page was short.
                                    if (res.equals("request_OK"))
                                    {
                                        values.addAll(parseJSONarray(result.getAsJsonArray("resultArray")));
                                        notifyDataSetChanged();
                                    }
                                    else topicsWatched-=15;
                                }
                                catch (Exception e1)
                                {
                                    // A malformed answer, such as a missing "result" or
                                    // "resultArray" field or a row without a field, ends up here,
                                    // and the offset is rolled back just as for a refusal.
                                    topicsWatched-=15;
                                    e1.printStackTrace();
                                }
                            }
                            else
                            {
                                // A transport or parse error from Ion rolls back the offset and
                                // shows a long toast. The rows already listed stay as they are.
                                topicsWatched-=15;
                                Toast toast=Toast.makeText(getContext(), "Произошла непредвиденная ошибка. Проверьте соединение с интернетом.", Toast.LENGTH_LONG);
                                toast.show();
                            }
                        }
                    });
        }
        else
        {
            // Same flow as the bookmarks branch, with the command set to getSubs.
            JsonObject request=new JsonObject();
            request.addProperty("command","getSubs");
            request.addProperty("user_id",main.globals_.user_id);
            request.addProperty("topicsWatched", Integer.toString(topicsWatched));

            Ion.getDefault(getContext());
            Ion.with(getContext())
                    .load(main.globals_.serviceURL)
                    .progress(
                            new ProgressCallback() {
                                @Override
                                public void onProgress(long downloaded, long total) {
                                    if (downloaded >= total) progressDialog.dismiss();
                                }
                            })
                    .setJsonObjectBody(request)
                    .asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>()
                    {
                        @Override
                        public void onCompleted(Exception e, JsonObject result)
                        {
                            progressDialog.dismiss();
                            loadingMore = false;
                            if (e == null)
                            {
                                try
                                {
                                    String res=result.getAsJsonPrimitive("result").getAsString();
                                    if (res.equals("request_OK"))
                                    {
                                        values.addAll(parseJSONarray(result.getAsJsonArray("resultArray")));
                                        notifyDataSetChanged();
                                    }
                                    else topicsWatched-=15;
                                }
                                catch (Exception e1)
                                {
                                    topicsWatched-=15;
                                    e1.printStackTrace();
                                }
                            }
                            else
                            {
                                topicsWatched-=15;
                                Toast toast=Toast.makeText(getContext(), "Произошла непредвиденная ошибка. Проверьте соединение с интернетом.", Toast.LENGTH_LONG);
                                toast.show();
                            }
                        }
                    });
        }
    }
}

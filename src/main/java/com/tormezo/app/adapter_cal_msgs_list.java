/*
 * Shows a paged, swipeable list of calendar messages, with one row of eleven strings per event
 * parsed from server JSON. Each row can be swiped to reveal a delete button. isOpenedLines keeps a
 * per-position open flag parallel to values, so rows rebuilt after layout reopen as they were.
 * Building the last row calls getMoreData, which asks for rows past the current count and appends
 * them. A delete calls removeCalMsg, which removes the row and its flag from both lists when the
 * server confirms it.
 */
package com.tormezo.app;

import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.ArraySwipeAdapter;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;
import com.tormezo.app.dialogs.WaitDialog;
import com.tormezo.app.managers.HelpFuncs;
import com.tormezo.app.managers.IonHelper;
import com.tormezo.app.models.input.SimpleAnswer;
import com.tormezo.app.models.output.SimpleCommand;

import java.util.ArrayList;

/**
 * Rows come from values through the overrides below, not from the superclass's own list. The swipe
 * behaviour comes from ArraySwipeAdapter and the SwipeLayout found in each row.
 */
public class adapter_cal_msgs_list extends ArraySwipeAdapter {
	private Context context;

    /**
     * Overwritten with a new holder on every getView call, so it only refers to the most recently
     * built row.
     */
    msgViewHolder thisMsgHolder = new msgViewHolder();

	public ArrayList<ArrayList<String>> values;
	/**
	 * Offset sent to the server: the count of rows listed when the request goes out, so rows
	 * removed here do not make the next page skip any.
	 */
	int msgsWatched;
	private boolean loadingMore = false;
	/**
	 * Set once a page answer is anything other than "msgs_exist", and never cleared afterwards.
	 * That stops any further page requests.
	 */
	private boolean noMoreMsgs = false;
    /**
     * One flag per entry of values, at the same index. The constructor, the page append and the
     * removal all change both lists together, keeping their sizes equal.
     */
    public ArrayList<Boolean> isOpenedLines;

    String selectedMsg_id="";

	/**
	 * Created once per adapter and shown only while a delete request is in flight.
	 */
	WaitDialog waitDialog;
	
	public adapter_cal_msgs_list(Context context, JsonArray incomingObj)
	{
        super(context,R.layout.item_lots_list);
		this.context = context;
		this.values = parseJSONarray(incomingObj);
		this.msgsWatched=0;

        // Every initial row starts closed, which gives isOpenedLines the same size as values.
        isOpenedLines=new ArrayList<Boolean>();
        for (int i=0; i<values.size(); i++)
        {
            isOpenedLines.add(false);
        }

		waitDialog = new WaitDialog(context);
	}

    @Override
    public void closeAllItems() {
        super.closeAllItems();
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
		return position;
	}

    @Override
    public int getSwipeLayoutResourceId(int position) {
        // The same view id serves every position, and getView looks up each row's SwipeLayout by
        // it.
        return R.id.item_LL;
    }

    @Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		LayoutInflater mInflater = (LayoutInflater)
				context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on every call and convertView is not reused.
		View view =mInflater.inflate(R.layout.item_cal_msgs_list,null,false);

        final SwipeLayout swipeLayout = (SwipeLayout) view.findViewById(getSwipeLayoutResourceId(position));

        thisMsgHolder = new msgViewHolder();
        thisMsgHolder.position = position;

        thisMsgHolder.isNew_txt = (TextView) view.findViewById(R.id.isNew_txt);

        // Index 3 must parse as an integer, or Integer.parseInt throws NumberFormatException. 0
        // shows one label in black and 1 another in red. Any other value leaves the text view as
        // the layout defines it.
        int isNew=Integer.parseInt(this.values.get(position).get(3));
        if (isNew == 0) {
            thisMsgHolder.isNew_txt.setVisibility(View.VISIBLE);
            thisMsgHolder.isNew_txt.setText("Прочит.");
            thisMsgHolder.isNew_txt.setTextColor(Color.BLACK);
        }
        else if (isNew == 1) {
            thisMsgHolder.isNew_txt.setVisibility(View.VISIBLE);
            thisMsgHolder.isNew_txt.setText("Новое!");
            thisMsgHolder.isNew_txt.setTextColor(Color.RED);
        }

		thisMsgHolder.date_txt = (TextView) view.findViewById(R.id.msgDate_txt);
		// Index 8 is the event time shown as the date, index 2 the author name and index 9 the
		// subject.
		String currDate=main.helpFuncs.time_convert(this.values.get(position).get(8));
		thisMsgHolder.date_txt.setText(currDate);

		thisMsgHolder.from_txt = (TextView) view.findViewById(R.id.from_txt);
		thisMsgHolder.from_txt.setText(main.helpFuncs.replaceBadSymbols(this.values.get(position).get(2)));

		thisMsgHolder.subject_txt = (TextView) view.findViewById(R.id.subject_txt);
		thisMsgHolder.subject_txt.setText(main.helpFuncs.replaceBadSymbols(this.values.get(position).get(9)));

        thisMsgHolder.item_LL = (LinearLayout) view.findViewById(R.id.surface_swipe_ll);
        thisMsgHolder.item_LL.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Each tap replaces main.fragmentMsg with a new fragment, initialised from this
                // row's event id at index 0 and text at index 10. It is added on
                // fragContainer_calendar under back-stack name "calMsgsList", so going back
                // returns to this list.
                main.fragmentMsg = new fragment_msg();
                main.fragmentMsg.init(values.get(position).get(0),"0",3,values.get(position).get(10), null);
                main.fragmentManager.beginTransaction().add(R.id.fragContainer_calendar,main.fragmentMsg).addToBackStack("calMsgsList").setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
            }
        });

        swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
            @Override
            public void onClose(SwipeLayout swipeLayout) {}

            @Override
            public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {}

            // A position past the end of isOpenedLines throws IndexOutOfBoundsException, which is
            // caught and printed here. The flags stay as they were.
            @Override
            public void onStartOpen(SwipeLayout swipeLayout) {
                try
                {
                    isOpenedLines.set(position,true);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            @Override
            public void onHandRelease(SwipeLayout swipeLayout, float x, float y) {}

            @Override
            public void onOpen(SwipeLayout swipeLayout) {}

            // Clearing the flag as closing starts keeps the layout listener below from reopening a
            // row the user is closing.
            @Override
            public void onStartClose(SwipeLayout swipeLayout) {
                try
                {
                    isOpenedLines.set(position,false);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        // re-open lines that were swiped open before the view was rebuilt
        ViewTreeObserver vto = swipeLayout.getViewTreeObserver();
        ViewTreeObserver.OnGlobalLayoutListener  layoutListener;
        layoutListener =
                new ViewTreeObserver.OnGlobalLayoutListener()
                { @Override
                public void onGlobalLayout() {
                    // Runs on every global layout of the tree while the list holds the row, so a
                    // row recorded as open opens again, without animation, after re-layout. A row
                    // the list has let go of drops its listener.
                    if (swipeLayout.getParent() == null) {
                        parent.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        return;
                    }
                    if (position < isOpenedLines.size() && isOpenedLines.get(position)) {swipeLayout.open(false);}
                }
                };
        // The listener goes on the row's own observer, but the removal above goes through the
        // parent's, because a row no longer attached has no parent to read from.
        vto.addOnGlobalLayoutListener(layoutListener);

        thisMsgHolder.delete_btn = (LinearLayout) view.findViewById(R.id.delete_btn);
        thisMsgHolder.delete_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // The event id at index 0 must parse as an integer. The position is captured when
                // this row was built, and removeCalMsg uses it on success to drop the row.
                HelpFuncs.fastVibrate(context);
                removeCalMsg(Integer.parseInt(values.get(position).get(0)), position);
            }
        });

        // The holder is attached as the view's tag, but since convertView is never reused this
        // class never reads it back.
        view.setTag(thisMsgHolder);

		// Building the last row requests the next page, unless one is loading or the server has
		// said there are no more.
		if (thisMsgHolder.position ==values.size()-1 && !loadingMore && !noMoreMsgs)
		{
			getMoreData();
		}
		
		return view;
	}
	/**
	 * Each element must be an object with all eleven fields as primitives. A missing field gives
	 * null from getAsJsonPrimitive, and then getAsString throws. Unlike the bookmarks adapter, the
	 * row count here does not affect whether paging ends.
	 */
	public ArrayList<ArrayList<String>> parseJSONarray(JsonArray incomingObj)
	{
		ArrayList<String> row=new ArrayList<String>();
		ArrayList<ArrayList<String>> outArr=new ArrayList<ArrayList<String>>();

		for (JsonElement jsonElement : incomingObj)
		{
			String event_id=jsonElement.getAsJsonObject().getAsJsonPrimitive("event_id").getAsString();
			String author_id=jsonElement.getAsJsonObject().getAsJsonPrimitive("author_id").getAsString();
			String author_name=jsonElement.getAsJsonObject().getAsJsonPrimitive("author_name").getAsString();
			String event_new=jsonElement.getAsJsonObject().getAsJsonPrimitive("event_new").getAsString();
			String event_status=jsonElement.getAsJsonObject().getAsJsonPrimitive("event_status").getAsString();
			String event_begin=jsonElement.getAsJsonObject().getAsJsonPrimitive("event_begin").getAsString();
            String event_end=jsonElement.getAsJsonObject().getAsJsonPrimitive("event_end").getAsString();
            String event_type_id=jsonElement.getAsJsonObject().getAsJsonPrimitive("event_type_id").getAsString();
			String event_time=jsonElement.getAsJsonObject().getAsJsonPrimitive("event_time").getAsString();
            String event_subject=jsonElement.getAsJsonObject().getAsJsonPrimitive("event_subject").getAsString();
            String event_text=jsonElement.getAsJsonObject().getAsJsonPrimitive("event_text").getAsString();

			row=new ArrayList<String>();
			row.add(event_id);//0
			row.add(author_id);//1
			row.add(author_name);//2
			row.add(event_new);//3
			row.add(event_status);//4
			row.add(event_begin);//5
			row.add(event_end);//6
			row.add(event_type_id);//7
			row.add(event_time);//8
            row.add(event_subject);//9
            row.add(event_text);//10
			outArr.add(row);
		}
		return outArr;
	}

	/**
	 * The offset is recomputed from the current row count on every call. For example, with 20 rows
	 * listed and one then deleted, the request sends "19". A failed request therefore needs no
	 * rollback.
	 */
	public void getMoreData()
	{
		final ProgressDialog progressDialog = new ProgressDialog(context);
		progressDialog.setMessage("Загружаю. Подождите...");
		progressDialog.setCancelable(true);

        msgsWatched=values.size();
        loadingMore = true;
        progressDialog.show();

		JsonObject json=new JsonObject();
		json.addProperty("command", "take me mess of calendar, please");
		json.addProperty("watched_msgs", Integer.toString(msgsWatched));
        json.addProperty("user_id", main.globals_.user_id);

		Ion.getDefault(getContext());
		Ion.with(getContext())
				.load(main.globals_.serviceURL)
				.progress(
						new ProgressCallback() {
							@Override
							public void onProgress(long downloaded, long total) {
								// Closes the dialog once the download reports completion.
								// onCompleted dismisses it again in case progress never reaches
								// total.
								if (downloaded >= total) progressDialog.dismiss();
							}
						})
				.setJsonObjectBody(json)
				.asJsonObject()
		.setCallback(new FutureCallback<JsonObject>()
				{
			@Override
			public void onCompleted(Exception e, JsonObject result)
			{
				progressDialog.dismiss();
				// Cleared before the outcome is checked, so after an error the next build of the
				// last row tries again.
				loadingMore = false;
				if (e == null)
				{
					try
					{
                        String currResult = result.getAsJsonPrimitive("result").getAsString();
                        // The array is parsed before the result is checked. A response without
                        // "res_get_events" therefore throws here and is caught below, and then
                        // neither rows are appended nor noMoreMsgs is set.
                        ArrayList<ArrayList<String>> newRows = parseJSONarray(result.getAsJsonArray("res_get_events"));
                        // Only "msgs_exist" appends rows. isOpenedLines grows by the same count so
                        // the two lists stay parallel. Any other result (no_msgs) ends the paging.
                        if (currResult.equals("msgs_exist"))
                        {
                            values.addAll(newRows);
                            for (int i=0; i<newRows.size(); i++)
                            {
                                isOpenedLines.add(false);
                            }
                            notifyDataSetChanged();
                        }
                        else noMoreMsgs = true;
					}
					catch (Exception e1)
					{
						e1.printStackTrace();
					}
				}
				else
				{
					// A transport or parse error from Ion only shows a toast. The listed rows and
					// the paging flags stay as they were.
					Toast toast=Toast.makeText(getContext(), "Произошла непредвиденная ошибка. Проверьте соединение с интернетом.", Toast.LENGTH_LONG);
					toast.show();
				}
			}
				});

	}

    /**
     * Sends a "removeCalMsg" command with the event id through IonHelper, with the wait dialog
     * shown until one of the two callbacks runs.
     */
    private  void removeCalMsg(int eventId, final int position)
    {
        waitDialog.show();

        SimpleCommand command = new SimpleCommand(context, "removeCalMsg");
        command.appendParam("event_id", eventId);

        new IonHelper(context).sendRequest(command, new IonHelper.OnRequestListener()
        {
            @Override
            public void onSuccess(SimpleAnswer answer)
            {
                // values and isOpenedLines are removed from at the same index so they stay
                // parallel. Rows after it shift down by one, and notifyDataSetChanged rebuilds
                // them with their new positions.
                values.remove(position);
                isOpenedLines.remove(position);
                notifyDataSetChanged();

                waitDialog.dismiss();
                HelpFuncs.showLongToastInMainThread(context, answer.getMessageText());
            }
            @Override
            public void onError(@Nullable Exception e, String errorText)
            {
                // On failure the row stays, and the error text from IonHelper is shown as a long
                // toast.
                waitDialog.dismiss();
                HelpFuncs.showLongToastInMainThread(context, errorText);
            }
        });
    }

	/**
	 * Holds the views looked up for one row, along with that row's position.
	 */
	static class msgViewHolder
	{
        LinearLayout item_LL;
        LinearLayout delete_btn;
        TextView isNew_txt;
		TextView from_txt;
		TextView to_txt;
        LinearLayout to_ll;
		TextView date_txt;
		TextView subject_txt;
		int position;
	}

}

/*
 * Shows a swipeable list of private messages, incoming when listType is 1 and outgoing otherwise,
 * and fetches further pages from the server as the user scrolls. Server JSON is parsed into string
 * rows in a fixed index order. isOpenedLines runs parallel to values by index and remembers which
 * rows are swiped open, so every add to or removal from values makes the same change there.
 * getView binds a row and wires its tap, swipe and delete actions, then calls getMoreData when it
 * binds the last row. loadingMore and noMoreMsgs keep that from sending a second request or paging
 * past the end, and removePrivateMsg deletes a message on the server before dropping its row.
 */
package com.tormezo.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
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

public class adapter_msgs_list extends ArraySwipeAdapter {

    private Context context;
    /**
     * Each row holds eight strings in the order parseJSONarray builds; the index comment in
     * getView names them.
     */
    public ArrayList<ArrayList<String>> values;
    /**
     * Replaced on every getView call, so it only ever holds the holder of the row bound last.
     */
    msgViewHolder thisMsgHolder = new msgViewHolder();
    /**
     * Any value other than 1 binds rows as outgoing, and getMoreData then sends an empty command.
     */
    public int listType;
    /**
     * Paging offset sent to the server: the count of rows listed when the request goes out.
     */
    int msgsWatched;
    /**
     * True from the moment getMoreData sends its request until onCompleted runs; while set,
     * binding the last row sends no new request.
     */
    private boolean loadingMore = false;
    /**
     * Set by the first reply that is not "msgs_exist". Nothing in this class clears it, so paging
     * stops for the life of the adapter.
     */
    private boolean noMoreMsgs = false;
    /**
     * One flag per row at the same index as values: true while that row is swiped open.
     */
    public ArrayList<Boolean> isOpenedLines;
    /**
     * Shown while a delete request is running.
     */
    WaitDialog waitDialog;
    String selectedMsg_id = "";

    /**
     * Parses the first page once and gives each row a closed flag, so isOpenedLines starts out the
     * same size as values.
     */
    public adapter_msgs_list(Context context, JsonArray values, int type) {
        super(context, R.layout.item_lots_list);
        this.context = context;
        this.values = parseJSONarray(values);
        this.listType = type;  //1 - входящие сообщения, 2 - исходящие сообщения
        msgsWatched = 0;
        isOpenedLines = new ArrayList<>();
        for (int i = 0; i < this.values.size(); i++)
            isOpenedLines.add(false);

        waitDialog = new WaitDialog(this.context);
    }

    static class msgViewHolder {
        LinearLayout item_LL;
        TextView from_txt;
        TextView to_txt;
        LinearLayout from_ll;
        LinearLayout to_ll;
        LinearLayout delete_btn;
        TextView subject_txt;
        TextView date_txt;
        TextView isNew_txt;
        /**
         * The bound row's index; getView compares it with the last index to decide whether to
         * page.
         */
        int position;
    }

    @Override
    public void closeAllItems() {
        super.closeAllItems();
    }

    /**
     * Every row uses the same view id as its swipe layout, whatever the position.
     */
    @Override
    public int getSwipeLayoutResourceId(int i) {
        return R.id.item_LL;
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
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh view is inflated every time, so swipe state comes back only through
        // isOpenedLines and the layout listener below.
        convertView = inflater.inflate(R.layout.item_msgs_list, null, false);

        final SwipeLayout swipeLayout = (SwipeLayout) convertView.findViewById(getSwipeLayoutResourceId(position));
        //0 - идентификатор сообщения 1 - идентифкатор отправителя 2 - имя отправителя 3 - непрочитанное(если 0, то прочитанное) 4 - время 5 - тема 6 - признак нового или нет 7-имя получателя

        thisMsgHolder = new msgViewHolder();
        thisMsgHolder.position = position;
        if (listType == 1) {
            thisMsgHolder.isNew_txt = (TextView) convertView.findViewById(R.id.isNew_txt);
            // Both flags must parse as integers. Only three pairs get a label: 0 and 0 is read in
            // black, 1 and 1 is new in red, 0 and 1 is unread in blue. A new flag of 1 with an
            // unread flag of 0 leaves the label as the layout sets it.
            int isNew = Integer.parseInt(values.get(position).get(6));
            int unread = Integer.parseInt(values.get(position).get(3));

            if (isNew == 0 && unread == 0) {
                thisMsgHolder.isNew_txt.setVisibility(View.VISIBLE);
                thisMsgHolder.isNew_txt.setText("Прочит.");
                thisMsgHolder.isNew_txt.setTextColor(Color.BLACK);
            } else if (isNew == 1 && unread == 1) {
                thisMsgHolder.isNew_txt.setVisibility(View.VISIBLE);
                thisMsgHolder.isNew_txt.setText("Новое!");
                thisMsgHolder.isNew_txt.setTextColor(Color.RED);
            } else if (isNew == 0 && unread == 1) {
                thisMsgHolder.isNew_txt.setVisibility(View.VISIBLE);
                thisMsgHolder.isNew_txt.setText("Непроч.");
                thisMsgHolder.isNew_txt.setTextColor(Color.BLUE);
            }
        } else {
            // Outgoing rows hide the status label completely.
            thisMsgHolder.isNew_txt = (TextView) convertView.findViewById(R.id.isNew_txt);
            thisMsgHolder.isNew_txt.setVisibility(View.GONE);
        }


        thisMsgHolder.date_txt = (TextView) convertView.findViewById(R.id.msgDate_txt);
        thisMsgHolder.date_txt.setText(main.helpFuncs.time_convert(values.get(position).get(4)));

        thisMsgHolder.from_txt = (TextView) convertView.findViewById(R.id.from_txt);
        thisMsgHolder.to_txt = (TextView) convertView.findViewById(R.id.to_txt);

        thisMsgHolder.from_ll = (LinearLayout) convertView.findViewById(R.id.from_ll);
        thisMsgHolder.to_ll = (LinearLayout) convertView.findViewById(R.id.to_ll);

        // Incoming rows show the sender at index 2; outgoing rows show the recipient at index 7.
        // Each hides the other line.
        if (listType == 1) {
            thisMsgHolder.from_txt.setText(main.helpFuncs.replaceBadSymbols(values.get(position).get(2)));

            thisMsgHolder.to_ll.setVisibility(View.GONE);
            thisMsgHolder.from_ll.setVisibility(View.VISIBLE);
        } else {
            thisMsgHolder.to_txt.setText(main.helpFuncs.replaceBadSymbols(values.get(position).get(7)));

            thisMsgHolder.from_ll.setVisibility(View.GONE);
            thisMsgHolder.to_ll.setVisibility(View.VISIBLE);
        }

        thisMsgHolder.subject_txt = (TextView) convertView.findViewById(R.id.subject_txt);
        thisMsgHolder.subject_txt.setText(main.helpFuncs.replaceBadSymbols(values.get(position).get(5)));

        thisMsgHolder.item_LL = (LinearLayout) convertView.findViewById(R.id.surface_swipe_ll);
        thisMsgHolder.item_LL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Opens the message with its id, the sender id, listType and the subject, stacked
                // over the list under "privMsgsList".
                main.fragmentMsg = new fragment_msg();
                main.fragmentMsg.init(values.get(position).get(0), values.get(position).get(1), listType, values.get(position).get(5), null);
                main.fragmentManager.beginTransaction()
                        .add(R.id.fragContainer_privMsgs, main.fragmentMsg)
                        .addToBackStack("privMsgsList")
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                        .commit();
            }

        });

        // Records the flag as soon as a swipe starts opening or closing. The try blocks only print
        // the IndexOutOfBoundsException that set throws when position no longer exists.
        swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {

            @Override
            public void onStartOpen(SwipeLayout layout) {
                try {
                    isOpenedLines.set(position, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onStartClose(SwipeLayout layout) {
                try {
                    isOpenedLines.set(position, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {
            }

            @Override
            public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {
            }

            @Override
            public void onClose(SwipeLayout layout) {
            }

            @Override
            public void onOpen(SwipeLayout layout) {

            }

        });

        // This runs on every layout pass of the row while the list holds it, and reopens it
        // without animation if its flag is set. That keeps an open row open after
        // notifyDataSetChanged rebuilds it; a row the list has let go of drops its listener.
        ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (swipeLayout.getParent() == null) {
                    parent.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    return;
                }
                // The bounds check keeps a row from reading a flag that was removed after a
                // delete.
                if (position < isOpenedLines.size() && isOpenedLines.get(position) == true) {
                    swipeLayout.open(false);
                }
            }
        };
        swipeLayout.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);


        thisMsgHolder.delete_btn = (LinearLayout) convertView.findViewById(R.id.delete_btn);
        // Vibrates, then sends the delete with the id at index 0 parsed as an integer; a
        // non-numeric id throws before any request is sent.
        thisMsgHolder.delete_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HelpFuncs.fastVibrate(context);

                removePrivateMsg(Integer.parseInt(values.get(position).get(0)), position);
            }
        });

        convertView.setTag(thisMsgHolder);

        // Binding the last row requests the next page, unless one is loading or the server has
        // said there are no more. New rows arrive through notifyDataSetChanged.
        if (thisMsgHolder.position == (values.size() - 1) && !loadingMore && !noMoreMsgs)
            getMoreData(listType);

        return convertView;
    }

    /**
     * Each element must be an object holding all eight keys. A missing key gives a null primitive,
     * and getAsString then throws. Values are read as strings, so the number 5 becomes "5".
     */
    public ArrayList<ArrayList<String>> parseJSONarray(JsonArray input) {
        ArrayList<ArrayList<String>> output = new ArrayList<>();

        for (JsonElement jsonElement : input) {
            String msg_id = jsonElement.getAsJsonObject().getAsJsonPrimitive("msg_id").getAsString();
            String authorMsg_id = jsonElement.getAsJsonObject().getAsJsonPrimitive("authorMsg_id").getAsString();
            String autor_name = jsonElement.getAsJsonObject().getAsJsonPrimitive("autor_name").getAsString();
            String msg_unread = jsonElement.getAsJsonObject().getAsJsonPrimitive("msg_unread").getAsString();
            String msg_time = jsonElement.getAsJsonObject().getAsJsonPrimitive("msg_time").getAsString();
            String msg_subj = jsonElement.getAsJsonObject().getAsJsonPrimitive("msg_subj").getAsString();
            String msg_new = jsonElement.getAsJsonObject().getAsJsonPrimitive("msg_new").getAsString();
            String usernameTO = jsonElement.getAsJsonObject().getAsJsonPrimitive("usernameTO").getAsString();


            //0 - идентификатор сообщения 1 - идентифкатор отправителя 2 - имя отправителя 3 - непрочитанное(если 0, то прочитанное) 4 - время 5 - тема 6 - признак нового или нет 7-имя получателя
            ArrayList<String> msgArray = new ArrayList<>();

            // This order is the index layout that getView and the click handlers read, so the
            // order of these calls must not change.
            msgArray.add(msg_id);
            msgArray.add(authorMsg_id);
            msgArray.add(autor_name);
            msgArray.add(msg_unread);
            msgArray.add(msg_time);
            msgArray.add(msg_subj);
            msgArray.add(msg_new);
            msgArray.add(usernameTO);

            output.add(msgArray);

        }
        return output;
    }

    public void getMoreData(int type) {

        final ProgressDialog progressDialog;
        progressDialog = new ProgressDialog(context);

        progressDialog.setMessage("Загружаю. Подождите...");
        progressDialog.setCancelable(true);
        // Type 1 asks for incoming messages and type 2 for outgoing ones.
        String command = "";
        if (type == 1) {
            command = "take me private msgs_in";
        } else if (type == 2) {
            command = "take me private msgs_out";
        }


        // The offset is the number of rows already held: with 20 rows the request sends "20".
        msgsWatched = values.size();
        loadingMore = true;

        progressDialog.show();

        JsonObject json = new JsonObject();
        json.addProperty("command", command);
        json.addProperty("watched_msgs", Integer.toString(msgsWatched));
        json.addProperty("user_id", main.globals_.user_id);

        Ion.getDefault(getContext());
        Ion.with(getContext())
                .load(main.globals_.serviceURL)
                .progress(new ProgressCallback() {
                    @Override
                    public void onProgress(long downloaded, long total) {
                        // The dialog is dismissed once the whole response has arrived, or in
                        // onCompleted when the request fails. The user can also cancel it.
                        if (downloaded >= total)
                            progressDialog.dismiss();
                    }
                })
                .setJsonObjectBody(json)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        // loadingMore is cleared before the result is checked. After a network
                        // error noMoreMsgs stays false, so binding the last row again retries the
                        // request.
                        progressDialog.dismiss();
                        loadingMore = false;
                        if (e == null) {
                            try {
                                String result_code = result.getAsJsonPrimitive("result").getAsString();

                                // Only "msgs_exist" appends rows. Any other result code (no_msgs)
                                // leaves the list unchanged with no message and ends the paging;
                                // parsing failures are only logged.
                                if (result_code.equals("msgs_exist")) {
                                    ArrayList<ArrayList<String>> messages = new ArrayList<>();
                                    JsonArray json_msgs = result.getAsJsonArray("res_get_privMsgs");

                                    // The new rows are appended, and the same number of closed
                                    // flags are added to keep isOpenedLines aligned with values.
                                    messages = parseJSONarray(json_msgs);

                                    values.addAll(messages);

                                    for (int i = 0; i < messages.size(); i++)
                                        isOpenedLines.add(false);

                                    // Rebinds the list so the new rows show; the layout listeners
                                    // reopen any rows that were swiped open.
                                    notifyDataSetChanged();
                                } else {
                                    noMoreMsgs = true;
                                }
                            } catch (Exception ef) {
                                ef.printStackTrace();
                            }

                        } else {
                            // A network failure only shows a toast, and the list and paging state
                            // stay as they were.
                            Toast.makeText(getContext(), "Произошла непредвиденная ошибка. Проверьте соединение с интернетом.", Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }

    /**
     * Removes the row at the position captured when the delete button was bound, and only after
     * the server confirms. values and isOpenedLines both lose that index, so they stay aligned. On
     * error the wait dialog closes, the server's error text is shown and the list is left
     * unchanged.
     */
    private void removePrivateMsg(int msgId, final int position) {
        waitDialog.show();
        SimpleCommand command_send = new SimpleCommand(context, "removePrivateMsg");
        command_send.appendParam("msg_id", msgId);

        new IonHelper(context).sendRequest(command_send, new IonHelper.OnRequestListener() {
            @Override
            public void onSuccess(SimpleAnswer answer) {
                values.remove(position);
                isOpenedLines.remove(position);
                notifyDataSetChanged();
                waitDialog.dismiss();
                HelpFuncs.showLongToastInMainThread(context, answer.getMessageText());
            }

            @Override
            public void onError(@Nullable Exception e, String errorText) {
                waitDialog.dismiss();
                HelpFuncs.showLongToastInMainThread(context, errorText);
            }
        });
    }


}

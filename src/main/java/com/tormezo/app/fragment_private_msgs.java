/*
 * Shows the user's private messages in a list, either incoming or outgoing as chosen by listType.
 * listType is set through initInputType or initOutputType, and onCreateView and the swipe refresh
 * both branch on it. Each load posts a JSON command with the user id to the service URL in
 * main.globals_ through Ion. When the reply's result is "msgs_exist", the list gets a new
 * adapter_msgs_list built from res_get_privMsgs. Loading the incoming list also sends a command
 * that marks messages old and then updates the tab badges. A button opens a dialog whose three
 * fields are posted by sendCustomMessage.
 */
package com.tormezo.app;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;

public class fragment_private_msgs extends Fragment{

    /**
     * Holds the views and the shared progress dialog for one created view. The constructor only
     * configures the dialog, and each load shows it.
     */
    static class privMsgsFragmentViewHolder
    {
        android.support.v4.widget.SwipeRefreshLayout swipeLayout;
        ProgressDialog progressDialog;
        LinearLayout newMsg;
        ListView msgsList;
        adapter_msgs_list adapterMsgsList;

        privMsgsFragmentViewHolder(Context ctx)
        {
            progressDialog=new ProgressDialog(ctx);
            progressDialog.setMessage("Загружаю. Подождите...");
            progressDialog.setCancelable(true);
        }
    }

    /**
     * Replaced in every onCreateView. The callbacks read it when they complete, not when their
     * request started.
     */
    privMsgsFragmentViewHolder thisMsgsFragmentViewHolder;
    // 1 - incoming messages, 2 - outgoing messages
    public int listType;
    /**
     * Reassigned each time showNewMsgDialog runs. The cancel button and a successful send dismiss
     * whichever dialog is current.
     */
    AlertDialog newMsgDialog;



    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.fragment_msgs, null);

        // Clears the notification posted with id 1, so opening the messages removes it from the
        // notification bar.
        NotificationManager manager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(1);

        thisMsgsFragmentViewHolder=new privMsgsFragmentViewHolder(getContext());
        thisMsgsFragmentViewHolder.swipeLayout = (SwipeRefreshLayout)view.findViewById(R.id.swipe_container);
        thisMsgsFragmentViewHolder.msgsList=(ListView)view.findViewById(R.id.msgsList);
        thisMsgsFragmentViewHolder.newMsg=(LinearLayout)view.findViewById(R.id.newMsg);



        thisMsgsFragmentViewHolder.swipeLayout.setEnabled(true);


        thisMsgsFragmentViewHolder.swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner stays on until a load's completion callback turns it off. For
                // incoming messages, the list load and the mark-old request run side by side with
                // no fixed completion order.
                thisMsgsFragmentViewHolder.swipeLayout.setRefreshing(true);
                switch (listType)
                {
                    case 1:
                        getInputMsgs();
                        setInputMsgsOld();
                        break;
                    case 2:
                        getOutputMsgs();
                        break;
                }
            }
        });


        thisMsgsFragmentViewHolder.swipeLayout.setColorSchemeColors(Color.parseColor("#FF0310FF"), Color.parseColor("#FFE90505"), Color.parseColor("#FF30B60E"), Color.parseColor("#FF8F0ECA"), Color.parseColor("#FF12D4BA") );


        thisMsgsFragmentViewHolder.newMsg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showNewMsgDialog(getContext());
            }
        });

        // The first load uses the same branch as a refresh. If listType is neither 1 nor 2,
        // nothing is requested and the list stays empty.
        switch (listType)
        {
            case 1:
                getInputMsgs();
                setInputMsgsOld();
                break;
            case 2:
                getOutputMsgs();
                break;
        }


        return view;
    }

    public void initInputType()
    {
        listType = 1;
    }

    public void initOutputType()
    {
        listType = 2;
    }

    /**
     * Shows the dialog and then dismisses it twice: from the progress callback once downloaded
     * reaches total, and again on completion.
     */
    void getInputMsgs()
    {

        thisMsgsFragmentViewHolder.progressDialog.show();

        JsonObject json=new JsonObject();
        json.addProperty("command", "take me private msgs_in");
        json.addProperty("watched_msgs", Integer.toString(0));
        json.addProperty("user_id", main.globals_.user_id);

        Ion.getDefault(getContext());
        Ion.with(getContext())
                .load(main.globals_.serviceURL)
                .progress(new ProgressCallback() {
                    @Override
                    public void onProgress(long downloaded, long total) {
                        if (downloaded>=total) thisMsgsFragmentViewHolder.progressDialog.dismiss();
                    }
                })

                .setJsonObjectBody(json)
                .asJsonObject().setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject result) {
                thisMsgsFragmentViewHolder.progressDialog.dismiss();
                // getContext() is null once the fragment is detached. That return also skips
                // turning off the refresh spinner.
                if (getContext() == null) return;
                if (e==null) {
                    try
                    {
                        String whatRes=result.getAsJsonPrimitive("result").getAsString();

                        // Any other result keeps the previous adapter and its rows.
                        if (whatRes.equals("msgs_exist"))
                        {
                            // The final argument 1 tells the adapter these are incoming messages.
                            thisMsgsFragmentViewHolder.adapterMsgsList = new adapter_msgs_list(getContext(), result.getAsJsonArray("res_get_privMsgs"), 1);
                            thisMsgsFragmentViewHolder.msgsList.setAdapter(thisMsgsFragmentViewHolder.adapterMsgsList);
                        }
                    }
                    catch (Exception exc)
                    {
                        exc.printStackTrace();
                    }

                }
                else
                {
                    Toast.makeText(getContext(), "Произошла непредвиденная ошибка. Проверьте соединение с интернетом.",Toast.LENGTH_LONG).show();
                }
                // Reached after both success and transport error, so the swipe spinner stops
                // unless the fragment was detached.
                thisMsgsFragmentViewHolder.swipeLayout.setRefreshing(false);
            }
        });
    }


    /**
     * Same flow as getInputMsgs, but with the "msgs_out" command, and it passes 2 to the adapter
     * for outgoing messages.
     */
    void getOutputMsgs()
    {

        thisMsgsFragmentViewHolder.progressDialog.show();

        JsonObject json=new JsonObject();
        json.addProperty("command", "take me private msgs_out");
        json.addProperty("watched_msgs", Integer.toString(0));
        json.addProperty("user_id", main.globals_.user_id);

        Ion.getDefault(getContext());
        Ion.with(getContext())
                .load(main.globals_.serviceURL)
                .progress(new ProgressCallback() {
                    @Override
                    public void onProgress(long downloaded, long total) {
                        if (downloaded>=total) thisMsgsFragmentViewHolder.progressDialog.dismiss();
                    }
                })

                .setJsonObjectBody(json)
                .asJsonObject().setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject result) {
                thisMsgsFragmentViewHolder.progressDialog.dismiss();
                if (getContext() == null) return;
                if (e==null) {
                    try
                    {
                        String whatRes=result.getAsJsonPrimitive("result").getAsString();

                        if (whatRes.equals("msgs_exist"))
                        {
                            thisMsgsFragmentViewHolder.adapterMsgsList = new adapter_msgs_list(getContext(), result.getAsJsonArray("res_get_privMsgs"), 2);
                            thisMsgsFragmentViewHolder.msgsList.setAdapter(thisMsgsFragmentViewHolder.adapterMsgsList);
                        }
                    }
                    catch (Exception exc)
                    {
                        exc.printStackTrace();
                    }

                }
                else
                {
                    Toast.makeText(getContext(), "Произошла непредвиденная ошибка. Проверьте соединение с интернетом.",Toast.LENGTH_LONG).show();
                }
                thisMsgsFragmentViewHolder.swipeLayout.setRefreshing(false);
            }
        });
    }








    /**
     * Runs with no progress dialog. A transport error is ignored without a toast. The reply must
     * contain res_set_privMsgs_old, or the exception is caught and the badge update is skipped.
     */
    void setInputMsgsOld()
    {
        JsonObject json=new JsonObject();
        json.addProperty("command", "set private msgs old");
        json.addProperty("user_id", main.globals_.user_id);

        Ion.getDefault(getContext());
        Ion.with(getContext())
                .load(main.globals_.serviceURL)
                .setJsonObjectBody(json)
                .asJsonObject().setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject result) {
                if (e==null) {
                    try
                    {
                        String whatRes=result.getAsJsonPrimitive("res_set_privMsgs_old").getAsString();
                        // The badges are updated only after the server has answered the mark-old
                        // request.
                        main.helpFuncs.setBadgesOnTabs(getContext());
                    }
                    catch (Exception exc)
                    {
                        exc.printStackTrace();
                    }
                }
            }
        });
    }



    /**
     * Inflates dialog_new_msg for the three input fields. The dialog is built and shown on every
     * button press.
     */
    void showNewMsgDialog(final Context cntxt)
    {
        android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(cntxt);

        LayoutInflater layoutInflaterAndroid = (LayoutInflater)cntxt.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialog = layoutInflaterAndroid.inflate(R.layout.dialog_new_msg, null);
        alertDialogBuilder.setView(dialog);

        final EditText targetUserNickname=(EditText)dialog.findViewById(R.id.targetUserNickname);
        final EditText newMsgTitle=(EditText)dialog.findViewById(R.id.newMsgTitle);
        final EditText newMsgDesc=(EditText)dialog.findViewById(R.id.newMsgDesc);

        LinearLayout cfm_btn = (LinearLayout)dialog.findViewById(R.id.sendMessage);
        cfm_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // All three fields must be non-empty. The check does not trim, so text made only
                // of spaces passes. After a send the dialog stays open until a request_OK reply
                // arrives.
                if ((targetUserNickname.getText().toString().equals("")) || (newMsgTitle.getText().toString().equals("")) || (newMsgDesc.getText().toString().equals("")))
                {
                    Toast.makeText(cntxt, "Ошибка. Необходимо заполнить все поля ввода!", Toast.LENGTH_LONG).show();
                }
                else
                {
                    sendCustomMessage(targetUserNickname.getText().toString(), newMsgTitle.getText().toString(), newMsgDesc.getText().toString());
                }
            }
        });

        LinearLayout stop_btn = (LinearLayout)dialog.findViewById(R.id.cancel_btn);
        stop_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                newMsgDialog.dismiss();
            }
        });


        newMsgDialog = alertDialogBuilder.create();
        // A transparent window background leaves only the inflated layout's own background
        // visible.
        if(newMsgDialog.getWindow() != null) newMsgDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        newMsgDialog.show();
    }



    /**
     * Posts the nickname, subject and body with the sender's user_id. request_OK closes the
     * dialog, and request_BAD reports an unknown nickname.
     */
    void sendCustomMessage(String targetUsername, String subject, String desc)
    {
        JsonObject json=new JsonObject();
        json.addProperty("command", "sendCustomMessage");
        json.addProperty("user_id", main.globals_.user_id);
        json.addProperty("targetUsername", targetUsername);
        json.addProperty("subject", subject);
        json.addProperty("desc", desc);

        Ion.getDefault(getContext());
        Ion.with(getContext())
                .load(main.globals_.serviceURL)
                .setJsonObjectBody(json)
                .asJsonObject().setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject result) {
                if (e==null) {
                    try
                    {
                        String whatRes=result.getAsJsonPrimitive("result").getAsString();

                        // Any other result and any transport error show nothing and leave the
                        // dialog open, so the user can retry.
                        if (whatRes.equals("request_OK"))
                        {
                            newMsgDialog.dismiss();
                            Toast.makeText(getContext(), "Отправлено",Toast.LENGTH_SHORT).show();
                        }
                        else if (whatRes.equals("request_BAD"))
                        {
                            Toast.makeText(getContext(), "Ошибка в псевдониме пользователя?\nТакой пользователь не найден.",Toast.LENGTH_SHORT).show();
                        }
                    }
                    catch (Exception exc)
                    {
                        exc.printStackTrace();
                    }
                }
            }
        });
    }




}

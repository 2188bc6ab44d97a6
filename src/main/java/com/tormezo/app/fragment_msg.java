package com.tormezo.app;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

/**
 * Shows one text handed over by the caller. init or initComment must be called before the view is
 * created. Types: 1 inbox message, 2 outbox message, 3 calendar event, 4 purchase description,
 * 5 comments of an order. A message (types 1 and 2) is loaded by its id, its subject shown until
 * then; opening an inbox message makes it read on the server. The other types show the text handed
 * over: the "get purchases info" reply given as data for type 4 (its purch_desc is the text) is not read.
 */
public class fragment_msg extends Fragment {

    int msgType = 0;
    String msgId = "";
    String msgText = "";

    public void init(String id, String authorId, int type, String text, JsonObject data){
        msgType = type;
        msgId = id;
        msgText = text;
    }

    public void initComment(String orderId, int type, String userComment, String orgComment){
        msgType = type;
        msgText = "Ваш комментарий:\n" + userComment + "\n\nКомментарий организатора:\n" + orgComment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragView = inflater.inflate(R.layout.fragment_msg, null);

        TextView msgTitle_txt = (TextView) fragView.findViewById(R.id.msgTitle_txt);
        TextView msgText_txt = (TextView) fragView.findViewById(R.id.msgText_txt);

        switch (msgType) {
            case 1:
                msgTitle_txt.setText("Входящее сообщение");
                break;
            case 2:
                msgTitle_txt.setText("Исходящее сообщение");
                break;
            case 3:
                msgTitle_txt.setText("Событие календаря");
                break;
            case 4:
                msgTitle_txt.setText("Описание закупки");
                break;
            case 5:
                msgTitle_txt.setText("Комментарии к заказу");
                break;
        }

        // Event texts and purchase descriptions come as HTML. Message subjects and order comments
        // are plain text.
        if (msgType == 3 || msgType == 4) {
            msgText_txt.setText(Html.fromHtml(msgText));
            msgText_txt.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            msgText_txt.setText(main.helpFuncs.replaceBadSymbols(msgText));
        }

        if (msgType == 1 || msgType == 2) {
            getMsg(msgText_txt);
        }

        return fragView;
    }

    void getMsg(final TextView msgText_txt) {
        JsonObject json = new JsonObject();
        json.addProperty("command", "take me private msg");
        json.addProperty("msg_id", msgId);
        json.addProperty("user_id", main.globals_.user_id);

        Ion.with(getContext())
                .load(main.globals_.serviceURL)
                .setJsonObjectBody(json)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        if (getContext() == null) return;
                        if (e == null) {
                            try {
                                if (result.getAsJsonPrimitive("result").getAsString().equals("request_OK")) {
                                    msgText_txt.setText(main.helpFuncs.replaceBadSymbols(result.getAsJsonPrimitive("msg_subj").getAsString()
                                            + "\n\n" + result.getAsJsonPrimitive("msg_text").getAsString()));
                                } else {
                                    Toast.makeText(getContext(), "Ошибка. Попробуйте ещё.", Toast.LENGTH_LONG).show();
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
}

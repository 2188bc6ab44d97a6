/*
 * Sends a SimpleCommand as a JSON string body to the server's /mobile address with Ion and passes
 * the reply to an OnRequestListener. The body is parsed as a SimpleAnswer and routed by its
 * status: "ok" and "bad" reach onSuccess, "banned" only shows a toast, and any other status
 * reaches onError with the server's message text. Transport failures, unparseable bodies and null
 * parse results go to onError with a fixed message. With a null listener the request is still
 * sent, but nothing follows, not even the toast.
 */
package com.tormezo.app.managers;

import android.content.Context;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.tormezo.app.models.input.SimpleAnswer;
import com.tormezo.app.models.output.SimpleCommand;

public class IonHelper {

    Context context;

    public interface OnRequestListener {
        void onSuccess (SimpleAnswer answerObject);
        /**
         * exception is non-null only for transport failures; server-reported and parse errors pass
         * null.
         */
        void onError (@Nullable Exception exception, String message);
    }

    public IonHelper(Context context) {
        this.context = context;
    }

    /**
     * Returns at once; the listener is called later from Ion's completion callback.
     */
    public void sendRequest(SimpleCommand outputObject, @Nullable final OnRequestListener listener) {
        Ion.with(context).load(com.tormezo.app.globals.serverBase() + "/mobile")
                .setStringBody(new Gson().toJson(outputObject, SimpleCommand.class))
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {

                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if( e == null ) {
                            boolean parseError = false;
                            SimpleAnswer answerObject = new SimpleAnswer();
                            try {
                                String body = result.getResult();
                                answerObject = new Gson().fromJson(body, SimpleAnswer.class);
                            } catch (JsonSyntaxException ex){
                                ex.printStackTrace();
                                parseError = true;
                            }

                            if (listener != null && answerObject!= null && parseError == false ) {
                                switch (answerObject.getStatus()){
                                    case "ok" : {
                                        listener.onSuccess(answerObject);
                                        break;
                                    }
                                    // "bad" also goes to onSuccess, so listeners must read the
                                    // answer's status to tell it apart from "ok".
                                    case "bad"  : {
                                        listener.onSuccess(answerObject);
                                        break;
                                    }
                                    // No listener method is called for a banned account, and any
                                    // exception from showing the toast is swallowed.
                                    case "banned"  : {
                                        try {
                                            Toast.makeText(context, "Вы забанены.", Toast.LENGTH_LONG).show();
                                        } catch (Exception e1) {

                                        }
                                        break;
                                    }
                                    default        : {
                                        listener.onError(null, answerObject.getMessageText());
                                        break;
                            }
                        }

                            } else if (listener != null) {
                                // e is always null here because this branch sits inside the e ==
                                // null check, so parse failures reach onError without an
                                // exception.
                                listener.onError(e, "Произошла ошибка на сервере. Сообщите администрации.");
                            }

                } else {
                            if (listener != null)
                                listener.onError (e, "Произошла ошибка. Проверьте интернет.");
                }}});
    }
}

/*
 * Screen for writing a reply in a topic. When its view is built, it fills the subject with "Re: "
 * plus post_subject and, if post_text is set, prepares a hidden bbcode quote of that post under a
 * fresh random uid. Send prepends the quote to the typed body and calls sendResponse. That posts a
 * sendPost command via Ion and, on a request_OK reply, pops the back stack. The public fields are
 * read in onCreateView and sendResponse, so a caller sets them before the view is created.
 */
package com.tormezo.app;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;

import java.security.SecureRandom;
import java.util.Random;

public class fragment_new_response extends Fragment {

    public String topic_id = "";
    public String poster_id = "";
    public String poster_name = "";
    public String post_subject = "";
    public String post_text = "";
    public String bbcodeUID = "";
    public String bbcode_bitfield = "";
    String reString;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragView = inflater.inflate(R.layout.fragment_new_response, null);

        final EditText ReMsgSubj_input = (EditText) fragView.findViewById(R.id.ReMsgSubj_input);
        final EditText ReMsgBody_input = (EditText) fragView.findViewById(R.id.ReMsgBody_input);
        ImageView sendMsg_btn = (ImageView) fragView.findViewById(R.id.sendMsg_btn);

        // A new eight-character uid is made each time the view is built, from 36 characters; the
        // same value tags the quote and is sent as bbcodeUID, so the two match.
        bbcodeUID = randomString(CHARSET_AZ_09, 8);

        if (!post_text.equals("")){
            // Sent as bbcode_bitfield only for a reply that carries a quote; the branch without a
            // quote sends it empty.
            bbcode_bitfield = "gA==";
            // The author name is wrapped in &quot; entities, not raw quotes. For example, "user1"
            // with id k3x9a0qz gives [quote=&quot;user1&quot;:k3x9a0qz]text[/quote:k3x9a0qz] plus
            // a newline. The quote is never shown in the edit box.
            reString = "[quote=&quot;" + poster_name + "&quot;:" + bbcodeUID + "]" + post_text + "[/quote:" + bbcodeUID + "]\n";
            ReMsgBody_input.setText("");
        } else {
            bbcode_bitfield = "";
            reString = "";
            ReMsgBody_input.setText("");
        }

        ReMsgSubj_input.setText("Re: " + post_subject);

        sendMsg_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // reString is read at click time and joined straight to the typed body; its own
                // trailing newline is the only separator.
                sendResponse(ReMsgSubj_input.getText().toString(), reString + ReMsgBody_input.getText().toString());
            }
        });

        return fragView;
    }

    /**
     * Declared after onCreateView, but as an instance field initializer it is set when the
     * fragment is constructed, so it is ready before onCreateView uses it.
     */
    char[] CHARSET_AZ_09 = "abcdefghijklmnopqrstuvwxyz0123456789".toCharArray();

    /**
     * Each character is an independent uniform pick from characterSet; length 0 gives an empty
     * string, and an empty set makes nextInt throw IllegalArgumentException.
     */
    public static String randomString(char[] characterSet, int length) {
        Random random = new SecureRandom();
        char[] result = new char[length];
        for (int i = 0; i < result.length; i++) {
            // picks a random index out of character set > random character
            int randomCharIndex = random.nextInt(characterSet.length);
            result[i] = characterSet[randomCharIndex];
        }
        return new String(result);
    }

    public void sendResponse(String postSubject, String fullPostText){
        final ProgressDialog progress = new ProgressDialog(getContext());
        progress.setMessage("Загружаю. Подождите...");
        progress.setCancelable(true);
        progress.show();

        JsonObject json = new JsonObject();
        json.addProperty("command", "sendPost");
        json.addProperty("topic_id", topic_id);
        // The poster id sent is the signed-in user's main.globals_.user_id, not the poster_id
        // field.
        json.addProperty("poster_id", main.globals_.user_id);
        json.addProperty("post_subject", postSubject);
        json.addProperty("post_text", fullPostText);
        json.addProperty("bbcodeUID", bbcodeUID);
        json.addProperty("bbcode_bitfield", bbcode_bitfield);

        Ion.getDefault(getContext());
        // send the post and close the progress dialog once the transfer is done
        Ion.with(getContext())
                .load(main.globals_.serviceURL)
                .progress(new ProgressCallback() {
                    @Override
                    public void onProgress(long downloaded, long total) {
                        if (downloaded >= total) {
                            progress.dismiss();
                        }
                    }
                })
                .setJsonObjectBody(json)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        progress.dismiss();
                        // With the dialog already closed, a callback that arrives when the
                        // fragment has no context stops here, before any toast or back-stack
                        // change.
                        if (getContext() == null) return;
                        if (e == null){
                            try {
                                // Only a result string of request_OK counts as success; a missing
                                // or non-string result throws, is printed, and shows no toast.
                                if (result.getAsJsonPrimitive("result").getAsString().equals("request_OK")){
                                    main.fragmentManager.popBackStack();
                                    Toast.makeText(getContext(), "Сообщение добавлено в тему.", Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(getContext(), "Ошибка отправки. Попробуйте еще раз.", Toast.LENGTH_LONG).show();
                                }
                            } catch (Exception ex){
                                ex.printStackTrace();
                            }
                        } else {
                            Toast.makeText(getContext(), "Произошла непредвиденная ошибка. Проверьте соединение с интернетом.", Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }
}

package com.tormezo.app;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.tormezo.app.ui.TouchyWebView;

/**
 * One forum topic: its page on the forum, shown in a web view, with a reply button. Set topic_id
 * (and isSP) before the view is created. The reply editor opens in the same container, from the
 * reply button or with a post quoted from that post's quote link, and when it is closed the page is
 * reloaded so that a new post shows.
 */
public class fragment_topic extends Fragment {

    public String topic_id = "";
    // "1" for topics of the joint purchases forum, "0" otherwise. Only kept here.
    public String isSP = "0";
    TouchyWebView topicWV;
    boolean replyOpened = false;

    FragmentManager.OnBackStackChangedListener backStackListener = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
            // The reply editor was opened from here and is gone again: show the topic anew.
            if (replyOpened && !main.fragmentNewResponse.isAdded()) {
                replyOpened = false;
                topicWV.reload();
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragView = inflater.inflate(R.layout.fragment_topic, null);

        topicWV = (TouchyWebView) fragView.findViewById(R.id.topicWV);
        Button reply_btn = (Button) fragView.findViewById(R.id.reply_btn);

        topicWV.getSettings().setJavaScriptEnabled(true);
        // Links are followed inside the web view, except a post's quote link
        // (tormezo://quote?name=…&text=…&subject=…), which opens the reply editor quoting that post.
        topicWV.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (!url.startsWith("tormezo://quote")) return false;
                Uri uri = Uri.parse(url);
                openReply(uri.getQueryParameter("name"), uri.getQueryParameter("text"), uri.getQueryParameter("subject"));
                return true;
            }
        });
        topicWV.loadUrl(globals.serverBase() + "/forum/topic" + topic_id + ".html");

        reply_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openReply("", "", "");
            }
        });

        main.fragmentManager.addOnBackStackChangedListener(backStackListener);

        return fragView;
    }

    /** Opens the reply editor; a non-empty postText quotes that post of posterName. */
    void openReply(String posterName, String postText, String postSubject) {
        main.fragmentNewResponse = new fragment_new_response();
        main.fragmentNewResponse.topic_id = topic_id;
        main.fragmentNewResponse.poster_name = posterName;
        main.fragmentNewResponse.post_text = postText;
        main.fragmentNewResponse.post_subject = postSubject;
        replyOpened = true;
        // getId() is the container this topic was added to, so the editor opens in the
        // same tab.
        main.fragmentManager.beginTransaction()
                .add(getId(), main.fragmentNewResponse)
                .addToBackStack("topic")
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .commit();
    }

    @Override
    public void onDestroyView() {
        main.fragmentManager.removeOnBackStackChangedListener(backStackListener);
        super.onDestroyView();
    }
}

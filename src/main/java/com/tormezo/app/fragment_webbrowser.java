package com.tormezo.app;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Web page on pageUrl. Set pageUrl before the view is created; with an empty one nothing is
 * loaded.
 */
public class fragment_webbrowser extends Fragment {

    public String pageUrl = "";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragView = inflater.inflate(R.layout.fragment_webbrowser, null);

        WebView browserWV = (WebView) fragView.findViewById(R.id.browserWV);
        browserWV.getSettings().setJavaScriptEnabled(true);
        // Links are followed inside the web view.
        browserWV.setWebViewClient(new WebViewClient());
        if (!pageUrl.equals(""))
            browserWV.loadUrl(pageUrl);

        return fragView;
    }
}

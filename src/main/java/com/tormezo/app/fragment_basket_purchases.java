/*
 * Lists the user's basket purchases, filtered to all or to those needing payment, with
 * pull-to-refresh and shortcuts to basket settings and to catalog subscriptions.
 * getBasketPurchases is the single loader: it runs on view creation, on each swipe refresh and on
 * each filter change, and it reads purchType and isArchive at call time. Its callback turns
 * "basket_purchases" into BasketPurchase models with Gson, gives both the raw array and the models
 * to adapter_basket_purchases, and switches between the list and the empty-result panel. purchType
 * is state shared by the filter listener and the callbacks, and replies for a filter that is no
 * longer current are dropped.
 */
package com.tormezo.app;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;
import com.tormezo.app.models.input.BasketPurchase;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class fragment_basket_purchases extends Fragment {

    /**
     * isArchive is sent as the "archive" string and handed to the adapter; watchedPurchases is
     * never changed here, so "watchedPurch" is always 0.
     */
    int
            isArchive = 0,
            watchedPurchases = 0;

    SwipeRefreshLayout
            swipeLayout;

    ListView
            basketPurch_List;
    SegmentedGroup
            segment,
            segmentSettings,
            segmentSubscribes;

    LinearLayout
            noResults_basket;
    Button
            openCatalog_btn;
    TextView infoText;

    /**
     * Either "ALL" or "needPay"; it is set before each filter-triggered load and compared again
     * when the reply arrives.
     */
    String purchType = "ALL";

    /**
     * Call before the view is created, since onCreateView starts the first load with this value.
     */
    public void init(int isArchive) {
        this.isArchive = isArchive;
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_basket_purchases, null);

        noResults_basket = (LinearLayout) view.findViewById(R.id.noResults_basket);
        infoText = (TextView)view.findViewById(R.id.infoText);

        // The button lives inside the empty-result panel, so it can only be tapped when that panel
        // is visible; it switches main.tabBar to tab index 2.
        openCatalog_btn = (Button) noResults_basket.findViewById(R.id.openCatalog_btn);
        openCatalog_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                main.tabBar.setCurrentTab(2);
            }
        });

        segment = (SegmentedGroup) view.findViewById(R.id.segment);
        segmentSettings = (SegmentedGroup) view.findViewById(R.id.segmentSettings);
        segmentSubscribes = (SegmentedGroup) view.findViewById(R.id.segmentSubscribes);

        basketPurch_List = (ListView) view.findViewById(R.id.basketPurch_List);
        // Hidden until a reply brings at least one purchase.
        basketPurch_List.setVisibility(View.GONE);

        swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        swipeLayout.setEnabled(true);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner started here is stopped by the completion callback of the current
                // filter's request.
                swipeLayout.setRefreshing(true);
                getBasketPurchases();
            }
        });

        swipeLayout.setColorSchemeColors(
                Color.parseColor("#FF0310FF")
                , Color.parseColor("#FFE90505")
                , Color.parseColor("#FF30B60E")
                , Color.parseColor("#FF8F0ECA")
                , Color.parseColor("#FF12D4BA")
        );
        basketPurch_List.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                // Swipe-to-refresh is enabled only when the first row's top is at or below 0, i.e.
                // the list is scrolled to the very top. For example, with the first row at top
                // -40, partly scrolled off, the swipe is disabled and the gesture scrolls the list
                // instead; an empty list counts as 0 and keeps refresh enabled.
                int topRowVerticalPosition =
                        (view == null || view.getChildCount() == 0) ?
                                0 : basketPurch_List.getChildAt(0).getTop();
                swipeLayout.setEnabled(topRowVerticalPosition >= 0);
            }
        });


        // Only the two filter buttons reload; showSettings_btn opens the settings screen without
        // changing purchType.
        segment.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, @IdRes int i) {
                switch (i) {
                    case R.id.allPurchases_btn:
                        purchType = "ALL";
                        getBasketPurchases();
                        break;

                    case R.id.needPay_btn:
                        purchType = "needPay";
                        getBasketPurchases();
                        break;

                    case R.id.showSettings_btn:
                        Intent settingsIntent = new Intent(getContext(), activity_basketSettings.class);
                        startActivity(settingsIntent);
                        break;
                }
            }
        });

        segmentSettings.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, @IdRes int i) {

                switch (i) {

                    // Other ids in this group are ignored; this button is unchecked before the
                    // settings activity starts.
                    case R.id.showSettings_btn:
                        ((RadioButton)view.findViewById(R.id.showSettings_btn)).setChecked(false);
                        Intent settingsIntent = new Intent(getContext(), activity_basketSettings.class);
                        startActivity(settingsIntent);
                        break;
                }
            }
        });


        segmentSubscribes.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, @IdRes int i) {

                switch (i) {

                    // Switches to the catalog tab and puts a new fragment_catalog, prepared for
                    // subscribed purchases before it is added, into main.fragmentCatalog. It is
                    // added on top of fragContainer_catalog under the back-stack name
                    // "catSections", so Back pops it and returns to the content underneath.
                    case R.id.showSubscribes_btn:
                        ((RadioButton)view.findViewById(R.id.showSubscribes_btn)).setChecked(false);
                        main.tabBar.setCurrentTab(2);
                        main.fragmentCatalog = new fragment_catalog();
                        main.fragmentCatalog.initPurchasesFromSubscribes();
                        main.fragmentManager.beginTransaction()
                                .add(R.id.fragContainer_catalog, main.fragmentCatalog)
                                .addToBackStack("catSections")
                                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                                .commit();                        break;
                }
            }
        });


        // Reset on every view creation, so a recreated view always starts unfiltered.
        purchType = "ALL";
        getBasketPurchases();
        return view;
    }

    /**
     * Each call creates and shows its own dialog, so calls that overlap each get a separate dialog
     * and a separate request.
     */
    void getBasketPurchases() {

        final ProgressDialog progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage("Загружаю. Подождите...");
        progressDialog.setCancelable(true);
        progressDialog.show();

        JsonObject json = new JsonObject();
        json.addProperty("command", "myPurchasesAndroid");
        json.addProperty("user_id", main.globals_.user_id);
        json.addProperty("purchType",  purchType);
        json.addProperty("archive", Integer.toString(isArchive));
        json.addProperty("watchedPurch", watchedPurchases);
        // Captured when the request is built. For example, if the user taps needPay and then all
        // before the first reply arrives, purchType is "ALL" when the needPay reply lands, so that
        // reply is discarded.
        final String requestedType = purchType;

        Ion.getDefault(getContext());
        try {
            Ion.with(getContext())
                    .load(main.globals_.serviceURL)
                    .progress(new ProgressCallback() {
                        @Override
                        public void onProgress(long downloaded, long total) {
                            // This callback dismisses the dialog once downloaded reaches total;
                            // onCompleted dismisses it as well, also after a failed request.
                            if (downloaded >= total)
                                progressDialog.dismiss();
                        }
                    })
                    .setJsonObjectBody(json)
                    .asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject result) {
                            progressDialog.dismiss();
                            // A reply for a filter the user has since left is dropped; the request
                            // of the current filter fills the list.
                            if (!requestedType.equals(purchType)) return;
                            if (e == null) {
                                try {
                                    JsonArray resultArray = result.getAsJsonArray("basket_purchases");
                                    // An anonymous TypeToken subclass keeps the generic
                                    // ArrayList<BasketPurchase> type at runtime so Gson can build
                                    // typed elements from the same array that goes to the adapter.
                                    Type purchListType = new TypeToken<ArrayList<BasketPurchase>>(){}.getType();
                                    ArrayList<BasketPurchase> retPurchArrayList =  new Gson().fromJson(resultArray, purchListType);

                                    // If "basket_purchases" is missing, resultArray is null and
                                    // this line throws; the catch below only prints it, leaving
                                    // the list and panel as they were.
                                    if(resultArray.size()>0) {
                                        basketPurch_List.setVisibility(View.VISIBLE);
                                        noResults_basket.setVisibility(View.GONE);
                                    }
                                    else {
                                        basketPurch_List.setVisibility(View.GONE);
                                        noResults_basket.setVisibility(View.VISIBLE);

                                        // An empty needPay filter hides the catalog button, since
                                        // browsing the catalog would not add purchases that need
                                        // payment; an empty all filter shows it with the
                                        // empty-basket text.
                                        if (purchType.equals("needPay")){
                                            openCatalog_btn.setVisibility(View.GONE);
                                            infoText.setText("Закупок, за которые уже нужно платить, не найдено!");
                                        } else {
                                            openCatalog_btn.setVisibility(View.VISIBLE);
                                            infoText.setText("Ваша корзина пока пуста.\nДля того, чтобы сделать Ваш первый заказ, перейдите в каталог товаров.");
                                        }
                                    }

                                    // Set even when the array is empty, so a previously shown list
                                    // is replaced rather than left on screen.
                                    adapter_basket_purchases adapter = new adapter_basket_purchases(getContext(), R.id.basketPurchaseSwipeLL, resultArray, isArchive, purchType, retPurchArrayList);
                                    basketPurch_List.setAdapter(adapter);

                                } catch (Exception e2) {
                                    e2.printStackTrace();
                                }

                            } else {

                                // Only the panel is shown; the list's visibility and infoText keep
                                // whatever the previous reply set.
                                noResults_basket.setVisibility(View.VISIBLE);

                            }

                            // Reached after success, parse failure and request error alike, so the
                            // swipe spinner stops whenever the current filter's callback fires.
                            swipeLayout.setRefreshing(false);
                        }
                    });

        } catch (Exception e) {
            // Only catches failures while the request is built and started; later errors arrive in
            // onCompleted as e.
            e.printStackTrace();
        }
    }

}

/*
 * Builds the main lot screen: a layout of 24 category cards, each holding a horizontal list, plus
 * an optional GIF banner, filled one category at a time from a JSON web service. onCreateView
 * picks the request type from viewType, resets the cursor and starts getNewLots. Each successful
 * reply goes to initRecyclerView, which fills the matching list and requests the next category, so
 * currentCatIdArrayIndex is shared state advanced once per reply. Tapping a category row instead
 * calls newDataLoad_allFromMain, which fetches that section's full list and opens it in a new
 * fragment on the back stack.
 */
package com.tormezo.app;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class fragment_mainLots extends Fragment {
    /**
     * Set through init before the view is created. In onCreateView, 0, 1 and 2 map to request
     * types "1", "3" and "2", and the default 0 applies when init is never called.
     */
    int viewType = 0;
    public Boolean noMoreLots = false;
    /**
     * Request type used by the category click handlers. They read this field when tapped, so they
     * use the value onCreateView last set.
     */
    String type_ = "1";

    /**
     * Section IDs in display order: the ID at position i fills recyclerView_(i+1) and card_(i+1),
     * and the first ID is the one onCreateView requests to start the chain.
     */
    ArrayList<String> catalogsIDs;
    /**
     * Cursor into catalogsIDs for the chained load. It is reset to 0 before the first request and
     * raised by one after each successful reply, so it names the category whose reply is being
     * handled.
     */
    int currentCatIdArrayIndex = 0;

    /**
     * Takes effect only if called before onCreateView, because that is where viewType is read.
     */
    public void init(int viewType_) {
        viewType = viewType_;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main_lots_new, null);

        // The 24 row containers are tap targets. Each handler below names its own section ID
        // rather than reading catalogsIDs, so their numbering is not tied to the list order.
        final LinearLayout horizont1 = (LinearLayout) view.findViewById(R.id.horizont1_ll);
        final LinearLayout horizont2 = (LinearLayout) view.findViewById(R.id.horizont2_ll);
        final LinearLayout horizont3 = (LinearLayout) view.findViewById(R.id.horizont3_ll);
        final LinearLayout horizont4 = (LinearLayout) view.findViewById(R.id.horizont4_ll);
        final LinearLayout horizont5 = (LinearLayout) view.findViewById(R.id.horizont5_ll);
        final LinearLayout horizont6 = (LinearLayout) view.findViewById(R.id.horizont6_ll);
        final LinearLayout horizont7 = (LinearLayout) view.findViewById(R.id.horizont7_ll);
        final LinearLayout horizont8 = (LinearLayout) view.findViewById(R.id.horizont8_ll);
        final LinearLayout horizont9 = (LinearLayout) view.findViewById(R.id.horizont9_ll);
        final LinearLayout horizont10 = (LinearLayout) view.findViewById(R.id.horizont10_ll);
        final LinearLayout horizont11 = (LinearLayout) view.findViewById(R.id.horizont11_ll);
        final LinearLayout horizont12 = (LinearLayout) view.findViewById(R.id.horizont12_ll);
        final LinearLayout horizont13 = (LinearLayout) view.findViewById(R.id.horizont13_ll);
        final LinearLayout horizont14 = (LinearLayout) view.findViewById(R.id.horizont14_ll);
        final LinearLayout horizont15 = (LinearLayout) view.findViewById(R.id.horizont15_ll);
        final LinearLayout horizont16 = (LinearLayout) view.findViewById(R.id.horizont16_ll);
        final LinearLayout horizont17 = (LinearLayout) view.findViewById(R.id.horizont17_ll);
        final LinearLayout horizont18 = (LinearLayout) view.findViewById(R.id.horizont18_ll);
        final LinearLayout horizont19 = (LinearLayout) view.findViewById(R.id.horizont19_ll);
        final LinearLayout horizont20 = (LinearLayout) view.findViewById(R.id.horizont20_ll);
        final LinearLayout horizont21 = (LinearLayout) view.findViewById(R.id.horizont21_ll);
        final LinearLayout horizont22 = (LinearLayout) view.findViewById(R.id.horizont22_ll);
        final LinearLayout horizont23 = (LinearLayout) view.findViewById(R.id.horizont23_ll);
        final LinearLayout horizont24 = (LinearLayout) view.findViewById(R.id.horizont24_ll);

        final GifImageView gifBanner1 = (GifImageView) view.findViewById(R.id.gifBanner1);

        try{
            // The banner is read from a fixed file path. If the file is missing or unreadable, the
            // IOException branch hides the banner instead of leaving an empty view.
            final GifDrawable gifFromFile = new GifDrawable("/sdcard/tempgif.gif");
            gifFromFile.start();
            gifBanner1.setImageDrawable(gifFromFile);
            gifBanner1.setVisibility(View.VISIBLE);
            gifBanner1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the main fragment's banner link in a browser fragment added over the
                    // main container. addToBackStack lets Back return to this screen.
                    main.fragmentWebbrowser = new fragment_webbrowser();
                    main.fragmentWebbrowser.pageUrl = main.fragmentMain.gifBanner1_source;
                    main.fragmentManager.beginTransaction().add(R.id.fragContainer_main, main.fragmentWebbrowser).addToBackStack("main").setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
                }
            });

        }catch (IOException e){
            gifBanner1.setVisibility(View.GONE);
            e.printStackTrace();
        }

        // Any viewType other than 0, 1 or 2 keeps type "1" here.
        type_ = "1";
        switch(viewType){
            case 0:
                type_ = "1";
                break;
            case 1:
                type_ = "3";
                break;
            case 2:
                type_ = "2";
                break;
        }

        // Order matters: the chained load walks this list from index 0, so each ID's position
        // decides which list and card receive its lots.
        catalogsIDs = new ArrayList<String>();
        catalogsIDs.add("14");
        catalogsIDs.add("1");
        catalogsIDs.add("23");
        catalogsIDs.add("24");
        catalogsIDs.add("25");
        catalogsIDs.add("26");
        catalogsIDs.add("2");
        catalogsIDs.add("3");
        catalogsIDs.add("43");
        catalogsIDs.add("4");
        catalogsIDs.add("34");
        catalogsIDs.add("5");
        catalogsIDs.add("7");
        catalogsIDs.add("6");
        catalogsIDs.add("8");
        catalogsIDs.add("9");
        catalogsIDs.add("10");
        catalogsIDs.add("11");
        catalogsIDs.add("12");
        catalogsIDs.add("13");
        catalogsIDs.add("40");
        catalogsIDs.add("39");
        catalogsIDs.add("41");
        catalogsIDs.add("28");

        // Each row opens the full lot list of one section. These taps are independent of the
        // chained preview loading and never touch currentCatIdArrayIndex.
        horizont20.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newDataLoad_allFromMain("14", type_, "Новогодний базар");
            }
        });

        horizont1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newDataLoad_allFromMain("1", type_, "Женская верхняя одежда и головные уборы");
            }
        });

        horizont2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newDataLoad_allFromMain("23", type_, "Женская одежда");
            }
        });

        horizont3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newDataLoad_allFromMain("24", type_, "Женский трикотаж, нижнее белье, чулочно-носочные изделия");
            }
        });

        horizont4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newDataLoad_allFromMain("25", type_, "Мужская одежда");
            }
        });

        horizont5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newDataLoad_allFromMain("26", type_, "Одежда для беременных и товары для новорожденных");
            }
        });

        horizont6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newDataLoad_allFromMain("2", type_, "Обувь женская и мужская");
            }
        });

        horizont7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newDataLoad_allFromMain("3", type_, "Аксессуары: сумки, очки, ремни, бижутерия и пр.");
            }
        });

        horizont8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newDataLoad_allFromMain("43", type_, "Детская верхняя одежда и головные уборы");
            }
        });

        horizont9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newDataLoad_allFromMain("4", type_, "Детская одежда");
            }
        });

        horizont10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newDataLoad_allFromMain("34", type_, "Детский трикотаж, белье и чулочно-носочные изделия");
            }
        });

        horizont11.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newDataLoad_allFromMain("5", type_, "Детская Обувь");
            }
        });

        horizont12.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newDataLoad_allFromMain("7", type_, "Детские товары");
            }
        });

        horizont13.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newDataLoad_allFromMain("6", type_, "Игрушки");
            }
        });

        horizont14.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newDataLoad_allFromMain("8", type_, "Товары для дома");
            }
        });

        horizont15.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newDataLoad_allFromMain("9", type_, "Продукты питания");
            }
        });

        horizont16.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newDataLoad_allFromMain("10", type_, "Косметика-Парфюмерия");
            }
        });

        horizont17.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newDataLoad_allFromMain("11", type_, "Товары для здоровья");
            }
        });

        horizont18.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newDataLoad_allFromMain("12", type_, "Всё для животных");
            }
        });

        horizont19.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newDataLoad_allFromMain("13", type_, "Авто-СП");
            }
        });

        horizont21.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newDataLoad_allFromMain("40", type_, "Рукоделие, товары для творчества");
            }
        });

        horizont22.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newDataLoad_allFromMain("39", type_, "Спорт-товары");
            }
        });

        horizont23.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newDataLoad_allFromMain("41", type_, "Школьный базар");
            }
        });

        horizont24.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newDataLoad_allFromMain("28", type_, "Всё для свадьбы");
            }
        });

        // Starts the chain with the first catalog ID at index 0, and for a viewType outside 0 to 2
        // nothing is loaded. Later categories are requested from initRecyclerView as each reply
        // arrives.
        switch(viewType){
            case 0:
                currentCatIdArrayIndex = 0;
                getNewLots("14", view, "1");
                break;
            case 1:
                currentCatIdArrayIndex = 0;
                getNewLots("14", view, "3");
                break;
            case 2:
                currentCatIdArrayIndex = 0;
                getNewLots("14", view, "2");
                break;
        }

        return view;
    }

    private static String stringFilter_email(String stringToFilter) throws PatternSyntaxException {
        final Pattern pattern = Pattern.compile("[^a-zA-Z0-9\\.@\\-_]");
        return pattern.matcher(stringToFilter).replaceAll("").trim();
    }

    /**
     * Turns each lot object into a list of strings with fixed positions. An empty array gives an
     * empty list. A lot missing any of the six keys makes getAsJsonPrimitive return null and
     * getAsString throw, which the caller's catch handles.
     */
    public ArrayList<ArrayList<String>> parseJSONarray(JsonArray jsonArray){
        ArrayList<ArrayList<String>> arr = new ArrayList<ArrayList<String>>();
        for (JsonElement elem : jsonArray) {
            String id = elem.getAsJsonObject().getAsJsonPrimitive("LOT_id").getAsString();
            String name = elem.getAsJsonObject().getAsJsonPrimitive("LOT_name").getAsString();
            String cost = elem.getAsJsonObject().getAsJsonPrimitive("LOT_cost").getAsString();
            String org = elem.getAsJsonObject().getAsJsonPrimitive("LOT_org").getAsString();
            String desc = elem.getAsJsonObject().getAsJsonPrimitive("LOT_desc").getAsString();
            String purchase_id = elem.getAsJsonObject().getAsJsonPrimitive("LOT_purchase_id").getAsString();

            ArrayList<String> currentLot = new ArrayList<String>();
            currentLot.add(id);
            currentLot.add(name);
            currentLot.add(cost);
            currentLot.add(org);
            // The blank entries at positions 4 and 6 keep the layout fixed: 0 id, 1 name, 2 cost,
            // 3 org, 5 desc, 7 purchase id.
            currentLot.add("");
            currentLot.add(desc);
            currentLot.add("");
            currentLot.add(purchase_id);
            arr.add(currentLot);
        }
        return arr;
    }

    /**
     * Requests one section's preview lots with showAll "0" and hands a successful reply to
     * initRecyclerView, which issues the request for the next section. The chain ends after the
     * last ID, on a non-OK reply, on any error, or once the fragment has no context.
     */
    public void getNewLots(String catID, final View finalView, final String type){
        final ProgressDialog progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage("Загружаю. Подождите...");
        progressDialog.setCancelable(true);

        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("command", "getNewLotsForMain");
        jsonObject.addProperty("lotsWatched", "0");
        jsonObject.addProperty("type", type);
        jsonObject.addProperty("showAll", "0");
        jsonObject.addProperty("sectionID", catID);

        Ion.getDefault(getContext());
        Ion.with(getContext())
                .load(main.globals_.serviceURL)
                .progress(new ProgressCallback() {
                    @Override
                    public void onProgress(long downloaded, long total) {
                        if (downloaded >= total) {
                            progressDialog.dismiss();
                        }
                    }
                })
                .setJsonObjectBody(jsonObject)
                .asJsonObject()
        .setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject result) {
                // The fragment may have been detached while the request ran. Returning here also
                // ends the chain.
                if (getContext() == null) return;
                if (e == null){
                    try{
                        String request_result = result.getAsJsonPrimitive("result").getAsString();
                        if (request_result.equals("request_OK")){
                            // The reply's position comes from the cursor, not from catID. For
                            // example, index 0 gives current "14", next "1" and list
                            // recyclerView_1; at index 23 the next ID is "", so no further request
                            // follows.
                            String currentCatID_ = catalogsIDs.get(currentCatIdArrayIndex);
                            String nextCatID_ = ( (currentCatIdArrayIndex+1) == catalogsIDs.size() ) ?  ""  :  catalogsIDs.get(currentCatIdArrayIndex+1);

                            String currentRecyclerID = "recyclerView_"+Integer.toString(currentCatIdArrayIndex+1);
                            // Views are looked up by names built from the cursor, so the layout
                            // must define recyclerView_1 to 24 and card_1 to 24 in catalogsIDs
                            // order.
                            int resID = getResources().getIdentifier(currentRecyclerID, "id", "com.tormezo.app");
                            final RecyclerView currentRecycler = (RecyclerView) finalView.findViewById(resID);

                            // A section with no lots has its whole card hidden, but its empty list
                            // is still set up so the chain goes on.
                            if (result.getAsJsonArray("res_get_LotList").size()<1){
                                String cardID = "card_"+Integer.toString(currentCatIdArrayIndex+1);
                                int cardIDres = getResources().getIdentifier(cardID, "id", "com.tormezo.app");
                                LinearLayout currentCard = (LinearLayout) finalView.findViewById(cardIDres);
                                currentCard.setVisibility(View.GONE);
                            }

                            if( currentCatIdArrayIndex < catalogsIDs.size() ){
                                initRecyclerView(currentRecycler, result, currentCatID_, nextCatID_, type, finalView);
                            }
                            // Raised after initRecyclerView has already sent the next request. The
                            // next reply is handled in a later callback, and by then the cursor
                            // points at that next section.
                            currentCatIdArrayIndex = currentCatIdArrayIndex + 1;
                        }else if (request_result.equals("request_BAD")){
                            // A "request_BAD" reply shows a retry toast and stops the chain. Any
                            // other result value is ignored, which also stops it.
                            Toast.makeText(getContext(), "Ошибка. Попробуйте ещё.", Toast.LENGTH_LONG).show();
                        }
                    }catch(Exception ex){
                        // Parsing and view lookup failures end up here, including a missing key or
                        // a missing card or list id. The remaining sections are then not
                        // requested.
                        ex.printStackTrace();
                        Toast.makeText(getContext(), "Ошибка. Попробуйте ещё.", Toast.LENGTH_LONG).show();
                    }
                }else{
                    // A network or transport failure stops the chain as well.
                    Toast.makeText(getContext(), "Произошла непредвиденная ошибка. Проверьте соединение с интернетом.", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Builds the adapter from one reply's lot list and picture array and shows it as a horizontal,
     * non-reversed list. The adapter also receives the section ID and request type.
     */
    public void initRecyclerView(RecyclerView currentRecycler, JsonObject jsonObject, String catID, String nextCatID, String type, View finalView){
        ArrayList<ArrayList<String>> lotsListFromResponse;
        ArrayList<Object> allLotsPicsFromResponse;

        // The picture array is parsed by a helper in main. Both arrays must be present in the
        // reply, or the caller's catch handles the failure.
        allLotsPicsFromResponse = main.helpFuncs.parseBadLotImagesURLArray(jsonObject.getAsJsonArray("all_lots_pics_array"));
        lotsListFromResponse = parseJSONarray(jsonObject.getAsJsonArray("res_get_LotList"));

        final RecyclerViewAdapter_mainLots adapter = new RecyclerViewAdapter_mainLots(lotsListFromResponse, getContext(), allLotsPicsFromResponse, catID, type);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        RecyclerView.ItemAnimator itemAnimator = new DefaultItemAnimator();

        currentRecycler.setAdapter(adapter);
        currentRecycler.setLayoutManager(linearLayoutManager);
        currentRecycler.setItemAnimator(itemAnimator);

        // categories are loaded one after another
        if (!nextCatID.equals("")){
            getNewLots(nextCatID, finalView, type);
        }
    }

    /**
     * Loads the full lot list of one section (showAll "1", empty costOrder). It opens the list in
     * a new fragment_lots over the main container, passing through the reply, section ID, type and
     * catalog title.
     */
    public void newDataLoad_allFromMain(String sectionID, String type, final String openedCatalog) {
        final ProgressDialog progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage("Загружаю. Подождите...");
        progressDialog.setCancelable(true);
        progressDialog.show();

        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("command", "getNewLotsForMain");
        jsonObject.addProperty("lotsWatched", "0");
        jsonObject.addProperty("type", type);
        jsonObject.addProperty("sectionID", sectionID);
        jsonObject.addProperty("showAll", "1");
        jsonObject.addProperty("costOrder", "");

        Ion.getDefault(getContext());
        Ion.with(getContext())
                .load(main.globals_.serviceURL)
                .progress(new ProgressCallback() {
                    @Override
                    public void onProgress(long downloaded, long total) {
                        // Closes the dialog once all bytes have arrived; the completion callback
                        // closes it too, also after a failed request.
                        if (downloaded >= total) {
                            progressDialog.dismiss();
                        }
                    }
                })
                .setJsonObjectBody(jsonObject)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        // Dismissed first so the dialog closes whether the reply is good, bad or a
                        // failure.
                        progressDialog.dismiss();
                        if (e == null){
                            try{
                                String request_result = result.getAsJsonPrimitive("result").getAsString();
                                if (request_result.equals("request_OK")){
                                    // The new fragment is stored in main and added, not replaced,
                                    // over the main container. The back stack entry lets Back
                                    // return here.
                                    main.fragmentLots = new fragment_lots();
                                    main.fragmentLots.initAllFromMain(result, sectionID, type, openedCatalog);
                                    main.fragmentManager.beginTransaction().add(R.id.fragContainer_main, main.fragmentLots).addToBackStack("main").setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
                                }else if (request_result.equals("request_BAD")){
                                    Toast.makeText(getContext(), "Ошибка. Попробуйте ещё.", Toast.LENGTH_LONG).show();
                                }
                            }catch(Exception ex){
                                // Parse failures are only logged here, and unlike getNewLots no
                                // toast is shown.
                                ex.printStackTrace();
                            }
                        }else{
                            try{
                                // The toast is guarded because making it can throw once the
                                // fragment has no context. The catch then prints the request's own
                                // exception.
                                Toast.makeText(getContext(), "Произошла непредвиденная ошибка. Проверьте соединение с интернетом.", Toast.LENGTH_LONG).show();
                            }catch (Exception ex){
                                e.printStackTrace();
                            }
                        }
                    }
                });
    }

}

/*
 * Lets the user search lots by name and shows the matching categories in an expandable list.
 * Pressing the keyboard's search key with more than two characters calls find_lots_prodcat, which
 * posts a JSON command to the service URL in main.globals_ through Ion. The reply callback passes
 * the reply array through parseJSONarray and sets a new adapter on the list. Until a search
 * returns rows, the list stays hidden and noResults_search shows the start instructions or the
 * empty-result message. An interstitial ad is loaded each time the view is created and is shown
 * once in every three successful replies, counted in main.globals_.
 */
package com.tormezo.app;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;

import java.util.ArrayList;

public class fragment_new_search_cat extends Fragment{
    ExpandableListView sections_list_exp;
    TextView noResults_search;

    /**
     * Static, so it refers to the bar in the most recently created view. It is shown when a search
     * starts and hidden when the reply arrives.
     */
    public static ProgressBar progressLoad;

    private InterstitialAd mInterstitialAd;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.fragment_new_search_catalogs, null);



        // Loaded once for each created view. The reply callback shows it only if isLoaded(), so a
        // search that finishes before the ad is ready just logs.
        mInterstitialAd = new InterstitialAd(getContext());
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

        AdRequest adRequest = new AdRequest.Builder()
                .build();

        mInterstitialAd.loadAd(adRequest);


        sections_list_exp=(ExpandableListView)view.findViewById(R.id.sections_list_exp);
        progressLoad=(ProgressBar)view.findViewById(R.id.progressLoad);
        noResults_search=(TextView)view.findViewById(R.id.noResults_search);
        // Starting state: the instruction text is visible and the list is hidden. The reply
        // callback reveals the list only when results exist.
        noResults_search.setVisibility(View.VISIBLE);
        sections_list_exp.setVisibility(View.GONE);
        noResults_search.setText("Для начала поиска введите запрос.\nВыберите категорию, в которой осуществить поиск.\nВоспользуйтесь сортировкой.");



        final EditText inputValue_edit=(EditText)view.findViewById(R.id.inputValue_edit);

        // All three callbacks are empty, so typing starts nothing. Searches start only from the
        // editor action below.
        inputValue_edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        inputValue_edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action is handled. The keyboard is hidden even when the text is
                // too short to search.
                if (actionId==EditorInfo.IME_ACTION_SEARCH) {

                    InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(inputValue_edit.getWindowToken(), 0);
                    // search only when at least 3 characters are entered
                    if (inputValue_edit.getText().toString().length()>2) {
                        // The request is asynchronous, so the progress bar made visible on the
                        // next line appears before the reply callback hides it.
                        find_lots_prodcat(inputValue_edit.getText().toString());
                        progressLoad.setVisibility(View.VISIBLE);
                    }

                }


                // Returning false reports the action as not consumed, which leaves the system's
                // default handling in place.
                return false;
            }
        });


        return view;
    }



    /**
     * Posts the "find lots_prod" command with searchValue. The completion callback is empty, so
     * nothing is done with the reply.
     */
    public void searchLotCat(String searchValue)
    {
        final ProgressDialog progressDialog=new ProgressDialog(getContext());
        progressDialog.setMessage("Загружаю. Подождите...");
        progressDialog.setCancelable(true);

        JsonObject json=new JsonObject();
        json.addProperty("command", "find lots_prod");
        json.addProperty("searchValue", searchValue);

        Ion.getDefault(getContext());

        Ion.with(getContext())
                .load(main.globals_.serviceURL)
                .progress(new ProgressCallback() {
                    @Override
                    public void onProgress(long downloaded, long total) {
                        // Dismisses the dialog once the downloaded byte count reaches the reported
                        // total.
                        if (downloaded>=total) progressDialog.dismiss();
                    }
                })

                .setJsonObjectBody(json)
                .asJsonObject().setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject result) {
            }
        });


    }




    /**
     * Sends the typed name, the current user_id and lots_watched fixed at "0". The reply key
     * res_get_LotProdcat is expected to hold an array of category objects.
     */
    public void find_lots_prodcat(final String searchValue)
    {
        final ProgressDialog progressDialog=new ProgressDialog(getContext());
        progressDialog.setMessage("Загружаю. Подождите...");
        progressDialog.setCancelable(true);

        JsonObject json=new JsonObject();
        json.addProperty("command", "find lots_prodcat");
        json.addProperty("lots_watched", Integer.toString(0));
        json.addProperty("lot_name", searchValue);
        json.addProperty("user_id", main.globals_.user_id);

        Ion.getDefault(getContext());

        Ion.with(getContext())
                .load(main.globals_.serviceURL)
                .progress(new ProgressCallback() {
                    @Override
                    public void onProgress(long downloaded, long total) {
                    }
                })

                .setJsonObjectBody(json)
                .asJsonObject().setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject result) {
                // A transport error shows a toast and hides the progress bar. An exception thrown
                // while handling a successful reply is only printed.
                if (e==null) {
                    try
                        {


                            // show the interstitial ad on every third search
                            switch (main.globals_.adsDelayCounter)
                            {
                                case 0:
                                    main.globals_.adsDelayCounter++;
                                    break;
                                case 1:
                                    main.globals_.adsDelayCounter++;
                                    break;
                                case 2:
                                    main.globals_.adsDelayCounter=0;
                                    // Example: with the counter at 0, successive replies move it
                                    // 0→1→2→0, and the ad is shown on the step from 2 back to 0.
                                    // That gives the third, sixth and later replies.
                                    if (mInterstitialAd.isLoaded()) mInterstitialAd.show(); else Log.d("TORMEZO", "Реклама еще не загрузилась");
                                    break;
                            }


                            // Each row becomes a [cat_id, cat_label, lots_count_] triple. The
                            // adapter also receives searchValue.
                            ArrayList<ArrayList<String>> segmentslist=parseJSONarray(result.getAsJsonArray("res_get_LotProdcat"));

                            adapter_new_search_list_exp adapter=new adapter_new_search_list_exp(getContext(), segmentslist, searchValue);
                            sections_list_exp.setAdapter(adapter);

                            // Puts the group indicator in the rightmost 100 pixels. Example: a
                            // width of 720 gives bounds 620 to 720. From JELLY_BEAN_MR2 on, the
                            // relative variant is used so the bounds follow layout direction.
                            sections_list_exp.setIndicatorBounds(sections_list_exp.getWidth()-100, sections_list_exp.getWidth());

                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2){
                                sections_list_exp.setIndicatorBounds(sections_list_exp.getWidth()-100, sections_list_exp.getWidth());

                            } else {
                                sections_list_exp.setIndicatorBoundsRelative(sections_list_exp.getWidth()-100, sections_list_exp.getWidth());

                            }



                            progressLoad.setVisibility(View.GONE);


                                // The same array is read again for its size. An empty result shows
                                // the message but leaves the list's visibility as it was before.
                                if (result.getAsJsonArray("res_get_LotProdcat").size()>0)
                                {
                                    noResults_search.setVisibility(View.GONE);
                                    sections_list_exp.setVisibility(View.VISIBLE);
                                }

                                else
                                {
                                    noResults_search.setVisibility(View.VISIBLE);
                                    noResults_search.setText("К сожалению, поиск не дал результатов.");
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
                    progressLoad.setVisibility(View.GONE);
                }
            }
        });


    }




    /**
     * Requires every element to be an object with the primitives cat_id, cat_label and
     * lots_count_. A missing key throws, which the caller catches. An empty array gives an empty
     * list, and the order is preserved. Example: {"cat_id":5,"cat_label":"Tools","lots_count_":12}
     * becomes ["5","Tools","12"].
     */
    public ArrayList<ArrayList<String>> parseJSONarray(JsonArray jsonarray)
    {

        ArrayList<ArrayList<String>> segmentslist=new ArrayList<>();

        for (JsonElement elem : jsonarray)
        {
            String catId=elem.getAsJsonObject().getAsJsonPrimitive("cat_id").getAsString();
            String catLabel=elem.getAsJsonObject().getAsJsonPrimitive("cat_label").getAsString();
            String lotsCount=elem.getAsJsonObject().getAsJsonPrimitive("lots_count_").getAsString();


            ArrayList<String> elemSect=new ArrayList<>();
            elemSect.add(catId);
            elemSect.add(catLabel);
            elemSect.add(lotsCount);

            segmentslist.add(elemSect);

        }

        return segmentslist;
    }





}

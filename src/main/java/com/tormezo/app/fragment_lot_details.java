/*
 * Turns the lot JSON, the fuller JSON with CR data and the image URL list into one screen of
 * views, listeners and server requests. onCreateView builds everything in one pass. The listeners
 * share state through the fragment fields selectedCR, needSelectCR and canTap, and through a list
 * of picked parameter values that lives inside onCreateView. Three requests go to the same service
 * URL, each a JSON body naming a command: add to basket, fetch the ryds of the lot, and fetch the
 * lots of the lot's catalog. A successful add starts the ryds fetch again, so the grid redraws.
 * Navigation goes through static fields of main: its fragment manager, its tab bar and its
 * fragment slots.
 */
package com.tormezo.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.res.ResourcesCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.slider.library.Animations.DescriptionAnimation;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.TextSliderView;
import com.daimajia.slider.library.Tricks.ViewPagerEx;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;
import com.tormezo.app.models.LotRyd;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import fr.ganfra.materialspinner.MaterialSpinner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Shows one lot: an image slider, a description that can be expanded and collapsed, parameter
 * pickers, a CR spinner, the add-to-basket request and a grid of ryds. init must run before
 * onCreateView, because onCreateView reads lotJsonInfo, fullLotJsonInfo, lotImages and paramsArray
 * without checking them. init keeps its values in the arguments too, and a fragment rebuilt by the
 * system (a rotation) runs init again from them.
 */
public class fragment_lot_details extends Fragment
{
    /**
     * Each element is a two-item list: the parameter name as a String, then an ArrayList<String>
     * of its allowed values, as built by parseJsonParams. It is empty when LOT_prop arrives as a
     * JSON array, so a lot without parameters shows no pickers.
     */
    ArrayList<Object> paramsArray;
    /**
     * lotJsonInfo supplies the cost, description, purchase and catalog names and ids, LOT_prop,
     * LOT_id and LOT_bundle. fullLotJsonInfo supplies selectedCR and crList. onCreateView treats a
     * null lotJsonInfo as the sign that init has not run in this instance.
     */
    JsonObject lotJsonInfo,fullLotJsonInfo;
    /**
     * Holds the URLs as given. The slider shows each one with "thumb" replaced by "big", while the
     * fullscreen view and the single-image fallback use the entry unchanged.
     */
    ArrayList<String> lotImages;
    /**
     * The ryd table and its caption are assigned in onCreateView before the first getLotRydInfo
     * call, because the response callback writes into them.
     */
    TableLayout ryds;
    TextView rydsText;
    /**
     * Sent as purch_id with the add-to-basket request and passed on to fragment_lots. It is not
     * read from lotJsonInfo, so it can differ from that object's purchase_id.
     */
    String purchase_id="0";
    /**
     * Read only for the image counter label. Nothing in this class assigns it again, so with three
     * images the label reads [1/3].
     */
    int currentImageId=0;
    /**
     * Chooses the container and the back-stack name for the login screen opened by a signed-out
     * tap on the basket button. Values 0 and 1 use fragContainer_main, 2 and 3 use
     * fragContainer_catalog, and any other value opens nothing.
     */
    int fromWhat=0;

    /**
     * Both JSON objects must be non-null, since each is turned to text with toString. LOT_prop may
     * be either a JSON array, taken as no parameters, or an object mapping each parameter name to
     * an array of values. A Bundle cannot hold a JsonObject, so both objects are stored as JSON
     * text and parsed back when onCreateView restores the fragment.
     */
    public void init(String _purchase_id,JsonObject _lotJsonInfo,ArrayList<String> _lotImages,int _fromWhat,JsonObject _fullLotJsonInfo)
    {
        lotJsonInfo=_lotJsonInfo;
        fullLotJsonInfo=_fullLotJsonInfo;
        if (lotJsonInfo.get("LOT_prop") instanceof JsonArray)
        {
            paramsArray=new ArrayList<>();
        }
        else
        {
            paramsArray = parseJsonParams(lotJsonInfo.getAsJsonObject("LOT_prop"));
        }
        lotImages=_lotImages;
        purchase_id=_purchase_id;
        fromWhat=_fromWhat;
        // A fresh Bundle replaces any earlier arguments, so the last init call decides what a
        // recreated fragment restores.
        Bundle args=new Bundle();
        args.putString("purchase_id",_purchase_id);
        args.putString("lotJsonInfo",_lotJsonInfo.toString());
        args.putStringArrayList("lotImages",_lotImages);
        args.putInt("fromWhat",_fromWhat);
        args.putString("fullLotJsonInfo",_fullLotJsonInfo.toString());
        setArguments(args);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View v = inflater.inflate(R.layout.fragment_lot_details, null);
        // A fragment recreated by the system has empty fields but keeps its arguments, so init is
        // run again with the stored values. The JSON text is parsed back into objects here, and it
        // must parse to objects, or getAsJsonObject throws.
        if (lotJsonInfo==null && getArguments()!=null)
        {
            Bundle args=getArguments();
            init(args.getString("purchase_id"),JsonParser.parseString(args.getString("lotJsonInfo")).getAsJsonObject(),args.getStringArrayList("lotImages"),args.getInt("fromWhat"),JsonParser.parseString(args.getString("fullLotJsonInfo")).getAsJsonObject());
        }

        // One dialog serves the add-to-basket handler for the whole life of the view. Being
        // cancelable lets the back key close it while a request is still running.
        final ProgressDialog progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage("Загружаю. Подождите...");
        progressDialog.setCancelable(true);

        final LinearLayout mainLL=(LinearLayout) v.findViewById(R.id.mainLL);

        final SliderLayout sliderShow=(SliderLayout) v.findViewById(R.id.lotSlider);
        // Auto cycling stays off while the slides are added. It is turned on again only after a
        // 7000 ms delay, and only when there is more than one image.
        sliderShow.stopAutoCycle();
        for (String url:lotImages)
        {
            // String.replace swaps every occurrence, not just the first. For example
            // ".../thumb/a.jpg" becomes ".../big/a.jpg".
            url=url.replace("thumb","big");
            TextSliderView textSliderView = new TextSliderView(getContext());
            textSliderView.image(url).setScaleType(BaseSliderView.ScaleType.CenterInside).setOnSliderClickListener(new BaseSliderView.OnSliderClickListener()
            {
                @Override
                public void onSliderClick(BaseSliderView slider)
                {
                    // The clicked slide is not used. The image comes from the original list at the
                    // slider's current position, so the fullscreen view opens the unreplaced URL.
                    if (lotImages.size()>0)
                    {
                        main.fragmentFullscreenImage=new fragment_fullscreen_image();
                        main.fragmentFullscreenImage.init(lotImages.get(sliderShow.getCurrentPosition()));
                        // The current tab picks the container: tabs 0 and 1 add the image to
                        // fragContainer_main, tabs 2 and 3 to fragContainer_catalog. Any other tab
                        // opens nothing.
                        switch (main.tabBar.getCurrentTab())
                        {
                            case 0:
                                main.fragmentManager.beginTransaction().add(R.id.fragContainer_main, main.fragmentFullscreenImage).addToBackStack("basket_orderInfo").setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
                                break;
                            case 1:
                                main.fragmentManager.beginTransaction().add(R.id.fragContainer_main, main.fragmentFullscreenImage).addToBackStack("basket_orderInfo").setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
                                break;
                            case 2:
                                main.fragmentManager.beginTransaction().add(R.id.fragContainer_catalog, main.fragmentFullscreenImage).addToBackStack("basket_orderInfo").setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
                                break;
                            case 3:
                                main.fragmentManager.beginTransaction().add(R.id.fragContainer_catalog, main.fragmentFullscreenImage).addToBackStack("basket_orderInfo").setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
                                break;
                        }

                    }
                }
            });
            sliderShow.addSlider(textSliderView);
        }

        sliderShow.addOnPageChangeListener(new ViewPagerEx.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {

            }

            // Probes each newly selected slide by loading its URL into a throwaway ImageView that
            // is never shown. Only a failed load does anything.
            @Override
            public void onPageSelected(int position)
            {
                try
                {
                    ImageView testImg = new ImageView(getContext());
                    Picasso.with(getContext())
                            .load(sliderShow.getCurrentSlider().getUrl())
                            .into(testImg, new Callback()
                            {
                                @Override
                                public void onSuccess()
                                {

                                }

                                @Override
                                public void onError()
                                {
                                    // On failure the current slide is pointed back at the URL with
                                    // "big" replaced by "thumb", and the slider then moves on by
                                    // two positions.
                                    sliderShow.getCurrentSlider().image(sliderShow.getCurrentSlider().getUrl().replace("big","thumb"));
                                    sliderShow.moveNextPosition();
                                    sliderShow.moveNextPosition();
                                }
                            });
                }
                catch (Exception e)
                {
                    // Any exception thrown while starting the probe is printed and the page change
                    // goes on without it.
                    e.printStackTrace();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {

            }
        });
        sliderShow.stopAutoCycle();

        // With two or more images the slider is reset to the first slide and starts cycling after
        // a 7000 ms delay. The Handler is created on the thread running onCreateView, so the
        // runnable runs on that thread's looper.
        if (lotImages.size()>1)
        {
            sliderShow.setCurrentPosition(0,true);
            new android.os.Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    sliderShow.startAutoCycle();
                }
            }, 7000);
        }

        // A single image never fires onPageSelected through cycling, so it is probed here instead.
        // On failure the slide falls back to the list entry exactly as given. With no images at
        // all, neither this branch nor the one above runs.
        if (lotImages.size()==1)
        {
            try
            {
                ImageView testImg = new ImageView(getContext());
                Picasso.with(getContext())
                        .load(sliderShow.getCurrentSlider().getUrl())
                        .into(testImg, new Callback()
                        {
                            @Override
                            public void onSuccess()
                            {

                            }

                            @Override
                            public void onError()
                            {
                                sliderShow.getCurrentSlider().image(lotImages.get(0));
                                sliderShow.moveNextPosition();
                                sliderShow.moveNextPosition();
                            }
                        });
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        sliderShow.setPresetTransformer(SliderLayout.Transformer.RotateUp);
        sliderShow.setPresetIndicator(SliderLayout.PresetIndicators.Center_Bottom);
        sliderShow.setCustomAnimation(new DescriptionAnimation());
        // Each slide stays for 7000 ms, the same as the delay before cycling first starts.
        sliderShow.setDuration(7000);

        final LinearLayout lotLayout=(LinearLayout)v.findViewById(R.id.lotLayout);//найти вью
        final LinearLayout toBasketBtn=(LinearLayout) v.findViewById(R.id.toBasket_btn);//найти вью

        final ImageView lotImageView=(ImageView)v.findViewById(R.id.lotImage);//найти вью
        TextView costLabel=(TextView)v.findViewById(R.id.costLabel);//найти вью
        // A missing LOT_cost key makes getAsJsonPrimitive return null, and the getAsString call
        // then throws. The same holds for every lotJsonInfo key read below.
        costLabel.setText(lotJsonInfo.getAsJsonPrimitive("LOT_cost").getAsString()+" руб.");

        TextView imgIndex=(TextView)v.findViewById(R.id.imgIndex);//найти вью

        // Builds a one-based counter, for example "[1/4]" for four images. An empty list shows
        // "[0/0]".
        if (lotImages.size()>0) imgIndex.setText("["+Integer.toString(currentImageId+1)+"/"+lotImages.size()+"]");
        else imgIndex.setText("[0/0]");

        final TextView lotInfo_txt=(TextView)v.findViewById(R.id.lotInfo_txt);//найти вью
        lotInfo_txt.setText(main.helpFuncs.replaceBadSymbols(lotJsonInfo.getAsJsonPrimitive("LOT_desc").getAsString()));

        final TextView more_btn=(TextView)v.findViewById(R.id.more_btn);//найти вью

        // Runs after each layout pass, because the listener is never removed. It compares the
        // text's full height, line count times line height, with the fixed height the layout gives
        // the view.
        ViewTreeObserver vto = lotInfo_txt.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                int lineCount=lotInfo_txt.getLineCount();//Определяем количество строк
                int lineHeight=lotInfo_txt.getLineHeight();//Высота одной строки
                int realHeight=lineCount*lineHeight;
                ViewGroup.LayoutParams params=lotInfo_txt.getLayoutParams();//Получаем размеры
                String lotInfo_txtText=lotInfo_txt.getText().toString();

                // An empty description hides both the text and the more button. Otherwise the
                // button is hidden only when the text already fits, for example 3 lines × 40 px =
                // 120 px, which is below a 125 px box.
                if (lotInfo_txtText.equals(""))
                {
                    lotInfo_txt.setVisibility(View.GONE);
                    more_btn.setVisibility(View.GONE);
                }
                else
                {
                    if (realHeight<params.height)
                    {
                        more_btn.setVisibility(View.GONE);
                    }
                }
            }
        });

        final EditText lotCount_txt=(EditText) v.findViewById(R.id.lotCount_txt);//найти вью
        // The quantity field starts at 1 so that a tap on the basket button without editing orders
        // one item.
        lotCount_txt.setText("1");
        lotCount_txt.addTextChangedListener(new TextWatcher() {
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

        // Gaining focus clears the field, so typing replaces the old number. Losing focus with an
        // empty field or "0" puts 1 back.
        lotCount_txt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus==false)
                {
                    if (lotCount_txt.getText().toString().equals("0") || lotCount_txt.getText().toString().equals(""))
                    {
                        lotCount_txt.setText("1");
                    }
                }
                else
                {
                    lotCount_txt.setText("");
                }
            }
        });

        // Done hides the keyboard and moves focus to mainLL, which takes focus away from the
        // quantity field and so runs the focus rule above. The listener returns true for every
        // action, so none reaches the default handling.
        lotCount_txt.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    InputMethodManager manager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    manager.hideSoftInputFromWindow(lotCount_txt.getWindowToken(), 0);
                    mainLL.requestFocus();
                }
                return true;
            }
        });

        LinearLayout purchaseNameLl=(LinearLayout) v.findViewById(R.id.purchaseName_ll);//найти вью
        LinearLayout catalogNameLl=(LinearLayout) v.findViewById(R.id.catalogName_ll);//найти вью

        TextView purchaseNameView=(TextView) v.findViewById(R.id.purchaseName);//найти вью
        TextView catalogNameView=(TextView) v.findViewById(R.id.catalogName);//найти вью

        purchaseNameView.setText(lotJsonInfo.getAsJsonPrimitive("purchaseName").getAsString());
        catalogNameView.setText(lotJsonInfo.getAsJsonPrimitive("catalogName").getAsString());

        // The tab is checked once, when the view is built. Built on tab 2, the purchase and
        // catalog rows get no click handlers at all.
        if (main.tabBar.getCurrentTab()!=2)
        {
            purchaseNameLl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A 50 ms vibration acknowledges the tap. The Vibrator call needs the VIBRATE
                    // permission in the manifest.
                    Vibrator vibratorService = (Vibrator)getContext().getSystemService(Context.VIBRATOR_SERVICE);
                    vibratorService.vibrate(50);

                    if (main.tabBar.getCurrentTab()!=2)
                    {
                        main.tabBar.setCurrentTab(2);
                    }

                    // Switches to tab 2 first, then stacks a catalog fragment opened for the
                    // purchase_id taken from lotJsonInfo, not from the purchase_id field.
                    main.fragmentCatalog=new fragment_catalog();
                    main.fragmentCatalog.initPurchaseFromBasket(lotJsonInfo.getAsJsonPrimitive("purchase_id").getAsString());

                    main.fragmentManager.beginTransaction().add(R.id.fragContainer_catalog, main.fragmentCatalog).addToBackStack("catSections").setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
                }
            });

            catalogNameLl.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Vibrator vibratorService = (Vibrator)getContext().getSystemService(Context.VIBRATOR_SERVICE);
                    vibratorService.vibrate(50);

                    // Loads the lots of this lot's catalog and opens them, passing the names along
                    // for display. openLotsOfThisLotsCatalog shows its own progress dialog.
                    openLotsOfThisLotsCatalog(lotJsonInfo.getAsJsonPrimitive("purchaseName").getAsString(),lotJsonInfo.getAsJsonPrimitive("catalogName").getAsString(),lotJsonInfo.getAsJsonPrimitive("catalog_id").getAsString());
                }
            });
        }

        // Toggles the description between the collapsed 125 px box and its full height. For
        // example, 10 lines of 40 px expand it to 400 px and change the label, and a second tap
        // goes back to 125 px. If the text fits, the button is hidden instead.
        more_btn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ViewGroup.LayoutParams params=lotInfo_txt.getLayoutParams();

                int lineCount=lotInfo_txt.getLineCount();
                int realHeight=lineCount*lotInfo_txt.getLineHeight();

                if (realHeight<params.height)
                {
                    more_btn.setVisibility(View.GONE);
                }
                else
                {
                    // 125 px is the collapsed height of the description
                    if (params.height==125)
                    {
                        params.height= lotInfo_txt.getLineCount() * lotInfo_txt.getLineHeight();
                        lotInfo_txt.setLayoutParams(params);
                        more_btn.setText("...меньше");
                    }
                    else
                    {
                        params.height= 125;
                        lotInfo_txt.setLayoutParams(params);
                        more_btn.setText("Еще...");
                    }
                }
            }
        });

        // Holds the chosen (name, value) pairs, at most one per parameter name, because a new pick
        // for a name replaces the old one. The basket handler compares its size with paramsArray
        // to know when every parameter has a value.
        final List<selectedParams> selectedParamsList = new ArrayList<selectedParams>();
        // The double cast lets each two-item element be read as a raw list: index 0 is the name
        // and index 1 the value list.
        for (final ArrayList eachParam:((ArrayList<ArrayList>)(ArrayList)paramsArray))
        {
            final String paramName=eachParam.get(0).toString();
            final ArrayList thisParamValues=(ArrayList)eachParam.get(1);
            TextView parameterLabel=new TextView(getContext());
            parameterLabel.setText(paramName);
            parameterLabel.setTextSize(20);
            parameterLabel.setTypeface(null, Typeface.BOLD_ITALIC);

            final ListView values_list = new ListView(getContext());
            values_list.setAdapter(new ArrayAdapter(getContext(),android.R.layout.simple_list_item_activated_1,thisParamValues));
            values_list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

            values_list.setOnItemClickListener(new ListView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    // The parameter name is read from the ListView's tag. For example, picking
                    // Size=S and then Size=M leaves one entry, Size=M, while a later Color=Red
                    // adds a second entry.
                    if (selectedParamsList.size()>0)
                    {
                        Boolean paramAlreadyExists=false;
                        for (int i=0;i<selectedParamsList.size();i++)
                        {
                            if (selectedParamsList.get(i).key.equals(values_list.getTag().toString()))
                            {
                                selectedParams param=new selectedParams(values_list.getTag().toString(),(String)thisParamValues.get(position));
                                selectedParamsList.set(i,param);
                                paramAlreadyExists=true;
                                break;
                            }
                        }
                        if (paramAlreadyExists==false)
                        {
                            selectedParamsList.add(new selectedParams(values_list.getTag().toString(),(String)thisParamValues.get(position)));
                        }
                    }
                    else
                    {
                        selectedParamsList.add(new selectedParams(values_list.getTag().toString(),(String)thisParamValues.get(position)));
                    }
                }
            });
            // The tag is set before any click can happen, and the click handler relies on it to
            // name the parameter.
            values_list.setTag(paramName);
            values_list.setBackgroundColor(Color.WHITE);

            lotLayout.addView(parameterLabel);
            lotLayout.addView(values_list);
            new scroll_listview(values_list);
        }

        final MaterialSpinner crSpinner = (MaterialSpinner) v.findViewById(R.id.crSpinner);//найти вью

        // "0" means no CR is chosen yet, and only then is the spinner shown and a choice required.
        // Any other value is sent with the request unchanged.
        selectedCR=fullLotJsonInfo.getAsJsonPrimitive("selectedCR").getAsString();

        if (selectedCR.equals("0"))
        {
            crSpinner.setVisibility(View.VISIBLE);
            needSelectCR=true;
            Gson gson=new Gson();
            // Each crList entry is read as a string map. office_title labels the row and office_id
            // becomes selectedCR.
            final ArrayList<HashMap<String,String>> crList=gson.fromJson(fullLotJsonInfo.getAsJsonArray("crList").toString(), new TypeToken<ArrayList<HashMap<String, String>>>(){}.getType());

            ArrayList<String> adapterList=new ArrayList<String>();

            // The prompt fills position 0, so every real entry sits one place lower than in
            // crList. For example, spinner position 2 maps to crList index 1.
            adapterList.add("Выберите ЦР...");

            for (HashMap eachCrHashMap:crList)
            {
                adapterList.add((String) eachCrHashMap.get("office_title"));
            }

            ArrayAdapter dataAdapter = new ArrayAdapter(getContext(), android.R.layout.simple_list_item_1, adapterList);
            crSpinner.setAdapter(dataAdapter);

            crSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                {
                    if (position>0)
                    {
                        selectedCR=crList.get(position-1).get("office_id");
                    }
                    else
                    {
                        // Choosing the prompt again resets the choice to "0". The basket handler,
                        // though, checks the spinner position, not this value.
                        selectedCR="0";
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            // Starts on the prompt, so the user must pick a CR before the basket check passes.
            crSpinner.setSelection(0);
        }

        // Guards against duplicate submissions. It is cleared before the request and set back in
        // onCompleted whatever the result, unless the screen is gone by then.
        canTap=true;

        // The checks run in a fixed order: signed in, CR chosen when needed, every parameter
        // picked, then no request already running. Only when all pass is a request sent.
        toBasketBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Moving focus away from the quantity field first lets its focus rule run before
                // the count is read.
                mainLL.requestFocus();

                // An empty user_id means no one is signed in, so the tap opens the login screen
                // instead of adding the lot.
                if (main.globals_.user_id.equals("") == false)
                {
                    if (needSelectCR==true && crSpinner.getSelectedItemPosition()==0)
                    {
                        Toast.makeText(getContext(), "Выберите Центр Раздач (ЦР), пожалуйста!", Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Passes when the lot has no parameters, or when every parameter has a
                        // pick. For example, with 2 parameters and only 1 picked, the handler
                        // shows a toast instead.
                        if ((paramsArray.size()>0 && selectedParamsList.size() == paramsArray.size()) || paramsArray.size()==0)
                        {
                            if (canTap==true)
                            {
                                canTap=false;
                                progressDialog.show();
                                String resCount=lotCount_txt.getText().toString();
                                // An empty field is sent as a count of 1.
                                if (resCount.equals(""))
                                {
                                    resCount="1";
                                }
                                // Builds the JSON text by concatenation, each name and value
                                // written as a JSON string (quotes and backslashes escaped). For
                                // example Size=M then Color=Red gives {"Size":"M","Color":"Red"},
                                // and an empty list gives {}.
                                String new_props = "{";
                                for (selectedParams eachParam : selectedParamsList)
                                {
                                    new_props = new_props + new JsonPrimitive(eachParam.key) + ":";
                                    // indexOf finds each entry at its own position, because
                                    // selectedParams does not override equals and so each entry
                                    // matches only itself. This is what keeps the comma off the
                                    // last pair.
                                    if (selectedParamsList.indexOf(eachParam) < selectedParamsList.size() - 1)
                                    {
                                        new_props = new_props + new JsonPrimitive(eachParam.value) + ",";
                                    }
                                    else
                                    {
                                        new_props = new_props + new JsonPrimitive(eachParam.value);
                                    }
                                }
                                new_props = new_props + "}";
                                // new_props goes into the request as a single string holding JSON
                                // text, not as a nested object. The numeric fields are sent as
                                // strings too.
                                JsonObject request = new JsonObject();
                                request.addProperty("command", "add to basket");
                                request.addProperty("lot_id", lotJsonInfo.getAsJsonPrimitive("LOT_id").getAsString());
                                request.addProperty("new_props", new_props);
                                request.addProperty("count", resCount);
                                request.addProperty("selectedCR",selectedCR);
                                request.addProperty("bundle", lotJsonInfo.getAsJsonPrimitive("LOT_bundle").getAsString());
                                request.addProperty("user_id", main.globals_.user_id);
                                request.addProperty("purch_id", purchase_id);
                                request.addProperty("lot_cost", lotJsonInfo.getAsJsonPrimitive("LOT_cost").getAsString());

                                Ion.getDefault(getContext());
                                Ion.with(getContext())
                                        .load(main.globals_.serviceURL)
                                        .progress(new ProgressCallback()
                                        {
                                            @Override
                                            public void onProgress(long downloaded, long total)
                                            {
                                                // The dialog is dismissed here once downloaded
                                                // reaches total, and at the latest when the
                                                // request completes.
                                                if (downloaded >= total)
                                                {
                                                progressDialog.dismiss();
                                            }
                                        }
                                    }).setJsonObjectBody(request).asJsonObject().setCallback(new FutureCallback<JsonObject>() {
                                    @Override
                                    public void onCompleted(Exception e, JsonObject result) {
                                        progressDialog.dismiss();
                                        // A detached fragment has no context for toasts, so
                                        // nothing more is done after the dialog closes.
                                        if (getContext() == null) return;
                                        if (e == null) {
                                            try {
                                                // Only res_addLot equal to "added" redraws the ryds
                                                // and confirms with a toast. Any other value passes
                                                // silently, and a missing key throws, which is
                                                // caught and printed.
                                                if (result.getAsJsonPrimitive("res_addLot").getAsString().equals("added")) {
                                                    getLotRydInfo(lotJsonInfo.getAsJsonPrimitive("LOT_id").getAsString());
                                                    Toast.makeText(getContext(), "Товар успешно добавлен в корзину.", Toast.LENGTH_LONG).show();
                                                }
                                            } catch (Exception e1) {
                                                e1.printStackTrace();
                                            }
                                        } else {
                                            Toast.makeText(getContext(), "Произошла непредвиденная ошибка. Проверьте соединение с интернетом.", Toast.LENGTH_LONG).show();
                                        }
                                        canTap=true;
                                    }
                                });
                            }
                        }
                        else
                        {
                            Toast.makeText(getContext(), "Выберите параметры товара из всех доступных...", Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else
                {
                    // A signed-out user is sent to the login screen, with the container and
                    // back-stack name chosen by fromWhat.
                    switch (fromWhat)
                    {
                        case 0:
                            main.fragmentAuth = new fragment_auth();
                            main.fragmentAuth.init(0);
                            main.fragmentManager.beginTransaction().add(R.id.fragContainer_main, main.fragmentAuth).addToBackStack("mainLeaders_lotInfo").setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
                            break;
                        case 1:
                            main.fragmentAuth = new fragment_auth();
                            main.fragmentAuth.init(0);
                            main.fragmentManager.beginTransaction().add(R.id.fragContainer_main, main.fragmentAuth).addToBackStack("search_lotInfo").setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
                            break;
                        case 2:
                            main.fragmentAuth = new fragment_auth();
                            main.fragmentAuth.init(0);
                            main.fragmentManager.beginTransaction().add(R.id.fragContainer_catalog, main.fragmentAuth).addToBackStack("catalogLots_lotInfo").setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
                            break;
                        case 3:
                            main.fragmentAuth = new fragment_auth();
                            main.fragmentAuth.init(0);
                            main.fragmentManager.beginTransaction().add(R.id.fragContainer_catalog, main.fragmentAuth).addToBackStack("popularInPurch_lotInfo").setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
                            break;
                    }
                }
            }
        });

        // Both views are found before the first request, because its callback fills them.
        rydsText=(TextView)v.findViewById(R.id.rydsText);//найти вью
        ryds=(TableLayout) v.findViewById(R.id.ryds);//найти вью
        getLotRydInfo(lotJsonInfo.getAsJsonPrimitive("LOT_id").getAsString());

        return v;
    }
    /**
     * Requests the first page (lots_watched 0) of the catalog's lots, sorted by cost ascending,
     * and opens fragment_lots in fragContainer_main with this fragment's purchase_id. The dialog
     * closes from the progress callback, or at the latest when the request completes.
     */
    void openLotsOfThisLotsCatalog(final String purchaseName,final String selectedCatalogName,final String selectedCatalog_id)
    {
        final ProgressDialog progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage("Загружаю. Подождите...");
        progressDialog.setCancelable(true);
        progressDialog.show();

        JsonObject request=new JsonObject();
        request.addProperty("command","get lots of catalog");
        // Zero lots already watched asks for the first page, and costOrder asc sorts it by cost,
        // lowest first.
        request.addProperty("lots_watched",Integer.toString(0));
        request.addProperty("catalog_id",selectedCatalog_id);
        request.addProperty("costOrder","asc");
        Ion.getDefault(getContext());
        Ion.with(getContext())
                .load(main.globals_.serviceURL)
                .progress(new ProgressCallback()
                {
                    @Override
                    public void onProgress(long downloaded, long total)
                    {
                        if (downloaded >= total)
                        {
                            progressDialog.dismiss();
                        }
                    }
                })
                .setJsonObjectBody(request)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>()
                {
                    @Override
                    public void onCompleted(Exception e, JsonObject result)
                    {
                        progressDialog.dismiss();
                        // Once the fragment is detached, it can no longer use the shared fragment
                        // manager or show toasts, so the callback stops.
                        if (getContext() == null) return;
                        if (e==null)
                        {
                            try
                            {
                                main.fragmentLots=new fragment_lots();
                                // The response is handed over whole, and the new fragment gets
                                // this fragment's purchase_id field rather than the one stored in
                                // lotJsonInfo.
                                main.fragmentLots.initCatalogType(result, purchaseName, selectedCatalogName,selectedCatalog_id,purchase_id);
                                main.fragmentManager.beginTransaction().add(R.id.fragContainer_main, main.fragmentLots).addToBackStack("purchCatalogs").setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
                            }
                            catch (Exception e1)
                            {
                                // A failure while building or adding the fragment is printed, and
                                // the user stays on this screen.
                                e1.printStackTrace();
                            }
                        }
                        else
                        {
                            Toast.makeText(getContext(),"Произошла непредвиденная ошибка. Проверьте соединение с интернетом.", Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }

    /**
     * Holds one chosen value for one parameter name. Being an inner class, each instance keeps a
     * reference to the fragment.
     */
    class selectedParams
    {
        public String key="";
        public String value="";
        selectedParams(String _key,String _value)
        {
            this.key=_key;
            this.value=_value;
        }
    }

    /**
     * Turns {"Size":["S","M"]} into [["Size",["S","M"]]]. The order follows the JSON object's
     * entry order, which Gson's JsonObject keeps as inserted. Each value must be an array of
     * primitives: any other value makes getAsJsonArray or getAsJsonPrimitive throw.
     */
    public ArrayList<Object> parseJsonParams(JsonObject jsonObj)
    {
        ArrayList<Object> paramsArray=new ArrayList<>();

        Set<Map.Entry<String, JsonElement>> params = jsonObj.entrySet();

        for (Map.Entry<String, JsonElement> entry : params)
        {
            ArrayList<Object> singleParamArray=new ArrayList<>();

            String paramName=entry.getKey().toString();
            ArrayList<String> values=new ArrayList<>();

            JsonArray valuesJsonArray = entry.getValue().getAsJsonArray();

            for (JsonElement value:valuesJsonArray)
            {
                values.add(value.getAsJsonPrimitive().getAsString());
            }

            singleParamArray.add(paramName);
            singleParamArray.add(values);

            paramsArray.add(singleParamArray);
        }

        return paramsArray;
    }

    /**
     * Fetches the ryd layout for one lot and redraws the table without showing a dialog. It is
     * called once when the view is built and again after each successful add to basket.
     */
    void getLotRydInfo(String lot_id){
        JsonObject get_lotRydInfo=new JsonObject();
        get_lotRydInfo.addProperty("command","getLotRydInfo");
        get_lotRydInfo.addProperty("lot_id",lot_id);

        Ion.getDefault(getContext());
        Ion.with(getContext())
                .load(main.globals_.serviceURL)
                .progress(new ProgressCallback()
                {
                    @Override
                    public void onProgress(long downloaded, long total)
                    {

                    }
                }).setJsonObjectBody(get_lotRydInfo).asJsonObject().setCallback(new FutureCallback<JsonObject>()
        {
            @Override
            public void onCompleted(Exception e, JsonObject result)
            {
                if (getContext() == null) return;
                if (e==null)
                {
                    String r_result = result.getAsJsonPrimitive("result").getAsString();

                    // The table is cleared before the result is checked, so a reply other than
                    // request_OK leaves it empty.
                    ryds.removeAllViews();

                    if (r_result.equals("request_OK"))
                    {
                        Gson gson=new Gson();
                        LotRyd lotRyd=gson.fromJson(result, LotRyd.class);
                        // Both counts come as strings and are parsed as integers. rydCount rows of
                        // lotsPerRyd cells are drawn, for example 2 and 3 give a 2×3 grid of 6
                        // cells read from rydsArray by zero-based index.
                        int rydCount=Integer.parseInt(lotRyd.rydCount);
                        int lotsPerRydCount=Integer.parseInt(lotRyd.lotsPerRyd);
                        if (rydCount>0)
                        {
                            // The caption is made visible when there is at least one ryd. It is
                            // not hidden again here, even when a later reply has none.
                            rydsText.setVisibility(View.VISIBLE);
                        }
                        for (int i=1;i<=rydCount;i++){
                            TableRow tableRow=new TableRow(getContext());
                            for (int j=1;j<=lotsPerRydCount;j++){
                                TextView valueCell=new TextView(getContext());
                                // A cell whose order_id is "0" gets the green border, and any
                                // other order_id gets the red one. Each cell shows its ryd_val.
                                if (lotRyd.rydsArray.get(i-1).get(j-1).get("order_id").equals("0"))
                                {
                                    valueCell.setBackground(ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.valuecellborder_green, null));
                                }
                                else
                                {
                                    valueCell.setBackground(ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.valuecellborder_red, null));
                                }
                                valueCell.setTextColor(Color.WHITE);
                                valueCell.setText(lotRyd.rydsArray.get(i-1).get(j-1).get("ryd_val"));
                                valueCell.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                                tableRow.addView(valueCell);
                            }
                            ryds.addView(tableRow);
                        }
                    }
                }
                else
                {
                    Toast.makeText(getContext(),"Произошла непредвиденная ошибка. Проверьте соединение с интернетом.",Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * canTap starts false and becomes true only in onCreateView, so taps before the view is built
     * do nothing. needSelectCR becomes true only when the initial selectedCR is "0". selectedCR is
     * sent with each add-to-basket request.
     */
    Boolean canTap=false;
    Boolean needSelectCR=false;
    String selectedCR="0";
}

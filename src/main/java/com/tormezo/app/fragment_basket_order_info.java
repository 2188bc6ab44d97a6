/*
 * Shows one basket order item: a slider of large images, a separate image view with previous and
 * next buttons, the price, a description that can expand and collapse, and one single-choice list
 * for each item parameter, pre-checked from the earlier order, with a button that posts the chosen
 * values to the service. init must run before onCreateView, because onCreateView reads
 * lotJsonInfo, lotImages, paramsArray and paramsArray_selectedOld without null checks.
 * parseJsonParams turns both parameter objects into [name, values] pairs. selectedParamsList,
 * built in onCreateView, keeps one chosen value for each parameter name; list clicks change it,
 * and the save button reads it.
 */
package com.tormezo.app;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class fragment_basket_order_info extends Fragment
{
    JsonObject lotJsonInfo;
    /**
     * Pairs built by parseJsonParams from "fullLotProps": index 0 is the parameter name and index
     * 1 is an ArrayList of its values as strings.
     */
    ArrayList<Object> paramsArray;
    String order_id = "0";
    /**
     * Index into lotImages for the single lotImage view. The previous and next buttons keep it
     * between 0 and lotImages.size() - 1.
     */
    int currentImageId = 0;
    /**
     * Pairs from the earlier order's "order_prop", in the same [name, values] shape as
     * paramsArray. They are used only to pre-check list items and to pre-fill selectedParamsList.
     */
    ArrayList<Object> paramsArray_selectedOld;
    /**
     * Thumbnail URLs. Large variants are made by replacing "thumb" with "big", and the slider's
     * fallback goes back the other way.
     */
    ArrayList<String> lotImages;
    /**
     * Set to true in onCreateView only when at least one parameter list was built. Saving is
     * refused while it is false.
     */
    Boolean canSave = false;
    int folderType = 0;
    String orderStatus = "";
    /**
     * Set to false while a save request is in flight and back to true in its callback, so repeated
     * taps cannot send several requests.
     */
    Boolean canTap = false;

    /**
     * Fills the fields from the item JSON. It throws if "current_order_id" is missing, because
     * getAsJsonPrimitive then returns null, and it throws if "fullLotProps" or "order_prop" holds
     * anything other than an array or an object of primitives or primitive arrays.
     */
    public void init(JsonObject lotJsonInfo_, ArrayList<String> lotImages_, int currentFolder)
    {
        this.lotJsonInfo = lotJsonInfo_;
        // A JSON array here is taken to mean no parameters, so it gives an empty list and no
        // parameter lists are drawn.
        if (this.lotJsonInfo.get("fullLotProps") instanceof JsonArray) {
            this.paramsArray = new ArrayList<>();
        }
        else {
            this.paramsArray = parseJsonParams(this.lotJsonInfo.getAsJsonObject("fullLotProps"));
        }
        this.lotImages = lotImages_;
        this.order_id = lotJsonInfo.getAsJsonPrimitive("current_order_id").getAsString();

        // An array cannot go to parseJsonParams directly, so it is wrapped under the single key
        // "order_prop". For example, ["a","b"] becomes [["order_prop",["a","b"]]], so only a
        // parameter with that exact name can match it later.
        if (this.lotJsonInfo.get("order_prop")instanceof JsonArray) {
            String orderPropJson = this.lotJsonInfo.getAsJsonArray("order_prop").toString();
            JsonArray orderPropArray = new Gson().fromJson(orderPropJson, JsonArray.class);
            JsonObject orderPropWrapper = new JsonObject();
            orderPropWrapper.add("order_prop", orderPropArray);
            this.paramsArray_selectedOld = parseJsonParams(orderPropWrapper);
        }
        else {
            this.paramsArray_selectedOld = parseJsonParams(this.lotJsonInfo.getAsJsonObject("order_prop"));
        }
        this.folderType = currentFolder;
    }

    /**
     * One parameter name and its chosen value. Entries are replaced with new instances in
     * selectedParamsList rather than changed in place.
     */
    class selectedParams
    {
        public String key = "";
        public String value = "";

        selectedParams(String key_, String value_)
        {
            this.key = key_;
            this.value = value_;
        }
    }

    /**
     * Builds the whole screen in a fixed order: the slider and its image checks, the single image
     * view and its navigation, the price and description, then one header and list for each
     * parameter, and finally the save button handler. Every handler shares currentImageId,
     * selectedParamsList and the flags through the fragment fields.
     */
    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_basket_order_info, null);

        // Shown when a save starts. It is dismissed either when the progress callback sees the
        // full byte count or when the request completes.
        final ProgressDialog progDailog = new ProgressDialog(getContext());
        progDailog.setMessage("Загружаю. Подождите...");
        progDailog.setCancelable(true);

        LinearLayout layout_ = (LinearLayout)v.findViewById(R.id.lotLayout); //base layout
        final SliderLayout lotSlider = (SliderLayout)v.findViewById(R.id.lotSlider);

        // Auto-cycling stays off while slides are added. It is started later, after a delay, and
        // only when there is more than one image.
        lotSlider.stopAutoCycle();

        //set big images
        for (String imgUrlThumb : this.lotImages) {
            // replace changes every "thumb" in the URL, so a URL that contains that text in
            // several places has all of them swapped to "big".
            String imgUrl = imgUrlThumb.replace("thumb", "big");
            TextSliderView temp_slider = new TextSliderView(getContext());

            temp_slider.image(imgUrl)
                    .setScaleType(BaseSliderView.ScaleType.CenterInside)
                    .setOnSliderClickListener(new BaseSliderView.OnSliderClickListener() {
                        @Override
                        public void onSliderClick(BaseSliderView tappedSlider) {
                            if (lotImages.size() > 0) {
                                main.fragmentFullscreenImage = new fragment_fullscreen_image();
                                // Opens the fullscreen fragment with the thumbnail URL at the
                                // slider's current position. It is added on top of
                                // fragContainer_basket and put on the back stack as
                                // "basket_orderInfo", so pressing back returns here.
                                main.fragmentFullscreenImage.init (lotImages.get(lotSlider.getCurrentPosition()));
                                main.fragmentManager.beginTransaction().add(R.id.fragContainer_basket, main.fragmentFullscreenImage).addToBackStack("basket_orderInfo").setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
                            }
                        }
                    });


            lotSlider.addSlider(temp_slider);
        }

        lotSlider.addOnPageChangeListener(new ViewPagerEx.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            // Tests the selected slide's URL by loading it into a throwaway ImageView. If that
            // load fails, the slide is switched to the URL with "big" replaced by "thumb", and the
            // slider then moves forward two positions. Any exception is printed and then ignored.
            @Override
            public void onPageSelected(int position) {
                //check image url
                try {
                    ImageView temp = new ImageView(getContext());
                    Picasso.with(getContext())
                            .load(lotSlider.getCurrentSlider().getUrl())
                            .into(temp, new Callback() {
                                @Override
                                public void onSuccess() {
                                }

                                @Override
                                public void onError() {
                                    lotSlider.getCurrentSlider().image(lotSlider.getCurrentSlider().getUrl().replace("big", "thumb"));

                                    lotSlider.moveNextPosition();
                                    lotSlider.moveNextPosition();
                                }
                            });
                }
                catch (Exception e) { e.printStackTrace();}
            }

            @Override
            public void onPageScrollStateChanged(int state) { }
        });
        lotSlider.stopAutoCycle();
        // With two or more images, the slider goes back to the first slide and auto-cycling starts
        // 7000 ms later. The no-argument Handler posts to the looper of the thread that creates
        // it.
        if (lotImages.size() > 1) { //if more than 1 pictures - start autoplay
            lotSlider.setCurrentPosition(0, true);
            Handler handler = new Handler();
            final Runnable r = new Runnable() {
                @Override
                public void run() {
                    lotSlider.startAutoCycle();
                }
            };
            handler.postDelayed(r, 7000); //delay before autoplay
        }
        // With exactly one image no page change ever fires, so the same load check runs here once.
        // On failure it falls back to the stored thumbnail URL lotImages.get(0).
        if (lotImages.size() == 1) { //check for big image
            try {
                ImageView temp = new ImageView(getContext());
                Picasso.with(getContext())
                        .load(lotSlider.getCurrentSlider().getUrl())
                        .into(temp, new Callback() {
                            @Override
                            public void onSuccess() {
                            }

                            @Override
                            public void onError() {
                                lotSlider.getCurrentSlider().image(lotImages.get(0));

                                lotSlider.moveNextPosition();
                                lotSlider.moveNextPosition();
                            }
                        });
            }
            catch (Exception e) {e.printStackTrace(); }
        }
        lotSlider.setPresetTransformer(SliderLayout.Transformer.RotateUp);
        lotSlider.setPresetIndicator(SliderLayout.PresetIndicators.Center_Bottom);
        lotSlider.setCustomAnimation(new DescriptionAnimation());
        // Each slide is shown for 7000 ms once auto-cycling runs, which matches the delay before
        // it starts.
        lotSlider.setDuration(7000);


        final LinearLayout basket_button = (LinearLayout)v.findViewById(R.id.toBasket_btn);
        final ImageView lotImage = (ImageView)v.findViewById(R.id.lotImage);
        final TextView costLabel = (TextView)v.findViewById(R.id.costLabel);
        // Throws if "lot_cost" is missing, because getAsJsonPrimitive returns null.
        costLabel.setText(lotJsonInfo.getAsJsonPrimitive("lot_cost").getAsString()+" руб.");
        final TextView imgIndex = (TextView)v.findViewById(R.id.imgIndex);
        // The label counts from 1. For example, index 0 of 3 images reads "[1/3]", and an empty
        // list reads "[0/0]".
        if (lotImages.size() > 0) {
            imgIndex.setText("[" + Integer.toString(currentImageId + 1) + "/" + lotImages.size() + "]");
        }
        else {
            imgIndex.setText("[0/0]");
        }

        final TextView lotInfo_txt = (TextView)v.findViewById(R.id.lotInfo_txt);
        lotInfo_txt.setText(main.helpFuncs.replaceBadSymbols(lotJsonInfo.getAsJsonPrimitive("lot_desc").getAsString()));

        final TextView more_btn = (TextView)v.findViewById(R.id.more_btn);
        // The listener is never removed, so this check runs again on every layout pass. Empty text
        // hides both the text and the more button. Otherwise the more button is hidden when the
        // full text height, line count times line height, is less than the current layout height;
        // for example, 3 lines of 40 px give 120, which is less than 125.
        lotInfo_txt.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int lineCount = lotInfo_txt.getLineCount();
                int lineHeight = lotInfo_txt.getLineHeight();
                int realHeight = lineCount*lineHeight;
                ViewGroup.LayoutParams params=lotInfo_txt.getLayoutParams();
                if (lotInfo_txt.getText().toString().equals("")) {
                    lotInfo_txt.setVisibility(View.GONE);
                    more_btn.setVisibility(View.GONE);
                }
                else {
                    if (realHeight < params.height) {
                        more_btn.setVisibility(View.GONE);
                    }
                }
            }
        });
        // Unlike the slider, this opens the image at currentImageId, the one chosen with the
        // previous and next buttons.
        lotImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (lotImages.size() > 0) {
                    main.fragmentFullscreenImage = new fragment_fullscreen_image();
                    main.fragmentFullscreenImage.init (lotImages.get(currentImageId));
                    main.fragmentManager.beginTransaction().add(R.id.fragContainer_basket, main.fragmentFullscreenImage).addToBackStack("basket_orderInfo").setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
                }
            }
        });

        //manage lot images
        final ImageButton prev_button = (ImageButton)v.findViewById(R.id.prevLotImg);
        final ImageButton next_button = (ImageButton)v.findViewById(R.id.nextLotImg);
        //if less than 2 pictures: disable back-forward navigation
        if (lotImages.size() <= 1) {
            prev_button.setVisibility(View.GONE);
            next_button.setVisibility(View.GONE);
        }
        //set default picture
        if (lotImages.size() > 0 && !lotImages.get(currentImageId).equals("")) {
            Picasso.with(getContext())
                    .load(lotImages.get(currentImageId).replace("thumb", "big"))
                    .into(lotImage, new Callback() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onError() {
                            if (!lotImages.get(currentImageId).equals("")) {
                                Picasso.with(getContext())
                                        .load(lotImages.get(currentImageId))
                                        .into(lotImage);
                            }
                        }
                    });
        }
        // Goes down only while the index is above 0, so at index 0 a tap does nothing. The label
        // is updated even when the new entry is an empty string and no image is loaded.
        prev_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentImageId > 0) {
                    currentImageId--;
                    if (lotImages.size() > 0 && !lotImages.get(currentImageId).equals("")) {
                        Picasso.with(getContext())
                                .load(lotImages.get(currentImageId).replace("thumb", "big"))
                                .into(lotImage, new Callback() {
                                    @Override
                                    public void onSuccess() {

                                    }

                                    @Override
                                    public void onError() {
                                        if (lotImages.size() > 0 && !lotImages.get(currentImageId).equals("")) {
                                            Picasso.with(getContext())
                                                    .load(lotImages.get(currentImageId))
                                                    .into(lotImage);
                                        }
                                    }
                                });
                    }
                    imgIndex.setText("[" + Integer.toString(currentImageId + 1) + "/" + lotImages.size() + "]");
                }
            }
        });

        next_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes up only below the last index. With 3 images, index 2 stays 2 and the label
                // stays "[3/3]".
                if (currentImageId < lotImages.size() - 1) {
                    currentImageId++;
                    if (lotImages.size() > 0 && !lotImages.get(currentImageId).equals("")) {
                        Picasso.with(getContext())
                                .load(lotImages.get(currentImageId).replace("thumb", "big"))
                                .into(lotImage, new Callback() {
                                    @Override
                                    public void onSuccess() {

                                    }

                                    @Override
                                    public void onError() {
                                        if (lotImages.size() > 0 && !lotImages.get(currentImageId).equals("")) {
                                            Picasso.with(getContext())
                                                    .load(lotImages.get(currentImageId))
                                                    .into(lotImage);
                                        }
                                    }
                                });
                    }
                    imgIndex.setText("[" + Integer.toString(currentImageId + 1) + "/" + lotImages.size() + "]");
                }
            }
        });

        // Toggles the description between a fixed height of 125 px and its full height, computed
        // as line count times line height, and changes the button text to match. If the text
        // already fits, the button is hidden instead. Any height other than exactly 125 counts as
        // expanded, so the first tap on a different layout height collapses the text to 125.
        more_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ViewGroup.LayoutParams params=lotInfo_txt.getLayoutParams();
                int lineCount = lotInfo_txt.getLineCount();
                int lineHeight = lotInfo_txt.getLineHeight();
                int realHeight = lineCount*lineHeight;
                if (realHeight < params.height) {
                    more_btn.setVisibility(View.GONE);
                }
                else if (params.height == 125) {
                    params.height = realHeight; //expand to full text
                    lotInfo_txt.setLayoutParams(params);
                    more_btn.setText("...меньше");
                }
                else {
                    params.height = 125; //restore default
                    lotInfo_txt.setLayoutParams(params);
                    more_btn.setText("Еще...");
                }

            }
        });


        // Holds one entry for each parameter name. Each value starts as the parameter's first
        // value, can then be overwritten from the earlier order, and changes again on list clicks.
        final List<selectedParams> selectedParamsList = new ArrayList<selectedParams>();
        canSave = false;
        for (Object paramObj : this.paramsArray)
        {
            canSave = true;
            // These casts rely on the shape made by parseJsonParams: index 0 is the name and index
            // 1 is an ArrayList of strings.
            ArrayList paramArray = (ArrayList)paramObj;
            String param_name = paramArray.get(0).toString();
            final ArrayList param_values = (ArrayList)paramArray.get(1);
            TextView paramHeader = new TextView(getContext());

            paramHeader.setText(param_name);
            paramHeader.setTextSize(20f);
            paramHeader.setTypeface (null, Typeface.BOLD_ITALIC);
            //build checklistbox by param values array
            final ListView values_list = new ListView(getContext());

            // simple_list_item_activated_1 together with CHOICE_MODE_SINGLE marks exactly one
            // checked row at a time.
            values_list.setAdapter (new ArrayAdapter<>(getContext(),android.R.layout.simple_list_item_activated_1,param_values));
            values_list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            // On a click, the entry whose key equals this list's tag, the parameter name, is
            // replaced with the clicked value. The tag is set a few lines below, before the view
            // can be clicked.
            values_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    for (selectedParams param_element : selectedParamsList)
                    {
                        if (param_element.key.equals(values_list.getTag().toString()))
                        {
                            selectedParams new_selectedParams_element = new selectedParams(values_list.getTag().toString(), param_values.get(position).toString());
                            selectedParamsList.set(selectedParamsList.indexOf(param_element), new_selectedParams_element);
                        }
                    }
                }
            });
            values_list.setTag(param_name);
            values_list.setBackgroundColor(Color.WHITE);
            layout_.addView(paramHeader);
            layout_.addView(values_list);

            new scroll_listview(values_list);

            //fill param tag
            Boolean isFound = false;
            for (selectedParams element : selectedParamsList)
            {
                if (element.key.equals(param_name)) {
                    isFound = true;

                    // get(0) throws IndexOutOfBoundsException when a parameter's value array is
                    // empty.
                    selectedParams new_selectedParams_element = new selectedParams(param_name, param_values.get(0).toString());
                    selectedParamsList.set(selectedParamsList.indexOf(element), new_selectedParams_element);
                }
            }
            // A name not yet in the list is added with its first value as the default. For
            // example, values ["S","M"] start as "S".
            if (!isFound) {
                //if no record - add
                selectedParams new_selectedParams_element = new selectedParams(param_name, param_values.get(0).toString());
                selectedParamsList.add(new_selectedParams_element);
            }


            //auto checked from previous order
            for (Object oldParams : paramsArray_selectedOld)
            {
                ArrayList oldParamsArray = (ArrayList)oldParams;
                String old_key = oldParamsArray.get(0).toString();
                if (old_key.equals(param_name)) {
                    ArrayList oldValues = (ArrayList) oldParamsArray.get(1);
                    for (Object temp_value : param_values) {
                        for (Object old_val : oldValues) {
                            if (old_val.toString().equals(temp_value.toString())) {
                                // set as checked

                                values_list.setItemChecked(param_values.indexOf(temp_value), true);
                                break;
                            }
                        }
                    }
                }

            }
            //take selected values from previous order
            for (selectedParams selected : selectedParamsList)
            {
                for (Object oldParams : paramsArray_selectedOld)  //проверка на все старые записи (для всего набора)
                {
                    ArrayList oldParamsArray = (ArrayList) oldParams;
                    String old_key = oldParamsArray.get(0).toString();
                    if (selected.key.equals(old_key)) { //если есть повтор
                        ArrayList oldValues = (ArrayList) oldParamsArray.get(1);
                        selectedParams new_selectedParams_element = new selectedParams(selected.key, oldValues.get(0).toString());
                        selectedParamsList.set(selectedParamsList.indexOf(selected), new_selectedParams_element);
                    }
                }
            }
        }
        // Taps are allowed only after every list has been built.
        canTap = true;
        basket_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // A save is sent only when orderStatus is "0", canTap and canSave are true and
                // folderType is 0. Each refusal shows its own toast.
                if (orderStatus.equals("0")) { //можно менять параметры только если новый заказ
                    if (canTap && canSave && folderType == 0) { //block MASS tapping here
                        // Cleared before the dialog and the request so that a second tap fails the
                        // canTap check. Only the completion callback sets it back to true.
                        canTap = false;
                        progDailog.show();
                        // Two entries give {"a":"1","b":"2"}, and an empty list gives {}. Gson
                        // escapes quotes and backslashes in names and values.
                        JsonObject newProps = new JsonObject();
                        for (selectedParams selected : selectedParamsList) {
                            newProps.addProperty(selected.key, selected.value);
                        }
                        // The chosen values go out as a JSON string inside "new_props", not as a
                        // nested object, so the request body holds that text escaped.
                        String msg = newProps.toString();
                        //new params
                        JsonObject changePropsRequest = new JsonObject();
                        changePropsRequest.addProperty("command", "change lotProps in basket");
                        changePropsRequest.addProperty("order_id", order_id);
                        changePropsRequest.addProperty("new_props", msg);
                        // The returned default Ion instance is not used; the request below is
                        // built with Ion.with.
                        Ion.getDefault(getContext());

                        Ion.with(getContext())
                                .load(main.globals_.serviceURL)
                                .progress(new ProgressCallback() {
                                    @Override
                                    public void onProgress(long downloadedCount, long totalCount) {
                                        // The dialog is dismissed here, once the downloaded byte
                                        // count reaches the total, and in onCompleted.
                                        if (downloadedCount >= totalCount) {
                                            progDailog.dismiss();
                                        }
                                    }
                                })
                                .setJsonObjectBody(changePropsRequest)
                                .asJsonObject()
                                .setCallback(new FutureCallback<JsonObject>() {
                                    @Override
                                    public void onCompleted(Exception e, JsonObject result) {
                                        progDailog.dismiss();
                                        // The dialog is dismissed first, but if the fragment no
                                        // longer has a context the callback returns before any
                                        // toast, and canTap is left false.
                                        if (getContext() == null) return;
                                        if (e == null) {
                                            try {
                                                // The success toast appears only for this exact
                                                // reply text. A missing field throws and is caught
                                                // with an error toast; other values show nothing.
                                                // Either way the button is enabled again.
                                                String res = result.getAsJsonPrimitive("res_setNew_lotProps").getAsString();
                                                if (res.equals("set new Props - ok")) {
                                                    Toast.makeText(getContext(), "Изменения успешно сохранены.", Toast.LENGTH_LONG).show();
                                                }
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                                Toast.makeText(getContext(), "Произошла непредвиденная ошибка. Проверьте соединение с интернетом.", Toast.LENGTH_LONG).show();
                                            }
                                        } else {
                                            Toast.makeText(getContext(), "Произошла непредвиденная ошибка. Проверьте соединение с интернетом.", Toast.LENGTH_LONG).show();
                                        }
                                        canTap = true;
                                    }
                                });

                    } else {
                        Toast.makeText(getContext(), "Сохранение в данном случае недоступно.", Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(getContext(), "Изменение параметров возможно только у Нового заказа.", Toast.LENGTH_LONG).show();
                }
            }
        });
        return v;
    }
    /**
     * Turns a JSON object into a list of [name, values] pairs. A value that is an array gives all
     * its elements as strings, and a single primitive gives a one-element list. For example,
     * {"Color":["red","blue"],"Size":"M"} becomes [["Color",["red","blue"]],["Size",["M"]]], in
     * the object's entry order. Nested objects, nested arrays and JSON null make
     * getAsJsonPrimitive throw, and an empty object gives an empty list.
     */
    public ArrayList<Object> parseJsonParams (JsonObject encodedParams)
    {
        ArrayList<Object> paramsArray_ = new ArrayList<>(); //[[key,[value1,value2]]-array1],[...]-array2
        for (Map.Entry<String, JsonElement> entry : encodedParams.entrySet())
        {
            ArrayList<Object> param = new ArrayList<>();
            String key = entry.getKey();
            ArrayList<String> values = new ArrayList<>();
            if (entry.getValue() instanceof JsonArray)
            {
                JsonArray jsonValues = entry.getValue().getAsJsonArray();
                for (JsonElement value : jsonValues)
                {
                    values.add(value.getAsJsonPrimitive().getAsString());
                }
            }
            else
            {
                values.add(entry.getValue().getAsJsonPrimitive().getAsString());
            }
            param.add(key);
            param.add(values);
            paramsArray_.add(param);

        }
        return paramsArray_;
    }
}

/*
 * Builds the home screen: a three-tab bar of lot lists, an image slider, a GIF banner, four forum
 * shortcut buttons, a login/logout button and an update notice. onCreateView inflates the layout
 * and wires every view. It also starts three Ion requests to main.globals_.serviceURL, each a JSON
 * body with a command field. Their callbacks fill the views as responses arrive, in whatever order
 * they come. State is shared through static fields of main (globals_, fragmentManager, fragment
 * references, image URLs and forum sources), which the callbacks write and the click handlers read
 * at tap time. Screens opened from here are added to fragContainer_main on main.fragmentManager,
 * while lot lists are swapped into mainLotsFragmentContainer through the child fragment manager.
 */
package com.tormezo.app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.slider.library.Animations.DescriptionAnimation;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.TextSliderView;
import com.daimajia.slider.library.Tricks.ViewPagerEx;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;
import com.readystatesoftware.viewbadger.BadgeView;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * Home fragment; its onCreateView does all the setup, and the two private helpers only build the
 * tab bar.
 */
public class fragment_main extends Fragment {

    /**
     * Receives callbackCall(1) when the left-menu button is tapped; this class reads the field but
     * never assigns it.
     */
    mainCallback callback;
    /**
     * Filled by the getSliderAndGifData response. The slide click handler reads its current
     * position to pick the matching row of main.globals_.sliderUrls.
     */
    SliderLayout sliderShow;
    /**
     * latestVer and latestDate hold the version response with quotes stripped, and latestVer
     * appears in the update dialog. The two GIF sources hold the sourceUrl of the GIF entries with
     * data_id 17 and 19; the second is the page opened when that banner is tapped.
     */
    String latestVer = "", latestDate = "", gifBanner1_source = "", gifBanner2_source = "";

    /**
     * Static, so every instance of this fragment shares it; each onCreateView points it at the tab
     * host of the newest view.
     */
    public static TabHost tabBar;
    /**
     * The tab-change handler keeps this true only while the new-lots tab is selected; the sale and
     * hit tabs set it false.
     */
    public Boolean showNewLots = true;

    /**
     * Public so the logout callback can reach it through main.fragmentMain. It shows the user name
     * and id when a user is logged in.
     */
    public TextView userInfo_label;
    /**
     * Its text doubles as its state: the click handler compares the text with the login label to
     * decide between opening the login screen and logging out.
     */
    public TextView auth_btn_;
    ListView leadersList;
    adapter_lots_list adapterLotsList;
    int lotsWatched;
    Boolean addingNextData;

    /**
     * Set from the layout in onCreateView and public for use outside this class.
     */
    public ScrollView scrollView;

    /**
     * Inflates the screen, starts the logo, slider and version requests, attaches every listener
     * and loads the first lot list, then returns the view before any response has arrived. Views
     * that the network callbacks fill later are captured as final locals.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated with no parent; the fragment framework attaches the returned view to its
        // container after this method returns.
        View v = inflater.inflate(R.layout.fragment_main, null);
        tabBar = (TabHost) v.findViewById(R.id.tabHost_switcher);
        // setup() must run before addTab, because a TabHost outside a TabActivity has to locate
        // its tab widget and content frame first.
        tabBar.setup();

        // Tabs are added in this order, so indices 0, 1 and 2 are new lots, sale and hits. The
        // change listener is attached further down, so the automatic selection of the first tab
        // loads nothing, and the end of this method loads that list itself.
        setupTab("newLots_tab");
        setupTab("sale_tab");
        setupTab("hit_tab");


        //установка слайдера
        main.globals_.sliderUrls = new ArrayList<>();
        
        // Slides are added only in the slider callback; until then it stays still.
        sliderShow = (SliderLayout) v.findViewById(R.id.slider);
        // Auto-cycling stays off until the slider response shows whether more than one banner
        // exists.
        sliderShow.stopAutoCycle();

        //Прогресс бар, загрузка лого
        final ProgressDialog dialog = new ProgressDialog(getContext());
        // One dialog serves all three startup requests: each request's progress callback dismisses
        // it once that response is fully read, so the first request to finish closes it.
        dialog.setMessage("Загружаю. Подождите...");
        // Cancelable, so the user can close it with back if no response arrives.
        dialog.setCancelable(true);
        dialog.show();



        // Their images come from the logo response. Their click listeners, set near the end, read
        // the main.forumButtonN_source fields at tap time, so a tap before that response uses
        // whatever main holds then.
        final ImageView forumButton_1 = (ImageView) v.findViewById(R.id.sortCollection_forum);
        final ImageView forumButton_2 = (ImageView) v.findViewById(R.id.forNewbie_forum);
        final ImageView forumButton_3 = (ImageView) v.findViewById(R.id.recomendLots_forum);
        final ImageView forumButton_4 = (ImageView) v.findViewById(R.id.showForum);

        // banner receives the mainLogo image through Picasso. gifBanner2 is made visible only
        // after its GIF file has been decoded.
        final ImageView banner = (ImageView) v.findViewById(R.id.banner);
        final GifImageView gifBanner2 = (GifImageView) v.findViewById(R.id.gifBanner2);

        auth_btn_ = (TextView) v.findViewById(R.id.auth_btn_);
        // The initial label follows main.globals_.userIsLogged; from then on the label itself
        // records which action a tap performs.
        if (main.globals_.userIsLogged) {
            auth_btn_.setText("Выход");
        } else {
            auth_btn_.setText("Вход/Регистрация");
        }



        // Login path: switch to tab 0 and open the login screen. Logout path: send logout_android
        // with the user id, then on success reset user data, badges and tabs.
        auth_btn_.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //если надо авторизоваться
                if (auth_btn_.getText().toString().equals("Вход/Регистрация")) {
                    // Selecting tab 0 first reloads the new-lots list if another tab was open,
                    // because the change handler fires only on a real change.
                    tabBar.setCurrentTab(0);

                    // The login screen is kept in main.fragmentAuth and added over the main
                    // container with back-stack name "main", so back returns to this screen.
                    main.fragmentAuth = new fragment_auth();
                    main.fragmentAuth.init(0);

                    main.fragmentManager.beginTransaction()
                            .add(R.id.fragContainer_main, main.fragmentAuth)
                            .addToBackStack("main")
                            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                            .commit();

                }
                //если надо выйти
                else {

                    // The label flips to the login text as soon as the logout request is sent,
                    // before any reply is known.
                    auth_btn_.setText("Вход/Регистрация");

                    // A separate dialog for the logout request, closed by its own progress
                    // callback once the whole response has been read.
                    final ProgressDialog dialog = new ProgressDialog(getContext());
                    dialog.setMessage("Загружаю. Подождите...");
                    dialog.setCancelable(true);
                    dialog.show();

                    // The server needs the command and the id of the user being logged out; the id
                    // is read from globals_ at tap time.
                    JsonObject sending = new JsonObject();
                    sending.addProperty("command", "logout_android");
                    sending.addProperty("user_id", main.globals_.user_id);

                    Ion.getDefault(getContext());
                    Ion.with(getContext())
                            .load(main.globals_.serviceURL)
                            .progress(new ProgressCallback() {
                                @Override
                                public void onProgress(long downloaded, long total) {
                                    // Dismisses once the downloaded byte count reaches the
                                    // reported total.
                                    if (downloaded >= total) {
                                        dialog.dismiss();
                                    }
                                }
                            })
                            .setJsonObjectBody(sending)
                            .asJsonObject()
                            .setCallback(new FutureCallback<JsonObject>() {
                                @Override
                                public void onCompleted(Exception e, JsonObject result) {
                                    //проверка на ошибки
                                    if (e == null) {
                                        // A reply without a string field named result throws
                                        // inside this try and is only printed. Any result other
                                        // than logout_OK or logout_BAD changes nothing.
                                        try {
                                            String  response = result.getAsJsonPrimitive("result").getAsString();

                                            // User fields are cleared before saveLocalUserData
                                            // runs, so the logged-out state is what gets stored.
                                            // The label, badges and tabs are refreshed afterwards.
                                            if (response.equals("logout_OK")) {
                                                //сброс данных о пользователе
                                                main.globals_.user_id = "";
                                                main.globals_.username = "";
                                                main.globals_.userIsLogged = false;

                                                // Goes through main.fragmentMain rather than this
                                                // instance's field; the two are the same label only
                                                // when main.fragmentMain refers to this fragment.
                                                main.fragmentMain.userInfo_label.setText("Вы не авторизованы для совершения покупок.");

                                                //стереть локальные данные пользователя
                                                main.helpFuncs.saveLocalUserData();

                                                Toast.makeText(getContext(), "Вы успешно вышли из системы Совместных Покупок! \nМы будем Вас ждать снова, возвращайтесь!", Toast.LENGTH_LONG).show();

                                                // Tab 0 is selected first so that each of the
                                                // following calls to 1, 2, 3, 4 and back to 0 is a
                                                // real change and fires that tab's change handler.
                                                // canUpdateTabs is true during that sequence and
                                                // stays true after it, as onCreate leaves it.
                                                main.tabBar.setCurrentTab(0);

                                                //на всех вкладках убрать бейджи
                                                View privBadgeView=main.tabBar.findViewById(R.id.priv_badge_ll);

                                                // Each badge is created on its tab-bar view the
                                                // first time it is needed, then set to 0 and hidden,
                                                // so no count from the previous user stays visible.
                                                if (main.helpFuncs.badgePriv == null) {
                                                    main.helpFuncs.badgePriv = new BadgeView(getContext(), privBadgeView);
                                                }

                                                main.helpFuncs.badgePriv.setText("0");
                                                main.helpFuncs.badgePriv.hide();

                                                // Same lazy creation as the private-message badge,
                                                // bound to the calendar tab's badge view.
                                                View calBadgeView=main.tabBar.findViewById(R.id.cal_badge_ll);

                                                if (main.helpFuncs.badgeCal == null) {
                                                    main.helpFuncs.badgeCal = new BadgeView(getContext(), calBadgeView);
                                                }

                                                main.helpFuncs.badgeCal.setText("0");
                                                main.helpFuncs.badgeCal.hide();

                                                // The basket badge is reset the same way but is used
                                                // as main.helpFuncs already holds it.
                                                main.helpFuncs.badgeBasket.setText("0");
                                                main.helpFuncs.badgeBasket.hide();

                                                //обновление вкладок разрешено
                                                main.canUpdateTabs = true;

                                                //обновление всех вкладок
                                                  main.tabBar.setCurrentTab(1);
                                                  main.tabBar.setCurrentTab(2);
                                                  main.tabBar.setCurrentTab(3);
                                                  main.tabBar.setCurrentTab(4);
                                                  main.tabBar.setCurrentTab(0);

                                            }
                                            else if (response.equals("logout_BAD")) {
                                                // logout_BAD only shows an error toast; the stored
                                                // user data is left as it was.
                                                Toast.makeText(getContext(),
                                                        "Ошибка: Не удалось выйти из системы.",
                                                        Toast.LENGTH_LONG)
                                                        .show();
                                            }

                                        } catch (Exception e1) {
                                            e1.printStackTrace();
                                        }


                                    } else {
                                        // Reached when Ion reports an exception, such as a failed
                                        // connection; nothing is reset.
                                        Toast.makeText(getContext(), "Произошла непредвиденная ошибка. Проверьте соединение с интернетом.", Toast.LENGTH_LONG).show();
                                    }
                                }
                            });


                }

            }
        });


        //устанавливаем лого (из сервиса)
        JsonObject sending = new JsonObject();
        // Asks for the logo plus the image URLs of the tab icons and forum buttons, and the forum
        // button sources. The response must hold every key read below.
        sending.addProperty("command", "getLogoURL");

        Ion.getDefault(getContext());
        Ion.with(getContext())
                .load(main.globals_.serviceURL)
                .progress(new ProgressCallback() {
                    @Override
                    public void onProgress(long downloaded, long total) {
                        // Shares the startup dialog with the other two requests.
                        if (downloaded >= total) {
                            dialog.dismiss();
                        }
                    }
                })
                .setJsonObjectBody(sending)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        //проверка на ошибки
                        try {
                            //если все хорошо
                            if (e == null) {
                                // A missing key throws at that read. Assignments made before it
                                // keep their new values, later ones are skipped, and the exception
                                // is only printed.
                                String  response = result.getAsJsonPrimitive("result").getAsString();

                                if (response.equals("request_OK")) {

                                    final String url = result.getAsJsonPrimitive("mainLogo").getAsString();
                                    // Picasso loads the logo asynchronously into the banner view.
                                    Picasso.with(getContext()).load(url).into(banner);

                                    //получаем url's иконок вкладок и кнопок форума
                                    main.imgUrl_tab1 = result.getAsJsonPrimitive("imgUrl_tab1").getAsString();
                                    // The tab icon URLs are stored in static fields of main before
                                    // updateTabIcons runs; that call is given only a context.
                                    main.imgUrl_tab2_1 = result.getAsJsonPrimitive("imgUrl_tab2_1").getAsString();
                                    main.imgUrl_tab2_2 = result.getAsJsonPrimitive("imgUrl_tab2_2").getAsString();
                                    main.imgUrl_tab3 = result.getAsJsonPrimitive("imgUrl_tab3").getAsString();
                                    main.imgUrl_tab4 = result.getAsJsonPrimitive("imgUrl_tab4").getAsString();
                                    main.imgUrl_tab5_1 = result.getAsJsonPrimitive("imgUrl_tab5_1").getAsString();
                                    main.imgUrl_tab5_2 = result.getAsJsonPrimitive("imgUrl_tab5_2").getAsString();

                                    // The forum button image URLs are stored in main and are also
                                    // loaded into the four buttons below.
                                    main.forumButton1_imgURL = result.getAsJsonPrimitive("forumButton_1").getAsString();
                                    main.forumButton2_imgURL = result.getAsJsonPrimitive("forumButton_2").getAsString();
                                    main.forumButton3_imgURL = result.getAsJsonPrimitive("forumButton_3").getAsString();
                                    main.forumButton4_imgURL = result.getAsJsonPrimitive("forumButton_4").getAsString();

                                    //функция обновления иконок вкладок приложения
                                    main.helpFuncs.updateTabIcons(getContext());

                                    //обновление логотипов на кнопках
                                    Picasso.with(getContext()).load(main.forumButton1_imgURL).into(forumButton_1);
                                    Picasso.with(getContext()).load(main.forumButton2_imgURL).into(forumButton_2);
                                    Picasso.with(getContext()).load(main.forumButton3_imgURL).into(forumButton_3);
                                    Picasso.with(getContext()).load(main.forumButton4_imgURL).into(forumButton_4);

                                    //получаем источники для кнопок на форуме
                                    main.forumButton1_source = result.getAsJsonPrimitive("forumButton1_source").getAsString();
                                    // Only three sources are read. Button 1 uses its source as a
                                    // topic id, button 2 as a forum id and button 3 as a URL,
                                    // while button 4 opens the forum screen and needs none.
                                    main.forumButton2_source = result.getAsJsonPrimitive("forumButton2_source").getAsString();
                                    main.forumButton3_source = result.getAsJsonPrimitive("forumButton3_source").getAsString();

                                }
                            }
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }

                    }
                });

        //заполнение баннера и гифки (из сервиса)
        JsonObject sending2 = new JsonObject();
        // Fetches one array holding both slider banners and GIF entries, distinguished by each
        // element's type field.
        sending2.addProperty("command", "getSliderAndGifData");

        Ion.getDefault(getContext());
        Ion.with(getContext())
                .load(main.globals_.serviceURL)
                .progress(new ProgressCallback() {
                    @Override
                    public void onProgress(long downloaded, long total) {
                        if (downloaded >= total) {
                            // Shares the startup dialog with the other two requests.
                            dialog.dismiss();
                        }
                    }
                })
                .setJsonObjectBody(sending2)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        //проверка на ошибки
                        try {
                            //если все хорошо
                            if (e == null) {
                                // Any missing field in any element throws, and the whole handler
                                // stops at that point with the exception printed.
                                String  response = result.getAsJsonPrimitive("result").getAsString();

                                if (response.equals("request_OK")) {

                                    // Counts every banner entry, enabled or not. It serves both as
                                    // the slide number stored in row index 0 and as the test for
                                    // auto-cycling below.
                                    int totalSlides = 0;

                                    //создание слайдера
                                    final JsonArray resultArray = result.getAsJsonArray("resultArray");

                                    // A raw Iterator, so each element is cast back to JsonElement.
                                    Iterator i = resultArray.iterator();

                                    while(i.hasNext()){
                                        JsonElement slider = (JsonElement) i.next();

                                        String type = slider.getAsJsonObject().getAsJsonPrimitive("type").getAsString();

                                        // Banner entries become slider rows, GIF entries start a
                                        // download, and elements of any other type are passed
                                        // over.
                                        if (type.equals("banner")) {

                                            final String url = slider.getAsJsonObject().getAsJsonPrimitive("imgUrl").getAsString();
                                            totalSlides++;

                                            // Row layout: 0 slide number as text, 1 image URL, 2
                                            // lotsCatalogId, 3 useCatalogId, 4 sourceUrl, 5
                                            // catalogName. The click handler reads indices 2 to 5
                                            // by position. For example, the third banner gets "3"
                                            // at index 0.
                                            final ArrayList<String> sliderRow = new ArrayList<>();
                                            sliderRow.add(Integer.toString(totalSlides));
                                            sliderRow.add(url);
                                            sliderRow.add(slider.getAsJsonObject().getAsJsonPrimitive("lotsCatalogId").getAsString());
                                            sliderRow.add(slider.getAsJsonObject().getAsJsonPrimitive("useCatalogId").getAsString());
                                            sliderRow.add(slider.getAsJsonObject().getAsJsonPrimitive("sourceUrl").getAsString());
                                            sliderRow.add(slider.getAsJsonObject().getAsJsonPrimitive("catalogName").getAsString());

                                            // Only the string "1" enables a row. Entries enabled
                                            // 1, 0, 1 give two rows in sliderUrls while
                                            // totalSlides reaches 3, and their slide numbers are
                                            // "1" and "3".
                                            String enableVal = slider.getAsJsonObject().getAsJsonPrimitive("isEnabled").getAsString();

                                            //если актив
                                            if (enableVal.equals("1")) {
                                                main.globals_.sliderUrls.add(sliderRow);
                                            }

                                        } else if (type.equals("gif")) {
                                            // GIF entries are matched by data_id. Only 17 and 19
                                            // are handled, and any other id is passed over.
                                            final String url = slider.getAsJsonObject().getAsJsonPrimitive("imgUrl").getAsString();

                                            String dataId = slider.getAsJsonObject().getAsJsonPrimitive("data_id").getAsString();

                                            if (dataId.equals("17")) {
                                                //получить ссылку для перехода по нажатию
                                                gifBanner1_source = slider.getAsJsonObject().getAsJsonPrimitive("sourceUrl").getAsString();

                                                //скачивание временного файла гифки
                                                Ion.with(getContext())
                                                .load(url)
                                                        .progress(new ProgressCallback() {
                                                            @Override
                                                            public void onProgress(long downloaded, long total) {
                                                                // Prints the byte progress of the GIF download to
                                                                // standard output.
                                                                System.out.println("" + downloaded + " / " + total);
                                                            }
                                                        })
                                                        .write(new File("/sdcard/tempgif.gif"))
                                                        .setCallback(new FutureCallback<File>() {
                                                            @Override
                                                            public void onCompleted(Exception e, File file) {

                                                            }
                                                        });

                                            } else if (dataId.equals("19")) {
                                                //получить ссылку для перехода по нажатию
                                                gifBanner2_source = slider.getAsJsonObject().getAsJsonPrimitive("sourceUrl").getAsString();

                                                //скачивание временного файла гифки
                                                Ion.with(getContext())
                                                        .load(url)
                                                        .progress(new ProgressCallback() {
                                                            @Override
                                                            public void onProgress(long downloaded, long total) {
                                                                System.out.println("" + downloaded + " / " + total);
                                                            }
                                                        })
                                                        .write(new File("/sdcard/tempgif2.gif"))
                                                        .setCallback(new FutureCallback<File>() {
                                                            @Override
                                                            public void onCompleted(Exception e, File file) {

                                                                // Runs once the write completes. The error argument
                                                                // is not read: decoding the saved file decides
                                                                // whether the banner appears.
                                                                try {
                                                                    // Decoded from the same path the download wrote to,
                                                                    // then started so it animates.
                                                                    GifDrawable gifFromFile = new GifDrawable( "/sdcard/tempgif2.gif" );
                                                                    gifFromFile.start();

                                                                    gifBanner2.setImageDrawable(gifFromFile);
                                                                    // The banner becomes visible only once a drawable
                                                                    // has been set on it.
                                                                    gifBanner2.setVisibility(View.VISIBLE);

                                                                    gifBanner2.setOnClickListener(new View.OnClickListener() {
                                                                        @Override
                                                                        public void onClick(View view) {
                                                                            // Opens the GIF's source page in the in-app browser
                                                                            // fragment, added with back-stack name "main".
                                                                            main.fragmentWebbrowser = new fragment_webbrowser();
                                                                            main.fragmentWebbrowser.pageUrl = gifBanner2_source;

                                                                            main.fragmentManager.beginTransaction()
                                                                                    .add(R.id.fragContainer_main, main.fragmentWebbrowser)
                                                                                    .addToBackStack("main")
                                                                                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                                                                                    .commit();
                                                                        }
                                                                    });


                                                                } catch (IOException e1) {
                                                                    // If decoding throws IOException, the banner is
                                                                    // hidden rather than left empty.
                                                                    e1.printStackTrace();
                                                                    //исчезнуть если не получилось показат гифку
                                                                    gifBanner2.setVisibility(View.GONE);
                                                                }

                                                            }
                                                        });


                                            }
                                        }
                                    }

                                    //добавляем урлы в слайдер если они есть
                                    for (final ArrayList<String> sliderRow: main.globals_.sliderUrls) {
                                        // One slide per enabled row, in row order, so slide
                                        // position n lines up with sliderUrls index n. Each slide
                                        // shows the image from row index 1, scaled to fit.
                                        TextSliderView textSliderView = new TextSliderView(getContext());
                                        textSliderView
                                            .image(sliderRow.get(1))
                                            .setScaleType(BaseSliderView.ScaleType.Fit)
                                            .setOnSliderClickListener(new BaseSliderView.OnSliderClickListener() {
                                            @Override
                                            public void onSliderClick(BaseSliderView slider) {
                                                //преход по ссылке из слайдера в случае ее наличия и исходя из данных
                                                //узнаем индекс слайда
                                                int curSliderPosition = sliderShow.getCurrentPosition();
                                                //по нему узнаем данные
                                                final JsonElement oneSlider = resultArray.get(curSliderPosition);
                                                // Index 4 is the link. Index 3 chooses the action:
                                                // "0" follows the link, and any other value opens
                                                // the catalog named by indices 2 and 5.
                                                String moveTo = main.globals_.sliderUrls.get(curSliderPosition).get(4);

                                                //на что будем переходить (по слайдеру)
                                                //если с сайта
                                                if (main.globals_.sliderUrls.get(curSliderPosition).get(3).equals("0")) {

                                                    // An empty link does nothing. Otherwise three forms
                                                    // are tried in order: a "/topic…htm" path, a
                                                    // "-tID.htm" tail, then a "#p" post anchor.
                                                    if (moveTo.length() > 0) {
                                                        //переход на топик
                                                        if (moveTo.contains("/topic") && moveTo.indexOf(".htm", moveTo.indexOf("/topic")) != -1) {
                                                            // Cuts from "/topic" onward and then drops its 6
                                                            // characters. For "/topic123.html", substring(6)
                                                            // gives "123.html" and the cut at ".htm" leaves
                                                            // "123". A link with no ".htm" after "/topic" is
                                                            // read by the tail and anchor forms below.
                                                            String topic_id = moveTo.substring(moveTo.indexOf("/topic"));
                                                            topic_id = topic_id.substring(6);
                                                            String topic_id_clean = topic_id.substring(0, topic_id.indexOf(".htm"));

                                                            // Opened with isSP set to "1" and back-stack name
                                                            // "privMsg"; every slider link form ends in this
                                                            // same transaction.
                                                            main.fragmentTopic = new fragment_topic();
                                                            main.fragmentTopic.topic_id = topic_id_clean;
                                                            main.fragmentTopic.isSP = "1";

                                                            main.fragmentManager.beginTransaction()
                                                                .add(R.id.fragContainer_main, main.fragmentTopic)
                                                                .addToBackStack("privMsg")
                                                                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                                                                .commit();
                                                        }
                                                        //иначе ищем ид топика в конце ссылки
                                                        else {
                                                            // Takes only the last 13 characters and looks for
                                                            // "-t" there. For "forum-t4567.html" the tail is
                                                            // "um-t4567.html", "-t" sits at index 2,
                                                            // substring(4) gives "4567.html", and cutting at
                                                            // ".htm" leaves "4567". With 5 characters for
                                                            // ".html" and 2 for "-t", an id longer than 6 digits
                                                            // pushes "-t" out of the window. A shorter link is
                                                            // taken whole, and a "-t" with no ".htm" after it
                                                            // is not a topic.
                                                            String linkTail = moveTo.substring(Math.max(0, moveTo.length() - 13));
                                                            int topicIdPos = linkTail.indexOf("-t");

                                                            // Checking for ".htm" after "-t" here guarantees the
                                                            // cut below finds it in the tail.
                                                            if (topicIdPos != -1 && linkTail.indexOf(".htm", topicIdPos) != -1) {
                                                                String topic_id = linkTail.substring(topicIdPos + 2);
                                                                String topic_id_clean = topic_id.substring(0, topic_id.indexOf(".htm"));

                                                                main.fragmentTopic = new fragment_topic();
                                                                main.fragmentTopic.topic_id = topic_id_clean;
                                                                main.fragmentTopic.isSP = "1";

                                                                main.fragmentManager.beginTransaction()
                                                                    .add(R.id.fragContainer_main, main.fragmentTopic)
                                                                    .addToBackStack("privMsg")
                                                                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                                                                    .commit();

                                                            }
                                                            //переход на пост топика
                                                            else {

                                                                // No "-tID.htm" was found in the tail, so this falls back
                                                                // to a post anchor. Everything after "#p" is taken
                                                                // as the post id, so "…#p98765" gives "98765". The
                                                                // server then resolves the topic id. A link with
                                                                // neither form does nothing.
                                                                int anchorPos = moveTo.indexOf("#p");

                                                                // The post id is sent as text with command
                                                                // getTopicIdByPost. Only a request_OK reply carrying
                                                                // topicId opens a topic; other replies and errors
                                                                // leave the screen as it is.
                                                                if (anchorPos != -1) {
                                                                    String post_clean = moveTo.substring(anchorPos + 2);

                                                                    JsonObject sending2 = new JsonObject();
                                                                    sending2.addProperty("command", "getTopicIdByPost");
                                                                    sending2.addProperty("post_id", post_clean);

                                                                    //отправить запрос с данными
                                                                    Ion.getDefault(getContext());
                                                                    Ion.with(getContext())
                                                                        .load(main.globals_.serviceURL)
                                                                        .setJsonObjectBody(sending2)
                                                                        .asJsonObject()
                                                                        .setCallback(new FutureCallback<JsonObject>() {
                                                                        @Override
                                                                        public void onCompleted(Exception e, JsonObject result) {
                                                                            try {
                                                                                //если все хорошо
                                                                                if (e == null) {
                                                                                    // A reply without result or topicId throws here and
                                                                                    // is only printed.
                                                                                    String  response = result.getAsJsonPrimitive("result").getAsString();

                                                                                    if (response.equals("request_OK")) {
                                                                                        String topicId = result.getAsJsonPrimitive("topicId").getAsString();

                                                                                        //переход в топик
                                                                                        main.fragmentTopic = new fragment_topic();
                                                                                        main.fragmentTopic.topic_id = topicId;
                                                                                        main.fragmentTopic.isSP = "1";

                                                                                        main.fragmentManager.beginTransaction()
                                                                                            .add(R.id.fragContainer_main, main.fragmentTopic)
                                                                                            .addToBackStack("privMsg")
                                                                                            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                                                                                            .commit();

                                                                                    }
                                                                                }


                                                                            } catch (Exception e1) {
                                                                                e1.printStackTrace();
                                                                            }
                                                                        }
                                                                    });

                                                                }
                                                            }

                                                        }

                                                    }

                                                }
                                                //если из каталога, ищем по нему
                                                else {
                                                    // main.fragmentMainLots is the list shown in
                                                    // whichever tab was last selected, since the tab
                                                    // handler replaces it on each change; the catalog
                                                    // load goes to that list.
                                                    String catalogId = main.globals_.sliderUrls.get(curSliderPosition).get(2);
                                                    String catalogName = main.globals_.sliderUrls.get(curSliderPosition).get(5);
                                                    String groupParam = "";

                                                    main.fragmentMainLots.newDataLoad_allFromMain(catalogId, groupParam, catalogName);
                                                }

                                            }
                                        });

                                        //добавить на показ

                                        sliderShow.addSlider(textSliderView);



                                    }

                                    //если слайдов больше 1
                                    if (totalSlides > 1) {
                                        //крутим слайды
                                        sliderShow.stopAutoCycle();

                                        // With at least two banners counted, the slider jumps to
                                        // the first slide and the delayed Runnable starts cycling
                                        // 7000 ms later. The Handler is bound to the thread
                                        // running this callback.
                                        sliderShow.setCurrentPosition(0, true);

                                        new Handler().postDelayed(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                sliderShow.startAutoCycle();
                                            }
                                        }, 7000);

                                    }
                                    //иначе не крутим слайды
                                    else {
                                        // Zero or one counted banner leaves the slider still.
                                        sliderShow.stopAutoCycle();
                                    }

                                    //установка конфигурации слайдера
                                    sliderShow.setPresetTransformer(SliderLayout.Transformer.RotateUp);
                                    sliderShow.setPresetIndicator(SliderLayout.PresetIndicators.Center_Bottom);
                                    sliderShow.setCustomAnimation(new DescriptionAnimation());
                                    sliderShow.setDuration(7000);

                                    //дейтсивия на смену даных в слайдере
                                    sliderShow.addOnPageChangeListener(new ViewPagerEx.OnPageChangeListener() {
                                        @Override
                                        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                                        }

                                        @Override
                                        public void onPageSelected(int position) {

                                        }

                                        @Override
                                        public void onPageScrollStateChanged(int state) {

                                        }
                                    });


                                }
                            }
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }

                    }
                });


        // Kept in a public field.
        scrollView  = (ScrollView) v.findViewById (R.id.scrollView);

        userInfo_label = (TextView) v.findViewById(R.id.userInfo_label);
        // Focus is placed on the user label when the view is built.
        userInfo_label.requestFocus();

        //если авторизован
        if (main.globals_.userIsLogged) {
            // Shown as name, " ID: ", then the id, for example "user ID: 42".
            userInfo_label.setText(main.globals_.username + " ID: " + main.globals_.user_id);
        }

        // Badges are set whenever a user id is stored, whether or not userIsLogged is true.
        if (!main.globals_.user_id.equals("")) {
            //бейджи на вкладках
            main.helpFuncs.setBadgesOnTabs(getContext());
        }

        //версия приложения
        final TextView updateAppBtn = (TextView) v.findViewById(R.id.updateAppBtn);

        //листенер на кнопку
        updateAppBtn.setOnClickListener(new View.OnClickListener() {
            // Builds a confirm dialog showing the installed and latest versions. latestVer stays
            // empty until the version response arrives.
            @Override
            public void onClick(View view) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

                builder.setMessage("Доступно обновление приложения \"TormeZo Mobile\". \nУстановленная версия: " + main.globals_.currentAppVersion + ".\n" + "Актуальная версия: " + latestVer + ".\n" + "Обновиться?")
                        .setPositiveButton("Подтверждаю", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                // The package name identifies this app's store page.
                                String appPackageName = getContext().getPackageName(); // package name of the app
                                try {
                                    // The market: scheme opens the store app. If no activity
                                    // handles it, ActivityNotFoundException falls through to the
                                    // same page opened as a web address.
                                    getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                } catch (ActivityNotFoundException anfe) {
                                    getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                }


                            }
                        })
                        .setNegativeButton("Не сейчас", new DialogInterface.OnClickListener() {
                            // Declining just closes the dialog.
                            public void onClick(DialogInterface dialog, int id) {
                                // User cancelled the dialog
                            }
                        });

                AlertDialog dialog = builder.create();

                dialog.show();

            }
        });

        //проверяем на обновления
        JsonObject sending3 = new JsonObject();
        // Asks the server for the latest app version and its date.
        sending3.addProperty("command", "latestAndroidAppVersion");

        Ion.getDefault(getContext());
        Ion.with(getContext())
                .load(main.globals_.serviceURL)
                .progress(new ProgressCallback() {
                    @Override
                    public void onProgress(long downloaded, long total) {
                        if (downloaded >= total) {
                            // Shares the startup dialog with the other two requests.
                            dialog.dismiss();
                        }
                     }
                })
                .setJsonObjectBody(sending3)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        //проверка на ошибки
                        if (e == null) {
                            try {
                                // toString on a string primitive returns JSON text with its
                                // quotes, so a version 1.4 first reads as "1.4" in quotes. The
                                // replace calls below strip them, leaving 1.4, and do the same for
                                // the date.
                                latestVer = result.getAsJsonPrimitive("ver.").toString();
                                latestDate = result.getAsJsonPrimitive("date").toString();


                                latestVer = latestVer.replace("\"","");
                                latestDate = latestDate.replace("\"","");

                                // An exact string comparison: installed "1.4" against latest
                                // "1.4.0" counts as different and shows the button, and only an
                                // identical string hides it.
                                if (main.globals_.currentAppVersion.equals(latestVer)) {
                                    updateAppBtn.setVisibility(View.GONE);
                                }
                                else {
                                    updateAppBtn.setVisibility(View.VISIBLE);
                                    // The visible button carries a tap prompt; tapping it opens
                                    // the confirm dialog set up above.
                                    updateAppBtn.setText("Есть обновление (жми)");
                                }

                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }

                        }
                    }
                });


        //левое меню
        final ImageView leftMenu_btn = (ImageView) v.findViewById(R.id.leftMenu_btn);

        //поиск
        final ImageView search_btn = (ImageView) v.findViewById(R.id.search_btn);


        // Touch listeners run for every touch event (down, move, up), so each acts only on
        // ACTION_UP, once per tap. They return false so the view still receives the events.
        leftMenu_btn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // The button is selected only while the finger is down. Any later event, MOVE
                // included, clears the selection.
                leftMenu_btn.setSelected(motionEvent.getAction() == MotionEvent.ACTION_DOWN);
                if (motionEvent.getAction() != MotionEvent.ACTION_UP) return false;

                // The tap is handed to the callback with code 1.
                callback.callbackCall(1);

                return false;
            }
        });

        search_btn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Same pressed-state handling as the left-menu button.
                search_btn.setSelected(motionEvent.getAction() == MotionEvent.ACTION_DOWN);
                if (motionEvent.getAction() != MotionEvent.ACTION_UP) return false;

                //переходим на поиск
                main.fragmentNewSearchCat = new fragment_new_search_cat();

                // The search screen is added over the main container, and back returns here.
                main.fragmentManager.beginTransaction()
                        .add(R.id.fragContainer_main, main.fragmentNewSearchCat)
                        .addToBackStack("main")
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                        .commit();

                return false;
            }
        });

        //ставим листенер на вкладки приложения (чтобы отображался нужный список лотов)
        tabBar.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            // Each real tab change builds a new lot list fragment and replaces the child container
            // with it. The init argument matches the tab index: 0 new lots, 1 sale, 2 hits.
            // Reselecting the current tab does not fire this handler.
            @Override
            public void onTabChanged(String tabId) {
                if (tabId.equals("newLots_tab")) {
                    showNewLots = true;


                    FragmentTransaction ft = getChildFragmentManager().beginTransaction();

                    // main.fragmentMainLots always refers to the list shown last, which the
                    // slider's catalog branch relies on.
                    main.fragmentMainLots = new fragment_mainLots();
                    main.fragmentMainLots.init(0);

                    ft.replace(R.id.mainLotsFragmentContainer, main.fragmentMainLots).commit();

                } else if (tabId.equals("sale_tab")) {
                    showNewLots = false;

                    FragmentTransaction ft = getChildFragmentManager().beginTransaction();

                    main.fragmentMainLots = new fragment_mainLots();
                    main.fragmentMainLots.init(1);

                    ft.replace(R.id.mainLotsFragmentContainer, main.fragmentMainLots).commit();

                } else if (tabId.equals("hit_tab")) {
                    showNewLots = false;

                    FragmentTransaction ft = getChildFragmentManager().beginTransaction();

                    main.fragmentMainLots = new fragment_mainLots();
                    main.fragmentMainLots.init(2);

                    ft.replace(R.id.mainLotsFragmentContainer, main.fragmentMainLots).commit();

                }
            }
        });


        forumButton_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Opens the topic whose id came from forumButton1_source, with isSP set to "0",
                // whereas slider links use "1".
                main.fragmentTopic = new fragment_topic();
                main.fragmentTopic.topic_id = main.forumButton1_source;
                main.fragmentTopic.isSP = "0";

                main.fragmentManager.beginTransaction()
                        .add(R.id.fragContainer_main, main.fragmentTopic)
                        .addToBackStack("main")
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                        .commit();

            }
        });

        forumButton_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Opens the topic list of the forum id given by forumButton2_source.
                main.fragmentTopics = new fragment_topics();
                main.fragmentTopics.forum_id = main.forumButton2_source;

                main.fragmentManager.beginTransaction()
                        .add(R.id.fragContainer_main, main.fragmentTopics)
                        .addToBackStack("main")
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                        .commit();

            }
        });

        forumButton_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hands the source URL to whatever app handles ACTION_VIEW for it, outside this
                // app.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(main.forumButton3_source));
                startActivity(browserIntent);
            }
        });

        forumButton_4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the forum screen, which needs no source from the logo response.
                main.fragmentForum = new fragment_forum();

                main.fragmentManager.beginTransaction()
                        .add(R.id.fragContainer_main, main.fragmentForum)
                        .addToBackStack("main")
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                        .commit();

            }
        });



        // The tab listener was attached only after the first tab had been selected, so the
        // new-lots list is loaded here explicitly.
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        main.fragmentMainLots = new fragment_mainLots();
        main.fragmentMainLots.init(0);

        ft.replace(R.id.mainLotsFragmentContainer, main.fragmentMainLots).commit();

        return v;
    }


    /**
     * Builds the indicator view for tabName and adds a tab. The content id defaults to newLots_tab
     * and changes only for sale_tab, so hit_tab keeps the default.
     */
    private void setupTab(String tabName) {

        final View tabPage = createTabView(tabBar.getContext(), tabName);

        // Default spec, kept for any name not matched below.
        TabHost.TabSpec tSpec = tabBar.newTabSpec(tabName).setIndicator(tabPage).setContent(R.id.newLots_tab);

        if (tabName.equals("newLots_tab")) {
            tSpec = tabBar.newTabSpec(tabName).setIndicator(tabPage).setContent(R.id.newLots_tab);
        }
        else if (tabName.equals("sale_tab")) {
            tSpec = tabBar.newTabSpec(tabName).setIndicator(tabPage).setContent(R.id.sale_tab);
        }


        // The first tab added becomes the current one.
        tabBar.addTab(tSpec);

    }

    /**
     * Inflates the indicator layout for one of three tab names, tags it with that name and sets
     * its caption; any other name returns null. The new-lots layout holds its caption under
     * tabsText, the other two under tabText.
     */
    private static View createTabView(final Context context, String tabName) {

        View tabPage = null;

        if (tabName.equals("newLots_tab")) {
            tabPage = (LayoutInflater.from(context)).inflate(R.layout.tabbar_newlots_tab, null);
            // The tag repeats the tab name, so other code can tell the indicator views apart.
            tabPage.setTag("newLots_tab");
            ((TextView) tabPage.findViewById(R.id.tabsText)).setText("Новинки");
        }
        else if (tabName.equals("sale_tab")) {
            tabPage = (LayoutInflater.from(context)).inflate(R.layout.tabbar_sale_tab, null);
            tabPage.setTag("sale_tab");
            ((TextView) tabPage.findViewById(R.id.tabText)).setText("Распродажа");
        }
        else if (tabName.equals("hit_tab")) {
            tabPage = (LayoutInflater.from(context)).inflate(R.layout.tabbar_hit_tab, null);
            tabPage.setTag("hit_tab");
            ((TextView) tabPage.findViewById(R.id.tabText)).setText("Хиты");
        }

        return tabPage;

    }


}

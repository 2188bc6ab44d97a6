/*
 * Hosts the app's five-tab screen and decides which fragment fills each tab's container, putting a
 * login fragment in tabs that need a user when globals_.user_id is empty. onCreate builds the
 * tabs, attaches a change listener and per-tab touch listeners, and restores or requests the
 * login. It then selects every tab once so each container gets its first fragment. Tab changes,
 * re-taps on the current tab and notification extras read in onResume all run through the same
 * change listener, which canUpdateTabs gates. State lives in public static fields: the fragments,
 * folder flags for the messages and basket tabs, and tab icon URLs.
 */
package com.tormezo.app;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.MobileAds;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;
import com.tormezo.app.managers.IonHelper;
import com.tormezo.app.managers.Preferences;
import com.tormezo.app.models.input.SimpleAnswer;
import com.tormezo.app.models.input.UserDataModel;
import com.tormezo.app.models.output.SimpleCommand;
import com.squareup.picasso.Picasso;

/**
 * Implements mainCallback so a fragment given this activity as its callback can reach
 * callbackCall.
 */
public class main extends AppCompatActivity implements mainCallback{

    /**
     * Set to this activity in onCreate and used as the Context for Ion, Picasso and Toast calls,
     * and as the mainCallback cast for fragmentMain.
     */
    public static Context app_context;
    /**
     * Created afresh in each onCreate; holds the preferences, device ID, service URL and login
     * fields read throughout this class.
     */
    public static globals globals_;
    public static help_funcs helpFuncs;
    /**
     * The support fragment manager; every replace and popBackStack in this class goes through it.
     */
    public static FragmentManager fragmentManager;

    //Fragments for tabs:
    public static fragment_main fragmentMain;
    /**
     * Each tab fragment field is reassigned to a new instance whenever its tab is rebuilt, so it
     * points at the latest one shown.
     */
    public static fragment_private_msgs fragmentPrivateMsgs;
    public static fragment_catalog fragmentCatalog;
    public static fragment_cal_msgs fragmentCalMsgs;
    public static fragment_basket_purchases fragmentBasketPurchases;

    //Additional fragments:
    public static fragment_auth fragmentAuth;
    public static fragment_forum fragmentForum;
    public static fragment_mainLots fragmentMainLots;
    public static fragment_bookmarks_and_subs fragmentBookmarksAndSubs;
    public static fragment_subforums fragmentSubforums;
    public static fragment_topics fragmentTopics;
    public static fragment_topic fragmentTopic;
    public static fragment_msg fragmentMsg;
    public static fragment_new_response fragmentNewResponse;
    public static fragment_webbrowser fragmentWebbrowser;
    public static fragment_lots fragmentLots;
    public static fragment_lot_details fragmentLotDetails;
    public static fragment_new_search_cat fragmentNewSearchCat;
    public static fragment_select_cr fragmentSelectCr;
    public static fragment_basket_order_info fragmentBasketOrderInfo;
    public static fragment_basket_purchase_pay fragmentBasketPurchasePay;
    public static fragment_basket_orders fragmentBasketOrders;
    public static fragment_fullscreen_image fragmentFullscreenImage;
    public static fragment_searchCatalogs fragmentSearchCatalogs;

    /**
     * Tabs sit in index order main 0, privMsgs 1, catalog 2, calendar 3, basket 4, as added by
     * setupTab in onCreate; every numeric setCurrentTab call in this class relies on that order.
     */
    public static TabHost tabBar;
    /**
     * When false, onTabChanged ignores selections; onCreate sets it true before the initial pass
     * over all tabs and sets it true again at its end.
     */
    public static boolean canUpdateTabs = true;

    /**
     * Holds 0 or 1: setPrivMsgsTabImgToInbox sets 1, setPrivMsgsTabImgToOutbox and
     * setTabsImgToDefault set 0, and a re-tap on the messages tab reads it to pick the other
     * state.
     */
    public static int currentMsgFolder = 0;
    /**
     * Holds 0 or 1 for the basket tab in the same way: setBasketTabImgToActive sets 1,
     * setBasketTabImgToArchive and setTabsImgToDefault set 0.
     */
    public static int currentBasketFolder = 0;

    public static ImageView img_tab_main;
    public static ImageView img_tab_privMsgs;
    public static ImageView img_tab_catalog;
    public static ImageView img_tab_calendar;
    public static ImageView img_tab_basket;

    public static TextView tabText_privMsgs;
    public static TextView tabText_basket;

    /**
     * Icon sources that Picasso loads into the tab images; imgUrl_tab2_1 and 2_2 give the two
     * messages icons and imgUrl_tab5_1 and 5_2 the two basket icons.
     */
    public static String imgUrl_tab1 = "";
    public static String imgUrl_tab2_1 = "";
    public static String imgUrl_tab2_2 = "";
    public static String imgUrl_tab3 = "";
    public static String imgUrl_tab4 = "";
    public static String imgUrl_tab5_1 = "";
    public static String imgUrl_tab5_2 = "";

    public static String forumButton1_imgURL = "";
    public static String forumButton1_source = "";
    public static String forumButton2_imgURL = "";
    public static String forumButton2_source = "";
    public static String forumButton3_imgURL = "";
    public static String forumButton3_source = "";
    public static String forumButton4_imgURL = "";

    /**
     * Reset to 0 at the start of onCreate and set by onResume to the tab index picked from a
     * notification.
     */
    public static int openTabWithNumber = 0;
    /**
     * One-shot flag: while true, the next privMsgs selection in onTabChanged is skipped and the
     * flag is cleared. Re-tap handling sets it just before passing through tab 1 to rebuild
     * another tab.
     */
    Boolean openTabBecauseBug = false;

    public static Intent gcmServiceIntent;
    public static TormezoGcmListenerService gcmListenerService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Assigned before the listeners, the callback cast and the requests below use it.
        app_context = this;
        // Installs a handler for uncaught exceptions on every thread, built with this activity.
        Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler(this));
        openTabWithNumber = 0;
        // Initializes the Mobile Ads SDK with the app ID.
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");

        // New globals and help_funcs objects replace whatever these static fields held from an
        // earlier activity instance.
        globals_ = new globals();
        helpFuncs = new help_funcs();

        // Assigned before any helper call below runs.
        globals_.sPref = PreferenceManager.getDefaultSharedPreferences(app_context);

        fragmentManager = getSupportFragmentManager();
        // getSupportActionBar can return null when the theme has no action bar; the catch keeps
        // that from stopping onCreate.
        try {
            getSupportActionBar().hide();
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        helpFuncs.getToken(app_context);

        globals_.device_id = help_funcs.getDeviceID(app_context);

        tabBar = (TabHost)findViewById(R.id.tabHost_main);
        // setup() must run before any tab is added when TabHost is found through findViewById.
        tabBar.setup();
        // The order of these calls fixes each tab's index, main 0 through basket 4.
        setupTab("main_tab");
        setupTab("privMsgs_tab");
        setupTab("catalog_tab");
        setupTab("calendar_tab");
        setupTab("basket_tab");
        tabBar.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                // Each branch fills its tab's container with a fresh fragment. For messages,
                // calendar and basket an empty globals_.user_id puts fragment_auth, init(0), in
                // that container instead.
                if (canUpdateTabs) {
                    if (tabId.equals("main_tab")) {
                        // Moving to main, catalog or calendar resets the messages and basket tabs
                        // to their 0 state, labels and first icons.
                        setTabsImgToDefault();
                        // popBackStack is asynchronous, so getBackStackEntryCount stays the same
                        // during the loop and one pop is queued per entry; for example, 3 entries
                        // give 3 pops.
                        for (int i = 0; i < fragmentManager.getBackStackEntryCount(); i++) {
                            fragmentManager.popBackStack();
                        }
                        fragmentMain = new fragment_main();
                        // Lets fragmentMain call back into callbackCall on this activity.
                        fragmentMain.callback = (mainCallback) app_context;
                        fragmentManager.beginTransaction().replace(R.id.fragContainer_main, fragmentMain).commit();
                    } else if (tabId.equals("privMsgs_tab")) {
                        // Skips the rebuild once when re-tap handling passes through this tab.
                        // Example: re-tapping catalog sets the flag and selects tab 1, which is
                        // skipped here with the flag cleared, then tab 2, which rebuilds the
                        // catalog.
                        if (!openTabBecauseBug) {
                            if (!globals_.user_id.equals("")) {
                                for (int i = 0; i < fragmentManager.getBackStackEntryCount(); i++) {
                                    fragmentManager.popBackStack();
                                }
                                fragmentPrivateMsgs = new fragment_private_msgs();
                                fragmentPrivateMsgs.initInputType();
                                fragmentManager.beginTransaction().replace(R.id.fragContainer_privMsgs, fragmentPrivateMsgs).commit();
                                // Selecting the tab opens messages with the input type list and
                                // currentMsgFolder 0.
                                setPrivMsgsTabImgToOutbox();
                            } else {
                                fragmentAuth = new fragment_auth();
                                fragmentAuth.init(0);
                                fragmentManager.beginTransaction().replace(R.id.fragContainer_privMsgs, fragmentAuth).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
                            }
                            // Clears the pressed look of the messages indicator layout after the
                            // switch.
                            tabBar.findViewById(R.id.tabsLayout_privMsgs).setPressed(false);
                        } else {
                            openTabBecauseBug = false;
                        }
                    } else if (tabId.equals("catalog_tab")) {
                        setTabsImgToDefault();
                        for (int i = 0; i < fragmentManager.getBackStackEntryCount(); i++) {
                            fragmentManager.popBackStack();
                        }
                        fragmentCatalog = new fragment_catalog();
                        fragmentCatalog.initSections();
                        fragmentManager.beginTransaction().replace(R.id.fragContainer_catalog, fragmentCatalog).commit();
                    } else if (tabId.equals("calendar_tab")) {
                        // The reset runs even when the user is not logged in and the login
                        // fragment is shown.
                        setTabsImgToDefault();
                        if (!globals_.user_id.equals("")) {
                            for (int i = 0; i < fragmentManager.getBackStackEntryCount(); i++) {
                                fragmentManager.popBackStack();
                            }
                            fragmentCalMsgs = new fragment_cal_msgs();
                            fragmentManager.beginTransaction().replace(R.id.fragContainer_calendar, fragmentCalMsgs).commit();
                        } else {
                            fragmentAuth = new fragment_auth();
                            fragmentAuth.init(0);
                            fragmentManager.beginTransaction().replace(R.id.fragContainer_calendar, fragmentAuth).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
                        }
                    } else if (tabId.equals("basket_tab")) {
                        // The basket does not pop the back stack; the new fragment opens in the
                        // archive state, init(0), with currentBasketFolder 0.
                        if (!globals_.user_id.equals("")) {
                            setBasketTabImgToArchive();
                            fragmentBasketPurchases = new fragment_basket_purchases();
                            fragmentBasketPurchases.init(0);
                            fragmentManager.beginTransaction().replace(R.id.fragContainer_basket, fragmentBasketPurchases).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
                        } else {
                            fragmentAuth = new fragment_auth();
                            fragmentAuth.init(0);
                            fragmentManager.beginTransaction().replace(R.id.fragContainer_basket, fragmentAuth).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
                        }
                        tabBar.findViewById(R.id.tabsLayout_basket).setPressed(false);
                    }
                }
            }
        });

        // Adds a touch listener to each tab indicator, because TabHost reports no change when the
        // tab already selected is tapped, and such a tap must still rebuild or toggle that tab.
        int tabCount = tabBar.getTabWidget().getChildCount();
        for (int i = 0; i < tabCount; i++) {
            tabBar.getTabWidget().getChildAt(i).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Only the finger-up event is handled; a tap on a different tab falls through
                    // to the false return, so TabHost switches tabs as usual.
                    if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        String currentTabTag = tabBar.getCurrentTabTag();
                        // The tag was set by createTabView and equals the tab's spec tag, so it
                        // can be compared with getCurrentTabTag.
                        String touchedTabTag = (String) view.getTag();
                        if (currentTabTag.equalsIgnoreCase(touchedTabTag)) {
                            tabBar.setCurrentTabByTag(touchedTabTag);
                            currentTabTag = tabBar.getCurrentTabTag();
                            // Tags are lowercased before matching, so privMsgs_tab is matched as
                            // privmsgs_tab.
                            if (currentTabTag.toLowerCase().contains("main_tab")) {
                                // Main is rebuilt by selecting tab 1 and then 0: the flag makes
                                // the messages branch skip, then the main branch runs again.
                                openTabBecauseBug = true;
                                tabBar.setCurrentTab(1);
                                tabBar.setCurrentTab(0);
                            } else if (currentTabTag.toLowerCase().contains("privmsgs_tab")) {
                                if (!globals_.user_id.equals("")) {
                                    // Toggles the folder: from 0 the tab switches to the output
                                    // type list and currentMsgFolder becomes 1; from 1 it goes
                                    // back to the input type and 0.
                                    if (currentMsgFolder == 0) {
                                        setPrivMsgsTabImgToInbox();
                                        for (int i = 0; i < fragmentManager.getBackStackEntryCount(); i++) {
                                            fragmentManager.popBackStack();
                                        }
                                        fragmentPrivateMsgs = new fragment_private_msgs();
                                        fragmentPrivateMsgs.initOutputType();
                                        fragmentManager.beginTransaction().replace(R.id.fragContainer_privMsgs, fragmentPrivateMsgs).commit();
                                    } else {
                                        setPrivMsgsTabImgToOutbox();
                                        for (int i = 0; i < fragmentManager.getBackStackEntryCount(); i++) {
                                            fragmentManager.popBackStack();
                                        }
                                        fragmentPrivateMsgs = new fragment_private_msgs();
                                        fragmentPrivateMsgs.initInputType();
                                        fragmentManager.beginTransaction().replace(R.id.fragContainer_privMsgs, fragmentPrivateMsgs).commit();
                                    }
                                } else {
                                    fragmentAuth = new fragment_auth();
                                    fragmentAuth.init(0);
                                    fragmentManager.beginTransaction().replace(R.id.fragContainer_privMsgs, fragmentAuth).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
                                }
                                tabBar.findViewById(R.id.tabsLayout_privMsgs).setPressed(false);
                            } else if (currentTabTag.toLowerCase().contains("catalog_tab")) {
                                openTabBecauseBug = true;
                                tabBar.setCurrentTab(1);
                                tabBar.setCurrentTab(2);
                            } else if (currentTabTag.toLowerCase().contains("calendar_tab")) {
                                // A logged-in user gets the calendar rebuilt through tab 1;
                                // otherwise the login fragment goes straight into its container
                                // with no tab change.
                                if (!globals_.user_id.equals("")) {
                                    openTabBecauseBug = true;
                                    tabBar.setCurrentTab(1);
                                    tabBar.setCurrentTab(3);
                                } else {
                                    fragmentAuth = new fragment_auth();
                                    fragmentAuth.init(0);
                                    fragmentManager.beginTransaction().replace(R.id.fragContainer_calendar, fragmentAuth).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
                                }
                            } else if (currentTabTag.toLowerCase().contains("basket_tab")) {
                                if (!globals_.user_id.equals("")) {
                                    // Toggles the basket: from 0 to the active state with init(1)
                                    // and currentBasketFolder 1, from 1 back to the archive state
                                    // with init(0) and 0.
                                    if (currentBasketFolder == 0) {
                                        setBasketTabImgToActive();
                                        fragmentBasketPurchases = new fragment_basket_purchases();
                                        fragmentBasketPurchases.init(1);
                                        fragmentManager.beginTransaction().replace(R.id.fragContainer_basket, fragmentBasketPurchases).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
                                    } else {
                                        setBasketTabImgToArchive();
                                        fragmentBasketPurchases = new fragment_basket_purchases();
                                        fragmentBasketPurchases.init(0);
                                        fragmentManager.beginTransaction().replace(R.id.fragContainer_basket, fragmentBasketPurchases).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
                                    }
                                } else {
                                    fragmentAuth = new fragment_auth();
                                    fragmentAuth.init(0);
                                    fragmentManager.beginTransaction().replace(R.id.fragContainer_basket, fragmentAuth).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
                                }
                            }
                            // Returning true consumes the re-tap so the TabWidget does not handle
                            // it further.
                            return true;
                        }
                    }
                    return false;
                }
            });
        }

        //Restore local user data if logged, otherwise authorize by device ID
        if (helpFuncs.isUserLogged()) {
            helpFuncs.getLocalUserData();
        } else {
            // Asks the service to log in by device ID; Ion runs the request asynchronously, so its
            // callback may arrive after the tab setup and after the one-second refresh below.
            JsonObject JObject = new JsonObject();
            JObject.addProperty("command", "authByID_android");
            JObject.addProperty("device_id", globals_.device_id);
            Ion.getDefault(app_context);
            Ion.with(app_context).load(globals_.serviceURL).setJsonObjectBody(JObject).asJsonObject().setCallback(new FutureCallback<JsonObject>() {
                @Override
                public void onCompleted(Exception e, JsonObject result) {
                    if (e == null) {
                        String resultStr = "";
                        try {
                            // A response without a string "result" field throws here and is
                            // caught, which also skips saveLocalUserData.
                            resultStr = result.getAsJsonPrimitive("result").getAsString();
                            // Only "logged" fills the login fields and updates the main fragment;
                            // "not_logged" and any other value leave them unchanged but still
                            // reach saveLocalUserData.
                            if (resultStr.equals("logged")) {
                                globals_.user_id = result.getAsJsonPrimitive("user_id").getAsString();
                                globals_.username = result.getAsJsonPrimitive("username").getAsString();
                                globals_.userIsLogged = true;

                                // fragmentMain is the instance built when the main tab was last
                                // selected, starting with the initial pass further down.
                                fragmentMain.userInfo_label.setText(globals_.username + " ID: " + globals_.user_id);
                                Toast.makeText(app_context, "Здравствуйте, " + globals_.username + "!", Toast.LENGTH_LONG).show();
                                fragmentMain.auth_btn_.setText("Выход");
                                helpFuncs.setBadgesOnTabs(app_context);
                            } else if (resultStr.equals("not_logged")) {

                            }

                            helpFuncs.saveLocalUserData();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else {
                        // Any error Ion reports, from the connection or the response, ends in a
                        // connection error toast.
                        Toast.makeText(app_context, "Произошла непредвиденная ошибка. Проверьте соединение с интернетом.", Toast.LENGTH_LONG).show();
                    }
                }
            });
        }

        // These views must be found before the first setCurrentTab below, because onTabChanged
        // calls setTabsImgToDefault and the icon setters, which use them.
        img_tab_main = (ImageView) tabBar.findViewById(R.id.img_tab_main);
        img_tab_privMsgs = (ImageView) tabBar.findViewById(R.id.img_tab_privMsgs);
        img_tab_catalog = (ImageView) tabBar.findViewById(R.id.img_tab_catalog);
        img_tab_calendar = (ImageView) tabBar.findViewById(R.id.img_tab_calendar);
        img_tab_basket = (ImageView) tabBar.findViewById(R.id.img_tab_basket);

        tabText_privMsgs = (TextView) tabBar.findViewById(R.id.tabText_privMsgs);
        tabText_basket = (TextView) tabBar.findViewById(R.id.tabText_basket);

        // Every tab is selected once while canUpdateTabs is true, so each container gets its first
        // fragment. The tab host starts on tab 0, so selecting 1 first is a real change, and
        // ending on 0 leaves main selected.
        if (openTabWithNumber == 0) {
            canUpdateTabs = true;
            tabBar.setCurrentTab(1);
            tabBar.setCurrentTab(2);
            tabBar.setCurrentTab(3);
            tabBar.setCurrentTab(4);
            tabBar.setCurrentTab(0);
            canUpdateTabs = false;
        } else {
            tabBar.setCurrentTab (openTabWithNumber);
        }

        // One second later, if a login is known, the main fragment's label and button are
        // refreshed and the badges are set; any exception is printed and ignored.
        new Handler().postDelayed(
                new Runnable() {
                    public void run() {
                        try {
                            if (globals_.userIsLogged) {
                                fragmentMain.userInfo_label.setText(globals_.username + " ID: " + globals_.user_id);
                                fragmentMain.auth_btn_.setText("Выход");
                                helpFuncs.setBadgesOnTabs(app_context);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                },
                1000);
        // Re-enables tab handling for later user taps and for onResume.
        canUpdateTabs = true;
        // Runs on every onCreate, whatever the login path taken above.
        getUserData();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void openOptionsMenu() {

    }

    public void showMenu() {
        openOptionsMenu();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Replacing the stored intent lets onResume read the notifi_id of the newest intent
        // instead of the one that started the activity.
        setIntent(intent);
        super.onNewIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id picks the tab: 1 opens messages (index 1), 2 opens the calendar
        // (index 3), and 3 and 4 open the basket (index 4). Each cancels its own notification. A
        // missing extra gives 0 and leaves the tab unchanged; the extra is taken off once read.
        int notifi_id = getIntent().getIntExtra("notifi_id", 0);
        getIntent().removeExtra("notifi_id");
        switch (notifi_id) {
            case 1:
                notificationManager.cancel(1);
                openTabWithNumber = 1;
                tabBar.setCurrentTab (1);
                break;
            case 2:
                notificationManager.cancel(2);
                openTabWithNumber = 3;
                tabBar.setCurrentTab (3);
                break;
            case 3:
                notificationManager.cancel(3);
                openTabWithNumber = 4;
                tabBar.setCurrentTab (4);
                break;
            case 4:
                notificationManager.cancel(4);
                openTabWithNumber = 4;
                tabBar.setCurrentTab (4);
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Each tag gets its own indicator view and content id; an unknown tag keeps the main_tab
     * content set on the first line.
     */
    private void setupTab(final String tag) {
        View tabView = createTabView(tabBar.getContext(), tag);
        TabHost.TabSpec tabSpec = tabBar.newTabSpec(tag).setIndicator(tabView).setContent(R.id.main_tab);
        if (tag.equals("main_tab")) {
            tabSpec = tabBar.newTabSpec(tag).setIndicator(tabView).setContent(R.id.main_tab);
        } else if (tag.equals("privMsgs_tab")) {
            tabSpec = tabBar.newTabSpec(tag).setIndicator(tabView).setContent(R.id.privMsgs_tab);
        } else if (tag.equals("catalog_tab")) {
            tabSpec = tabBar.newTabSpec(tag).setIndicator(tabView).setContent(R.id.catalog_tab);
        } else if (tag.equals("calendar_tab")) {
            tabSpec = tabBar.newTabSpec(tag).setIndicator(tabView).setContent(R.id.calendar_tab);
        } else if (tag.equals("basket_tab")) {
            tabSpec = tabBar.newTabSpec(tag).setIndicator(tabView).setContent(R.id.basket_tab);
        }
        tabBar.addTab(tabSpec);
    }

    /**
     * Inflates the indicator layout for the tag and sets the view's tag, which the touch listener
     * compares with the current tab tag; an unknown tag returns null.
     */
    private static View createTabView(final Context context, String tag) {
        View view = null;
        if (tag.equals("main_tab")) {
            view = LayoutInflater.from(context).inflate(R.layout.tabbar_main_tab, null);
            view.setTag("main_tab");
            ((TextView) view.findViewById(R.id.tabsText)).setText("Главная");
        } else if (tag.equals("privMsgs_tab")) {
            view = LayoutInflater.from(context).inflate(R.layout.tabbar_privmsgs_tab, null);
            view.setTag("privMsgs_tab");
            ((TextView) view.findViewById(R.id.tabText_privMsgs)).setText("Сообщения");
        } else if (tag.equals("catalog_tab")) {
            view = LayoutInflater.from(context).inflate(R.layout.tabbar_catalog_tab, null);
            view.setTag("catalog_tab");
            ((TextView) view.findViewById(R.id.tabsText)).setText("Каталог");
        } else if (tag.equals("calendar_tab")) {
            view = LayoutInflater.from(context).inflate(R.layout.tabbar_calendar_tab, null);
            view.setTag("calendar_tab");
            ((TextView) view.findViewById(R.id.tabsText)).setText("Календарь");
        } else if (tag.equals("basket_tab")) {
            view = LayoutInflater.from(context).inflate(R.layout.tabbar_basket_tab, null);
            view.setTag("basket_tab");
            ((TextView) view.findViewById(R.id.tabText_basket)).setText("Корзина");
        }
        return view;
    }

    /**
     * Puts the messages and basket tabs back in their 0 state with default labels and the first
     * icon of each pair.
     */
    public void setTabsImgToDefault() {
        currentMsgFolder = 0;
        currentBasketFolder = 0;
        tabText_privMsgs.setText("Сообщения");
        tabText_basket.setText("Корзина");
        try {
            Picasso.with(app_context).load(imgUrl_tab2_1).into(img_tab_privMsgs);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Each load has its own try, so a failure loading the messages icon does not skip the
        // basket icon.
        try {
            Picasso.with(app_context).load(imgUrl_tab5_1).into(img_tab_basket);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Archive state of the basket tab, folder 0, with the second basket icon.
     */
    public void setBasketTabImgToArchive() {
        currentBasketFolder = 0;
        tabText_basket.setText("Архив");
        try {
            Picasso.with(app_context).load(imgUrl_tab5_2).into(img_tab_basket);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Outbox state of the messages tab, folder 0, with the second messages icon.
     */
    public void setPrivMsgsTabImgToOutbox() {
        currentMsgFolder = 0;
        tabText_privMsgs.setText("Исходящие");
        try {
            Picasso.with(app_context).load(imgUrl_tab2_2).into(img_tab_privMsgs);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Active state of the basket tab, folder 1, with the first basket icon.
     */
    public void setBasketTabImgToActive() {
        currentBasketFolder = 1;
        tabText_basket.setText("Активные закупки");
        try {
            Picasso.with(app_context).load(imgUrl_tab5_1).into(img_tab_basket);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Inbox state of the messages tab, folder 1, with the first messages icon.
     */
    public void setPrivMsgsTabImgToInbox() {
        currentMsgFolder = 1;
        tabText_privMsgs.setText("Входящие");
        try {
            Picasso.with(app_context).load(imgUrl_tab2_1).into(img_tab_privMsgs, new com.squareup.picasso.Callback() {
                @Override
                public void onSuccess() {
                    String tmp = "";
                    tmp += "d";
                }

                @Override
                public void onError() {
                    String tmp = "";
                    tmp += "d";
                }
            });

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void callbackCall(int what) {
        // 1 is the only value handled; it leads to showMenu and the overridden openOptionsMenu.
        if (what == 1) {
            showMenu();
        }
    }

    /**
     * Posts a fixed autocomplete search to a fixed URL; only the "result" string is read and no
     * state changes.
     */
    void test_() {
        JsonObject JObject = new JsonObject();
        JObject.addProperty("command", "lotsSearchRequest_autocomplete");
        JObject.addProperty("searchString", "штаны мужские");
        Ion.getDefault(app_context);
        Ion.with(app_context).load("http://search.example/search-service")
                .progress(new ProgressCallback() {
                    @Override
                    public void onProgress(long downloaded, long total) {

                    }
                }).setJsonObjectBody(JObject).asJsonObject().setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        if (e == null) {
                            String resultStr = "";
                            try {
                                resultStr = result.getAsJsonPrimitive("result").getAsString();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        } else {
                            Toast.makeText(app_context, "Произошла непредвиденная ошибка. Проверьте соединение с интернетом.", Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }

    /**
     * Requests the user's data through IonHelper and stores surname, name and patronymic in
     * Preferences under the pay_ keys.
     */
    private void getUserData() {
        SimpleCommand command = new SimpleCommand(app_context, "getUserData");
        IonHelper ionHelper = new IonHelper(app_context);
        ionHelper.sendRequest(command, new IonHelper.OnRequestListener() {
            @Override
            public void onSuccess(SimpleAnswer answer) {
                UserDataModel userDataModel = new Gson().fromJson(answer.getData(), UserDataModel.class);
                // A null model leaves the stored values unchanged.
                if (userDataModel != null) {
                    Preferences.setValue(app_context,"pay_surname", userDataModel.getUser_surname());
                    Preferences.setValue(app_context,"pay_name", userDataModel.getUser_name());
                    Preferences.setValue(app_context,"pay_patronymic", userDataModel.getUser_patronymic());
                }
            }

            @Override
            public void onError(@Nullable Exception error, String answer) {

            }
        });
    }
}

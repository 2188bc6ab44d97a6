package com.tormezo.app;

import android.content.SharedPreferences;

import java.util.ArrayList;

/**
 * State shared by the whole app. main.onCreate creates the one instance, main.globals_, and fills
 * sPref and device_id right after.
 */
public class globals {

    /**
     * The command endpoint. It is taken from serverBase when the instance is created.
     */
    public String serviceURL = serverBase() + "/mobile/service";

    /**
     * Both stay "" while nobody is logged in. Many screens test user_id against "" instead of
     * reading userIsLogged.
     */
    public String user_id = "";
    public String username = "";
    public boolean userIsLogged;

    public SharedPreferences sPref;
    /**
     * ANDROID_ID and the telephony id joined by a comma, as help_funcs.getDeviceID builds it.
     */
    public String device_id;

    public String GcmSenderID = "000000000000";
    /**
     * Stays "" until getToken gets a token, and becomes "" again when that fails.
     */
    public String GcmToken = "";

    /**
     * Compared as an exact string with the server's "ver." value, so it must be written the same
     * way as the versionName of the manifest.
     */
    public String currentAppVersion = "1.0";

    /**
     * One list of strings per slider banner. fragment_main replaces it on every load.
     */
    public ArrayList<ArrayList<String>> sliderUrls;
    public int adsDelayCounter = 0;

    /**
     * The shop server's base address, from the system property tormezo.server. It is read on
     * every call, so a change of the property reaches the next instance and the next request.
     */
    public static String serverBase() {
        return System.getProperty("tormezo.server", "https://shop.example");
    }
}

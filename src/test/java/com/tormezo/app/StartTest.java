/*
 * Drives the app's start-up against the test server and checks the three session outcomes: a
 * device the server knows is logged in, a device it does not know stays logged out, and an
 * unreachable server gives a connection-error toast. The server, the main activity and helpers
 * such as start(), waitFor(), toast() and screenText() are inherited from ShopTest. The second
 * start in the first test runs after the server's device records are removed, so the login shown
 * there has to come from what the first start saved.
 */
package com.tormezo.app;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 1: start and session. */
public class StartTest extends ShopTest {

    @Test
    public void knownDeviceIsLoggedInWithFiveTabs() {
        start();
        waitForText("marina ID: 1");
        // The tab count is read straight from the main activity's tab widget; five is the number
        // expected for a logged-in user.
        assertEquals(5, main.tabBar.getTabWidget().getTabCount());
        assertTrue(screenText().contains("Выход"));
        assertEquals("Здравствуйте, marina!", toast());
        // The branding of getLogoURL is applied, and the push token has reached the server.
        waitFor("the branding", () -> main.forumButton1_source.equals("19"));
        assertEquals(server.base() + "/img/blue_thumb.png", main.imgUrl_tab1);
        // The token is checked for emptiness first, as it may not be set yet; JsonArray.contains
        // compares by value, so the token must be stored as exactly this JSON string.
        waitFor("the push token", () -> !main.globals_.GcmToken.isEmpty() && server.data().has("gcmTokens")
                && server.data().getAsJsonArray("gcmTokens").contains(new JsonPrimitive(main.globals_.GcmToken)));

        // Started again, the saved login is restored without asking the server (which knows the device no more),
        // and the user's name parts from getUserData are stored for payments.
        for (JsonElement user : server.data().getAsJsonArray("users")) user.getAsJsonObject().remove("devices");
        // The activity is finished so that the next start() builds a new one that goes through
        // start-up again.
        activity.finish();
        start();
        waitForText("marina ID: 1");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Only pay_patronymic is waited on before all three keys are read, so the three are
        // expected to be saved together.
        waitFor("the name parts", () -> prefs.contains("pay_patronymic"));
        assertEquals("Петрова", prefs.getString("pay_surname", ""));
        assertEquals("Марина", prefs.getString("pay_name", ""));
        assertEquals("Ивановна", prefs.getString("pay_patronymic", ""));
        assertTrue(screenText().contains("Выход"));
    }

    @Test
    public void unknownDeviceStaysLoggedOut() {
        // With no user holding a devices entry, the server cannot match this device from the very
        // first start.
        for (JsonElement user : server.data().getAsJsonArray("users")) user.getAsJsonObject().remove("devices");
        start();
        // Waiting on the saved "0" flag rather than on the screen makes the assertions below run
        // only after start-up has decided the session.
        waitFor("the saved state", () -> PreferenceManager.getDefaultSharedPreferences(activity).getString("user_is_logged", "").equals("0"));
        assertTrue(screenText().contains("Вы не авторизованы для совершения покупок."));
        assertTrue(screenText().contains("Вход/Регистрация"));
        assertNull(toast());
    }

    @Test
    public void noConnectionGivesItsToast() {
        // Port 1 on the loopback address refuses connections, so every request at start-up fails.
        System.setProperty("tormezo.server", "http://127.0.0.1:1");
        start();
        waitFor("the toast", () -> "Произошла непредвиденная ошибка. Проверьте соединение с интернетом.".equals(toast()));
        assertTrue(screenText().contains("Вход/Регистрация"));
    }
}

/*
 * Exercises logging in, password reset and logging out through taps on visible text, then checks
 * the results on screen, in main.globals_ and in the fake server's JSON data. Each test starts the
 * app through ShopTest and waits for a text, toast or badge before it asserts anything. The
 * server's data is shared and can be changed, so a test can edit it during a run to see whether
 * the app fetches it again. logIn waits for the login form before filling it, and user turns a
 * 1-based user id into an index in the server's users array.
 */
package com.tormezo.app;

import android.content.Intent;
import android.widget.EditText;

import com.google.gson.JsonObject;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 5 and 7: log in, password reset and log out. */
public class LoginTest extends ShopTest {

    /** Job 5: log in / password reset. */
    @Test
    public void rightPasswordLogsInAndRefreshesTheTabs() {
        // Starts with no user, so the login entry and the gated tabs are on screen.
        startLoggedOut();
        tap("Вход/Регистрация");
        logIn("marina", "marina2024");
        waitForText("marina ID: 1");
        assertEquals("Здравствуйте, marina!", toast());
        assertNotNull(viewWithText("Выход"));
        // Logging in registers this device's id with user 1 on the server;
        // logOutForgetsTheUserEverywhere checks that it is removed again.
        assertTrue(user(1).getAsJsonArray("devices").toString().contains(main.globals_.device_id));
        // later tab changes still refresh: an organiser's comment read elsewhere drops the basket badge
        waitFor("the badges", () -> "2".equals(badge(R.id.basket_badge_ll)));
        // Waiting lets the first badge requests finish, so the later drop from 2 to 1 can only
        // come from the tab switch.
        idle(1000);
        // Marks the third order (index 2) as read by the organiser directly in the server data,
        // which the app sees only when it asks again.
        server.data().getAsJsonArray("orders").get(2).getAsJsonObject().addProperty("orgCommentRead", "1");
        tapTab(3);
        // The badge falls from 2 to 1 only if switching to tab 3 fetched the orders again.
        waitFor("the basket badge", () -> "1".equals(badge(R.id.basket_badge_ll)));
        // the gated tabs were rebuilt for the user: the messages tab lists messages instead of asking to log in
        tapTab(1);
        assertNull(viewWithText("Войти"));
        assertNotNull(viewWithId(R.id.msgsList));
    }

    @Test
    public void wrongPasswordAndUnknownUserGiveTheirToasts() {
        startLoggedOut();
        tapTab(4);
        // Same login with another password, so the server answers with its wrong-password message,
        // not the unknown-user one.
        logIn("marina", "marina");
        waitFor("the wrong-password toast", () -> "Ошибка: Неправильно введён пароль.".equals(toast()));
        logIn("nobody", "marina2024");
        waitFor("the unknown-user toast", () -> "Ошибка: Пользователь с таким логином не найден.".equals(toast()));
        // Neither failed attempt leaves a user logged in, and the form stays up.
        assertFalse(main.globals_.userIsLogged);
        assertNotNull(viewWithText("Войти"));
    }

    @Test
    public void resetOpensTheForumPage() {
        startLoggedOut();
        tap("Вход/Регистрация");
        tap("Забыли пароль?");
        // The next started activity is an external VIEW intent for the forum's password page, not
        // a screen inside the app.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertTrue(started.getDataString().contains("/forum/ucp.php?mode=sendpassword"));
    }

    /** Job 7: log out. */
    @Test
    public void logOutForgetsTheUserEverywhere() {
        start();
        // Waits until the private-messages badge is set, which shows the session is live before
        // logging out.
        waitFor("the badges", () -> badge(R.id.priv_badge_ll) != null);
        tap("Выход");
        waitForText("Вы не авторизованы для совершения покупок.");
        assertNotNull(viewWithText("Вход/Регистрация"));
        assertEquals("", main.globals_.user_id);
        assertNull(badge(R.id.priv_badge_ll));
        assertNull(badge(R.id.cal_badge_ll));
        assertNull(badge(R.id.basket_badge_ll));
        // The server dropped this device from user 1's devices.
        assertEquals(0, user(1).getAsJsonArray("devices").size());
        tapTab(3);
        assertNotNull(viewWithText("Войти"));
        tapTab(4);
        assertNotNull(viewWithText("Войти"));
        // the next start asks the server by the device, which it no longer knows
        start();
        // This second start finds no user, because the server no longer links the device id to
        // anyone.
        assertFalse(main.globals_.userIsLogged);
        assertNotNull(viewWithText("Вход/Регистрация"));
    }

    private void logIn(String login, String password) {
        // The form may not be built yet right after the tap that opens it.
        waitFor("the login screen", () -> viewWithId(R.id.auth_inputLogin) != null);
        ((EditText) viewWithId(R.id.auth_inputLogin)).setText(login);
        ((EditText) viewWithId(R.id.auth_inputPass)).setText(password);
        press("Войти");
    }

    private JsonObject user(int id) {
        // Ids are 1-based and the array is 0-based, so user(1) is element 0.
        return server.data().getAsJsonArray("users").get(id - 1).getAsJsonObject();
    }
}

/*
 * Tests for registration in `main` against the per-test shop server, started with nobody logged
 * in. openRegistration opens the form, fill types every field but the login, and confirmPhone asks
 * for an SMS code, reads the issued code from the server and confirms it. Each test then presses
 * the register button and checks the toast, the login state, and the server's users array, where a
 * size of 4 means that no user was added. Every type call runs the looper for 200 ms so that
 * replies to the typed text, such as the login check, can arrive.
 */
package com.tormezo.app;

import android.widget.EditText;

import com.google.gson.JsonObject;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Job 6: register, with the login check and the SMS code. */
public class RegistrationTest extends ShopTest {

    /** Job 6: register. */
    @Test
    public void confirmedPhoneRegistersAndLogsIn() {
        openRegistration();
        type(R.id.reg_login, "nina");
        waitForText("Этот логин свободен");
        // The phone is typed as ten digits, and confirmPhone looks up its code under 79123456789,
        // so the test expects a leading 7 before the typed number.
        fill("nina@example.com", "9123456789");
        confirmPhone("79123456789");
        press("Зарегистрироваться");
        // Four users exist before the test, so the new account is expected to be shown with ID 5.
        waitForText("nina ID: 5");
        assertEquals("nina, Вы успешно зарегистрированы в системе! Приятных покупок!", toast());
        assertNotNull(viewWithText("Выход"));
        // Index 4 is the fifth entry, the user just registered.
        JsonObject nina = server.data().getAsJsonArray("users").get(4).getAsJsonObject();
        assertEquals("nina", nina.get("username").getAsString());
        assertEquals("nina@example.com", nina.get("email").getAsString());
        assertEquals("79123456789", nina.get("phone").getAsString());
        assertEquals("1", nina.get("sms").getAsString());
        // Registration is expected to tie this device to the new account, so its id appears in the
        // device list.
        assertTrue(nina.getAsJsonArray("devices").toString().contains(main.globals_.device_id));
    }

    @Test
    public void takenLoginEmptyFieldsAndUnconfirmedPhoneAreRefused() {
        openRegistration();
        type(R.id.reg_login, "olga");
        waitForText("Этот логин занят, придумайте другой");
        // The form is still empty apart from the login, so the refusal toast is read at once,
        // without waiting for a reply.
        press("Зарегистрироваться");
        assertEquals("Ошибка: имеются незаполненные поля!", toast());
        type(R.id.reg_login, "nina");
        fill("nina@example.com", "9123456789");
        press("Зарегистрироваться");
        // All fields are filled but no code was confirmed, so registration is refused before the
        // server is asked.
        assertEquals("Подтвердите свою личность через СМС!", toast());
        assertEquals(4, server.data().getAsJsonArray("users").size());
    }

    /** A number changed after its code was confirmed is not registered without its own code. */
    @Test
    public void changedPhoneNeedsItsOwnCode() {
        openRegistration();
        type(R.id.reg_login, "nina");
        fill("nina@example.com", "9123456789");
        confirmPhone("79123456789");
        // The number is changed after the first number's code was accepted, and the new number's
        // code is requested but never typed.
        type(R.id.reg_phone, "9001112233");
        press("Получить код по СМС");
        waitFor("the SMS", () -> "СМС с кодом авторизации отправлено Вам на указанный номер.".equals(toast()));
        press("Зарегистрироваться");
        assertEquals("Подтвердите свою личность через СМС!", toast());
        assertEquals(4, server.data().getAsJsonArray("users").size());
    }

    @Test
    public void badCodeSpoilsTheCode() {
        openRegistration();
        // No login is typed, because this test only runs the SMS code exchange.
        fill("nina@example.com", "9123456789");
        press("Получить код по СМС");
        waitFor("the SMS", () -> viewWithId(R.id.smsCode_input) != null);
        String code = server.smsCode("79123456789");
        // Picks a code that cannot match: "1111" if the issued code is "0000", otherwise "0000".
        type(R.id.smsCode_input, code.equals("0000") ? "1111" : "0000");
        press("Подтвердить код");
        waitFor("the bad-code toast", () -> "Ошибка. Неверный код.\nПоследний код теперь недействителен.".equals(toast()));
        // The right code sent after a wrong one is expected to be reported as outdated, because
        // the wrong try spoils it.
        type(R.id.smsCode_input, code);
        press("Подтвердить код");
        waitFor("the old-code toast", () -> "Ошибка. Код устарел.\nЗапросите код повторно.".equals(toast()));
    }

    @Test
    public void takenEmailAndLoginAreRefusedByTheServer() {
        openRegistration();
        type(R.id.reg_login, "nina");
        // The email belongs to an existing user, so the server refuses even though the phone is
        // confirmed.
        fill("marina@example.com", "9123456789");
        confirmPhone("79123456789");
        press("Зарегистрироваться");
        waitFor("the taken-email toast", () -> "Ошибка: Пользователь с таким E-mail уже зарегистрирован в системе.".equals(toast()));
        // With both the login and the email changed, the next refusal must come from the login
        // check alone.
        type(R.id.reg_login, "ivan");
        type(R.id.reg_email, "nina@example.com");
        press("Зарегистрироваться");
        waitFor("the taken-login toast", () -> "Ошибка: Пользователь с таким логином уже зарегистрирован в системе.".equals(toast()));
        assertFalse(main.globals_.userIsLogged);
        assertEquals(4, server.data().getAsJsonArray("users").size());
    }

    private void openRegistration() {
        // Clears every user's devices first, so the app does not log in by itself and the login
        // entry stays on screen.
        startLoggedOut();
        tap("Вход/Регистрация");
        press("Регистрация");
        waitFor("the registration screen", () -> viewWithId(R.id.reg_login) != null);
    }

    private void type(int id, String text) {
        ((EditText) viewWithId(id)).setText(text);
        idle(200);
    }

    private void fill(String email, String phone) {
        type(R.id.reg_email, email);
        // The same password goes into both password fields so that they match.
        type(R.id.reg_pass, "nina2024");
        type(R.id.reg_pass2, "nina2024");
        type(R.id.reg_user_realname, "Нина Котова");
        type(R.id.reg_phone, phone);
    }

    /**
     * Waits for each toast before the next step, because the code exists on the server only after
     * the send reply, and registration needs the confirm reply.
     */
    private void confirmPhone(String digits) {
        press("Получить код по СМС");
        waitFor("the SMS", () -> "СМС с кодом авторизации отправлено Вам на указанный номер.".equals(toast()));
        type(R.id.smsCode_input, server.smsCode(digits));
        press("Подтвердить код");
        waitFor("the code confirmed", () -> "Код введён верно. Нажмите \"Зарегистрироваться\"!".equals(toast()));
    }
}

/*
 * Tests for the basket settings screen, run against the shop server that ShopTest starts for each
 * test. openSettings makes the server treat this device as the chosen user's, logs in through
 * `main`, opens the settings screen from the basket tab, and keeps that screen in `settings`,
 * which every helper reads, so it must run first. The tests type into fields, tap buttons or send
 * the editor action, wait for the toast, and then check the user's record on the server.
 */
package com.tormezo.app;

import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 21: profile settings (activity_basketSettings). */
public class ProfileSettingsTest extends ShopTest {

    /**
     * Null until openSettings builds the screen, so a helper called before it fails with a
     * NullPointerException.
     */
    private activity_basketSettings settings;

    /** Job 21: profile settings. */
    @Test
    public void settingsShowAndSaveNamePhoneAndDefaultCR() {
        openSettings(1);
        // The fields are filled from a server reply, so the test waits for the phone field before
        // it checks the other fields.
        waitFor("the settings", () -> "79991234567".equals(text(R.id.phoneEdit)));
        assertEquals("Подтверждён", text(R.id.numberStatus));
        assertEquals("ЦР Центральный", crSpinner().getSelectedItem());
        assertEquals("Петрова", text(R.id.surname_edit));

        // The surname is typed but not yet saved: only sendName's editor action on the patronymic
        // field sends the name.
        type(R.id.surname_edit, "Смирнова");
        sendName();
        waitFor("the name saved", () -> "Данные сохранены.".equals(toast()));
        assertEquals("Смирнова", user(1).get("surname").getAsString());

        // The number is typed with spaces, brackets and dashes, but the test expects the stored
        // phone to be the bare digits 79997654321.
        type(R.id.phoneEdit, "+7 (999) 765-43-21");
        settings.findViewById(R.id.sendSMSWithCode_btn).performClick();
        waitFor("the SMS", () -> "СМС с кодом отправлено Вам на указанный номер.".equals(toast()));
        // The test takes the code from the server's record for those digits, because no real SMS
        // is sent.
        type(R.id.smsCode_input, server.smsCode("79997654321"));
        settings.findViewById(R.id.commitSMSCode_btn).performClick();
        waitFor("the number saved", () -> "Номер успешно сохранён!".equals(toast()));
        assertEquals("79997654321", user(1).get("phone").getAsString());

        // Changing the selection has no save button: the test polls the server until user 1's
        // office becomes "3".
        crSpinner().setSelection(3);
        waitFor("the default CR saved", () -> "3".equals(user(1).get("office").getAsString()));
    }

    @Test
    public void takenNumberOrBadCodeSavesNoNumber() {
        // User 3 starts with an unconfirmed, empty phone, and the asserts below expect it to stay
        // so.
        openSettings(3);
        waitFor("the settings", () -> "Неподтверждён".equals(text(R.id.numberStatus)));
        settings.findViewById(R.id.sendSMSWithCode_btn).performClick();
        // This is read at once with no wait, because the test expects the empty-number refusal
        // before any request.
        assertEquals("Ошибка. Вы не ввели номер мобильного телефона!", toast());
        type(R.id.phoneEdit, "79990000002");
        settings.findViewById(R.id.sendSMSWithCode_btn).performClick();
        waitFor("the taken-number toast", () -> "Указанный номер занят. Введите другой.".equals(toast()));
        type(R.id.phoneEdit, "79997654321");
        settings.findViewById(R.id.sendSMSWithCode_btn).performClick();
        waitFor("the SMS", () -> "СМС с кодом отправлено Вам на указанный номер.".equals(toast()));
        // Picks a code that cannot match the real one: if the server issued "0000" it types
        // "1111", otherwise "0000".
        type(R.id.smsCode_input, server.smsCode("79997654321").equals("0000") ? "1111" : "0000");
        settings.findViewById(R.id.commitSMSCode_btn).performClick();
        waitFor("the bad-code toast", () -> "Ошибка. Неверный код.\nПоследний код теперь недействителен.".equals(toast()));
        assertEquals("Неподтверждён", text(R.id.numberStatus));
        assertEquals("", user(3).get("phone").getAsString());
    }

    @Test
    public void nameWithoutSurnameIsNotSaved() {
        openSettings(3);
        // The surname is left empty, so the save must be refused.
        type(R.id.name_edit, "Иван");
        type(R.id.patronymic_edit, "Петрович");
        sendName();
        assertEquals("Пожалуйста, перепроверьте данные ФИО", toast());
        // Gives any request that might have gone out time to land before the test checks that the
        // stored name is still empty.
        idle(300);
        assertEquals("", user(3).get("name").getAsString());
    }

    /** Starts `main` with the device known as this user's, opens the basket tab and taps "Настройки". */
    private void openSettings(int userId) {
        // Moves user 1's device list to the chosen user. The list is taken before user 1's entry
        // is cleared, so for userId 1 the same list is put straight back.
        JsonArray users = server.data().getAsJsonArray("users");
        JsonArray devices = users.get(0).getAsJsonObject().getAsJsonArray("devices");
        users.get(0).getAsJsonObject().add("devices", new JsonArray());
        users.get(userId - 1).getAsJsonObject().add("devices", devices);
        start();
        // Login is finished once the app's user id equals the chosen id as text, for example "3".
        waitFor("the login", () -> main.globals_.user_id.equals(Integer.toString(userId)));
        main.tabBar.getTabWidget().getChildAt(4).performClick();
        tap("Настройки");
        // Robolectric records a started activity without launching it: the host launches it
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(activity_basketSettings.class.getName(), started.getComponent().getClassName());
        // setup runs create, start and resume, so the fields exist when the helpers look for them.
        settings = Robolectric.buildActivity(activity_basketSettings.class, started).setup().get();
    }

    /**
     * Sets the text directly and does not run the looper, so callers wait where a reply matters.
     */
    private void type(int id, String text) {
        ((EditText) settings.findViewById(id)).setText(text);
    }

    /**
     * Sends the send action from the patronymic field, the path a keyboard's send key takes, since
     * the screen has no name button this test uses.
     */
    private void sendName() {
        ((EditText) settings.findViewById(R.id.patronymic_edit)).onEditorAction(EditorInfo.IME_ACTION_SEND);
    }

    private String text(int id) {
        return ((TextView) settings.findViewById(id)).getText().toString();
    }

    private Spinner crSpinner() {
        return (Spinner) settings.findViewById(R.id.crSpinner);
    }

    /**
     * Ids are 1-based positions in the server's users array, so id 3 reads index 2. The record is
     * read again on each call, so a waitFor sees updates.
     */
    private JsonObject user(int id) {
        return server.data().getAsJsonArray("users").get(id - 1).getAsJsonObject();
    }
}

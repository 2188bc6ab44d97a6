/*
 * Builds either a login screen or a registration screen inside one fragment. The value passed to
 * init before the view is created decides which. Each form is sent to main.globals_.serviceURL as
 * a JSON command through Ion. Registration takes three requests in order: ask the service to text
 * a code to the typed phone number, confirm that code, then post the form, and the last is refused
 * locally until a code is confirmed. The fields writtenTelNumber and numberCommited carry the
 * phone number and its confirmation across those requests. After a successful login or
 * registration, both paths write the user into main.globals_, save it, queue pops for the back
 * stack, update the main fragment's label and button, and walk the tab bar with main.canUpdateTabs
 * raised.
 */
package com.tormezo.app;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import br.com.sapereaude.maskedEditText.MaskedEditText;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;
import com.koushikdutta.ion.builder.Builders;
import com.tormezo.app.managers.IonHelper;
import com.tormezo.app.models.input.SimpleAnswer;
import com.tormezo.app.models.output.SimpleCommand;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * One class serves both screens. The login screen's register button makes a second instance and
 * calls init(1) on it. onCreateView returns null for any viewType other than 0 or 1.
 */
public class fragment_auth extends Fragment{

    /**
     * Picks the layout in onCreateView: 0 for login, 1 for registration. Because 0 is the default,
     * an instance whose init is never called shows the login screen.
     */
    int viewType = 0;
    /**
     * Set true only by commitAuthCode on a "request_OK" reply, and set back to false on each press
     * of the send-SMS button. The register button refuses to send anything while it is false.
     */
    Boolean numberCommited = false;
    /**
     * Digits-only phone number, captured when the send-SMS button is pressed; e.g. "+7 (912)
     * 345-67-89" becomes "79123456789". The SMS request, the code check and the registration
     * request all send this value instead of re-reading the field, so the three agree on one
     * number. It is empty until the first press.
     */
    String writtenTelNumber = "";
    /**
     * Row holding the SMS code input, assigned only when the registration view is built.
     * sendSMSWithAuthCode makes it visible after the service accepts the SMS request.
     */
    LinearLayout commitSMSCode_ll;

    /**
     * Must run before the fragment creates its view, since onCreateView reads viewType once to
     * choose the layout and listeners.
     */
    public void init(int type) {
        viewType = type;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // One cancelable dialog shared by the login and registration submits. It is shown when a
        // request starts and dismissed only from the Ion progress callback, once the reported
        // downloaded count reaches the total; the result callbacks never dismiss it.
        final ProgressDialog progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage("Загружаю. Подождите...");
        progressDialog.setCancelable(true);

        // Stays null if viewType matches neither case, and that null is what the method returns.
        View view = null;
        switch (viewType) {
            case 0: {//Авторизация

                view = inflater.inflate(R.layout.fragment_login, null);

                final EditText login_txt = (EditText) view.findViewById(R.id.auth_inputLogin);
                final EditText pass_txt = (EditText) view.findViewById(R.id.auth_inputPass);
                LinearLayout regBtn = (LinearLayout) view.findViewById(R.id.auth_regBtn);
                final LinearLayout login_commit = (LinearLayout) view.findViewById(R.id.auth_signBtn);
                Button resetPassword_Button = (Button) view.findViewById(R.id.resetPassword_Button);

                // Opens the password recovery page in whatever app handles ACTION_VIEW for the
                // URL. If none is installed, startActivity throws ActivityNotFoundException and a
                // toast sends the user to the website instead.
                resetPassword_Button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse("https://www.shop.example/forum/ucp.php?mode=sendpassword&sid=SESSION_ID_PLACEHOLDER"));
                        try {
                            startActivity(i);
                        }
                        catch (ActivityNotFoundException e) {
                            Toast.makeText(getContext(), "Произошла ошибка, воспользуйтесь сайтом для восстановления пароля", Toast.LENGTH_LONG).show();
                        }
                    }
                });

                // Both fields are cleared each time the view is created, so a recreated login
                // screen never shows earlier input.
                login_txt.setText("");
                pass_txt.setText("");
                // Returning true marks every editor action as handled, so the login field's Next
                // key only moves focus to the password field by hand.
                login_txt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                        if (actionId == EditorInfo.IME_ACTION_NEXT) {
                            pass_txt.requestFocus();
                        }
                        return true;
                    }
                });
                pass_txt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    // callOnClick needs API level 15, which this annotation declares. On Go, the
                    // keyboard is hidden and the sign-in button's own click handler runs, so both
                    // ways of submitting share one path. Returning false leaves the action
                    // unconsumed.
                    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_GO) {
                            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(pass_txt.getWindowToken(), 0);
                            login_commit.callOnClick();
                        }
                        return false;
                    }
                });

                //отправка логина и пароля для авторизации
                login_commit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The dialog stays up until the progress callback dismisses it, whatever
                        // the outcome of the request.
                        progressDialog.show();

                        // Request body: the command name selects the service action, and the
                        // device id and push token from main.globals_ travel with the typed login
                        // and password.
                        JsonObject json = new JsonObject();
                        json.addProperty("command", "authByPass_android");
                        json.addProperty("login", login_txt.getText().toString());
                        json.addProperty("password", pass_txt.getText().toString());
                        json.addProperty("device_id", main.globals_.device_id);
                        json.addProperty("token_id", main.globals_.GcmToken);
                        Ion.getDefault(getContext());
                        Ion.with(getContext())
                                .load(main.globals_.serviceURL)
                                .progress(new ProgressCallback() {
                                    @Override
                                    public void onProgress(long downloaded, long total) {
                                        if (downloaded >= total) {
                                            progressDialog.dismiss();
                                        }
                                    }
                                })
                                .setJsonObjectBody(json)
                                .asJsonObject()
                                .setCallback(new FutureCallback<JsonObject>() {
                                    @Override
                                    public void onCompleted(Exception e, JsonObject finalJsonObj) {
                                        // A non-null exception means the request or JSON parsing
                                        // failed, and only then is the connection-error toast
                                        // shown. A reply whose "result" is none of "logged",
                                        // "bad_password" or "userNotFound" produces no message at
                                        // all.
                                        if (e == null) {
                                            // A reply missing "result", "user_id" or "username"
                                            // makes getAsJsonPrimitive return null and getAsString
                                            // throw. The exception is only printed, so the user
                                            // sees nothing.
                                            try {

                                                String result = finalJsonObj.getAsJsonPrimitive("result").getAsString();
                                                if (result.equals("logged")) {
                                                    // Id, name and the logged-in flag are assigned
                                                    // before saveLocalUserData runs and before the label
                                                    // below reads them.
                                                    main.globals_.user_id = finalJsonObj.getAsJsonPrimitive("user_id").getAsString();
                                                    main.globals_.username = finalJsonObj.getAsJsonPrimitive("username").getAsString();
                                                    main.globals_.userIsLogged = true;
                                                    //сохранение данных
                                                    main.helpFuncs.saveLocalUserData();

                                                    // popBackStack only queues a pop, so the count in
                                                    // the loop condition does not shrink while looping.
                                                    // One pop is queued for each entry present when the
                                                    // loop runs, e.g. three entries queue three pops.
                                                    for (int i = 0; i < main.fragmentManager.getBackStackEntryCount(); ++i) {
                                                        main.fragmentManager.popBackStack();
                                                    }
                                                    // Label text is name, " ID: ", then id; e.g. "ivan
                                                    // ID: 42".
                                                    main.fragmentMain.userInfo_label.setText(main.globals_.username + " ID: " + main.globals_.user_id);
                                                    // Makes the activity rebuild its options menu now
                                                    // that the login state has changed.
                                                    getActivity().invalidateOptionsMenu();
                                                    main.helpFuncs.setBadgesOnTabs(getContext());
                                                    Toast.makeText(getContext(), "Здравствуйте, " + main.globals_.username + "!", Toast.LENGTH_LONG).show();
                                                    main.tabBar.setCurrentTab(0);
                                                    main.fragmentMain.auth_btn_.setText("Выход");

                                                    // canUpdateTabs must be true before the first switch,
                                                    // or the switches run with the flag off. It stays true,
                                                    // as onCreate leaves it.
                                                    main.canUpdateTabs = true;
                                                    main.tabBar.setCurrentTab(1);
                                                    main.tabBar.setCurrentTab(2);
                                                    main.tabBar.setCurrentTab(3);
                                                    main.tabBar.setCurrentTab(4);

                                                    // The pass over tabs 1 to 4 ends back on tab 0,
                                                    // where the user was placed before it.
                                                    main.tabBar.setCurrentTab(0);
                                                } else if (result.equals("bad_password")) {
                                                    Toast.makeText(getContext(), "Ошибка: Неправильно введён пароль.", Toast.LENGTH_LONG).show();
                                                } else if (result.equals("userNotFound")) {
                                                    Toast.makeText(getContext(), "Ошибка: Пользователь с таким логином не найден.", Toast.LENGTH_LONG).show();
                                                }
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                        } else {
                                            Toast.makeText(getContext(), "Произошла непредвиденная ошибка. Проверьте соединение с интернетом.", Toast.LENGTH_LONG).show();
                                        }

                                    }
                                });
                    }
                });

                // Registration opens as a new instance of this class set to viewType 1. It is
                // added over the current tab's container and put on the back stack under "auth",
                // so Back returns to this login screen.
                regBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        fragment_auth fragment_reg = new fragment_auth();
                        fragment_reg.init(1);
                        // The container follows the selected tab: 0 uses fragContainer_main, 1
                        // fragContainer_privMsgs, 3 fragContainer_calendar, 4
                        // fragContainer_basket. On any other tab no transaction is committed.
                        if (main.tabBar.getCurrentTab() == 0) {
                            main.fragmentManager.beginTransaction()
                                    .add(R.id.fragContainer_main, fragment_reg)
                                    .addToBackStack("auth")
                                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                                    .commit();
                        } else if (main.tabBar.getCurrentTab() == 1) {
                            main.fragmentManager.beginTransaction()
                                    .add(R.id.fragContainer_privMsgs, fragment_reg)
                                    .addToBackStack("auth")
                                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                                    .commit();
                        } else if (main.tabBar.getCurrentTab() == 3) {
                            main.fragmentManager.beginTransaction()
                                    .add(R.id.fragContainer_calendar, fragment_reg)
                                    .addToBackStack("auth")
                                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                                    .commit();
                        } else if (main.tabBar.getCurrentTab() == 4) {
                            main.fragmentManager.beginTransaction()
                                    .add(R.id.fragContainer_basket, fragment_reg)
                                    .addToBackStack("auth")
                                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                                    .commit();
                        }
                    }
                });
            }
            break;

            case 1: {//Регистрация

                // loginErrorLabel is a field rather than a local because checkUsername's callbacks
                // reach it after their request returns.
                view = inflater.inflate(R.layout.fragment_registration, null);

                final LinearLayout commit_btn = (LinearLayout) view.findViewById(R.id.reg_commit);
                loginErrorLabel = (TextView) view.findViewById(R.id.loginErrorLabel);
                final EditText reg_login = (EditText) view.findViewById(R.id.reg_login);
                final EditText reg_pass = (EditText) view.findViewById(R.id.reg_pass);
                final EditText reg_pass2 = (EditText) view.findViewById(R.id.reg_pass2);
                final EditText reg_realname = (EditText) view.findViewById(R.id.reg_user_realname);
                final MaskedEditText reg_phone = (MaskedEditText) view.findViewById(R.id.reg_phone);
                final EditText reg_email = (EditText) view.findViewById(R.id.reg_email);

                // Each change to the login field sends a checkUsername request with the field's
                // full current text. Typing "ivan" therefore sends four requests, and whichever
                // reply lands last sets the label.
                reg_login.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        checkUsername(reg_login.getText().toString());
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });

                // The email field is filtered in place on each change, so characters outside the
                // allowed set never stay in it.
                reg_email.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // setText inside onTextChanged fires this watcher again. On that nested
                        // call the text is already filtered, old equals new, and no further
                        // setText runs, which ends the recursion. setSelection puts the cursor
                        // back at the end, since setText would otherwise reset it.
                        String oldStr = reg_email.getText().toString();
                        String newStr = stringFilter_email(oldStr);
                        if (!oldStr.equals(newStr)) {
                            reg_email.setText(newStr);
                            reg_email.setSelection(newStr.length());
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });

                // Focus moves on the Next key through login, email, password, repeated password,
                // real name and phone, in that order. Each listener returns true so the action
                // counts as handled.
                reg_login.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                        if (actionId == EditorInfo.IME_ACTION_NEXT) {
                            reg_email.requestFocus();
                        }
                        return true;
                    }
                });

                reg_email.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                        if (actionId == EditorInfo.IME_ACTION_NEXT) {
                            reg_pass.requestFocus();
                        }
                        return true;
                    }
                });

                reg_pass.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                        if (actionId == EditorInfo.IME_ACTION_NEXT) {
                            reg_pass2.requestFocus();
                        }
                        return true;
                    }
                });

                reg_pass2.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                        if (actionId == EditorInfo.IME_ACTION_NEXT) {
                            reg_realname.requestFocus();
                        }
                        return true;
                    }
                });

                reg_realname.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                        if (actionId == EditorInfo.IME_ACTION_NEXT) {
                            reg_phone.requestFocus();
                        }
                        return true;
                    }
                });

                // On Go, the phone field hides the keyboard and runs the register button's
                // handler, which still needs a confirmed SMS code before it sends anything.
                reg_phone.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                        if (actionId == EditorInfo.IME_ACTION_GO) {
                            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(reg_phone.getWindowToken(), 0);
                            commit_btn.callOnClick();
                        }
                        return false;
                    }
                });

                // SMS controls: one button requests a code, and a row holds the code input and its
                // confirm button, which sendSMSWithAuthCode reveals.
                LinearLayout sendSMSWithCode_btn = (LinearLayout) view.findViewById(R.id.sendSMSWithCode_btn);
                commitSMSCode_ll = (LinearLayout) view.findViewById(R.id.commitSMSCode_ll);
                final EditText smsCode_input = (EditText) view.findViewById(R.id.smsCode_input);
                LinearLayout commitSMSCode_btn = (LinearLayout) view.findViewById(R.id.commitSMSCode_btn);

                sendSMSWithCode_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The number is captured and numberCommited reset before the empty and '_'
                        // check below, so even a refused press overwrites writtenTelNumber and
                        // cancels an earlier confirmation.
                        writtenTelNumber = reg_phone.getText().toString();
                        writtenTelNumber = writtenTelNumber.replaceAll("[^\\d]", "");
                        // A code confirmed for the number before does not confirm this one.
                        numberCommited = false;

                        if (!reg_phone.getText().toString().equals("") && !reg_phone.getText().toString().contains("_")) {
                            //Запрос на отправку СМС
                            sendSMSWithAuthCode();
                        } else {
                            Toast.makeText(getContext(), "Ошибка. Вы не ввели номер мобильного телефона!", Toast.LENGTH_LONG).show();
                        }
                    }
                });

                commitSMSCode_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Only an empty code is refused here; any other text goes to
                        // commitAuthCode for the service to judge.
                        if (smsCode_input.getText().toString().equals("")) {
                            Toast.makeText(getContext(), "Ошибка. Вы не ввели код авторизации из отправленного Вам СМС-сообщения!", Toast.LENGTH_LONG).show();
                        } else {
                            commitAuthCode(smsCode_input.getText().toString());
                        }
                    }
                });

                commit_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Checks run in this order, and the first failure shows its toast: every
                        // field filled and the phone free of '_', passwords equal, password longer
                        // than three characters, then SMS confirmation. An exception thrown while
                        // checking or starting the request is logged frame by frame under the tag
                        // "StackTrace".
                        try {
                            if (!reg_login.getText().toString().equals("") &&
                                    !reg_email.getText().toString().equals("") &&
                                    !reg_pass.getText().toString().equals("") &&
                                    !reg_pass2.getText().toString().equals("") &&
                                    !reg_realname.getText().toString().equals("") &&
                                    !reg_phone.getText().toString().equals("") &&
                                    !reg_phone.getText().toString().contains("_")) {
                                if (reg_pass.getText().toString().equals(reg_pass2.getText().toString())) {
                                    // length() counts characters, so "abcd" (4) passes and "abc"
                                    // (3) is refused.
                                    if (reg_pass.length() > 3) {
                                        // numberCommited turns true only when commitAuthCode gets
                                        // "request_OK", and "send SMS" sets it back to false. So a
                                        // confirmed code allows registration of its own number only.
                                        if (numberCommited) {

                                            progressDialog.show();

                                            // The registration request sends writtenTelNumber, the
                                            // digits captured at the last send-SMS press, not the
                                            // phone field's current text. Editing the field
                                            // afterwards without pressing send changes nothing
                                            // that is sent.
                                            JsonObject json = new JsonObject();
                                            json.addProperty("command", "reg_android");
                                            json.addProperty("device_id", main.globals_.device_id);
                                            json.addProperty("token_id", main.globals_.GcmToken);
                                            json.addProperty("username", reg_login.getText().toString());
                                            json.addProperty("password", reg_pass.getText().toString());
                                            json.addProperty("email", reg_email.getText().toString());
                                            json.addProperty("reg_realname", reg_realname.getText().toString());
                                            json.addProperty("reg_phone", writtenTelNumber);
                                            Ion.getDefault(getContext());
                                            Ion.with(getContext())
                                                    .load(main.globals_.serviceURL)
                                                    .progress(new ProgressCallback() {
                                                        @Override
                                                        public void onProgress(long downloaded, long total) {
                                                            if (downloaded >= total) {
                                                                progressDialog.dismiss();
                                                            }
                                                        }
                                                    })
                                                    .setJsonObjectBody(json)
                                                    .asJsonObject()
                                                    .setCallback(new FutureCallback<JsonObject>() {
                                                        @Override
                                                        public void onCompleted(Exception e, JsonObject finalJsonObj) {
                                                            // Handled like the login reply: a request error
                                                            // shows the connection toast, and a result outside
                                                            // "reg_OK", "already_regged", "email_exist" and
                                                            // "reg_error" shows nothing.
                                                            if (e == null) {
                                                                // A missing reply field leads to an exception that
                                                                // is only printed.
                                                                try {
                                                                    String result = finalJsonObj.getAsJsonPrimitive("result").getAsString();
                                                                    if (result.equals("reg_OK")) {
                                                                        main.globals_.user_id = finalJsonObj.getAsJsonPrimitive("user_id").getAsString();
                                                                        main.globals_.username = finalJsonObj.getAsJsonPrimitive("username").getAsString();
                                                                        main.globals_.userIsLogged = true;
                                                                        //сохранение данных
                                                                        main.helpFuncs.saveLocalUserData();

                                                                        // As after login, one pop is queued per entry
                                                                        // counted when the loop runs.
                                                                        for (int i = 0; i < main.fragmentManager.getBackStackEntryCount(); ++i) {
                                                                            main.fragmentManager.popBackStack();
                                                                        }
                                                                        main.fragmentMain.userInfo_label.setText(main.globals_.username + " ID: " + main.globals_.user_id);
                                                                        getActivity().invalidateOptionsMenu();
                                                                        main.helpFuncs.setBadgesOnTabs(getContext());
                                                                        Toast.makeText(getContext(), main.globals_.username + ", Вы успешно зарегистрированы в системе! Приятных покупок!", Toast.LENGTH_LONG).show();
                                                                        main.fragmentMain.auth_btn_.setText("Выход");

                                                                        // Same tab pass as after login: the flag is raised,
                                                                        // tabs 1 to 4 are visited and tab 0 again; the flag
                                                                        // stays raised.
                                                                        main.canUpdateTabs = true;
                                                                        main.tabBar.setCurrentTab(1);
                                                                        main.tabBar.setCurrentTab(2);
                                                                        main.tabBar.setCurrentTab(3);
                                                                        main.tabBar.setCurrentTab(4);

                                                                        main.tabBar.setCurrentTab(0);
                                                                    } else if (result.equals("already_regged")) {
                                                                        Toast.makeText(getContext(), "Ошибка: Пользователь с таким логином уже зарегистрирован в системе.", Toast.LENGTH_LONG).show();
                                                                    } else if (result.equals("email_exist")) {
                                                                        Toast.makeText(getContext(), "Ошибка: Пользователь с таким E-mail уже зарегистрирован в системе.", Toast.LENGTH_LONG).show();
                                                                    } else if (result.equals("reg_error")) {
                                                                        Toast.makeText(getContext(), "Ошибка: Не удалось создать профиль. Попробуйте еще.", Toast.LENGTH_LONG).show();
                                                                    }
                                                                } catch (Exception ex) {
                                                                    ex.printStackTrace();
                                                                }
                                                            } else {
                                                                Toast.makeText(getContext(), "Произошла непредвиденная ошибка. Проверьте соединение с интернетом.", Toast.LENGTH_LONG).show();
                                                            }
                                                        }
                                                    });
                                        } else {
                                            // Reached when every field check passes but no code
                                            // has been confirmed since the last send-SMS press.
                                            Toast.makeText(getContext(), "Подтвердите свою личность через СМС!", Toast.LENGTH_LONG).show();
                                        }

                                    } else {
                                        Toast.makeText(getContext(), "Ошибка: минимальная длина пароля - 4 символа. максимальная - 100!", Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(getContext(), "Ошибка: пароли не совпали!", Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(getContext(), "Ошибка: имеются незаполненные поля!", Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            for (StackTraceElement element : e.getStackTrace()) {
                                Log.e("StackTrace", element.toString());
                            }
                        }
                    }
                });
            }
            break;
        }
        return view;
    }

    private static String stringFilter_email(String str) throws PatternSyntaxException {
        Pattern p = Pattern.compile("[^a-zA-Z0-9\\.@\\-_]");
        // Remove all except a-zA-Z0-9 and .@-_ symbols
        Matcher m = p.matcher(str);
        return m.replaceAll("").trim();
    }

    /**
     * Assigned only when the registration view is built, which is why checkUsername checks it for
     * null first.
     */
    TextView loginErrorLabel;

    /**
     * Sends a checkUsername command with the given text through IonHelper. onSuccess shows the
     * free-login message in green (#4CAF50). onError, for whatever reason it is called, shows the
     * taken-login message in red (#b71c1c).
     */
    void checkUsername(String username) {

        SimpleCommand command = new SimpleCommand(  getContext(),
                "checkUsername");
        command.appendParam("value", username);
        new IonHelper(getContext()).sendRequest(command, new IonHelper.OnRequestListener() {
            @Override
            public void onSuccess(SimpleAnswer answer) {
                // On a view built as the login screen the label is never assigned, and both
                // callbacks then change nothing.
                if(loginErrorLabel != null) {
                    loginErrorLabel.setVisibility(View.VISIBLE);
                    loginErrorLabel.setText("Этот логин свободен");
                    loginErrorLabel.setTextColor(Color.parseColor("#4CAF50"));
                }
            }

            @Override
            public void onError(@Nullable Exception ex, String errorMessage) {
                if(loginErrorLabel != null) {
                    loginErrorLabel.setVisibility(View.VISIBLE);
                    loginErrorLabel.setText("Этот логин занят, придумайте другой");
                    loginErrorLabel.setTextColor(Color.parseColor("#b71c1c"));
                }
            }
        });
    }


    /**
     * Asks the service to text a code to writtenTelNumber, sending osType "0" and the device id.
     * Only "request_OK" reveals the code row. "mustWait" shows the server's waitSeconds value,
     * e.g. "Повторная отправка СМС возможна через 45 сек.", while "request_BAD" and "numberExist"
     * show their errors. numberCommited is not touched here, because the caller has already reset
     * it.
     */
    void sendSMSWithAuthCode() {

        // No progress dialog is used for the SMS requests: a short toast asks the user to wait,
        // and the progress callback below does nothing.
        Toast.makeText(getContext(), "Подождите...", Toast.LENGTH_SHORT).show();

        JsonObject json = new JsonObject();
        json.addProperty("command", "sendSMSWithAuthCode");
        json.addProperty("telNumberWithCountryCode", writtenTelNumber);
        json.addProperty("osType", "0");
        json.addProperty("androidDeviceId", main.globals_.device_id);
        Ion.getDefault(getContext());

        Ion.with(getContext())
                .load(main.globals_.serviceURL)
                .progress(new ProgressCallback() {
                    @Override
                    public void onProgress(long downloaded, long total) {

                    }
                })
                .setJsonObjectBody(json)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject finalJsonObj) {
                        if (e == null) {
                            // Reply fields are read inside try, so a reply without "result" or,
                            // for "mustWait", without "waitSeconds" only prints a stack trace.
                            try {
                                String result = finalJsonObj.getAsJsonPrimitive("result").getAsString();
                                if (result.equals("request_OK")) {
                                    commitSMSCode_ll.setVisibility(View.VISIBLE);
                                    Toast.makeText(getContext(), "СМС с кодом авторизации отправлено Вам на указанный номер.", Toast.LENGTH_LONG).show();
                                } else if (result.equals("request_BAD")) {
                                    Toast.makeText(getContext(), "Ошибка. Попробуйте ещё.", Toast.LENGTH_LONG).show();
                                } else if (result.equals("mustWait")) {
                                    // waitSeconds is read as a string and shown unchanged.
                                    String waitSeconds = finalJsonObj.getAsJsonPrimitive("waitSeconds").getAsString();
                                    Toast.makeText(getContext(), "Повторная отправка СМС возможна через " + waitSeconds + " сек.", Toast.LENGTH_LONG).show();
                                } else if (result.equals("numberExist")) {
                                    Toast.makeText(getContext(), "Указанный номер занят. Введите другой.", Toast.LENGTH_LONG).show();
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        } else {
                            Toast.makeText(getContext(), "Произошла непредвиденная ошибка. Проверьте соединение с интернетом.", Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }

    /**
     * Sends the typed code with writtenTelNumber, so it checks the code against the number
     * captured at the last send-SMS press. Before any press that number is empty.
     */
    void commitAuthCode(String code) {
        Toast.makeText(getContext(), "Подождите...", Toast.LENGTH_SHORT).show();
        JsonObject json = new JsonObject();
        json.addProperty("command", "commitAuthCode");
        json.addProperty("telNumberWithCountryCode", writtenTelNumber);
        json.addProperty("authCode", code);
        Ion.getDefault(getContext());

        Ion.with(getContext())
                .load(main.globals_.serviceURL)
                .progress(new ProgressCallback() {
                    @Override
                    public void onProgress(long downloaded, long total) {

                    }
                })
                .setJsonObjectBody(json)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject finalJsonObj) {
                        if (e == null) {
                            try {
                                String result = finalJsonObj.getAsJsonPrimitive("result").getAsString();
                                // Only this reply sets numberCommited, which unlocks registration
                                // until the next send-SMS press. The other results leave the flag
                                // as it was.
                                if (result.equals("request_OK")) {
                                    numberCommited = true;
                                    Toast.makeText(getContext(), "Код введён верно. Нажмите \"Зарегистрироваться\"!", Toast.LENGTH_LONG).show();
                                } else if (result.equals("request_BAD")) {
                                    Toast.makeText(getContext(), "Ошибка. Попробуйте отправить ещё раз.", Toast.LENGTH_LONG).show();
                                } else if (result.equals("bad_code")) {
                                    Toast.makeText(getContext(), "Ошибка. Неверный код.\nПоследний код теперь недействителен.", Toast.LENGTH_LONG).show();
                                } else if (result.equals("codeIsOld")) {
                                    Toast.makeText(getContext(), "Ошибка. Код устарел.\nЗапросите код повторно.", Toast.LENGTH_LONG).show();
                                } else if (result.equals("notExist")) {
                                    // "notExist" means the service has no SMS record for the
                                    // number sent, which is what happens when the code is checked
                                    // before any code was requested for it.
                                    Toast.makeText(getContext(), "Ошибка. СМС еще не отправлялись на данный номер.", Toast.LENGTH_LONG).show();
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        } else {
                            Toast.makeText(getContext(), "Произошла непредвиденная ошибка. Проверьте соединение с интернетом.", Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }

}

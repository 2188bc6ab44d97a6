/*
 * Shows a basket purchase's totals and payment state, and lets the user report a bank payment they
 * made for it. onCreateView fills labels from the BasketPurchase passed to init, loads the
 * purchase's earlier payment reports from the service into a list, and renders the payee's
 * requisites HTML in a WebView whose link taps open forum topics instead of navigating. On submit
 * the name parts go through FIOValidator, the card or reference field and the other inputs are
 * checked locally, and the report is posted. On success the list is reloaded, and if no name is
 * stored yet the user is offered to store it, which also pushes it to the service through
 * setUserData. The picked date and time live in the selected* fields and the chosen bank's input
 * mode in bankType, both shared between the listeners created in onCreateView.
 */
package com.tormezo.app;

import android.annotation.TargetApi;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import br.com.sapereaude.maskedEditText.MaskedEditText;

import com.arasthel.asyncjob.AsyncJob;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;
import com.tormezo.app.managers.EADialogManager;
import com.tormezo.app.managers.FIOValidator;
import com.tormezo.app.managers.HelpFuncs;
import com.tormezo.app.managers.IonHelper;
import com.tormezo.app.managers.Preferences;
import com.tormezo.app.models.input.BasketPurchase;
import com.tormezo.app.models.input.SimpleAnswer;
import com.tormezo.app.models.input.UserDataModel;
import com.tormezo.app.models.output.SimpleCommand;
import com.tormezo.app.ui.TouchyWebView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Fragment for one purchase; init must be called before the view is created, because onCreateView
 * reads purchase_id, payInfo_str and basketPurchase while building the screen and does not read
 * them again.
 */
public class fragment_basket_purchase_pay extends Fragment {
    /**
     * Sent as the purchase id in every service request made from this screen; stays empty until
     * init sets it.
     */
    String purchase_id;
    /**
     * Zero-padded parts of the last picked date and time. Each time a picker opens, the field
     * listeners overwrite them with the current date or time, unpadded, and the picker callbacks
     * then replace them with padded text.
     */
    String selectedYear, selectedMonth, selectedDay, selectedHour, selectedMin;
    /**
     * HTML with the payment requisites, loaded as-is into requisitesWV.
     */
    String payInfo_str;
    /**
     * 0 means a four-digit card ending is required, 1 means an optional sixteen-character
     * reference; written by the bank spinner and read by the submit check.
     */
    int bankType;
    BasketPurchase basketPurchase;
    /**
     * Kept as a field so resizeWV can change its size after onCreateView has returned.
     */
    TouchyWebView requisitesWV;

    /**
     * Every field starts non-null, so the string fields can be compared and concatenated without
     * null checks even if init is never called.
     */
    public fragment_basket_purchase_pay() {
        purchase_id = "";
        selectedYear = "";
        selectedMonth = "";
        selectedDay = "";
        selectedHour = "";
        selectedMin = "";
        payInfo_str = "";
        bankType = 0;
        basketPurchase = new BasketPurchase();
    }

    /**
     * A null purchase is replaced by a fresh BasketPurchase so the getter calls in onCreateView
     * always have an object to work on.
     */
    public void init(String purchase_id, String payInfo_str, BasketPurchase basketPurchase){
        this.purchase_id = purchase_id;
        this.payInfo_str = payInfo_str;
        if(basketPurchase!=null){
            this.basketPurchase = basketPurchase;
        }else{
            this.basketPurchase = new BasketPurchase();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view  = inflater.inflate(R.layout.fragment_basket_purch_pay, null);
        final ScrollView mainScroll = (ScrollView) view.findViewById(R.id.mainScroll);

        // Resets the scroll view to the top 700 ms after creation, after the first layout passes
        // and focus changes may already have moved it.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                mainScroll.fullScroll(ScrollView.FOCUS_UP);
            }
        }, 700);

        TextView purchName_txt = view.findViewById(R.id.purchName_txt);
        TextView orgName_txt = view.findViewById(R.id.orgName_txt);
        TextView purchStatus_txt = view.findViewById(R.id.purchStatus_txt);
        TextView purchDiscount_txt = view.findViewById(R.id.purchDiscount_txt);
        TextView crInfoLabel = view.findViewById(R.id.crInfoLabel);
        TextView mustPay_txt = view.findViewById(R.id.mustPay_txt);
        TextView payed_txt = view.findViewById(R.id.payed_txt);
        LinearLayout payed_ll = view.findViewById(R.id.payed_ll);
        LinearLayout surface_swipe_ll = view.findViewById(R.id.surface_swipe_ll);

        // The title is prefixed with the purchase's order count in square brackets.
        purchName_txt.setText("["+basketPurchase.getPurch_countOrders_()+"] "+basketPurchase.getPurchase_name());
        orgName_txt.setText(basketPurchase.getOrg_name());
        // Any failure while building the status text leaves the label empty instead of stopping
        // view creation.
        try{
            purchStatus_txt.setText(main.helpFuncs.getPurchaseStatusStringByCode(basketPurchase.getPurchase_status_t())+" "+basketPurchase.getPurchase_status_day());
        }catch(Exception e){
            e.printStackTrace();
            purchStatus_txt.setText("");
        }
        try{
            // The discount string is parsed, then rounded to two places through a BigDecimal built
            // from the float's exact binary value. HALF_DOWN sends an exact tie toward zero, so
            // 0.125 becomes 0.12; most decimal halves are not exact in binary and round by their
            // true value. Unparsable input falls back to 0.00.
            float purchDiscount_ = Float.valueOf(basketPurchase.getPurchDiscount());
            purchDiscount_ = new BigDecimal(purchDiscount_).setScale(2, RoundingMode.HALF_DOWN).floatValue();
            purchDiscount_txt.setText(main.helpFuncs.show2zerosForFloat(purchDiscount_)+" руб.");
        }catch(Exception e){
            e.printStackTrace();
            purchDiscount_txt.setText("0.00 руб.");
        }

        // mustPay_ stays 0 if parsing fails, so the paid-amount comparison below then treats any
        // positive payment as an overpayment.
        float mustPay_ = 0;
        try{
            mustPay_ = Float.valueOf(basketPurchase.getPurch_pay_sum());
            mustPay_ = new BigDecimal(mustPay_).setScale(2, RoundingMode.HALF_DOWN).floatValue();
            mustPay_txt.setText(main.helpFuncs.show2zerosForFloat(mustPay_)+" руб.");
        }catch(Exception e){
            e.printStackTrace();
            mustPay_txt.setText("0.00 руб.");
        }

        // Without a chosen distribution centre the label prompts the user to pick one. Otherwise
        // the centre's cost is rounded and shown through Float.toString, so 50 appears as 50.0,
        // rather than through show2zerosForFloat like the other amounts.
        if(basketPurchase.getSelectedCRName().equals("")){
            crInfoLabel.setText("[с учётом услуг ЦР: 0.00 руб. - выберите центр раздач!]");
        }else{
            float CRCost = Float.valueOf(basketPurchase.getSelectedCRCost());
            crInfoLabel.setText("[с учётом услуг ЦР: "+Float.toString(new BigDecimal(CRCost).setScale(2, RoundingMode.HALF_DOWN).floatValue())+" руб. - "+basketPurchase.getSelectedCRName()+"]");
        }

        // Both amounts are rounded to two places before they are compared. Paid 1200 against 1000
        // shows the paid sum with (+200) in green, equal sums show green with no difference, and
        // paid 900 against 1000 shows (-100) in red.
        float payed_ = basketPurchase.getOplata_ORG();
        payed_ = new BigDecimal(payed_).setScale(2, RoundingMode.HALF_DOWN).floatValue();
        float difference;

        if(payed_>mustPay_){
            difference = payed_-mustPay_;
            difference = new BigDecimal(difference).setScale(2, RoundingMode.HALF_DOWN).floatValue();
            payed_txt.setText(main.helpFuncs.show2zerosForFloat(payed_)+" (+"+main.helpFuncs.show2zerosForFloat(difference)+") руб.");
            payed_txt.setTextColor(Color.parseColor("#ff24a801"));
        }else if(payed_==mustPay_){
            payed_ = new BigDecimal(payed_).setScale(2, RoundingMode.HALF_DOWN).floatValue();
            payed_txt.setText(main.helpFuncs.show2zerosForFloat(payed_)+" руб.");
            payed_txt.setTextColor(Color.parseColor("#ff24a801"));
        }else if(payed_<mustPay_){
            difference = mustPay_-payed_;
            difference = new BigDecimal(difference).setScale(2, RoundingMode.HALF_DOWN).floatValue();
            // The shortfall is negated so it displays with a minus sign; a difference that rounds
            // to zero is left unsigned by this check.
            if(difference>0){
                difference = difference*(-1);
            }
            payed_txt.setText(main.helpFuncs.show2zerosForFloat(payed_)+" ("+main.helpFuncs.show2zerosForFloat(difference)+") руб.");
            payed_txt.setTextColor(Color.parseColor("#ffce0500"));
        }

        // Shown while a payment report is being sent and closed either from the upload progress or
        // from the completion callback; the user can also cancel it.
        final ProgressDialog progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage("Загружаю. Подождите...");
        progressDialog.setCancelable(true);

        final EditText time_edit = (EditText)view.findViewById(R.id.time_edit);
        final EditText date_edit = (EditText)view.findViewById(R.id.date_edit);
        final EditText surname_edit = (EditText)view.findViewById(R.id.surname_edit);
        final EditText name_edit = (EditText)view.findViewById(R.id.name_edit);
        final EditText patronymic_edit = (EditText)view.findViewById(R.id.patronymic_edit);
        final TextView cardNumLabel = (TextView)view.findViewById(R.id.cardNumLabel);
        // Its mask, hint and label are replaced whenever the bank changes; see the spinner
        // listener below.
        final MaskedEditText cardNum_edit = (MaskedEditText)view.findViewById(R.id.cardNum_edit);
        final EditText sum_edit = (EditText)view.findViewById(R.id.sum_edit);
        final EditText comment_edit = (EditText)view.findViewById(R.id.comment_edit);
        final LinearLayout sendPay_btn = (LinearLayout)view.findViewById(R.id.sendPay_btn);
        // Filled by the payment-list requests below, both the initial load and the reload after a
        // successful save.
        ListView paymentList = (ListView)view.findViewById(R.id.paymentList);
        final Spinner payment_bank_spin = view.findViewById(R.id.payment_bank_spin);
        // Sberbank and the other-bank entry share the four-digit card mode, and only AlfaBank
        // switches to the reference mode. The listener matches entries by their label text, so
        // renaming an entry here changes which mode it selects.
        List<String> list = new ArrayList<String>();
        list.add("Сбербанк");
        list.add("АльфаБанк");
        list.add("Другой банк");
        payment_bank_spin.setAdapter(new ArrayAdapter(getContext(), android.R.layout.simple_spinner_dropdown_item, android.R.id.text1, list));
        payment_bank_spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Each selection clears the field before swapping the mask, so text typed for one
                // mode is not left under the other mask. The spinner also reports its initial item
                // after layout, which sets bankType 0 for Sberbank.
                if(payment_bank_spin.getItemAtPosition(position).toString().equals("Сбербанк")||
                        payment_bank_spin.getItemAtPosition(position).toString().equals("Другой банк")){
                    bankType = 0;
                    cardNum_edit.setText("");
                    cardNum_edit.setHint("____");
                    cardNum_edit.setMask("####");
                    cardNumLabel.setText("4 последние цифры карты:");
                }else{
                    bankType = 1;
                    cardNum_edit.setText("");
                    cardNum_edit.setHint("_______________");
                    // Sixteen characters in all, matching the untouched text that the submit check
                    // compares against.
                    cardNum_edit.setMask("C###############");
                    cardNumLabel.setText("Референс, если есть:");
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Name fields are prefilled only when a surname was stored earlier; the stored name and
        // patronymic are then copied too, even if they are empty.
        String pay_surname = (String)Preferences.getValue(getContext(), "pay_surname", "");
        if(!pay_surname.equals("")){
            surname_edit.setText(Preferences.getValue(getContext(), "pay_surname", ""));
            name_edit.setText(Preferences.getValue(getContext(), "pay_name", ""));
            patronymic_edit.setText(Preferences.getValue(getContext(), "pay_patronymic", ""));
        }

        // DatePicker months are zero-based, so one is added before padding. Month index 2 and day
        // 5 become "03" and "05", and the field shows the year followed by -03-05.
        final DatePickerDialog.OnDateSetListener dateCallBack = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                selectedYear = Integer.toString(year);
                monthOfYear = monthOfYear + 1;
                if(monthOfYear<10){
                    selectedMonth = "0"+Integer.toString(monthOfYear);
                }else{
                    selectedMonth = Integer.toString(monthOfYear);
                }
                if(dayOfMonth<10){
                    selectedDay = "0"+Integer.toString(dayOfMonth);
                }else{
                    selectedDay = Integer.toString(dayOfMonth);
                }
                date_edit.setText(selectedYear+"-"+selectedMonth+"-"+selectedDay);
            }
        };

        // The picker opens both on focus and on click: the first tap on an unfocused field only
        // gives it focus, and later taps while it stays focused only produce clicks.
        date_edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // The dialog always opens at today's date. selectedMonth briefly holds the
                    // zero-based month unpadded, as the dialog expects, until a date is picked.
                    final Calendar myCalendar = Calendar.getInstance();
                    int myyear = myCalendar.get(Calendar.YEAR);
                    selectedYear = Integer.toString(myyear);
                    int mymonth = myCalendar.get(Calendar.MONTH);
                    selectedMonth = Integer.toString(mymonth);
                    int myday = myCalendar.get(Calendar.DAY_OF_MONTH);
                    selectedDay = Integer.toString(myday);
                    new DatePickerDialog(getContext(), dateCallBack, Integer.parseInt(selectedYear), Integer.parseInt(selectedMonth),Integer.parseInt(selectedDay)).show();
                }
            }
        });
        // Same as the focus handler, for taps on a field that already has focus.
        date_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Calendar myCalendar = Calendar.getInstance();
                int myyear = myCalendar.get(Calendar.YEAR);
                selectedYear = Integer.toString(myyear);
                int mymonth = myCalendar.get(Calendar.MONTH);
                selectedMonth = Integer.toString(mymonth);
                int myday = myCalendar.get(Calendar.DAY_OF_MONTH);
                selectedDay = Integer.toString(myday);
                new DatePickerDialog(getContext(), dateCallBack, Integer.parseInt(selectedYear), Integer.parseInt(selectedMonth),Integer.parseInt(selectedDay)).show();
            }
        });

        // Hour 9 and minute 5 become 09:05. The dialog is in 24-hour mode, so hours run from 0 to
        // 23.
        final TimePickerDialog.OnTimeSetListener timeCallBack = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                if(hourOfDay<10){
                    selectedHour = "0"+Integer.toString(hourOfDay);
                }else{
                    selectedHour = Integer.toString(hourOfDay);
                }
                if(minute<10){
                    selectedMin = "0"+Integer.toString(minute);
                }else{
                    selectedMin = Integer.toString(minute);
                }
                time_edit.setText(selectedHour+":"+selectedMin);
            }
        };

        // Opens at the current time, on focus and again on click, for the same reason as the date
        // field.
        time_edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    final Calendar myCalendar = Calendar.getInstance();
                    selectedHour = Integer.toString(myCalendar.get(Calendar.HOUR_OF_DAY));
                    selectedMin = Integer.toString(myCalendar.get(Calendar.MINUTE));
                    new TimePickerDialog(getContext(), timeCallBack, Integer.parseInt(selectedHour), Integer.parseInt(selectedMin),true).show();
                }
            }
        });
        time_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Calendar myCalendar = Calendar.getInstance();
                selectedHour = Integer.toString(myCalendar.get(Calendar.HOUR_OF_DAY));
                selectedMin = Integer.toString(myCalendar.get(Calendar.MINUTE));
                new TimePickerDialog(getContext(), timeCallBack, Integer.parseInt(selectedHour), Integer.parseInt(selectedMin),true).show();
            }
        });

        // Prefills the amount still to pay as Float.toString text, so 1500 shows as 1500.0; the
        // user may edit it before sending.
        sum_edit.setText(Float.toString(basketPurchase.getNeedPaySum()));

        // Requests the earlier payment reports for this purchase. Anything other than a request_OK
        // result, including a network error or a missing field, leaves the list unchanged.
        JsonObject json = new JsonObject();
        json.addProperty("command", "give me payment info, please");
        json.addProperty("user_id", main.globals_.user_id);
        json.addProperty("purchase_id", purchase_id);

        Ion.getDefault(getContext());
        Ion.with(getContext())
                .load(main.globals_.serviceURL)
                .setJsonObjectBody(json)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        try{
                            if (e == null&&result.getAsJsonPrimitive("result").getAsString().equals("request_OK")) {
                                adapter_payments_list adapter_paymentsList = new adapter_payments_list(getContext(),result.getAsJsonArray("getPay_result"),paymentList);
                                paymentList.setAdapter(adapter_paymentsList);
                                new scroll_listview(paymentList);
                            }
                        }catch(Exception ex){
                            ex.printStackTrace();
                        }
                    }
                });

        // Submission runs in two stages: FIOValidator checks the name parts, and only its
        // onSuccess runs the local checks and the upload, sending the name returned in userData
        // rather than the raw field text.
        sendPay_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FIOValidator.validate(
                        getContext(),
                        surname_edit.getText().toString(),
                        name_edit.getText().toString(),
                        patronymic_edit.getText().toString(),
                        new FIOValidator.FioValidatorCallback() {
                            @Override
                            public void onSuccess(UserDataModel userData) {

                                // An untouched reference field reads as this placeholder and is
                                // turned into an empty string, so the reference stays optional.
                                String cardNum = cardNum_edit.getText().toString();
                                if (cardNum.equals("C_______________")) {
                                    cardNum = "";
                                }
                                // Short input is replaced by a lone underscore so that the single
                                // contains check below rejects it. In card mode, 12 is too short
                                // and fails. In reference mode an empty value passes, but 8
                                // characters fail. Any underscore left by a partly filled mask
                                // also fails.
                                if (bankType == 0 && cardNum.length() < 4) {
                                    cardNum = "_";
                                } else if (bankType == 1 && cardNum.length() < 16 && !cardNum.equals("")) {
                                    cardNum = "_";
                                }

                                // Time and comment are not checked, so a report can be sent
                                // without a time.
                                if (date_edit.getText().toString().equals("") ||
                                        cardNum.contains("_") ||
                                        sum_edit.getText().toString().equals("")) {
                                    Toast.makeText(getContext(), "Ошибка. Имеются незаполненные поля.", Toast.LENGTH_LONG).show();
                                } else {
                                    progressDialog.show();
                                    JsonObject json2 = new JsonObject();
                                    // The keys here carry a _pay suffix, unlike the list request,
                                    // and the bank is sent as the spinner's label text.
                                    json2.addProperty("command", "save my payment info, please2");
                                    json2.addProperty("user_id_pay", main.globals_.user_id);
                                    json2.addProperty("purchase_id_pay", purchase_id);
                                    json2.addProperty("time_pay", time_edit.getText().toString());
                                    json2.addProperty("date_pay", date_edit.getText().toString());
                                    json2.addProperty("cardNum_pay", cardNum);
                                    json2.addProperty("sum_pay", sum_edit.getText().toString());
                                    json2.addProperty("surname_pay", userData.getUser_surname());
                                    json2.addProperty("name_pay", userData.getUser_name());
                                    json2.addProperty("patronymic_pay", userData.getUser_patronymic());
                                    json2.addProperty("bank", payment_bank_spin.getSelectedItem().toString());
                                    json2.addProperty("comment_pay", comment_edit.getText().toString());

                                    Ion.getDefault(getContext());
                                    Ion.with(getContext())
                                            .load(main.globals_.serviceURL)
                                            .progress(new ProgressCallback() {
                                                @Override
                                                public void onProgress(long downloaded, long total) {
                                                    // The progress dialog closes once the byte count
                                                    // reaches the reported total, or in onCompleted.
                                                    if (downloaded >= total) {
                                                        progressDialog.dismiss();
                                                    }
                                                }
                                            })
                                            .setJsonObjectBody(json2)
                                            .asJsonObject()
                                            .setCallback(new FutureCallback<JsonObject>() {
                                                @Override
                                                public void onCompleted(Exception e, JsonObject result) {
                                                    // Dismissed first so the dialog never outlives the
                                                    // request. If the fragment has been detached in the
                                                    // meantime, getContext returns null and nothing else
                                                    // runs.
                                                    progressDialog.dismiss();
                                                    if (getContext() == null) return;
                                                    if (e == null) {
                                                        try {
                                                            // Only this exact reply text counts as success. Any
                                                            // other reply does nothing visible, and a malformed
                                                            // reply is caught below without a message.
                                                            if (result.getAsJsonPrimitive("payment_info_request_result").getAsString().equals("Your payment info was saved.")) {
                                                                Toast.makeText(getContext(), "Чек об оплате успешно сохранён.", Toast.LENGTH_LONG).show();

                                                                // The save offer appears only while no surname is
                                                                // stored, so once the name is saved the user is not
                                                                // asked again.
                                                                String pay_surname = Preferences.getValue(getContext(), "pay_surname", "");
                                                                if (pay_surname.equals("")) {
                                                                    // спрашиваем надо ли сохранять фио, и если надо, сохраняем
                                                                    EADialogManager eaDialogManager = new EADialogManager(getContext());
                                                                    eaDialogManager.showEADialogWithTwoButtons(
                                                                            getContext(),
                                                                            false,
                                                                            false,
                                                                            "Сохранить и подставлять в будущем ФИО?",
                                                                            null,
                                                                            "СОХРАНИТЬ",
                                                                            "НЕ СОХРАНЯТЬ",
                                                                            new EADialogManager.EADialogTwoButtonsClickListener() {
                                                                                @Override
                                                                                public void onPositiveButtonClick(DialogInterface mDialog) {
                                                                                    // Saving clears the payment fields but keeps the
                                                                                    // name, stores the name parts taken from userData,
                                                                                    // and then sends them to the service through
                                                                                    // setUserData.
                                                                                    mDialog.dismiss();
                                                                                    time_edit.setText("");
                                                                                    date_edit.setText("");
                                                                                    cardNum_edit.setText("");
                                                                                    sum_edit.setText("");
                                                                                    comment_edit.setText("");
                                                                                    Preferences.setValue(getContext(), "pay_surname", userData.getUser_surname());
                                                                                    Preferences.setValue(getContext(), "pay_name", userData.getUser_name());
                                                                                    Preferences.setValue(getContext(), "pay_patronymic", userData.getUser_patronymic());
                                                                                    setUserData();
                                                                                }

                                                                                @Override
                                                                                public void onNegativeButtonClick(DialogInterface mDialog) {
                                                                                    // Declining clears every field, the name included,
                                                                                    // so the next report starts blank; nothing is
                                                                                    // stored, so the offer returns after the next
                                                                                    // successful report.
                                                                                    time_edit.setText("");
                                                                                    date_edit.setText("");
                                                                                    surname_edit.setText("");
                                                                                    name_edit.setText("");
                                                                                    patronymic_edit.setText("");
                                                                                    cardNum_edit.setText("");
                                                                                    sum_edit.setText("");
                                                                                    comment_edit.setText("");
                                                                                }
                                                                            });
                                                                }

                                                                // Reloads the report list right after a successful
                                                                // save, without waiting for the user's answer to the
                                                                // save offer, so the new report shows up.
                                                                JsonObject json_ = new JsonObject();
                                                                json_.addProperty("command", "give me payment info, please");
                                                                json_.addProperty("user_id", main.globals_.user_id);
                                                                json_.addProperty("purchase_id", purchase_id);

                                                                Ion.getDefault(getContext());
                                                                Ion.with(getContext())
                                                                        .load(main.globals_.serviceURL)
                                                                        .setJsonObjectBody(json_)
                                                                        .asJsonObject()
                                                                        .setCallback(new FutureCallback<JsonObject>() {
                                                                            @Override
                                                                            public void onCompleted(Exception e, JsonObject result) {
                                                                                try {
                                                                                    // Same handling as the initial load; any failure
                                                                                    // keeps the previous list.
                                                                                    if (e == null && result.getAsJsonPrimitive("result").getAsString().equals("request_OK")) {
                                                                                        adapter_payments_list adapter_paymentsList = new adapter_payments_list(getContext(), result.getAsJsonArray("getPay_result"), paymentList);
                                                                                        paymentList.setAdapter(adapter_paymentsList);
                                                                                        new scroll_listview(paymentList);
                                                                                    }
                                                                                } catch (Exception e2x) {
                                                                                    e2x.printStackTrace();
                                                                                }
                                                                            }
                                                                        });
                                                            }
                                                        } catch (Exception ex) {
                                                            ex.printStackTrace();
                                                        }
                                                    } else {
                                                        // Only transport errors reach this message; server
                                                        // replies that are not a success fall through
                                                        // silently.
                                                        Toast.makeText(getContext(), "Произошла непредвиденная ошибка. Проверьте соединение с интернетом.", Toast.LENGTH_LONG).show();
                                                    }
                                                }
                                            });
                                }
                            }

                            @Override
                            public void onError() {
                                Toast.makeText(getContext(), "Пожалуйста, перепроверьте данные ФИО", Toast.LENGTH_LONG).show();
                            }
                        }
                );
            }
        });

        cardNum_edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's send action hides the keyboard and runs the same click path as
                // the button; returning false also lets the default handling run.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    InputMethodManager inputManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE); inputManager.hideSoftInputFromWindow(cardNum_edit.getWindowToken(), 0);
                    sendPay_btn.callOnClick();
                }
                return false;
            }
        });

        requisitesWV = (TouchyWebView) view.findViewById(R.id.requisitesWV);
        // JavaScript is enabled and the requisites HTML is loaded with an empty base URL; the page
        // is laid out for a wide viewport with zooming turned off.
        requisitesWV.getSettings().setLoadWithOverviewMode(false);
        requisitesWV.getSettings().setUseWideViewPort(true);
        requisitesWV.getSettings().setSupportZoom(false);
        requisitesWV.getSettings().setBuiltInZoomControls(false);
        requisitesWV.getSettings().setDisplayZoomControls(false);
        requisitesWV.getSettings().setJavaScriptEnabled(true);
        requisitesWV.loadDataWithBaseURL("", payInfo_str, "text/html", "UTF-8","");
        // Link taps are matched against four URL shapes in order. The first match opens a topic
        // fragment and returns true, which stops the WebView from navigating. Any exception, such
        // as a URL shorter than 13 characters or a -t match with no .htm after it, is caught and
        // returns false, so the WebView loads the URL itself.
        requisitesWV.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try{
                    // Only the last 13 characters are searched for the topic markers. For a URL
                    // ending in topic-t12345.html the tail is c-t12345.html.
                    String urlTail = url.substring(url.length()-13);

                    // The id lies between -t and .htm, so the tail above gives 12345.
                    int findIndex = urlTail.indexOf("-t");
                    if(findIndex!=-1){
                        int idStart = findIndex+2;
                        String topic_idIntermediate = urlTail.substring(idStart);
                        topic_idIntermediate = topic_idIntermediate.substring(0, topic_idIntermediate.indexOf(".htm"));

                        // This branch and the &t= branch always open the topic in the basket
                        // container under the privMsg back-stack name, so back returns to this
                        // screen.
                        main.fragmentTopic = new fragment_topic();
                        main.fragmentTopic.topic_id = topic_idIntermediate;
                        main.fragmentTopic.isSP = "1";
                        main.fragmentManager.beginTransaction().
                                add(R.id.fragContainer_basket, main.fragmentTopic).
                                addToBackStack("privMsg").
                                setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).
                                commit();
                        return true;
                    }

                    // Post anchors are searched in the whole URL. Everything after #p is the post
                    // id, and the topic is looked up on the service before it is opened.
                    findIndex = url.indexOf("#p");
                    if(findIndex!=-1){
                        int idStart = findIndex+2;
                        String forum_post_id = url.substring(idStart);

                        JsonObject json = new JsonObject();
                        json.addProperty("command", "getTopicIdByPost");
                        json.addProperty("post_id", forum_post_id);

                        Ion.getDefault(getContext());
                        Ion.with(getContext())
                                .load(main.globals_.serviceURL)
                                .setJsonObjectBody(json)
                                .asJsonObject()
                                .setCallback(new FutureCallback<JsonObject>() {
                                    @Override
                                    public void onCompleted(Exception e, JsonObject result) {
                                        try {
                                            if (e == null && result.getAsJsonPrimitive("result").getAsString().equals("request_OK")) {
                                                String topic_id = result.getAsJsonPrimitive("topicId").getAsString();

                                                main.fragmentTopic = new fragment_topic();
                                                main.fragmentTopic.topic_id = topic_id;
                                                main.fragmentTopic.isSP = "1";
                                                main.fragmentManager.beginTransaction().
                                                        add(R.id.fragContainer_basket, main.fragmentTopic).
                                                        addToBackStack("privMsg").
                                                        setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).
                                                        commit();
                                            }
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                });
                        // Returns true at once, so the WebView does not navigate even if the
                        // lookup later fails.
                        return true;
                    }

                    // The id is everything after &t= in the tail: a URL ending in
                    // viewtopic.php?f=2&t=4567 has the tail hp?f=2&t=4567 and yields 4567.
                    findIndex = urlTail.indexOf("&t=");
                    if(findIndex!=-1){
                        int idStart = findIndex+3;
                        String topic_idIntermediate = urlTail.substring(idStart);

                        main.fragmentTopic = new fragment_topic();
                        main.fragmentTopic.topic_id = topic_idIntermediate;
                        main.fragmentTopic.isSP = "1";
                        main.fragmentManager.beginTransaction().
                                add(R.id.fragContainer_basket, main.fragmentTopic).
                                addToBackStack("privMsg").
                                setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).
                                commit();

                        return true;
                    }

                    // Recomputes the same tail. This branch is reached only when &t is not
                    // followed by = inside it, and the id runs from the third character after the
                    // start of &t to the end.
                    urlTail = url.substring(url.length()-13);

                    findIndex = urlTail.indexOf("&t");
                    if(findIndex!=-1){
                        int idStart = findIndex+3;
                        String topic_idIntermediate = urlTail.substring(idStart);

                        main.fragmentTopic = new fragment_topic();
                        main.fragmentTopic.topic_id = topic_idIntermediate;
                        main.fragmentTopic.isSP = "1";
                        // Unlike the branches above, the topic is placed in the current tab's
                        // container. Tabs other than 0, 1 and 3 add no fragment, yet the link is
                        // still consumed.
                        if(main.tabBar.getCurrentTab() == 0){
                            main.fragmentManager.beginTransaction().
                                    add(R.id.fragContainer_main, main.fragmentTopic).
                                    addToBackStack("forum").
                                    setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).
                                    commit();
                        }else
                        if(main.tabBar.getCurrentTab() == 1){
                            main.fragmentManager.beginTransaction().
                                    add(R.id.fragContainer_privMsgs, main.fragmentTopic).
                                    addToBackStack("forum").
                                    setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).
                                    commit();
                        }else
                        if(main.tabBar.getCurrentTab() == 3){
                            main.fragmentManager.beginTransaction().
                                    add(R.id.fragContainer_calendar, main.fragmentTopic).
                                    addToBackStack("forum").
                                    setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).
                                    commit();
                        }
                        return true;
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
                return false;
            }
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Defers to the default handling, which cancels the load on a certificate error.
                super.onReceivedSslError(view, handler, error);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }
        });

        // Each draw pass this listener sees is cancelled by returning false. The listener removes
        // itself once the WebView has a non-zero measured height, and later passes then draw
        // normally.
        requisitesWV.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if (requisitesWV.getMeasuredHeight() != 0) {
                    requisitesWV.getViewTreeObserver().removeOnPreDrawListener(this);
                }
                return false;
            }
        });

        return view;
    }

    /**
     * JavaScript bridge calls arrive off the main thread, so the layout change is posted to the
     * main thread before the view is touched.
     */
    @JavascriptInterface
    public void resizeWV(final float height) {
        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
            @Override
            public void doInUIThread() {
                // Width is the whole display width and height is the given value scaled by display
                // density, so 300 at density 2.0 gives 600 pixels.
                ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels, (int)(height * getResources().getDisplayMetrics().density));
                requisitesWV.setLayoutParams(params);
            }
        });
    }

    /**
     * Sends the stored name parts to the service as a setUserData command. Both callbacks are
     * empty, so neither outcome changes the screen.
     */
    private void setUserData(){
        String savedSurname = Preferences.getValue(getContext(),"pay_surname", "");
        String savedName = Preferences.getValue(getContext(),"pay_name", "");
        String savedPatronymic = Preferences.getValue(getContext(),"pay_patronymic", "");

        SimpleCommand command = new SimpleCommand(getContext(), "setUserData");
        UserDataModel userDataModel = new UserDataModel();
        userDataModel.setUser_surname(savedSurname);
        userDataModel.setUser_name(savedName);
        userDataModel.setUser_patronymic(savedPatronymic);
        command.appendParam("userData", userDataModel);

        IonHelper ionHelper = new IonHelper(getContext());
        ionHelper.sendRequest(command, new IonHelper.OnRequestListener() {
            @Override
            public void onSuccess(SimpleAnswer answer) {
            }

            @Override
            public void onError(@Nullable Exception e, String message) {
            }
        });
    }
}

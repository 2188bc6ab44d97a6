/*
 * Loads the CR offices available for a purchase, shows their names in a single-choice list, and
 * sends a new choice to the service when a row is tapped. onCreateView issues the first request.
 * Its callback fills CRs_array through parseJSONarray_crs and getCRsNames, sets the status text
 * from userOffice_id and userOffice_fixed, and only then installs the click handler. That
 * handler's own request reuses the same progress dialog. init must run before the view is created,
 * because purchase_id goes into both request bodies.
 */
package com.tormezo.app;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;

import java.util.ArrayList;

public class fragment_select_cr extends Fragment {


    /**
     * Filled only in the first reply's callback, and the click listener that reads it is attached
     * in that same callback, so it is set before any tap can read it. Each row holds id, title,
     * description and cost at indexes 0 to 3.
     */
    ArrayList<ArrayList<String>> CRs_array; //массив ЦР. поля: id, title, desc, cost
    /**
     * Empty until init sets it; it is sent as purchase_id in both the list request and the
     * selection request.
     */
    String purchase_id = "";


    /**
     * Only stores the id in a field; nothing is saved in the arguments, so a fragment recreated by
     * the system starts with the empty string.
     */
    public void init (String purchase_id_)
    {
        purchase_id = purchase_id_;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_select_cr, null);

        // One dialog serves the first load and every later selection request; being cancelable, it
        // can be closed while a request is still running.
        final ProgressDialog waitBar = new ProgressDialog(getContext());
        waitBar.setMessage("Загружаю. Подождите...");
        waitBar.setCancelable(true);

        final ListView cr_List = (ListView) v.findViewById(R.id.cr_List);
        final TextView CrInfo_txt = (TextView) v.findViewById(R.id.CrInfo_txt);
        final TextView CrSelectedInfo_txt = (TextView) v.findViewById(R.id.CrSelectedInfo_txt);

        // Lets a long office description scroll inside its text view.
        CrInfo_txt.setMovementMethod(new ScrollingMovementMethod());


        waitBar.show();

        // Body for the office list: the command, the user id from main.globals_ and this purchase.
        JsonObject json = new JsonObject();
        json.addProperty("command","getCRInfo_android");
        json.addProperty("user_id", main.globals_.user_id);
        json.addProperty("purchase_id", purchase_id);


        Ion.getDefault(getContext());
        Ion.with(getContext())
                .load(main.globals_.serviceURL)

                .progress(new ProgressCallback() {
                    @Override
                    public void onProgress(long downloaded, long total) {

                        if (downloaded >= total) {
                            waitBar.dismiss();
                        }
                    }
                })
                .setJsonObjectBody(json)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        waitBar.dismiss();
                        // Once the fragment is detached getContext is null, so the callback
                        // returns before touching views or showing a toast.
                        if (getContext() == null) return;

                        if (e == null) { //запрос выполнен успешно
                            try {

                                // cr_list must be present; getCRsNames takes titles in the same
                                // order, so a list position indexes CRs_array directly.
                                CRs_array = parseJSONarray_crs(result.getAsJsonArray("cr_list")); //парсим доступные ЦР

                                final ArrayList<String> list_names = getCRsNames(CRs_array);
                                // The activated row layout is what highlights the chosen row in
                                // single-choice mode.
                                ArrayAdapter adapter = new ArrayAdapter(getContext(), android.R.layout.simple_list_item_activated_1,list_names);

                                cr_List.setAdapter(adapter);

                                // Both values are read as strings. In userOffice_id, "0" means no
                                // office is chosen yet. In userOffice_fixed, "1" means the
                                // organizer locked the choice.
                                String usersOfficeId = result.getAsJsonPrimitive("userOffice_id").getAsString();
                                String userOffice_fixed = result.getAsJsonPrimitive("userOffice_fixed").getAsString();

                                // If the user's id matches no row, no branch sets the status text,
                                // so it keeps the text from the layout.
                                if (!usersOfficeId.equals("0")) {
                                    // Matching is by the id at index 0, and the loop does not stop
                                    // at the first hit, so with repeated ids the last matching row
                                    // sets the texts.
                                    for (ArrayList<String> currOffice_array : CRs_array) { //находим офис в списке присланных офисов
                                        if (currOffice_array.get(0).equals(usersOfficeId)) {
                                            int myOfficeIndex = CRs_array.indexOf(currOffice_array);
                                            cr_List.setItemChecked(myOfficeIndex, true);

                                            CrInfo_txt.setText(currOffice_array.get(2));

                                            // A fixed choice disables the list, so no selection
                                            // request can be sent; an unfixed one leaves taps
                                            // possible.
                                            if (userOffice_fixed.equals("1"))  {
                                                CrSelectedInfo_txt.setText("Вы выбрали: "+currOffice_array.get(1)+"\n"+"Статус: зафиксирован организатором"+"\n"+"Стоимость услуг ЦР: "+currOffice_array.get(3));
                                                //офис выбран и зафиксирован организатором
                                                cr_List.setEnabled(false);
                                            }
                                            else {
                                                //офис выбран и НЕ зафиксирован организатором
                                                CrSelectedInfo_txt.setText("Вы выбрали: "+currOffice_array.get(1)+"\n"+"Статус: не зафиксирован организатором, можно изменить."+"\n"+"Стоимость услуг ЦР: "+currOffice_array.get(3));
                                            }
                                        }
                                    }
                                }
                                else {
                                    // Reached only when userOffice_id is "0".
                                    CrSelectedInfo_txt.setText("Вы еще не выбрали ЦР." + "\n" + "Статус: не зафиксирован организатором, необходимо изменить.");
                                }


                                // Single choice allows one row at a time to show as chosen while
                                // the user taps.
                                cr_List.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

                                cr_List.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> adapterView, View view, final int position, long id) {
                                        //пользователь выбрал подходящий варинат
                                        //показываем информацию по выбранному варианту
                                        CrInfo_txt.setText(CRs_array.get(position).get(2)); //вывод информации по выбранному ЦР

                                        final String officeId = CRs_array.get(position).get(0);// выбранный ID ЦР


                                        //отправляем выбранный центр на сервер
                                        waitBar.show();

                                        // Selection body: the same user and purchase plus the
                                        // tapped office id.
                                        JsonObject json = new JsonObject();
                                        json.addProperty("command","set my CR to this orser, please");
                                        json.addProperty("user_id", main.globals_.user_id);
                                        json.addProperty("purchase_id", purchase_id);
                                        json.addProperty("office_id", officeId);


                                        Ion.getDefault(getContext());
                                        Ion.with(getContext())
                                                .load(main.globals_.serviceURL)

                                                .progress(new ProgressCallback() {
                                                    @Override
                                                    public void onProgress(long downloaded, long total) {

                                                        if (downloaded >= total) {
                                                            waitBar.dismiss();
                                                        }
                                                    }
                                                })
                                                .setJsonObjectBody(json)
                                                .asJsonObject()
                                                .setCallback(new FutureCallback<JsonObject>() {
                                                    @Override
                                                    public void onCompleted(Exception e, JsonObject result) {
                                                        waitBar.dismiss();
                                                        // Same guard against a detached fragment as in the
                                                        // first callback.
                                                        if (getContext() == null) return;

                                                        if (e == null) { //запрос выполнен успешно
                                                            try {

                                                                // Only this exact reply text updates the status; any
                                                                // other reply keeps the old status and shows no
                                                                // message, while the description already shows the
                                                                // tapped office.
                                                                if (result.getAsJsonPrimitive("set_officeCR_result").getAsString().equals("office was selected good"))
                                                                {
                                                                    //успешно выбрали офис

                                                                    CrSelectedInfo_txt.setText("Вы выбрали: "+CRs_array.get(position).get(1)+"\n"+"Статус: не зафиксирован организатором, можно изменить."+"\n"+"Стоимость услуг ЦР: "+CRs_array.get(position).get(3));
                                                                }
                                                            }
                                                            catch (Exception ex)
                                                            {
                                                                // A reply without set_officeCR_result is only
                                                                // logged.
                                                                ex.printStackTrace();
                                                            }
                                                        }
                                                        else
                                                        {
                                                            Toast.makeText(getContext(), "Произошла непредвиденная ошибка. Проверьте соединение с интернетом.", Toast.LENGTH_LONG).show();
                                                        }
                                                    }
                                                });
                                    }
                                });

                            }
                            catch (Exception ex)
                            {
                                // A parse failure here, such as a missing cr_list or userOffice
                                // key, is logged, and the list is then left without its click
                                // handler and choice mode.
                                ex.printStackTrace();
                            }
                        }
                        else
                        {
                            Toast.makeText(getContext(), "Произошла непредвиденная ошибка. Проверьте соединение с интернетом.", Toast.LENGTH_LONG).show();
                        }
                    }
                });


        return v;
    }


    /**
     * Turns each array element into a four-string row [o_id, o_title, o_desc, o_cost]. Each key is
     * read in its own try block, so a missing or non-primitive value leaves "" in that slot and
     * the row is still added. A non-object element gives four empty strings. The result has one
     * row per element, and title and description pass through main.helpFuncs.replaceBadSymbols.
     * Example: {"o_id":7,"o_title":"North","o_cost":150} gives "7", the processed "North", "" and
     * "150".
     */
    public ArrayList<ArrayList<String>> parseJSONarray_crs (JsonArray jsonArray)
    {
        ArrayList<ArrayList<String>> tmpArray = new ArrayList<>();

        for(JsonElement jsonElement : jsonArray)
        {
            String tmp_id = "";
            try
            {
                tmp_id = jsonElement.getAsJsonObject().getAsJsonPrimitive("o_id").getAsString();
            }
            catch (Exception e1)
            {
                e1.printStackTrace();
            }

            String tmp_title = "";
            try
            {
                tmp_title = jsonElement.getAsJsonObject().getAsJsonPrimitive("o_title").getAsString();
                tmp_title = main.helpFuncs.replaceBadSymbols(tmp_title); //получили заголовок
            }
            catch (Exception e1)
            {
                e1.printStackTrace();
            }

            String tmp_desc = "";
            try
            {
                tmp_desc = jsonElement.getAsJsonObject().getAsJsonPrimitive("o_desc").getAsString();
                tmp_desc = main.helpFuncs.replaceBadSymbols(tmp_desc); //получили описаник
            }
            catch (Exception e1)
            {
                e1.printStackTrace();
            }

            String tmp_cost = "";
            try
            {
                tmp_cost = jsonElement.getAsJsonObject().getAsJsonPrimitive("o_cost").getAsString();
            }
            catch (Exception e1)
            {
                e1.printStackTrace();
            }


            ArrayList<String> newArray = new ArrayList<String>();

            newArray.add(tmp_id);
            newArray.add(tmp_title);
            newArray.add(tmp_desc);
            newArray.add(tmp_cost);

            tmpArray.add(newArray);
        }
        return tmpArray;
    }


    /**
     * Takes the title at index 1 of each row, in order, giving adapter labels aligned with
     * CRs_array positions.
     */
    ArrayList<String> getCRsNames (ArrayList<ArrayList<String>> twoDimsArray)
    {
        ArrayList<String> names = new ArrayList<>();
        for (ArrayList<String> tmpArray : twoDimsArray)
        {
            names.add(tmpArray.get(1)); //название центра только
        }

        return names;
    }


}

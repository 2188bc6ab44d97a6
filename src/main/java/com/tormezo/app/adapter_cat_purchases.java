/*
 * Turns purchase rows, each a list of strings read by index, into list items and opens a follow-up
 * fragment when an item is tapped. Each item shows the name at index 1, the status text for the
 * code at index 2 with the text at index 3, a status icon, the text at index 9, and a progress bar
 * for the percentage at index 5. On a tap, openCatalogs decides what opens: a catalog fragment for
 * the purchase, or a lots fragment seeded with queryText and productCat_id. Both are added through
 * main's fragmentManager into the same container and pushed on the back stack.
 */
package com.tormezo.app;

import android.content.Context;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;

public class adapter_cat_purchases extends ArrayAdapter {
    private Context context;
    private ArrayList<ArrayList<String>> values;
    /**
     * These stay empty with the first constructor; only the lots branch of the click handler reads
     * productCat_id and queryText.
     */
    private String selected_CR = "", productCat_id = "", queryText = "";    //для отправки в фрагмент лотов
    private boolean openCatalogs = true; // флаг, открывать ли каталоги после выбор закупки (если нет, то найти лоты в этой закупке для queryText)

    /**
     * Gives the list to ArrayAdapter as well, but the overrides below read this.values directly,
     * so the list must not be null.
     */
    public adapter_cat_purchases(Context context, ArrayList<ArrayList<String>> values) {
        super(context, R.layout.item_cat_purchases_list, values);
        this.context = context;
        this.values = values;

    }

    /**
     * Rows are served from this.values through getCount and getItem, so the list passed here is
     * what the list view shows.
     */
    public adapter_cat_purchases(Context context, ArrayList<ArrayList<String>> values, boolean openCatalogs, String productCat_id, String queryText) {
        super(context, R.layout.item_cat_purchases_list);
        this.context = context;
        this.values = values;
        this.openCatalogs = openCatalogs;
        this.productCat_id = productCat_id;
        this.queryText = queryText;

    }


    @Override
    public int getCount() {
        return values.size();
    }

    @Override
    public Object getItem(int position) {
        return values.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is only the position, so ids shift whenever rows are added or removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // A new view is inflated on every call and convertView is not reused, so no text, drawable
        // or click listener carries over from another row.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        convertView = inflater.inflate(R.layout.item_cat_purchases_list, null, false);

        final TextView purchText = (TextView) convertView.findViewById(R.id.purch_info), orgNameText = (TextView) convertView.findViewById(R.id.orgName_txt);
        LinearLayout itemLayout = (LinearLayout) convertView.findViewById(R.id.itemPurch_ll);
        // A row needs at least ten entries, since index 9 is read below, and index 2 must parse as
        // an integer or parseInt throws. For example name "X", code 3 and text "done" give "X", a
        // new line, then "СТАТУС: " plus the name for code 3 and " done".
        purchText.setText(main.helpFuncs.replaceBadSymbols(values.get(position).get(1)) + "\nСТАТУС: " + main.helpFuncs.getPurchaseStatusStringByCode(Integer.parseInt(values.get(position).get(2))) + " " + values.get(position).get(3));
        orgNameText.setText(values.get(position).get(9));

        // Codes 1 to 10 pick drawables status_1 to status_10; any other code leaves the icon the
        // layout sets.
        ImageView statusImage = (ImageView) convertView.findViewById(R.id.purch_status_img);

        //создание иконок
        switch (Integer.parseInt(values.get(position).get(2))) {
            case 1: {
                statusImage.setImageResource(R.drawable.status_1);
                break;
            }
            case 2: {
                statusImage.setImageResource(R.drawable.status_2);
                break;
            }
            case 3: {
                statusImage.setImageResource(R.drawable.status_3);
                break;
            }
            case 4: {
                statusImage.setImageResource(R.drawable.status_4);
                break;
            }
            case 5: {
                statusImage.setImageResource(R.drawable.status_5);
                break;
            }
            case 6: {
                statusImage.setImageResource(R.drawable.status_6);
                break;
            }
            case 7: {
                statusImage.setImageResource(R.drawable.status_7);
                break;
            }
            case 8: {
                statusImage.setImageResource(R.drawable.status_8);
                break;
            }
            case 9: {
                statusImage.setImageResource(R.drawable.status_9);
                break;
            }
            case 10: {
                statusImage.setImageResource(R.drawable.status_10);
                break;
            }
        }

        String procString = values.get(position).get(5);
        // The strings "false", "null" and "" all mean no progress: the bar gets the lowest tier
        // drawable and the label reads "0%".
        if (procString.equals("false") || procString.equals("null") || procString.equals("")) {
            final ProgressBar pb_purch = (ProgressBar) convertView.findViewById(R.id.purch_progress);
            pb_purch.setProgressDrawable(ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.progressbar_1, null));
            procString = "0";
            pb_purch.setProgress(Math.round(Float.parseFloat(procString)));
            final TextView proc_View = (TextView) convertView.findViewById(R.id.proc_text);
            proc_View.setText("0%");
        } else {
            // The value is cut toward zero, not rounded: "74.9" becomes 74, so the bar never
            // reaches a higher tier too early. The Math.round below then has nothing left to
            // round.
            Float percent = Float.parseFloat(procString);
            BigDecimal bd1 = new BigDecimal(percent);
            bd1 = bd1.setScale(0, RoundingMode.DOWN);
            percent = bd1.floatValue();

            procString = String.valueOf(Math.round(percent));
            int procInt = Integer.parseInt(procString);

            final ProgressBar pb_purch = (ProgressBar) convertView.findViewById(R.id.purch_progress);

            // Tiers are below 50, 50 to 74, and 75 or more. For example "74.9" gives 74 and
            // progressbar_2, while "75" gives progressbar_3.
            if (procInt < 50) {
                pb_purch.setProgressDrawable(ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.progressbar_1, null));
            } else if (procInt >= 50 && procInt < 75) {
                pb_purch.setProgressDrawable(ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.progressbar_2, null));
            } else if (procInt >= 75) {
                pb_purch.setProgressDrawable(ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.progressbar_3, null));
            }

            pb_purch.setProgress(Math.round(procInt));
            final TextView proc_View = (TextView) convertView.findViewById(R.id.proc_text);
            // This branch puts a space before the percent sign; the zero branch above does not.
            proc_View.setText(procString + " %");
        }

        itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (openCatalogs) {

                    // The new fragment replaces main.fragmentCatalog and is stacked over this list
                    // under "catPurchases", so Back returns here. It gets the purchase id at index
                    // 0 and the name at index 1.
                    main.fragmentCatalog = new fragment_catalog();
                    main.fragmentCatalog.initPurchCatalogs(values.get(position).get(0), values.get(position).get(1));
                    main.fragmentManager.beginTransaction()
                            .add(R.id.fragContainer_catalog, main.fragmentCatalog)
                            .addToBackStack("catPurchases")
                            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                            .commit();

                } else {
                    // The lots are narrowed to queryText, productCat_id and the tapped purchase id
                    // at index 0.
                    main.fragmentLots = new fragment_lots();
                    main.fragmentLots.initFromSearchedPurchType(queryText, productCat_id, values.get(position).get(0));
                    main.fragmentManager.beginTransaction()
                            .add(R.id.fragContainer_catalog, main.fragmentLots)
                            .addToBackStack("purchCatalogs")
                            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                            .commit();

                }
            }
        });
        return convertView;
    }


}

/*
 * Shows a list of payment records in a ListView and lets the user delete payments that are not yet
 * fixed. The constructor turns a JSON array into rows of eight strings, getView binds one row to
 * an inflated cell, and a delete tap posts a JSON command to the service URL. On a confirmed reply
 * the row is removed from the shared values list and the list is refreshed.
 */
package com.tormezo.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;

public class adapter_payments_list extends ArrayAdapter {
	private Context context;
    ListView parentList;
    /**
     * One inner list per payment, always eight strings in this order: id, time, date, name, card
     * or reference, sum, status, bank.
     */
    public ArrayList<ArrayList<String>> values;

	/**
	 * The rows are kept in values rather than passed to super, so the overridden count and item
	 * methods below read from values instead of the adapter's own empty storage.
	 */
	public adapter_payments_list(Context context, JsonArray jsonArray, ListView parentList) {
		super(context, R.layout.item_lots_list );
		this.context = context;
		values = parseJSONarray_payments(jsonArray);
        this.parentList = parentList;
	}

	/**
	 * Reads values directly, so removing a row and calling notifyDataSetChanged shrinks the list
	 * by one.
	 */
	public int getCount() {
		return values.size();
	}

	public Object getItem(int position) {
		return values.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A new cell is inflated on every call and convertView is ignored, so each bind starts
		// from the layout's default labels and visibility.
		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View viewCell = mInflater.inflate(R.layout.item_purchase_payments_list, null, false);
		final ProgressDialog mProgressDialog = new ProgressDialog(getContext());
		mProgressDialog.setMessage("Загружаю. Подождите...");
		mProgressDialog.setCancelable(true);

        final TextView datePay_txt = (TextView) viewCell.findViewById(R.id.datePay_txt);
        final TextView timePay_txt = (TextView) viewCell.findViewById(R.id.timePay_txt);
        final TextView fioPay_txt = (TextView) viewCell.findViewById(R.id.fioPay_txt);
        TextView cardNum_label = (TextView) viewCell.findViewById(R.id.cardNum_label);
        final TextView cardNumPay_txt = (TextView) viewCell.findViewById(R.id.cardNumPay_txt);
        final TextView sumNumPay_txt = (TextView) viewCell.findViewById(R.id.sumNumPay_txt);
        final TextView statusPay_txt = (TextView) viewCell.findViewById(R.id.statusPay_txt);
        final TextView delete_btn = (TextView) viewCell.findViewById(R.id.deletePay_btn);
        final TextView bank_txt = (TextView) viewCell.findViewById(R.id.bank_txt);

        // Row indices follow the order built in parseJSONarray_payments: 2 is the date, 1 the
        // time, 3 the name.
        datePay_txt.setText(values.get(position).get(2));
        timePay_txt.setText(values.get(position).get(1));
        fioPay_txt.setText(values.get(position).get(3));
        // For the two named banks, index 4 is shown as a card number under the default label. For
        // any other bank, the label becomes a reference label and a placeholder text replaces an
        // empty value.
        if (values.get(position).get(7).equals("Сбербанк") || values.get(position).get(7).equals("Другой банк")) {
            cardNumPay_txt.setText(values.get(position).get(4));
        } else {
            if (values.get(position).get(4) == null || values.get(position).get(4).equals("")) {
                cardNum_label.setText("Референс: ");
                cardNumPay_txt.setText("Отсутствует");
            } else {
                cardNum_label.setText("Референс: ");
                cardNumPay_txt.setText(values.get(position).get(4));
            }
        }


        sumNumPay_txt.setText(values.get(position).get(5));
		final String status = values.get(position).get(6);
		bank_txt.setText(values.get(position).get(7));
		// Only the exact string "0" counts as not fixed. Any other value, including the empty
		// string left by a missing field, is treated as fixed and hides the delete button.
		if (status.equals("0")) {
			statusPay_txt.setText("Не зафиксировано");
		} else {
			statusPay_txt.setText("Зафиксировано");
			delete_btn.setVisibility(View.GONE);

		}

		delete_btn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The status is checked again here, so a click on a fixed row only shows a toast
				// and sends no request.
				if (status.equals("0")) {
					JsonObject json = new JsonObject();
                    json.addProperty("command","delete my payment, please");
                    json.addProperty("user_id", main.globals_.user_id);
					// Index 0 is the payment id. It is empty if the JSON element lacked
					// id_oplata_getPay.
					json.addProperty("payment_id", values.get(position).get(0));

					Ion.getDefault(getContext());
					// Posts the command object as the JSON body, and the reply is parsed as a
					// JsonObject for the callback.
					Ion.with(getContext())

						.load(main.globals_.serviceURL)
						.setJsonObjectBody(json)
						.asJsonObject()
						.setCallback(new FutureCallback<JsonObject>() {
							@Override
							public void onCompleted(Exception e, JsonObject result) {
								try {
                                    // If the reply has no delPay_result field, the call on the
                                    // null primitive throws and the catch below swallows it, so
                                    // the row stays in place. Any other reply value also leaves
                                    // the row untouched.
                                    if (e == null && result.getAsJsonPrimitive("delPay_result").getAsString().equals("payment was delete")) {
                                        Toast.makeText(context, "Чек удалён.", Toast.LENGTH_LONG).show();
                                        // Uses the position captured when this cell was bound.
                                        // notifyDataSetChanged then rebinds the remaining cells
                                        // with their new positions.
                                        values.remove(position);
                                        notifyDataSetChanged();
                                        new scroll_listview(parentList);
                                    }
								} catch (Exception ex) {
									ex.printStackTrace();
								}
							}
						});
				} else {
					Toast.makeText(context, "Невозможно удалить чек.", Toast.LENGTH_LONG).show();
				}
			}
		});

		return viewCell;
	}

	/**
	 * Builds one eight-string row per array element, using the same index order that getView
	 * reads.
	 */
	public ArrayList<ArrayList<String>> parseJSONarray_payments(JsonArray jArray){
		ArrayList<ArrayList<String>> list = new ArrayList<ArrayList<String>>();
        JsonElement idPay_elmnt;
        JsonElement timePay_elmnt;
        JsonElement datePay_elmnt;
        JsonElement fioPay_elmnt;
        JsonElement cardNumPay_elmnt;
        JsonElement sumPay_elmnt;
		JsonElement statusPay_elmnt;
		JsonElement bank_elmnt;

		// Each field is read in its own try block. A missing key makes getAsJsonPrimitive return
		// null, and the resulting exception leaves that field as "". A non-object element makes
		// every field "" while still adding a row.
		for (JsonElement l : jArray){
            String idPay = "";
            try {
                idPay_elmnt = l.getAsJsonObject().getAsJsonPrimitive("id_oplata_getPay");
                idPay = idPay_elmnt.getAsString();
            } catch (Exception e) {
                e.printStackTrace();
            }

            String timePay = "";
            try {
                timePay_elmnt = l.getAsJsonObject().getAsJsonPrimitive("time_getPay");
                timePay = timePay_elmnt.getAsString();
            } catch (Exception e) {
                e.printStackTrace();
            }

            String datePay = "";
            try {
                datePay_elmnt = l.getAsJsonObject().getAsJsonPrimitive("date_getPay");
                datePay = datePay_elmnt.getAsString();
            } catch (Exception e) {
                e.printStackTrace();
            }

            String fioPay = "";
            try {
                fioPay_elmnt = l.getAsJsonObject().getAsJsonPrimitive("FIO_getPay");
                fioPay = fioPay_elmnt.getAsString();
            } catch (Exception e) {
                e.printStackTrace();
            }

            String cardNumPay = "";
            try {
                cardNumPay_elmnt = l.getAsJsonObject().getAsJsonPrimitive("card_getPay");
                cardNumPay = cardNumPay_elmnt.getAsString();
            } catch (Exception e) {
                e.printStackTrace();
            }

            String sumPay = "";
            try {
                sumPay_elmnt = l.getAsJsonObject().getAsJsonPrimitive("money_getPay");
                sumPay = sumPay_elmnt.getAsString();
            } catch (Exception e) {
                e.printStackTrace();
            }

            String statusPay = "";
            try {
                statusPay_elmnt = l.getAsJsonObject().getAsJsonPrimitive("fix_getPay");
                statusPay = statusPay_elmnt.getAsString();
            } catch (Exception e) {
                e.printStackTrace();
            }

            String bank = "";
            try {
                bank_elmnt = l.getAsJsonObject().getAsJsonPrimitive("bank");
                bank = bank_elmnt.getAsString();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The add order fixes the indices 0 to 7 used throughout getView and the delete
            // request.
            ArrayList<String> entry = new ArrayList<String>();

            entry.add(idPay);
            entry.add(timePay);
            entry.add(datePay);
            entry.add(fioPay);
            entry.add(cardNumPay);
            entry.add(sumPay);
            entry.add(statusPay);
            entry.add(bank);

            list.add(entry);
        }

		return list;
	}
}

/*
 * Shows a purchase's basket orders as swipeable list rows and runs each row's server actions. Each
 * order is kept twice, as its raw Gson object in objects and as a 17-string row in values, with
 * isOpenedLines holding its swipe state, and all three lists are read and removed by the same
 * position. getView builds a row, fills its texts, colors and thumbnail, and wires four actions:
 * tap to open order details, delete, comments, and a popup menu that repeats the comment and
 * delete actions. Paging runs from getView: binding the last row calls getMoreData, which appends
 * the next page to the three lists and to picsArray until a page holds fewer than 5 orders.
 */
package com.tormezo.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.ArraySwipeAdapter;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;
import com.squareup.picasso.Picasso;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

public class adapter_basket_orders extends ArraySwipeAdapter {

    /**
     * Context used to get the inflater in getView and to build the paging dialog; only the
     * JsonArray constructor sets it.
     */
    private Context context;
    /**
     * Raw order objects at the same indexes as values; the tap handler reads lot_id from here and
     * hands the object itself to the order info fragment.
     */
    JsonArray objects;
    /**
     * One row of 17 strings per order, laid out by parseJSONarray_orders; the rest of the adapter
     * reads it by index, e.g. 1 lot id, 2 order id, 11 status, 14 extra status, 15 new-comment
     * flag.
     */
    public ArrayList<ArrayList<String>> values;
    /**
     * Swipe-open flag per position, kept the same length as values so a rebuilt row can reopen
     * itself.
     */
    public ArrayList <Boolean> isOpenedLines;
    String purchase_id;
    /**
     * Offset sent as watched_lots when asking for the next page; getMoreData resets it to the
     * current row count before each request.
     */
    int watchedOrders = 0;
    /**
     * Turns false once a batch has fewer than 5 orders, after which getView stops asking for
     * pages.
     */
    Boolean canGetNew = true;
    /**
     * True while a page request is in flight, so binding the last row again before the answer does
     * not send a second request.
     */
    private boolean loadingMore = false;
    /**
     * When 0, getView colors each row by order status; the value is also passed to the order info
     * fragment.
     */
    int folderType = 0;
    /**
     * Entries of [lot id, image URL list]; the list object passed in is stored, not copied, and
     * getMoreData appends to it.
     */
    ArrayList <Object> picsArray;

    /**
     * The constructors that take no JsonArray only pass their arguments to ArraySwipeAdapter and
     * leave values, isOpenedLines and picsArray unset.
     */
    public adapter_basket_orders(Context context, int resource) {
        super(context, resource);
    }

    public adapter_basket_orders(Context context, int resource, int textViewResourceId, List objects) {
        super(context, resource, textViewResourceId, objects);
    }

    /**
     * The only constructor that fills the adapter's own lists; getCount, getView and paging all
     * depend on what it stores.
     */
    public adapter_basket_orders(Context context, int resource, JsonArray objects, int folderType, ArrayList <Object> picsArray,
                                 String purchase_id) {
        super(context, resource);

        // Parsing happens before anything else so that values.size() can decide the paging flag
        // and the size of isOpenedLines below.
        values = parseJSONarray_orders(objects);
        this.picsArray = picsArray;
        this.objects = objects;
        this.context = context;
        this.folderType = folderType;
        this.purchase_id = purchase_id;
        // A first batch of fewer than 5 orders is taken as the whole list, e.g. 3 orders means
        // getView never calls getMoreData.
        if(values.size() < 5) canGetNew = false;


        // Every row starts closed, one false per parsed order.
        isOpenedLines = new ArrayList<>();
        for(int i = 0; i < values.size(); i++){
            isOpenedLines.add(false);
        }
    }

    public adapter_basket_orders(Context context, int resource, int textViewResourceId) {
        super(context, resource, textViewResourceId);
    }

    public adapter_basket_orders(Context context, int resource, Object[] objects) {
        super(context, resource, objects);
    }

    public adapter_basket_orders(Context context, int resource, int textViewResourceId, Object[] objects) {
        super(context, resource, textViewResourceId, objects);
    }

    @Override
    public void closeAllItems() {
        super.closeAllItems();
    }

    /**
     * The row count comes from values, so rows added to or removed from values show after
     * notifyDataSetChanged.
     */
    @Override
    public int getCount() {
        return values.size();
    }

    /**
     * Returns the string row, not the Gson object from objects.
     */
    @Override
    public Object getItem(int position) {
        return values.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Every position uses the same swipe layout id inside item_basket_orders_list.
     */
    @Override
    public int getSwipeLayoutResourceId(int position) {
        return R.id.basketOrderSwipeLL;
    }

    /**
     * convertView is not reused: each call inflates a new row and attaches new listeners, request
     * dialogs and a layout listener to it.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View item = inflater.inflate(R.layout.item_basket_orders_list, null, false);
        final SwipeLayout swipeLayout = (SwipeLayout) item.findViewById(getSwipeLayoutResourceId(position));
        ImageView dotsMenu = (ImageView) item.findViewById(R.id.dots_menu);
        ImageView newComment = (ImageView) item.findViewById(R.id.newComment);
        // A flag value of "0" shows the new-comment icon; opening the comments sets it to "1",
        // which hides it on the next rebind.
        if (values.get(position).get(15).equals("0")) newComment.setVisibility(View.VISIBLE);

        // The open state is recorded when a swipe starts, not when it ends, so a row rebuilt
        // during the animation already knows its target state.
        swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {

            @Override
            public void onStartOpen(SwipeLayout layout) {
                try {
                    // The try blocks swallow an index error when position no longer exists, for
                    // example after a deletion shortened the list.
                    isOpenedLines.set(position, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onOpen(SwipeLayout layout) {

            }

            @Override
            public void onStartClose(SwipeLayout layout) {
                try {
                    isOpenedLines.set(position, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onClose(SwipeLayout layout) {

            }

            @Override
            public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {

            }

            @Override
            public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {
            }
        });

        // re-open rows that were swiped open before the list was redrawn
        ViewTreeObserver.OnGlobalLayoutListener vto = new ViewTreeObserver.OnGlobalLayoutListener() {

            // This runs on every layout pass of the row while the list holds it. open(false)
            // reopens without animation, so a restored row does not visibly slide.
            @Override
            public void onGlobalLayout() {
                // a row the list has let go of (rebuilt or scrolled away) drops its listener
                if (swipeLayout.getParent() == null) {
                    parent.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    return;
                }
                if (isOpenedLines.get(position) == true) {
                    swipeLayout.open(false);
                }
            }
        };

        // The listener is added to the swipe layout's observer each time a row is built, and stays
        // until onGlobalLayout sees the row detached.
        swipeLayout.getViewTreeObserver().addOnGlobalLayoutListener(vto);


        // One dialog per row, shared by this row's tap, delete and comment requests; each request
        // dismisses it from both its progress and completion callbacks.
        final ProgressDialog progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage("Загружаю. Подождите...");
        progressDialog.setCancelable(true);

        final TextView catalog_txt = (TextView) item.findViewById(R.id.orderCatalog_txt);
        final TextView name_txt = (TextView) item.findViewById(R.id.orderName_txt);
        final TextView status_txt = (TextView) item.findViewById(R.id.orderStatus_txt);
        final TextView params_txt = (TextView) item.findViewById(R.id.orderParams_txt);
        final TextView cost_txt = (TextView) item.findViewById(R.id.orderCost_txt);
        final TextView orgPercent_txt = (TextView) item.findViewById(R.id.orderOrgPercent_txt);
        final TextView discount_txt = (TextView) item.findViewById(R.id.discount_txt);
        final TextView delivery_txt = (TextView) item.findViewById(R.id.delivery_txt);
        final TextView sum_txt = (TextView) item.findViewById(R.id.orderSum_txt);
        final ImageView image = (ImageView) item.findViewById(R.id.order_thumb);

        LinearLayout surface_ll = (LinearLayout) item.findViewById(R.id.surface_swipe_ll);

        // Index 3 is the catalog name and index 4 the lot name, both already passed through
        // replaceBadSymbols during parsing.
        catalog_txt.setText(values.get(position).get(3));
        name_txt.setText(values.get(position).get(4));
        try{
            // The status text comes from index 11 turned into an int; any value that does not
            // parse, including an empty string, leaves the text blank.
            status_txt.setText(main.helpFuncs.getOrderStatusStringByCode(Integer.parseInt(values.get(position).get(11))));
        }catch (Exception e){
            status_txt.setText("");
        }

        // Index 10 holds order_prop as JSON text; braces are stripped and commas become line
        // breaks, so {"size":"M","color":"red"} shows as two lines with the quotes kept. A null
        // order_prop was stored as "[]", which is not empty and is shown as is.
        String paramsStr = values.get(position).get(10);
        if (paramsStr.equals("")) params_txt.setVisibility(View.GONE);
        else
            params_txt.setText(paramsStr.replace("{", "").replace("}", "").replace(",", "\n"));


        try {
            // The money fields are rounded by going through BigDecimal built from the float's
            // exact binary value, to 2 places with HALF_DOWN. For example "0.125" is exact in
            // binary and becomes 0.12, while an empty or non-numeric string throws and the text
            // falls back to 0.00.
            float temp = Float.valueOf(values.get(position).get(5));
            BigDecimal bd = new BigDecimal(temp).setScale(2, RoundingMode.HALF_DOWN);
            temp = bd.floatValue();

            String priceStr = main.helpFuncs.show2zerosForFloat(temp) + " руб.";
            cost_txt.setText(priceStr);
        } catch (Exception e) {
            e.printStackTrace();
            cost_txt.setText("0.00 руб.");
        }

        try {
            // The organizer percent at index 7 is formatted without the BigDecimal rounding step
            // used for the money fields.
            orgPercent_txt.setText(main.helpFuncs.show2zerosForFloat(Float.parseFloat(values.get(position).get(7))) + " %");
        } catch (Exception e) {
            e.printStackTrace();
            orgPercent_txt.setText("0.00 %");
        }
        try {
            // The discount shown is index 16, read from the orderDiscount key, rounded the same
            // way as the price.
            float temp = Float.valueOf(values.get(position).get(16));
            BigDecimal bd = new BigDecimal(temp).setScale(2, RoundingMode.HALF_DOWN);
            temp = bd.floatValue();

            discount_txt.setText(main.helpFuncs.show2zerosForFloat(temp) + " руб.");
        } catch (Exception e) {
            e.printStackTrace();
            discount_txt.setText("0.00 руб.");
        }
        try {
            // Delivery comes from index 8, rounded as above.
            float temp = Float.parseFloat(values.get(position).get(8));
            BigDecimal bd = new BigDecimal(temp).setScale(2, RoundingMode.HALF_DOWN);
            temp = bd.floatValue();
            delivery_txt.setText(main.helpFuncs.show2zerosForFloat(temp) + " руб.");
        } catch (Exception e) {
            e.printStackTrace();
            delivery_txt.setText("0.00 руб.");
        }
        try {
            // The row total comes from index 6, the current_lot_sum value.
            float temp = Float.parseFloat(values.get(position).get(6));
            BigDecimal bd = new BigDecimal(temp).setScale(2, RoundingMode.HALF_DOWN);
            temp = bd.floatValue();
            sum_txt.setText(main.helpFuncs.show2zerosForFloat(temp) + " руб.");
        } catch (Exception e) {
            e.printStackTrace();
            sum_txt.setText("0.00 руб.");
        }

        // each entry of picsArray is [lot id, list of image URLs]
        for (ArrayList<Object> pics : (ArrayList<ArrayList<Object>>) (ArrayList) picsArray) {
            // Matching compares the entry's lot id as text with the row's lot id at index 1; every
            // matching entry with a non-empty first URL starts a load, so a later match replaces
            // an earlier image.
            if (pics.get(0).toString().equals(values.get(position).get(1))) {
                // The casts on this line and the loop header are unchecked, so an entry not shaped
                // as [id, list] only fails when it is read here.
                ArrayList<CharSequence> URLs = (ArrayList<CharSequence>) pics.get(1);

                if (URLs.size() > 0) {
                    String url = URLs.get(0).toString();
                    if (!url.equals("")) {
                        // Only the first URL of the lot is used as the thumbnail.
                        Picasso.with(getContext()).load(url).into(image);
                    }
                }

            }
        }

        // In this folder, indexes 14 and 11 are parsed outside any try block, so both must hold
        // integers or getView throws.
        if (folderType == 0) {
            int orderStateExt = Integer.parseInt(values.get(position).get(14));
            int orderState = Integer.parseInt(values.get(position).get(11));

            // Status codes not listed here, such as 2, keep the layout's own background.
            switch (orderState) {
                case 0:
                    surface_ll.setBackgroundColor(Color.parseColor("#C1FCC0"));
                    break;
                case 1:
                    surface_ll.setBackgroundColor(Color.parseColor("#ffd69a"));
                    break;
                case 3:
                    surface_ll.setBackgroundColor(Color.parseColor("#FCCFCF"));
                    break;
                case 4:
                    surface_ll.setBackgroundColor(Color.parseColor("#a6c4f5"));
                    break;
                case 5:
                    surface_ll.setBackgroundColor(Color.parseColor("#cfd8dc"));
                    break;
                case 6:
                    surface_ll.setBackgroundColor(Color.parseColor("#FCCFCF"));
                    break;
                case 7:
                    surface_ll.setBackgroundColor(Color.parseColor("#b388ff"));
                    break;
                case 8:
                    surface_ll.setBackgroundColor(Color.parseColor("#ea80fc"));
                    break;
            }
            // Unless the status is 5, the extra status overrides both color and status text, e.g.
            // status 1 with extra status 2 turns white and reads "В центре раздач". The else-if
            // belongs to the inner if, so it is also skipped for status 5.
            if (orderState != 5)
                if (orderStateExt == 1) {
                    surface_ll.setBackgroundColor(Color.parseColor("#80cbc4"));
                    status_txt.setText("Пересылка на межгород");
                } else if (orderStateExt == 2) {
                    surface_ll.setBackgroundColor(Color.parseColor("#ffffff"));
                    status_txt.setText("В центре раздач");
                }
        }

        // Tapping a row loads the lot's properties and then opens the order info fragment for this
        // order.
        surface_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The Gson object is taken from objects at the same position as values, which only
                // holds while the deletion and paging code keep the two lists aligned.
                final JsonObject currentOrder = objects.get(position).getAsJsonObject();
                final String currentLotId = currentOrder.getAsJsonPrimitive("lot_id").getAsString();
                // The lot's images are looked up in picsArray by the lot_id from the JSON object,
                // not from the string row.
                final ArrayList lotImages = main.helpFuncs.getLotImagesByID(currentLotId, picsArray);

                progressDialog.show();

                JsonObject object = new JsonObject();
                // The request body is the command plus the lot id from index 1; the service URL
                // comes from main.globals_.
                object.addProperty("command", "get lot prop");
                object.addProperty("lot_id", values.get(position).get(1));



                Ion.getDefault(getContext());

                Ion.with(getContext())
                        .load(main.globals_.serviceURL)
                        .progress(new ProgressCallback() {
                            @Override
                            public void onProgress(long downloaded, long total) {
                                // The dialog is closed from the progress callback once the whole
                                // response has arrived, and from onCompleted, which also runs when
                                // the request fails.
                                if (downloaded >= total) {
                                    progressDialog.dismiss();
                                }

                            }
                        })
                        .setJsonObjectBody(object)
                        .asJsonObject().setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        // Dismissing here too covers failed requests, where the progress callback
                        // may never report a full download.
                        progressDialog.dismiss();
                        if (e == null) {
                            try {
                                // An array answer is stored as an empty array and an object is
                                // stored as is, so the fragment always finds a fullLotProps key.
                                // The key is added to the object kept in objects, so it stays
                                // there for later taps.
                                if (result.get("res_get_lotProps") instanceof JsonArray) {
                                    JsonArray temp = new JsonArray();
                                    currentOrder.add("fullLotProps", temp);
                                } else {
                                    JsonObject props = result.getAsJsonObject("res_get_lotProps");
                                    currentOrder.add("fullLotProps", props);
                                }

                                // A new fragment is built per tap and stored in main, replacing
                                // any earlier one held there.
                                main.fragmentBasketOrderInfo = new fragment_basket_order_info();
                                main.fragmentBasketOrderInfo.init(currentOrder, lotImages, folderType);
                                // The status string from index 11 is set after init and before the
                                // transaction that adds the fragment.
                                main.fragmentBasketOrderInfo.orderStatus = values.get(position).get(11);

                                main.fragmentManager.beginTransaction()
                                        .add(R.id.fragContainer_basket, main.fragmentBasketOrderInfo)
                                        .addToBackStack("basket_orders")
                                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                                        .commit();
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                        } else {
                            // Only transport errors reach this toast; a bad response body fails
                            // inside the try above and is only logged.
                            Toast.makeText(getContext(), "Произошла непредвиденная ошибка. Проверьте соединение с интернетом.", Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        });

        LinearLayout deleteOrder_btn = (LinearLayout) item.findViewById(R.id.deleteOrder_btn);
        deleteOrder_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletion is only sent for status "0" or "3"; any other status, including an
                // empty one, only shows a toast.
                if (values.get(position).get(11).equals("0") || values.get(position).get(11).equals("3")) {
                    progressDialog.show();
                    JsonObject deleteOrderObject = new JsonObject();

                    deleteOrderObject.addProperty("command", "del_order_android");
                    // The order id comes from index 2; the purchase id is the one given to the
                    // constructor, not the row's own index 0.
                    deleteOrderObject.addProperty("order_id", values.get(position).get(2));
                    deleteOrderObject.addProperty("purchase_id", purchase_id);
                    deleteOrderObject.addProperty("user_id", main.globals_.user_id);

                    Ion.getDefault(getContext());
                    Ion.with(getContext())
                            .load(main.globals_.serviceURL)
                            .progress(new ProgressCallback() {
                                @Override
                                public void onProgress(long downloaded, long total) {
                                    if (downloaded >= total) progressDialog.dismiss();
                                }
                            })
                            .setJsonObjectBody(deleteOrderObject)
                            .asJsonObject()
                            .setCallback(new FutureCallback<JsonObject>() {
                                @Override
                                public void onCompleted(Exception e, JsonObject result) {
                                    progressDialog.dismiss();
                                    if (e == null) {

                                        try {
                                            // Only the exact string "order was deleted" counts as
                                            // success; any other string shows the error toast, and
                                            // a missing key throws and is only logged.
                                            String deleteResult = result.getAsJsonPrimitive("res_del_order").getAsString();
                                            if (deleteResult.equals("order was deleted")) {
                                                Toast.makeText(getContext(), "Заказ удалён.", Toast.LENGTH_LONG).show();

                                                // Removes the order from objects, values and
                                                // isOpenedLines at the same index so they stay aligned.
                                                objects.remove(position);
                                                values.remove(position);
                                                isOpenedLines.remove(position);
                                                notifyDataSetChanged();
                                            } else {
                                                Toast.makeText(getContext(), "Произошла ошибка при удалении.", Toast.LENGTH_LONG).show();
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
                    Toast.makeText(getContext(), "К сожалению, статус заказа не позволяет удалить данную позицию.", Toast.LENGTH_LONG).show();

                }
            }
        });

        LinearLayout comment_btn = (LinearLayout) item.findViewById(R.id.comment_btn);
        comment_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Opening comments posts the order id and, on success, first clears the
                // new-comment flag if set, then opens the message fragment with both comment
                // texts.
                progressDialog.show();
                JsonObject getComment = new JsonObject();
                getComment.addProperty("command", "get order comments");
                getComment.addProperty("order_id", values.get(position).get(2));

                Ion.getDefault(getContext());
                Ion.with(getContext())
                        .load(main.globals_.serviceURL)
                        .progress(new ProgressCallback() {
                            @Override
                            public void onProgress(long downloaded, long total) {
                                if (downloaded >= total) progressDialog.dismiss();

                            }
                        })
                        .setJsonObjectBody(getComment)
                        .asJsonObject()
                        .setCallback(new FutureCallback<JsonObject>() {
                            @Override
                            public void onCompleted(Exception e, JsonObject result) {
                                progressDialog.dismiss();
                                if (e == null) {
                                    try {
                                        // The flag is cleared in memory before the server is told
                                        // through setAdminCommentOld, so the icon hides even if
                                        // that second request fails.
                                        if (values.get(position).get(15).equals("0")){
                                            // temp is the row list itself, so set already changes
                                            // values; putting it back stores the same object.
                                            ArrayList <String> temp = values.get(position);
                                            temp.set(15, "1");
                                            values.set(position, temp);
                                            notifyDataSetChanged();
                                            setAdminCommentOld(position);
                                        }

                                        // Both comments must be JSON primitives; if either key is
                                        // missing the exception stops the fragment from opening,
                                        // though the flag has already been cleared.
                                        String orgComment = result.getAsJsonPrimitive("orgComment").getAsString();
                                        String userComment = result.getAsJsonPrimitive("userComment").getAsString();

                                        // The fragment gets the order id, the constant 5 and both
                                        // comment texts; what 5 selects is decided inside
                                        // fragment_msg.
                                        main.fragmentMsg = new fragment_msg();
                                        main.fragmentMsg.initComment(values.get(position).get(2), 5, userComment, orgComment);

                                        main.fragmentManager.beginTransaction()
                                                .add(R.id.fragContainer_basket, main.fragmentMsg)
                                                .addToBackStack("basket_orders")
                                                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                                                .commit();
                                    } catch (Exception ee) {
                                        ee.printStackTrace();
                                    }
                                } else {
                                    Toast.makeText(getContext(), "Произошла непредвиденная ошибка. Проверьте соединение с интернетом.", Toast.LENGTH_LONG).show();
                                }
                            }
                        });
            }
        });

        // The dots icon opens a menu offering the same comment and delete actions as the row's
        // buttons.
        dotsMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopupMenu(v, position);

            }
        });

        // the last row is shown: request the next page of orders
        if (position == values.size() -1 && canGetNew == true && !loadingMore){
            getMoreData();
        }

        return item;
    }

    /**
     * Turns each order object into a 17-string row, replacing a JSON null or any read failure with
     * an empty string, or "[]" for a null order_prop. A missing key is read as Java null, which
     * fails the JsonNull test and then throws, so it also becomes an empty string.
     */
    public ArrayList<ArrayList<String>> parseJSONarray_orders(JsonArray arr) {

        ArrayList<ArrayList<String>> result = new ArrayList<ArrayList<String>>();

        // Elements are handled one by one; a bad field empties only that field, and every element
        // still yields a row.
        for (JsonElement lot : arr) {
            //здесь разбираем на нужные поля на каждое лот в массиве
            String basket_purchase_id;
            try {
                // For example {"basket_purchase_id":null} gives "", {"basket_purchase_id":17}
                // gives "17", and an element without the key gives "" through the catch.
                basket_purchase_id = lot.getAsJsonObject().get("basket_purchase_id") instanceof JsonNull ? "" : lot.getAsJsonObject().getAsJsonPrimitive("basket_purchase_id").getAsString();
            } catch (Exception e) {
                e.printStackTrace();
                basket_purchase_id = "";
            }
            String lot_id;
            try {
                lot_id = lot.getAsJsonObject().get("lot_id") instanceof JsonNull ? "" : lot.getAsJsonObject().getAsJsonPrimitive("lot_id").getAsString();
            } catch (Exception e) {
                e.printStackTrace();
                lot_id = "";
            }
            String current_order_id = "";
            try {
                // These three text fields start as "" so a failed read keeps that value, and
                // non-null values are passed through replaceBadSymbols before they are stored.
                if (lot.getAsJsonObject().get("current_order_id") instanceof JsonNull)
                    current_order_id = "";
                else {
                    current_order_id = lot.getAsJsonObject().getAsJsonPrimitive("current_order_id").getAsString();
                    current_order_id = main.helpFuncs.replaceBadSymbols(current_order_id);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            String catalog_name = "";
            try {
                if (lot.getAsJsonObject().get("catalog_name") instanceof JsonNull)
                    catalog_name = "";
                else {
                    catalog_name = lot.getAsJsonObject().getAsJsonPrimitive("catalog_name").getAsString();
                    catalog_name = main.helpFuncs.replaceBadSymbols(catalog_name);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            String lot_name = "";
            try {
                if (lot.getAsJsonObject().get("lot_name") instanceof JsonNull)
                    lot_name = "";
                else {
                    lot_name = lot.getAsJsonObject().getAsJsonPrimitive("lot_name").getAsString();
                    lot_name = main.helpFuncs.replaceBadSymbols(lot_name);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            String lot_cost;
            try {
                lot_cost = lot.getAsJsonObject().get("lot_cost") instanceof JsonNull ? "" : lot.getAsJsonObject().getAsJsonPrimitive("lot_cost").getAsString();
            } catch (Exception e) {
                e.printStackTrace();
                lot_cost = "";
            }
            String current_lot_sum;
            try {
                current_lot_sum = lot.getAsJsonObject().get("current_lot_sum") instanceof JsonNull ? "" : lot.getAsJsonObject().getAsJsonPrimitive("current_lot_sum").getAsString();
            } catch (Exception e) {
                e.printStackTrace();
                current_lot_sum = "";
            }
            String lot_org_percent;
            try {
                lot_org_percent = lot.getAsJsonObject().get("lot_org_percent") instanceof JsonNull ? "" : lot.getAsJsonObject().getAsJsonPrimitive("lot_org_percent").getAsString();
            } catch (Exception e) {
                e.printStackTrace();
                lot_org_percent = "";
            }
            String order_delivery;
            try {
                order_delivery = lot.getAsJsonObject().get("order_delivery") instanceof JsonNull ? "" : lot.getAsJsonObject().getAsJsonPrimitive("order_delivery").getAsString();
            } catch (Exception e) {
                e.printStackTrace();
                order_delivery = "";
            }
            String order_discount;
            try {
                order_discount = lot.getAsJsonObject().get("order_discount") instanceof JsonNull ? "" : lot.getAsJsonObject().getAsJsonPrimitive("order_discount").getAsString();
            } catch (Exception e) {
                e.printStackTrace();
                order_discount = "";
            }
            String order_prop;
            try {
                // order_prop is stored as JSON text; an element that is an array, or an order_prop
                // that is not a JSON object, throws and the catch stores "".
                if (lot.getAsJsonObject().get("order_prop") instanceof JsonNull) order_prop = "[]";
                else{
                    if(lot instanceof  JsonArray){
                        order_prop = lot.getAsJsonObject().getAsJsonArray("order_prop").toString();
                    }else if(lot instanceof JsonObject){
                        order_prop = lot.getAsJsonObject().getAsJsonObject("order_prop").toString();
                    }else{
                        order_prop = "";
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                order_prop = "";
            }
            String order_status;
            try {
                order_status = lot.getAsJsonObject().get("order_status") instanceof JsonNull ? "" : lot.getAsJsonObject().getAsJsonPrimitive("order_status").getAsString();
            } catch (Exception e) {
                e.printStackTrace();
                order_status = "";
            }
            String order_user_comment;
            try {
                order_user_comment = lot.getAsJsonObject().get("order_user_comment") instanceof JsonNull ? "" : lot.getAsJsonObject().getAsJsonPrimitive("order_user_comment").getAsString();
            } catch (Exception e) {
                e.printStackTrace();
                order_user_comment = "";
            }

            String lot_desc;
            try {
                lot_desc = lot.getAsJsonObject().get("lot_desc") instanceof JsonNull ? "" : lot.getAsJsonObject().getAsJsonPrimitive("lot_desc").getAsString();
            } catch (Exception e) {
                e.printStackTrace();
                lot_desc = "";
            }
            String orderStateExt;
            try {
                orderStateExt = lot.getAsJsonObject().get("order_status_ext") instanceof JsonNull ? "" : lot.getAsJsonObject().getAsJsonPrimitive("order_status_ext").getAsString();
            } catch (Exception e) {
                e.printStackTrace();
                orderStateExt = "";
            }
            String hasNewOrderComment;
            try {
                hasNewOrderComment = lot.getAsJsonObject().get("hasNewOrderComment") instanceof JsonNull ? "" : lot.getAsJsonObject().getAsJsonPrimitive("hasNewOrderComment").getAsString();
            } catch (Exception e) {
                e.printStackTrace();
                hasNewOrderComment = "";
            }

            String order_discount_2;
            try {
                // The orderDiscount key is stored at index 16, the discount getView shows;
                // order_discount from the other key is kept at index 9.
                order_discount_2 = lot.getAsJsonObject().get("orderDiscount") instanceof JsonNull ? "" : lot.getAsJsonObject().getAsJsonPrimitive("orderDiscount").getAsString();
            } catch (Exception e) {
                e.printStackTrace();
                order_discount_2 = "";
            }



            // getView, the click handlers and setAdminCommentOld read these positions by number,
            // so adding a field anywhere but the end shifts every later index they use.
            ArrayList<String> row = new ArrayList<String>();
            row.add(basket_purchase_id);  //0
            row.add(lot_id);              //1
            row.add(current_order_id);    //2
            row.add(catalog_name);        //3
            row.add(lot_name);            //4
            row.add(lot_cost);            //5
            row.add(current_lot_sum);     //6
            row.add(lot_org_percent);     //7
            row.add(order_delivery);      //8
            row.add(order_discount);      //9

            row.add(order_prop);          //10
            row.add(order_status);        //11
            row.add(order_user_comment);  //12
            row.add(lot_desc);            //13
            row.add(orderStateExt);       //14
            row.add(hasNewOrderComment);  //15
            row.add(order_discount_2);    //16
            result.add(row);
        }


        // The returned rows are in the same order as the array, one per element, so they line up
        // with the raw objects appended alongside them.
        return result;
    }

    /**
     * Loads the next page of this purchase's orders and appends it. getView calls it when the last
     * row is shown while canGetNew is true and no page is loading.
     */
    public void getMoreData() {

        // The next page starts after the rows the list holds, so deleted orders do not make it
        // skip rows.
        watchedOrders = values.size();

        // Each page request gets its own dialog, dismissed from both the progress and the
        // completion callbacks.
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Загружаю. Подождите...");
        progressDialog.setCancelable(true);
        progressDialog.show();
        // Set before the request is sent, so any getView call from here on sees a load in
        // progress.
        loadingMore = true;

        JsonObject object = new JsonObject();

        // The body names the user, the purchase and the number of rows already held, which the
        // server uses as the starting point.
        object.addProperty("command", "my lots");
        object.addProperty("user_id", main.globals_.user_id);
        object.addProperty("purch_id", purchase_id);
        object.addProperty("watched_lots", watchedOrders);

        Ion.getDefault(getContext());

        try {
            Ion.with(getContext())
                    .load(main.globals_.serviceURL)
                    .progress(new ProgressCallback() {
                        @Override
                        public void onProgress(long downloaded, long total) {
                            if (downloaded >= total) progressDialog.dismiss();

                        }
                    })
                    .setJsonObjectBody(object)
                    .asJsonObject()

                    .setCallback(new FutureCallback<JsonObject>() {

                        @Override
                        public void onCompleted(Exception e, JsonObject result) {
                            progressDialog.dismiss();
                            // Cleared on success and on failure alike, so binding the last row
                            // again can retry after an error; a failed page shows no toast.
                            loadingMore = false;

                            if (e == null) {
                                try {


                                    // Images for the new lots are appended to the shared picsArray
                                    // before the rows are added, so the rows bound after
                                    // notifyDataSetChanged can find their thumbnails.
                                    ArrayList<Object> tempArray =  main.helpFuncs.parseBadLotImagesURLArray (result.getAsJsonArray("all_lots_pics_array"));

                                    picsArray.addAll(tempArray);

                                    // The same JSON array is parsed into rows and appended raw to
                                    // objects, keeping both lists the same length.
                                    ArrayList<ArrayList<String>> newRows = parseJSONarray_orders(result.getAsJsonArray("basket_lots"));
                                    objects.addAll(result.getAsJsonArray("basket_lots"));
                                    values.addAll(newRows);

                                    // One closed flag per new row keeps isOpenedLines as long as
                                    // values.
                                    for(int i = 0; i < newRows.size(); i++){
                                        isOpenedLines.add(false);
                                    }

                                    // A full page of 5 or more keeps paging on; the first page
                                    // with fewer, including an empty one, stops it.
                                    if(newRows.size() < 5) canGetNew = false;

                                    notifyDataSetChanged();

                                } catch (Exception r) {
                                    r.printStackTrace();
                                }
                            }
                        }
                    });
        } catch (Exception e) {
            // Catches errors thrown while the request is being built; in that case loadingMore
            // stays true and the dialog stays open.
            e.printStackTrace();
        }


    }



    /**
     * Builds the row's popup menu; its comment and delete entries send the same requests and make
     * the same list changes as the row buttons.
     */
    private void showPopupMenu(View view, final int position) {

        final ProgressDialog progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage("Загружаю. Подождите...");
        progressDialog.setCancelable(true);

        // inflate menu
        PopupMenu popup = new PopupMenu(getContext(), view);
        // The menu entries come from menu_basket_order_list, and the switch handles only mComment
        // and mDeleteOrder by id.
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_basket_order_list, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.mComment:

                        progressDialog.show();
                        JsonObject getComment = new JsonObject();
                        getComment.addProperty("command", "get order comments");
                        getComment.addProperty("order_id", values.get(position).get(2));

                        Ion.getDefault(getContext());
                        Ion.with(getContext())
                                .load(main.globals_.serviceURL)
                                .progress(new ProgressCallback() {
                                    @Override
                                    public void onProgress(long downloaded, long total) {
                                        if (downloaded >= total) progressDialog.dismiss();

                                    }
                                })
                                .setJsonObjectBody(getComment)
                                .asJsonObject()
                                .setCallback(new FutureCallback<JsonObject>() {
                                    @Override
                                    public void onCompleted(Exception e, JsonObject result) {
                                        progressDialog.dismiss();
                                        if (e == null) {
                                            try {
                                                if (values.get(position).get(15).equals("0")){
                                                    ArrayList <String> temp = values.get(position);
                                                    temp.set(15, "1");
                                                    values.set(position, temp);
                                                    notifyDataSetChanged();
                                                    setAdminCommentOld(position);
                                                }
                                                String orgComment = result.getAsJsonPrimitive("orgComment").getAsString();
                                                String userComment = result.getAsJsonPrimitive("userComment").getAsString();

                                                main.fragmentMsg = new fragment_msg();
                                                main.fragmentMsg.initComment(values.get(position).get(2), 5, userComment, orgComment);

                                                main.fragmentManager.beginTransaction()
                                                        .add(R.id.fragContainer_basket, main.fragmentMsg)
                                                        .addToBackStack("basket_orders")
                                                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                                                        .commit();
                                            } catch (Exception ee) {
                                                ee.printStackTrace();
                                            }
                                        } else {
                                            Toast.makeText(getContext(), "Произошла непредвиденная ошибка. Проверьте соединение с интернетом.", Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });
                        break;

                    case R.id.mDeleteOrder:

                        // Same status rule as the delete button: only "0" or "3" may be deleted.
                        if (values.get(position).get(11).equals("0") || values.get(position).get(11).equals("3")) {
                            progressDialog.show();
                            JsonObject deleteOrderObject = new JsonObject();

                            deleteOrderObject.addProperty("command", "del_order_android");
                            deleteOrderObject.addProperty("order_id", values.get(position).get(2));
                            deleteOrderObject.addProperty("purchase_id", purchase_id);
                            deleteOrderObject.addProperty("user_id", main.globals_.user_id);

                            Ion.getDefault(getContext());
                            Ion.with(getContext())
                                    .load(main.globals_.serviceURL)
                                    .progress(new ProgressCallback() {
                                        @Override
                                        public void onProgress(long downloaded, long total) {
                                            if (downloaded >= total) progressDialog.dismiss();
                                        }
                                    })
                                    .setJsonObjectBody(deleteOrderObject)
                                    .asJsonObject()
                                    .setCallback(new FutureCallback<JsonObject>() {
                                        @Override
                                        public void onCompleted(Exception e, JsonObject result) {
                                            progressDialog.dismiss();
                                            if (e == null) {

                                                try {
                                                    // Success is the exact text "order was deleted";
                                                    // anything else shows the error toast.
                                                    String deleteResult = result.getAsJsonPrimitive("res_del_order").getAsString();
                                                    if (deleteResult.equals("order was deleted")) {
                                                        Toast.makeText(getContext(), "Заказ удалён.", Toast.LENGTH_LONG).show();

                                                        // Same removal as the row button, in the other
                                                        // order. Either order leaves objects, values and
                                                        // isOpenedLines aligned.
                                                        values.remove(position);
                                                        objects.remove(position);
                                                        isOpenedLines.remove(position);
                                                        notifyDataSetChanged();
                                                    } else {
                                                        Toast.makeText(getContext(), "Произошла ошибка при удалении.", Toast.LENGTH_LONG).show();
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
                            Toast.makeText(getContext(), "К сожалению, статус заказа не позволяет удалить данную позицию.", Toast.LENGTH_LONG).show();

                        }

                        break;
                }
                // Returns false for both handled entries as well as for any other entry.
                return false;
            }
        });
        popup.show();

    }

    /**
     * Tells the server the order's comment has been seen, then refreshes the tab badges; it shows
     * no dialog and changes no list in the adapter.
     */
    void setAdminCommentOld(final int position){
        JsonObject object = new JsonObject();
        object.addProperty("command", "setAdminCommentOld");
        object.addProperty("order_id", values.get(position).get(2));
        // The purchase id sent here is the row's basket_purchase_id at index 0, not the adapter's
        // purchase_id field.
        object.addProperty("purch_id", values.get(position).get(0));
        object.addProperty("user_id", main.globals_.user_id);

        Ion.getDefault(getContext());
        Ion.with(getContext())
                .load(main.globals_.serviceURL)
                .progress(new ProgressCallback() {
                    @Override
                    public void onProgress(long downloaded, long total) {

                    }
                })
                .setJsonObjectBody(object)
                .asJsonObject()

                .setCallback(new FutureCallback<JsonObject>() {

                    @Override
                    public void onCompleted(Exception e, JsonObject result) {

                        if (e == null) {
                            try {
                                String resultStr = result.getAsJsonPrimitive("result").getAsString();
                                // Badges are only refreshed when the result is exactly
                                // "request_OK"; any other result is ignored, and a missing key is
                                // only logged.
                                if(resultStr.equals("request_OK")){
                                    main.helpFuncs.setBadgesOnTabs(context);
                                }
                            } catch (Exception r) {
                                r.printStackTrace();

                            }
                        } else {
                            // Only transport failures show a toast here; the new-comment flag was
                            // already cleared locally and stays cleared.
                            Toast.makeText(getContext(), "Произошла непредвиденная ошибка. Проверьте соединение с интернетом.", Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }
}

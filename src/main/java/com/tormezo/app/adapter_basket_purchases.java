/*
 * Shows a user's purchases as a swipeable list, either as the basket (folderType 0) or as the
 * archive (folderType 1). The constructor turns a JSON array into rows of 17 strings held in
 * values. Two more lists run alongside it: purchases holds BasketPurchase objects and
 * isOpenedLines holds swipe states, all three indexed by the same position. getView binds each row
 * and wires its swipe buttons and popup menu to fragment screens or to JSON requests sent with Ion
 * to main.globals_.serviceURL. Binding the last row calls getMoreData to append a page, and a
 * successful archive, restore or removal answer removes that position from all three lists.
 */
package com.tormezo.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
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
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;
import com.tormezo.app.managers.Preferences;
import com.tormezo.app.models.input.BasketPurchase;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

/**
 * Rows come from values, not from the array kept by ArraySwipeAdapter, because getCount, getItem
 * and getView all read values.
 */
public class adapter_basket_purchases extends ArraySwipeAdapter {

    /**
     * Each row holds exactly 17 strings in the order parseJSONarray_purchases adds them: 0 id, 1
     * order count, 2 name, 3 status code, 4 status day, 5 payment info, 6 org_id, 7 org_name, 8
     * sum due, 9 user status, 10 the oplata_ORG value, which getView reads as the paid sum, 11
     * purchInOffice, 12 new-comments flag, 13 canSendToArchive, 14 discount, 15 selectedCRName, 16
     * selectedCRCost.
     */
    public ArrayList<ArrayList<String>> values;
    /**
     * Holds the swipe open state of each row by position and has the same length as values; the
     * swipe listener writes it, and the layout listener reopens rows marked true after they are
     * rebound.
     */
    public ArrayList<Boolean> isOpenedLines;
    /**
     * Only the JsonArray constructor sets this; getView inflates rows with it, and the delete
     * dialog and getMoreData's progress dialog are built on it.
     */
    private Context context;

    /**
     * Sent as watchedPurch; getMoreData sets it to values.size() right before each page request.
     */
    int watchedPurchases = 0;
    /**
     * Cleared once any page, the first included, has fewer than 10 rows; after that, binding the
     * last row no longer requests a page.
     */
    Boolean canGetNew = true;
    /**
     * True while a page request is in flight; the completion callback resets it whether the
     * request worked or failed.
     */
    private boolean loadingMore = false;
    /**
     * 0 selects the basket and 1 the archive; getMoreData handles only these two values, getView
     * treats every value other than 1 as the basket for buttons, but only 0 gets the payment block
     * and row colors.
     */
    int folderType = 0;
    /**
     * BasketPurchase objects in the same order as values; getView, the pay screen and the popup
     * read them by the same position.
     */
    ArrayList<BasketPurchase> purchases = new ArrayList<>();
    /**
     * Sent back unchanged as purchType in every page request.
     */
    String purchType = "";

    @Override
    public void closeAllItems() {
        super.closeAllItems();
    }

    /**
     * These forwarding constructors set neither values, context nor isOpenedLines, which getCount
     * and getView read; only the JsonArray constructor sets them.
     */
    public adapter_basket_purchases(android.content.Context context, int resource) {
        super(context, resource);
    }

    public adapter_basket_purchases(android.content.Context context, int resource, int textViewResourceId) {
        super(context, resource, textViewResourceId);
    }

    public adapter_basket_purchases(android.content.Context context, int resource, java.lang.Object[] objects) {
        super(context, resource, objects);
    }

    public adapter_basket_purchases(android.content.Context context, int resource, int textViewResourceId, java.lang.Object[] objects) {
        super(context, resource, textViewResourceId, objects);
    }

    public adapter_basket_purchases(android.content.Context context, int resource, int textViewResourceId, List objects) {
        super(context, resource, textViewResourceId, objects);
    }

    public adapter_basket_purchases(Context context, int resource, JsonArray array, int folderType, String purchType, ArrayList<BasketPurchase> purchases) {
        super(context, resource);

        // Stores the caller's list itself, so the rows this adapter appends or removes also change
        // that list; it must hold one object per element of array, in the same order.
        this.purchases = purchases;
        this.values = parseJSONarray_purchases(array);
        this.context = context;
        this.folderType = folderType;
        this.purchType = purchType;
        // A first page under 10 rows means no further page is requested, e.g. 7 rows clear
        // canGetNew and binding row 6 never calls getMoreData.
        if (values.size() < 10) {
            canGetNew = false;
        }

        //  control for open/close data in swipe-lines
        isOpenedLines = new ArrayList<>();
        for (int i = 0; i < values.size(); i++) {
            //  initial for all swipe-lines is close
            isOpenedLines.add(false);
        }

    }


    /**
     * Counts values, so rows appended by getMoreData appear after its notifyDataSetChanged.
     */
    @Override
    public int getCount() {
        return values.size();
    }

    /**
     * Returns the row's list of 17 strings, not the BasketPurchase at that position.
     */
    @Override
    public Object getItem(int i) {
        return values.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Ids are positions, so every id after a removed row shifts down by one.
        return i;
    }

    @Override
    public int getSwipeLayoutResourceId(int i) {
        // Every row uses the same swipe layout id, and getView also finds the row's SwipeLayout
        // through this method.
        return R.id.basketPurchaseSwipeLL;
    }

    /**
     * Binds the purchase at position into convertView, reusing it when given. Handlers capture
     * position and read values at that index when they run; notifyDataSetChanged after any change
     * rebinds visible rows, so their handlers receive the shifted positions.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (convertView == null) {
            // Inflating with no parent means the layout_ attributes of the row's root are not
            // applied from the list.
            convertView = inflater.inflate(R.layout.item_basket_purchases_list, null, false);
        }

        // A new dialog per bind, shared by this row's archive, restore and removal handlers; each
        // request shows it and its callbacks dismiss it.
        final ProgressDialog progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage("Загружаю. Подождите...");
        progressDialog.setCancelable(true);

        final SwipeLayout swipeLayout = (SwipeLayout) convertView.findViewById(getSwipeLayoutResourceId(position));
        final ImageView dotsMenu = (ImageView) convertView.findViewById(R.id.dots_menu);

        final ImageView newComments = (ImageView) convertView.findViewById(R.id.newComments);
        // Only "1" at index 12 shows the new-comments marker; a recycled row hides it otherwise.
        if (values.get(position).get(12).equals("1")) {
            newComments.setVisibility(View.VISIBLE);
        } else {
            newComments.setVisibility(View.GONE);
        }

        //  a recycled row drops the listeners its earlier bind added for another position; once
        //  the row has been shown, its layout listener sits in the list's observer
        if (swipeLayout.getTag() != null) {
            Object[] oldListeners = (Object[]) swipeLayout.getTag();
            swipeLayout.removeSwipeListener((SwipeLayout.SwipeListener) oldListeners[0]);
            swipeLayout.getViewTreeObserver().removeOnGlobalLayoutListener((ViewTreeObserver.OnGlobalLayoutListener) oldListeners[1]);
            parent.getViewTreeObserver().removeOnGlobalLayoutListener((ViewTreeObserver.OnGlobalLayoutListener) oldListeners[1]);
        }

        //  add listener fo close swipe-lines
        SwipeLayout.SwipeListener swipeListener = new SwipeLayout.SwipeListener() {
            @Override
            public void onStartOpen(SwipeLayout layout) {
                // Opening and closing are recorded when they start, before the animation ends; the
                // catch keeps a position with no isOpenedLines entry from breaking the swipe.
                try {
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
        };
        swipeLayout.addSwipeListener(swipeListener);

        //  check swipe-line open or close (after refresh data swipe-lines will be close)
        ViewTreeObserver viewTreeObserver = swipeLayout.getViewTreeObserver();
        ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                try {
                    // open(false) opens without animation, so a row marked open reappears open
                    // after a layout pass such as the one notifyDataSetChanged brings; the catch
                    // covers a position with no entry in isOpenedLines.
                    if (isOpenedLines.get(position)) {
                        swipeLayout.open(false);
                    }
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            }
        };
        viewTreeObserver.addOnGlobalLayoutListener(mGlobalLayoutListener);
        // Storing both listeners on the view lets the next bind of this recycled row remove them
        // in the block above.
        swipeLayout.setTag(new Object[] {swipeListener, mGlobalLayoutListener});

        //region Interface
        final TextView purchName = (TextView) convertView.findViewById(R.id.purchName_txt);
        final TextView orgName = (TextView) convertView.findViewById(R.id.orgName_txt);
        final TextView purchStatus = (TextView) convertView.findViewById(R.id.purchStatus_txt);
        final TextView purchDiscount = (TextView) convertView.findViewById(R.id.purchDiscount_txt);
        final TextView crInfoLabel = (TextView) convertView.findViewById(R.id.crInfoLabel);
        final TextView mustPay = (TextView) convertView.findViewById(R.id.mustPay_txt);
        final TextView payed = (TextView) convertView.findViewById(R.id.payed_txt);
        final LinearLayout payedLl = (LinearLayout) convertView.findViewById(R.id.payed_ll);

        final LinearLayout surfaceSwipeLl = (LinearLayout) convertView.findViewById(R.id.surface_swipe_ll);

        // The order count in brackets precedes the name, e.g. count 3 and name X give "[3] X".
        purchName.setText("[" + values.get(position).get(1) + "] " + values.get(position).get(2));

        orgName.setText(values.get(position).get(7));

        try {
            /*
             заголовок статуса закупки получаем по коду
             */
            String statusHeader = main.helpFuncs.getPurchaseStatusStringByCode(Integer.parseInt(values.get(position).get(3)));
            purchStatus.setText(statusHeader + " " + values.get(position).get(4));
        } catch (Exception e) {
            e.printStackTrace();

            purchStatus.setText("");
        }

        //получаем Суму к оплачиванию
        float sumToPay = 0.0f;
        try {
            // A missing or non-numeric sum due throws here and shows 0.00, and sumToPay stays 0
            // for the payment tests below. new BigDecimal(float) takes the float's exact binary
            // value, so ties rarely occur: "12.345" is stored as 12.3450002670… and rounds to
            // 12.35 despite HALF_DOWN.
            sumToPay = Float.valueOf(values.get(position).get(8));
            sumToPay = new BigDecimal(sumToPay).setScale(2, RoundingMode.HALF_DOWN).floatValue();

            mustPay.setText(main.helpFuncs.show2zerosForFloat(sumToPay) + " руб.");
        } catch (Exception e) {
            e.printStackTrace();

            mustPay.setText("0.00 руб.");
        }

        try {
            // Parsing defaults the discount to "0", so a missing field shows 0.00 without reaching
            // the catch.
            Float discountSum = Float.valueOf(values.get(position).get(14));
            discountSum = new BigDecimal(discountSum).setScale(2, RoundingMode.HALF_DOWN).floatValue();

            purchDiscount.setText(main.helpFuncs.show2zerosForFloat(discountSum) + " руб.");
        } catch (Exception e) {
            e.printStackTrace();

            purchDiscount.setText("0.00 руб.");
        }

        if (folderType == 0) {
            // An empty selectedCRName shows a prompt with a zero cost; otherwise the cost at index
            // 16 is rounded like the other sums but printed with Float.toString, so a cost of 150
            // reads "150.0".
            if (values.get(position).get(15).equals("")) {
                crInfoLabel.setText("[с учётом услуг ЦР: 0.00 руб. - выберите центр раздач!]");
            } else {
                Float crCost = Float.valueOf(values.get(position).get(16));
                crCost = new BigDecimal(crCost).setScale(2, RoundingMode.HALF_DOWN).floatValue();
                crInfoLabel.setText("[с учётом услуг ЦР: " + Float.toString(crCost) + " руб. - " + values.get(position).get(15) + "]");
            }

            float paySumFloat = 0.0f;

            // As with indexes 8 and 14, a paid sum at index 10 that does not parse counts as 0.
            try {
                paySumFloat = Float.valueOf(values.get(position).get(10));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Rounding the paid sum like the sum due decides the tests below, e.g. a paid "99.999"
            // rounds to 100.0 and counts as equal to a due of 100.
            paySumFloat = new BigDecimal(paySumFloat).setScale(2, RoundingMode.HALF_DOWN).floatValue();

            // For any two finite sums exactly one of the three tests below holds, so one of them
            // sets the paid text; e.g. due 1000 and paid 1200 show 1200 followed by (+200).
            if (paySumFloat > sumToPay) {
            /*
            если Суму оплаты внесённая участником закупки больше, чем Суму к оплачиванию, тогда показываем переплату
            */
                Float overpaid = paySumFloat - sumToPay;
                // The float difference is rounded again because it carries binary noise, e.g.
                // 100.1 minus 100 gives about 0.0999985 before rounding to 0.1.
                overpaid = new BigDecimal(overpaid).setScale(2, RoundingMode.HALF_DOWN).floatValue();

                payed.setText(main.helpFuncs.show2zerosForFloat(paySumFloat) + " (+" + main.helpFuncs.show2zerosForFloat(overpaid) + ") руб.");
                payed.setTextColor(Color.parseColor("#ff24a801"));
            }

            if (paySumFloat == sumToPay) {
                paySumFloat = new BigDecimal(paySumFloat).setScale(2, RoundingMode.HALF_DOWN).floatValue();
                payed.setText(main.helpFuncs.show2zerosForFloat(paySumFloat) + " руб.");
                payed.setTextColor(Color.parseColor("#ff24a801"));
            }

            Float needPaySum = 0.0f;
            if (paySumFloat < sumToPay) {
                needPaySum = sumToPay - paySumFloat;
                needPaySum = new BigDecimal(needPaySum).setScale(2, RoundingMode.HALF_DOWN).floatValue();

                // Multiplying by -1 prints the shortfall as a negative amount in parentheses, e.g.
                // due 1000 and paid 700 show 700 followed by (-300), in a different text color
                // from the paid and overpaid cases.
                payed.setText(main.helpFuncs.show2zerosForFloat(paySumFloat) + " (" + main.helpFuncs.show2zerosForFloat(-1 * needPaySum) + ") руб.");
                payed.setTextColor(Color.parseColor("#ffce0500"));
            }

            // needPaySum stays 0 unless the paid sum is short, and is written into the
            // BasketPurchase at this position, the object the pay screen receives.
            purchases.get(position).setNeedPaySum(needPaySum);

        } else {
            // Outside the basket the paid block is hidden and needPaySum is left as it was.
            payedLl.setVisibility(View.GONE);
        }

        try {
            if (folderType == 0) {
                // Index 9 values "0", "1" and "2" each pick a background, and index 11 equal to
                // "1" is tested last so it overrides them; any other value sets no background
                // here.
                if (values.get(position).get(9).equals("0")) {
                    surfaceSwipeLl.setBackgroundColor(Color.parseColor("#C1FCC0"));
                }
                if (values.get(position).get(9).equals("1")) {
                    surfaceSwipeLl.setBackgroundColor(Color.parseColor("#FCCFCF"));
                }
                if (values.get(position).get(9).equals("2")) {
                    surfaceSwipeLl.setBackgroundColor(Color.parseColor("#F9FCC0"));
                }

                if (values.get(position).get(11).equals("1")) {
                    surfaceSwipeLl.setBackgroundColor(Color.parseColor("#bbdefb"));
                }
            }

        } catch (Exception e) {
            //  при ошибке фон строки не меняется
        }

        //  событие по клику - открыть фрагмент со списком заказов внутри закупки
        surfaceSwipeLl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                main.fragmentBasketOrders = new fragment_basket_orders();
                main.fragmentBasketOrders.init(folderType, values.get(position).get(0));

                // add keeps this list's fragment underneath, and the back-stack name
                // "basket_purchases" lets Back return to it.
                main.fragmentManager.beginTransaction().add(R.id.fragContainer_basket, main.fragmentBasketOrders)
                        .addToBackStack("basket_purchases")
                        .setTransition(android.support.v4.app.FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                        .commit();
            }
        });
        //endregion


        //region Buttons
        final LinearLayout goToPurchaseInCat = (LinearLayout) convertView.findViewById(R.id.goToPurchaseInCat);
        final LinearLayout selectCR = (LinearLayout) convertView.findViewById(R.id.selectCR);
        final LinearLayout paymentForm = (LinearLayout) convertView.findViewById(R.id.paymentForm);
        final LinearLayout sendToArchiveBtn = (LinearLayout) convertView.findViewById(R.id.sendToArchive_btn);
        final LinearLayout fullRemovePurchaseBtn = (LinearLayout) convertView.findViewById(R.id.fullRemovePurchase_btn);

        // In the archive, the catalog, center, payment and full-removal buttons are hidden, and
        // the archive button becomes a restore button with its own icon and text.
        if (folderType == 1) {
            goToPurchaseInCat.setVisibility(View.GONE);
            selectCR.setVisibility(View.GONE);
            paymentForm.setVisibility(View.GONE);
            fullRemovePurchaseBtn.setVisibility(View.GONE);

            final ImageView sendToArchiveImage = (ImageView) sendToArchiveBtn.findViewById(R.id.sendToArchive_image);
            final TextView sendToArchiveText = (TextView) sendToArchiveBtn.findViewById(R.id.sendToArchive_text);
            sendToArchiveImage.setImageDrawable(ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.from_archive, null));
            sendToArchiveText.setText("Восстановить");

            sendToArchiveBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    progressDialog.show();

                    // Restore sends "purch_from_archive" with the id from index 0 and
                    // main.globals_.user_id.
                    JsonObject params = new JsonObject();
                    params.addProperty("command", "purch_from_archive");
                    params.addProperty("purch_id", values.get(position).get(0));
                    params.addProperty("user_id", main.globals_.user_id);

                    Ion.getDefault(getContext());
                    Ion.with(getContext()).load(main.globals_.serviceURL).progress(new ProgressCallback() {
                        @Override
                        public void onProgress(long downloaded, long total) {
                            // The dialog closes once the transfer reports all bytes received,
                            // or in onCompleted, which also runs when the request fails. Because
                            // it is cancelable, the user can also close it earlier without
                            // stopping the request.
                            if (downloaded >= total) {
                                progressDialog.dismiss();
                            }
                        }
                    }).setJsonObjectBody(params).asJsonObject().setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject result) {
                            progressDialog.dismiss();
                            if (e == null) {
                                try {
                                    String restoreResult = result.getAsJsonPrimitive("purch_fromArch_result").getAsString();

                                    // Only "recovered" removes the row; any other answer leaves
                                    // it, and a missing purch_fromArch_result field throws into
                                    // the catch with the same result.
                                    if (restoreResult.equals("recovered")) {
                                        Toast.makeText(getContext(), "Закупка восстановлена из архива.", Toast.LENGTH_LONG).show();

                                        // All three lists lose the same index before
                                        // notifyDataSetChanged, so the rebind reads aligned rows.
                                        values.remove(position);
                                        purchases.remove(position);
                                        isOpenedLines.remove(position);
                                        notifyDataSetChanged();
                                    }
                                } catch (Exception e2) {
                                    e2.printStackTrace();
                                }
                            } else {
                                Toast.makeText(getContext(), "Произошла непредвиденная ошибка. " + "Проверьте соединение с интернетом." + "", Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
            });

        } else {
            //  go to this purchase in catalog
            goToPurchaseInCat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Unlike the other screens, the catalog goes into fragContainer_catalog under
                    // back-stack name "catSections", after the tab bar switches.
                    main.tabBar.setCurrentTab(2);
                    main.fragmentCatalog = new fragment_catalog();
                    main.fragmentCatalog.initPurchaseFromBasket(values.get(position).get(0));
                    main.fragmentManager.beginTransaction().add(R.id.fragContainer_catalog, main.fragmentCatalog)
                            .addToBackStack("catSections")
                            .setTransition(android.support.v4.app.FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                            .commit();
                }
            });

            //  select center for distributions
            selectCR.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    main.fragmentSelectCr = new fragment_select_cr();
                    // The center screen receives only the purchase id from index 0.
                    main.fragmentSelectCr.init(values.get(position).get(0));

                    main.fragmentManager.beginTransaction().add(R.id.fragContainer_basket, main.fragmentSelectCr)
                            .addToBackStack("basket_purchases")
                            .setTransition(android.support.v4.app.FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                            .commit();
                }
            });

            //  purchase payment form
            paymentForm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Payment info at index 5 that is empty or the literal text "null" blocks
                    // payment with a toast; parsing already turns a JSON null into "".
                    if (values.get(position).get(5).equals("") || values.get(position).get(5).equals("null")) {
                        Toast.makeText(getContext(), "Ещё не время платить...", Toast.LENGTH_LONG).show();
                    } else {
                        main.fragmentBasketPurchasePay = new fragment_basket_purchase_pay();
                        // Unlike the popup's payment item, this path opens the pay screen without
                        // first saving the purchase in Preferences.
                        main.fragmentBasketPurchasePay.init(values.get(position).get(0), values.get(position).get(5), purchases.get(position));

                        main.fragmentManager.beginTransaction().add(R.id.fragContainer_basket, main.fragmentBasketPurchasePay)
                                .addToBackStack("basket_purchases")
                                .setTransition(android.support.v4.app.FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                                .commit();
                    }
                }
            });

            //  показываем кнопку перемещения в архив, только если закупку можно отправить в архив
            if (values.get(position).get(13).equals("0")) {
                sendToArchiveBtn.setVisibility(View.GONE);
            } else {
                sendToArchiveBtn.setVisibility(View.VISIBLE);
            }
            //  move purchase to archive
            sendToArchiveBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    progressDialog.show();

                    JsonObject params = new JsonObject();
                    // The command is sent as written, with spaces; success is read from
                    // purch_toArch_result, and only the value "arhived" removes the row.
                    params.addProperty("command", "purch to archive");
                    params.addProperty("purch_id", values.get(position).get(0));
                    params.addProperty("user_id", main.globals_.user_id);

                    Ion.getDefault(getContext());
                    Ion.with(getContext()).load(main.globals_.serviceURL).progress(new ProgressCallback() {
                        @Override
                        public void onProgress(long downloaded, long total) {
                            if (downloaded >= total) {
                                progressDialog.dismiss();
                            }
                        }
                    }).setJsonObjectBody(params).asJsonObject().setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject result) {
                            progressDialog.dismiss();
                            if (e == null) {
                                try {
                                    String arhivedResult = result.getAsJsonPrimitive("purch_toArch_result").getAsString();

                                    if (arhivedResult.equals("arhived")) {
                                        Toast.makeText(getContext(), "Закупка перемещена в архив.", Toast.LENGTH_LONG).show();

                                        values.remove(position);
                                        purchases.remove(position);
                                        isOpenedLines.remove(position);
                                        notifyDataSetChanged();
                                    }
                                } catch (Exception e2) {
                                    e2.printStackTrace();
                                }
                            } else {
                                Toast.makeText(getContext(), "Произошла непредвиденная ошибка. " + "Проверьте соединение с интернетом." + "", Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
            });

            //  delete purchase from basket
            fullRemovePurchaseBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Removal first asks for confirmation, and only the positive button sends the
                    // request.
                    final AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MyAlertDialogStyle);
                    builder.setTitle("Подтверждение удаления");
                    builder.setMessage("Вы уверены, что хотите удалить закупку полностью?" + "\n" + "Все заказы в данной закупке будут удалены безвозвратно!");
                    builder.setPositiveButton("Подтверждаю", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, int which) {
                            progressDialog.show();

                            JsonObject params = new JsonObject();
                            params.addProperty("command", "fullRemovePurchaseFromBasket");
                            // This command names the id "purchase_id", while archive and restore
                            // send "purch_id".
                            params.addProperty("purchase_id", values.get(position).get(0));
                            params.addProperty("user_id", main.globals_.user_id);

                            Ion.getDefault(getContext());
                            Ion.with(getContext()).load(main.globals_.serviceURL).progress(new ProgressCallback() {
                                @Override
                                public void onProgress(long downloaded, long total) {
                                    if (downloaded >= total) {
                                        progressDialog.dismiss();
                                    }
                                }
                            }).setJsonObjectBody(params).asJsonObject().setCallback(new FutureCallback<JsonObject>() {
                                @Override
                                public void onCompleted(Exception e, JsonObject result) {
                                    progressDialog.dismiss();
                                    if (e == null) {
                                        try {
                                            String requestResult = result.getAsJsonPrimitive("result").getAsString();

                                            // Only "request_OK" removes the row; "request_BAD"
                                            // shows a retry toast and keeps dialog and row;
                                            // "request_BAD_2" reports removal with a minor error
                                            // and dismisses the dialog, but leaves the row in the
                                            // list; any other value does nothing.
                                            if (requestResult.equals("request_OK")) {
                                                dialog.dismiss();
                                                Toast.makeText(getContext(), "Закупка полностью удалена из корзины", Toast.LENGTH_LONG).show();

                                                values.remove(position);
                                                purchases.remove(position);
                                                isOpenedLines.remove(position);
                                                notifyDataSetChanged();
                                            } else if (requestResult.equals("request_BAD")) {
                                                Toast.makeText(getContext(), "Произошла ошибка удаления. Попробуйте еще раз.", Toast.LENGTH_LONG).show();
                                            } else if (requestResult.equals("request_BAD_2")) {
                                                Toast.makeText(getContext(), "Закупка полностью удалена из корзины с незначительной ошибкой.", Toast.LENGTH_LONG).show();
                                                dialog.dismiss();
                                            }

                                        } catch (Exception e2) {
                                            e2.printStackTrace();
                                        }
                                    } else {
                                        Toast.makeText(getContext(), "Произошла непредвиденная ошибка. " + "Проверьте соединение с интернетом." + "", Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                        }
                    });
                    builder.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    AlertDialog alert = builder.create();
                    alert.show();
                }
            });
        }
        //endregion

        //  popup menu
        dotsMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The popup receives the same captured position as the swipe buttons.
                showPopupMenu(view, position);
            }
        });

        // Binding the last row is what loads the next page. This repeats on every bind of that row,
        // while no page is loading, until a short page clears canGetNew.
        if (position == (values.size() - 1) && canGetNew && !loadingMore) {
            getMoreData(folderType);
        }

        return convertView;
    }

    //region [parseJSONarray_purchases]
    public ArrayList<ArrayList<String>> parseJSONarray_purchases(JsonArray jArray) {
        // Turns each array element into one row of 17 strings, in the fixed order getView indexes.
        // Each field is read in its own try, so a JSON null, a missing key or a non-primitive
        // value leaves just that field at its default ("" for most, "0" for canSendToArchive and
        // purchDiscount) without dropping the row. An element that is not an object still yields a
        // row of defaults, while a null jArray fails at the loop and throws to the caller.
        ArrayList<ArrayList<String>> values_buff = new ArrayList<ArrayList<String>>();

        for (JsonElement Jelement : jArray) {

            String id = "";
            try {
                if (Jelement.getAsJsonObject().get("purch_id_") instanceof JsonNull) {
                    id = "";
                } else {
                    id = Jelement.getAsJsonObject().getAsJsonPrimitive("purch_id_").getAsString();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            String count_orders = "";
            try {
                if (Jelement.getAsJsonObject().get("purch_countOrders_") instanceof JsonNull) {
                    count_orders = "";
                } else {
                    count_orders = Jelement.getAsJsonObject().getAsJsonPrimitive("purch_countOrders_").getAsString();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            String p_name = "";
            try {
                if (Jelement.getAsJsonObject().get("purchase_name") instanceof JsonNull) {
                    p_name = "";
                } else {
                    p_name = Jelement.getAsJsonObject().getAsJsonPrimitive("purchase_name").getAsString();
                    // The name, payment info and org_name pass through
                    // main.helpFuncs.replaceBadSymbols; ids, sums and flags are stored as
                    // getAsString returns them.
                    p_name = main.helpFuncs.replaceBadSymbols(p_name);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            String p_status_t = "";
            try {
                if (Jelement.getAsJsonObject().get("purchase_status_t") instanceof JsonNull) {
                    p_status_t = "";
                } else {
                    p_status_t = Jelement.getAsJsonObject().getAsJsonPrimitive("purchase_status_t").getAsString();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            String p_status_day = "";
            try {
                if (Jelement.getAsJsonObject().get("purchase_status_day") instanceof JsonNull) {
                    p_status_day = "";
                } else {
                    p_status_day = Jelement.getAsJsonObject().getAsJsonPrimitive("purchase_status_day").getAsString();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            String p_payment_info = "";
            try {
                if (Jelement.getAsJsonObject().get("purchase_payment_info") instanceof JsonNull) {
                    p_payment_info = "";
                } else {
                    p_payment_info = Jelement.getAsJsonObject().getAsJsonPrimitive("purchase_payment_info").getAsString();
                    p_payment_info = main.helpFuncs.replaceBadSymbols(p_payment_info);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            String org_id = "";
            try {
                if (Jelement.getAsJsonObject().get("org_id") instanceof JsonNull) {
                    org_id = "";
                } else {
                    org_id = Jelement.getAsJsonObject().getAsJsonPrimitive("org_id").getAsString();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            String org_name = "";
            try {
                if (Jelement.getAsJsonObject().get("org_name") instanceof JsonNull) {
                    org_name = "";
                } else {
                    org_name = Jelement.getAsJsonObject().getAsJsonPrimitive("org_name").getAsString();
                    org_name = main.helpFuncs.replaceBadSymbols(org_name);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            //  pay_sum == must_pay
            String pay_sum = "";
            try {
                if (Jelement.getAsJsonObject().get("purch_pay_sum") instanceof JsonNull) {
                    pay_sum = "";
                } else {
                    pay_sum = Jelement.getAsJsonObject().getAsJsonPrimitive("purch_pay_sum").getAsString();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            String userstatus = "";
            try {
                if (Jelement.getAsJsonObject().get("purch_UserStatus") instanceof JsonNull) {
                    userstatus = "";
                } else {
                    userstatus = Jelement.getAsJsonObject().getAsJsonPrimitive("purch_UserStatus").getAsString();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            String isOplata_ORG = "";
            try {
                if (Jelement.getAsJsonObject().get("oplata_ORG") instanceof JsonNull) {
                    isOplata_ORG = "";
                } else {
                    // Stored at index 10, where getView parses it as the paid sum.
                    isOplata_ORG = Jelement.getAsJsonObject().getAsJsonPrimitive("oplata_ORG").getAsString();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            String isPurchInOffice = "";
            try {
                if (Jelement.getAsJsonObject().get("purchInOffice") instanceof JsonNull) {
                    isPurchInOffice = "";
                } else {
                    isPurchInOffice = Jelement.getAsJsonObject().getAsJsonPrimitive("purchInOffice").getAsString();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            String hasNewComments = "";
            try {
                if (Jelement.getAsJsonObject().get("hasNewOrdersComments") instanceof JsonNull) {
                    hasNewComments = "";
                } else {
                    hasNewComments = Jelement.getAsJsonObject().getAsJsonPrimitive("hasNewOrdersComments").getAsString();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Defaults to "0" rather than "", so a missing flag hides the archive button and, in
            // the basket, disables the popup's archive item.
            String canArchive = "0";
            try {
                if (Jelement.getAsJsonObject().get("canSendToArchive") instanceof JsonNull) {
                    canArchive = "0";
                } else {
                    canArchive = Jelement.getAsJsonObject().getAsJsonPrimitive("canSendToArchive").getAsString();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Defaults to "0" so getView shows a discount of 0.00.
            String purchDiscount = "0";
            try {
                if (Jelement.getAsJsonObject().get("purchDiscount") instanceof JsonNull) {
                    purchDiscount = "0";
                } else {
                    purchDiscount = Jelement.getAsJsonObject().getAsJsonPrimitive("purchDiscount").getAsString();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            String selectedCRName = "";
            try {
                if (Jelement.getAsJsonObject().get("selectedCRName") instanceof JsonNull) {
                    selectedCRName = "";
                } else {
                    selectedCRName = Jelement.getAsJsonObject().getAsJsonPrimitive("selectedCRName").getAsString();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Kept as text; getView parses it only when selectedCRName is not empty.
            String selectedCRCost = "";
            try {
                if (Jelement.getAsJsonObject().get("selectedCRCost") instanceof JsonNull) {
                    selectedCRCost = "";
                } else {
                    selectedCRCost = Jelement.getAsJsonObject().getAsJsonPrimitive("selectedCRCost").getAsString();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


            // This add order fixes every index read elsewhere; inserting or reordering a field
            // here shifts all later indexes used in getView and showPopupMenu.
            ArrayList<String> tempStrings = new ArrayList<String>();
            tempStrings.add(id);
            tempStrings.add(count_orders);
            tempStrings.add(p_name);
            tempStrings.add(p_status_t);
            tempStrings.add(p_status_day);
            tempStrings.add(p_payment_info);
            tempStrings.add(org_id);
            tempStrings.add(org_name);
            tempStrings.add(pay_sum);
            tempStrings.add(userstatus);
            tempStrings.add(isOplata_ORG);
            tempStrings.add(isPurchInOffice);
            tempStrings.add(hasNewComments);
            tempStrings.add(canArchive);
            tempStrings.add(purchDiscount);
            tempStrings.add(selectedCRName);
            tempStrings.add(selectedCRCost);
            values_buff.add(tempStrings);
        }
        return values_buff;
    }
    //endregion

    //region [getMoreData]
    public void getMoreData(int type) {
        // Requests the next page for the basket (type 0) or the archive (type 1) and appends it;
        // any other type does nothing, and the two branches differ only in the archive value. On
        // success the parsed rows, the BasketPurchase objects Gson builds from the same array and
        // one closed entry per row go to the three lists, and a page under 10 rows, e.g. 4, clears
        // canGetNew.
        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Загружаю. Подождите...");
        progressDialog.setCancelable(true);

        switch (type) {
            //  корзина пользователя
            case 0:
                // The next page starts after the rows the list holds, so rows taken out by an
                // archive, a restore or a removal do not make it skip rows.
                watchedPurchases = values.size();

                progressDialog.show();
                // Set before the request is sent, so a rebind of the last row while waiting starts
                // no second request.
                loadingMore = true;

                JsonObject params = new JsonObject();
                params.addProperty("command", "myPurchasesAndroid");
                params.addProperty("user_id", main.globals_.user_id);
                params.addProperty("purchType", purchType);
                // archive goes as the string "0" or "1", while watchedPurch is sent as a number.
                params.addProperty("archive", Integer.toString(0));
                params.addProperty("watchedPurch", watchedPurchases);

                Ion.getDefault(getContext());
                Ion.with(getContext()).load(main.globals_.serviceURL).progress(new ProgressCallback() {
                    @Override
                    public void onProgress(long downloaded, long total) {
                        if (downloaded >= total) {
                            progressDialog.dismiss();
                        }
                    }
                }).setJsonObjectBody(params).asJsonObject().setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        progressDialog.dismiss();
                        // Cleared before the result is checked, so after a failure the next bind
                        // of the last row sends the request again.
                        loadingMore = false;
                        if (e == null) {
                            try {
                                // Rows and Gson objects come from the same basket_purchases array,
                                // one per element, so values and purchases grow by the same count.
                                ArrayList<ArrayList<String>> values_buff = parseJSONarray_purchases(result.getAsJsonArray("basket_purchases"));
                                values.addAll(values_buff);


                                Type listType = new TypeToken<ArrayList<BasketPurchase>>() {}.getType();
                                ArrayList<BasketPurchase> objects = new Gson().fromJson(result.getAsJsonArray("basket_purchases"), listType);

                                purchases.addAll(objects);

                                notifyDataSetChanged();

                                if (values_buff.size() < 10) {
                                    canGetNew = false;
                                }

                                for (int i = 0; i < values_buff.size(); i++) {
                                    isOpenedLines.add(false);
                                }
                            } catch (Exception e2) {
                                e2.printStackTrace();
                            }
                        } else {
                            Toast.makeText(getContext(), "Произошла непредвиденная ошибка. " + "Проверьте соединение с интернетом." + "", Toast.LENGTH_LONG).show();
                        }
                    }
                });
                break;

            //  архив пользователя
            case 1:
                // Same flow as the basket branch, with archive sent as "1".
                watchedPurchases = values.size();

                progressDialog.show();
                loadingMore = true;

                params = new JsonObject();
                params.addProperty("command", "myPurchasesAndroid");
                params.addProperty("user_id", main.globals_.user_id);
                params.addProperty("purchType", purchType);
                params.addProperty("archive", Integer.toString(1));
                params.addProperty("watchedPurch", watchedPurchases);

                Ion.getDefault(getContext());
                Ion.with(getContext()).load(main.globals_.serviceURL).progress(new ProgressCallback() {
                    @Override
                    public void onProgress(long downloaded, long total) {
                        if (downloaded >= total) {
                            progressDialog.dismiss();
                        }
                    }
                }).setJsonObjectBody(params).asJsonObject().setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        progressDialog.dismiss();
                        loadingMore = false;
                        if (e == null) {
                            try {
                                ArrayList<ArrayList<String>> values_buff = parseJSONarray_purchases(result.getAsJsonArray("basket_purchases"));
                                values.addAll(values_buff);


                                Type listType = new TypeToken<ArrayList<BasketPurchase>>() {}.getType();
                                ArrayList<BasketPurchase> objects = new Gson().fromJson(result.getAsJsonArray("basket_purchases"), listType);

                                purchases.addAll(objects);

                                notifyDataSetChanged();

                                if (values_buff.size() < 10) {
                                    canGetNew = false;
                                }

                                // As in the basket branch, every new row starts closed.
                                for (int i = 0; i < values_buff.size(); i++) {
                                    isOpenedLines.add(false);
                                }
                            } catch (Exception e2) {
                                e2.printStackTrace();
                            }
                        } else {
                            Toast.makeText(getContext(), "Произошла непредвиденная ошибка. " + "Проверьте соединение с интернетом." + "", Toast.LENGTH_LONG).show();
                        }
                    }
                });
                break;
        }
    }
    //endregion

    //region [for more button]
    private void showPopupMenu(View v, final int position) {
        // Builds the overflow menu for one row. Items are enabled and titled by index 0 to 3 but
        // handled by id, so reordering the menu resource changes which items these index calls
        // reach.
        final ProgressDialog progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage("Загружаю. Подождите...");
        progressDialog.setCancelable(true);

        PopupMenu popup = new PopupMenu(getContext(), v);
        //Inflating the Popup using xml file
        popup.getMenuInflater().inflate(R.menu.menu_basket_purch_list, popup.getMenu());

        //  показываем кнопку перемещения в архив, только если закупку можно отправить в архив
        if (values.get(position).get(13).equals("0") && folderType != 1) {
            // In the archive folder this item stays enabled whatever index 13 holds.
            popup.getMenu().getItem(3).setEnabled(false);
        } else {
            popup.getMenu().getItem(3).setEnabled(true);
        }

        //registering popup with OnMenuItemClickListener
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.mPayment:
                        // The purchase is saved as JSON in Preferences under "tempBasketPurchase"
                        // and also passed to init before the pay screen opens.
                        if (values.get(position).get(5).equals("") || values.get(position).get(5).equals("null")) {
                            Toast.makeText(getContext(), "Ещё не время платить...", Toast.LENGTH_LONG).show();
                        } else {
                            String purch = new Gson().toJson(purchases.get(position), BasketPurchase.class);
                            Preferences.setValue(context, "tempBasketPurchase", purch);

                            main.fragmentBasketPurchasePay = new fragment_basket_purchase_pay();
                            main.fragmentBasketPurchasePay.init(values.get(position).get(0), values.get(position).get(5), purchases.get(position));

                            main.fragmentManager.beginTransaction().add(R.id.fragContainer_basket, main.fragmentBasketPurchasePay)
                                    .addToBackStack("basket_purchases")
                                    .setTransition(android.support.v4.app.FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                                    .commit();
                        }
                        break;

                    case R.id.mPurchase:
                        main.tabBar.setCurrentTab(2);
                        main.fragmentCatalog = new fragment_catalog();
                        main.fragmentCatalog.initPurchaseFromBasket(values.get(position).get(0));
                        main.fragmentManager.beginTransaction().add(R.id.fragContainer_catalog, main.fragmentCatalog)
                                .addToBackStack("catSections")
                                .setTransition(android.support.v4.app.FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                                .commit();
                        break;

                    case R.id.mCR:
                        main.fragmentSelectCr = new fragment_select_cr();
                        main.fragmentSelectCr.init(values.get(position).get(0));

                        main.fragmentManager.beginTransaction().add(R.id.fragContainer_basket, main.fragmentSelectCr)
                                .addToBackStack("basket_purchases")
                                .setTransition(android.support.v4.app.FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                                .commit();
                        break;

                    case R.id.mToArchive:
                        // The same item restores in the archive folder and archives elsewhere,
                        // with the same commands and answer handling as the swipe buttons.
                        if(folderType == 1) {
                            progressDialog.show();

                            JsonObject params = new JsonObject();
                            params.addProperty("command", "purch_from_archive");
                            params.addProperty("purch_id", values.get(position).get(0));
                            params.addProperty("user_id", main.globals_.user_id);

                            Ion.getDefault(getContext());
                            Ion.with(getContext()).load(main.globals_.serviceURL).progress(new ProgressCallback() {
                                @Override
                                public void onProgress(long downloaded, long total) {
                                    if (downloaded >= total) {
                                        progressDialog.dismiss();
                                    }
                                }
                            }).setJsonObjectBody(params).asJsonObject().setCallback(new FutureCallback<JsonObject>() {
                                @Override
                                public void onCompleted(Exception e, JsonObject result) {
                                    progressDialog.dismiss();
                                    if (e == null) {
                                        try {
                                            String restoreResult = result.getAsJsonPrimitive("purch_fromArch_result").getAsString();

                                            if(restoreResult.equals("recovered")) {
                                                Toast.makeText(getContext(), "Закупка восстановлена из архива.", Toast.LENGTH_LONG).show();

                                                values.remove(position);
                                                purchases.remove(position);
                                                isOpenedLines.remove(position);
                                                notifyDataSetChanged();
                                            }
                                        } catch (Exception e2) {
                                            e2.printStackTrace();
                                        }
                                    } else {
                                        Toast.makeText(getContext(), "Произошла непредвиденная ошибка. " + "Проверьте соединение с интернетом." + "", Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                        } else {
                            progressDialog.show();

                            JsonObject params = new JsonObject();
                            params.addProperty("command", "purch to archive");
                            params.addProperty("purch_id", values.get(position).get(0));
                            params.addProperty("user_id", main.globals_.user_id);

                            Ion.getDefault(getContext());
                            Ion.with(getContext()).load(main.globals_.serviceURL).progress(new ProgressCallback() {
                                @Override
                                public void onProgress(long downloaded, long total) {
                                    if (downloaded >= total) {
                                        progressDialog.dismiss();
                                    }
                                }
                            }).setJsonObjectBody(params).asJsonObject().setCallback(new FutureCallback<JsonObject>() {
                                @Override
                                public void onCompleted(Exception e, JsonObject result) {
                                    progressDialog.dismiss();
                                    if (e == null) {
                                        try {
                                            String arhivedResult = result.getAsJsonPrimitive("purch_toArch_result").getAsString();

                                            if(arhivedResult.equals("arhived")) {
                                                Toast.makeText(getContext(), "Закупка перемещена в архив.", Toast.LENGTH_LONG).show();

                                                values.remove(position);
                                                purchases.remove(position);
                                                isOpenedLines.remove(position);
                                                notifyDataSetChanged();
                                            }
                                        } catch (Exception e2) {
                                            e2.printStackTrace();
                                        }
                                    } else {
                                        Toast.makeText(getContext(), "Произошла непредвиденная ошибка. " + "Проверьте соединение с интернетом." + "", Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                        }

                        break;
                }
                // Returning false reports every click as not consumed by this listener, including
                // the handled ones.
                return false;
            }
        });

        // This block sets item 3's title in both folders, and items 0 to 2 are enabled only
        // outside the archive, before the menu is shown.
        if (folderType == 1) {
            popup.getMenu().getItem(0).setEnabled(false);
            popup.getMenu().getItem(1).setEnabled(false);
            popup.getMenu().getItem(2).setEnabled(false);
            popup.getMenu().getItem(3).setTitle("Восстановить");
        } else {
            popup.getMenu().getItem(0).setEnabled(true);
            popup.getMenu().getItem(1).setEnabled(true);
            popup.getMenu().getItem(2).setEnabled(true);
            popup.getMenu().getItem(3).setTitle("В архив");
        }

        popup.show(); //showing popup menu
    }
    //endregion

}

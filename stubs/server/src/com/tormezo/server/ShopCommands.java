// Stands in for the shop's server: its commands for the catalogue (purchases, catalogues, lots, new/sale/hit
// showcases, search, subscriptions), lot details with the row grid, and the basket (orders, archive, payments,
// distribution centres).
package com.tormezo.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import static com.tormezo.server.SiteCommands.result;
import static com.tormezo.server.Store.a;
import static com.tormezo.server.Store.contains;
import static com.tormezo.server.Store.dbl;
import static com.tormezo.server.Store.money;
import static com.tormezo.server.Store.num;
import static com.tormezo.server.Store.page;
import static com.tormezo.server.Store.remove;
import static com.tormezo.server.Store.s;

class ShopCommands {

    private static final Locale RU = new Locale("ru");

    private final Store store;

    private ShopCommands(Store store) {
        this.store = store;
    }

    static void register(Store store, Map<String, ShopServer.Command> commands) {
        ShopCommands c = new ShopCommands(store);
        commands.put("get list of purchases", r -> c.purchases(r, "section", s(r, "productcat_id")));
        commands.put("get purchase", r -> c.purchases(r, "id", s(r, "purch_id")));
        commands.put("get_list_of_orgPurchases", r -> c.purchases(r, "org", s(r, "org_id")));
        commands.put("getPurchasesOfCatalog", c::purchasesWithLots);
        commands.put("getSubscribedPurchases", c::subscribedPurchases);
        commands.put("get catalogs of purchase", c::catalogs);
        commands.put("subscribePurchase", r -> c.subscribe(r, true));
        commands.put("unsubscribePurchase", r -> c.subscribe(r, false));
        commands.put("get purchases info", c::purchaseInfo);
        commands.put("get lots of catalog", c::catalogLots);
        commands.put("getPopularInPurch", c::popular);
        commands.put("getNewLotsForMain", c::showcase);
        commands.put("find lots_prodcat", c::searchSections);
        commands.put("find lots_prod", c::searchLots);
        commands.put("getLotInfo_new", c::lotInfo);
        commands.put("getLotRydInfo", c::rowGrid);
        commands.put("add to basket", c::addToBasket);
        commands.put("myPurchasesAndroid", c::basketPurchases);
        commands.put("purch to archive", r -> c.archive(r, true));
        commands.put("purch_from_archive", r -> c.archive(r, false));
        commands.put("fullRemovePurchaseFromBasket", c::removePurchase);
        commands.put("my lots", c::basketOrders);
        commands.put("get lot prop", c::lotProps);
        commands.put("del_order_android", c::deleteOrder);
        commands.put("get order comments", c::orderComments);
        commands.put("setAdminCommentOld", c::commentRead);
        commands.put("change lotProps in basket", c::changeProps);
        commands.put("give me payment info, please", c::payments);
        commands.put("save my payment info, please2", c::savePayment);
        commands.put("delete my payment, please", c::deletePayment);
        commands.put("getCRInfo_android", c::offices);
        commands.put("set my CR to this orser, please", c::chooseOffice);
    }

    // ---- purchases ----

    private JsonObject purchaseRow(JsonObject p) {
        Set<String> users = new HashSet<>();
        for (JsonObject o : store.all("orders")) {
            JsonObject lot = store.find("lots", s(o, "lot"));
            if (lot != null && store.purchaseOf(lot) == p) users.add(s(o, "user"));
        }
        JsonObject row = new JsonObject();
        row.addProperty("purch_id", s(p, "id"));
        row.addProperty("purch_name", s(p, "name"));
        row.addProperty("purch_status_t", num(s(p, "status")));
        row.addProperty("purch_status_d", s(p, "statusDay"));
        row.addProperty("purch_paymentInfo", store.payInfo(p));
        row.addProperty("min_proc", s(p, "minProc"));
        row.addProperty("min_rule", "Выкуп от " + s(p, "minSum") + " руб.");
        row.addProperty("min_sum", s(p, "minSum"));
        row.addProperty("usr_count", users.size());
        row.addProperty("orgName", store.userName(s(p, "org")));
        return row;
    }

    private JsonObject purchaseList(List<JsonObject> purchases) {
        JsonArray rows = new JsonArray();
        for (JsonObject p : purchases) rows.add(purchaseRow(p));
        JsonObject reply = result("request_OK");
        reply.add("res_get_purchList", rows);
        return reply;
    }

    JsonObject purchases(JsonObject r, String field, String value) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject p : store.all("purchases")) if (!value.isEmpty() && s(p, field).equals(value)) list.add(p);
        return purchaseList(list);
    }

    JsonObject purchasesWithLots(JsonObject r) {
        String query = s(r, "lot_name");
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject p : store.all("purchases")) {
            if (!s(p, "section").equals(s(r, "prodCat_id"))) continue;
            for (JsonObject lot : store.lotsOfPurchase(s(p, "id"))) {
                if (matches(lot, query)) {
                    list.add(p);
                    break;
                }
            }
        }
        return purchaseList(list);
    }

    JsonObject subscribedPurchases(JsonObject r) {
        JsonObject user = store.user(s(r, "user_id"));
        List<JsonObject> list = new ArrayList<>();
        if (user != null) {
            for (JsonElement id : a(user, "subscriptions")) {
                JsonObject p = store.find("purchases", id.getAsString());
                if (p != null) list.add(p);
            }
        }
        JsonObject reply = purchaseList(list);
        if (user == null) reply.addProperty("result", "request_BAD");
        return reply;
    }

    JsonObject catalogs(JsonObject r) {
        JsonObject p = store.find("purchases", s(r, "purchase_id"));
        JsonObject user = store.user(s(r, "user_id"));
        JsonArray rows = new JsonArray();
        for (JsonObject c : store.all("catalogs")) {
            if (p != null && s(c, "purchase").equals(s(p, "id"))) {
                JsonObject row = new JsonObject();
                row.addProperty("catalog_id", s(c, "id"));
                row.addProperty("catalog_name", s(c, "name"));
                rows.add(row);
            }
        }
        JsonObject reply = result(p == null ? "request_BAD" : "request_OK");
        reply.add("res_get_catalogList", rows);
        reply.addProperty("subscribed", user != null && p != null && contains(a(user, "subscriptions"), s(p, "id")) ? "1" : "0");
        return reply;
    }

    JsonObject subscribe(JsonObject r, boolean on) {
        JsonObject p = store.find("purchases", s(r, "purchase_id"));
        JsonObject user = store.user(s(r, "user_id"));
        if (p == null || user == null) return result("request_BAD");
        JsonArray subscriptions = a(user, "subscriptions");
        remove(subscriptions, s(p, "id"));
        if (on) subscriptions.add(s(p, "id"));
        return result("request_OK");
    }

    JsonObject purchaseInfo(JsonObject r) {
        JsonObject p = store.find("purchases", s(r, "purchase_id"));
        if (p == null) return result("request_BAD");
        JsonObject reply = result("request_OK");
        reply.addProperty("purch_name", s(p, "name"));
        reply.addProperty("purch_desc", store.url(s(p, "desc")));
        return reply;
    }

    // ---- lots ----

    private JsonObject lotRow(JsonObject lot) {
        JsonObject p = store.purchaseOf(lot);
        JsonObject props = store.props(lot);
        JsonObject row = new JsonObject();
        row.addProperty("LOT_id", s(lot, "id"));
        row.addProperty("LOT_name", s(lot, "name"));
        row.addProperty("LOT_cost", lot.get("cost").getAsNumber());
        row.addProperty("LOT_org", num(s(p, "orgPercent")));
        row.addProperty("LOT_desc", s(lot, "desc"));
        row.addProperty("LOT_purchase_id", s(p, "id"));
        row.addProperty("LOT_prop", props == null ? "[]" : props.toString());
        row.addProperty("LOT_bundle", lot.has("ryd") ? Integer.toString(a(lot, "ryd").size()) : "1");
        return row;
    }

    private JsonArray pictures(List<JsonObject> lots) {
        JsonArray all = new JsonArray();
        for (JsonObject lot : lots) {
            JsonArray pics = new JsonArray();
            for (String link : store.pics(lot)) {
                JsonObject pic = new JsonObject();
                pic.addProperty("current_lot_id", s(lot, "id"));
                pic.addProperty("pic_link", link);
                pics.add(pic);
            }
            all.add(pics);
        }
        return all;
    }

    /** A page of lots (10 rows) under the given key, with their pictures. */
    private JsonObject lotPage(List<JsonObject> lots, String costOrder, String offset, String key) {
        final int order = costOrder.equals("asc") ? 1 : costOrder.equals("desc") ? -1 : 0;
        if (order != 0) {
            Collections.sort(lots, (x, y) -> order * Double.compare(dbl(x, "cost"), dbl(y, "cost")));
        }
        List<JsonObject> page = page(lots, num(offset), 10);
        JsonArray rows = new JsonArray();
        for (JsonObject lot : page) rows.add(lotRow(lot));
        JsonObject reply = result("request_OK");
        reply.add(key, rows);
        reply.add("all_lots_pics_array", pictures(page));
        return reply;
    }

    /** Orders are taken in these purchase statuses: start, exclusive, reorder. */
    private static boolean open(JsonObject purchase) {
        long status = num(s(purchase, "status"));
        return status == 1 || status == 2 || status == 4;
    }

    /** Lots the search finds: those of purchases neither being created nor closed; in the showcases only open ones. */
    private List<JsonObject> visibleLots(boolean openOnly) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject lot : store.all("lots")) {
            JsonObject p = store.purchaseOf(lot);
            long status = num(s(p, "status"));
            if (p != null && (openOnly ? open(p) : status != 0 && status != 10)) result.add(lot);
        }
        return result;
    }

    private boolean matches(JsonObject lot, String query) {
        return s(lot, "name").toLowerCase(RU).contains(query.trim().toLowerCase(RU));
    }

    JsonObject catalogLots(JsonObject r) {
        List<JsonObject> lots = new ArrayList<>();
        for (JsonObject lot : store.all("lots")) if (s(lot, "catalog").equals(s(r, "catalog_id"))) lots.add(lot);
        return lotPage(lots, s(r, "costOrder"), s(r, "lots_watched"), "res_get_LotList");
    }

    private int popularity(JsonObject lot) {
        int score = (int) num(s(lot, "pop"));
        for (JsonObject o : store.all("orders")) if (s(o, "lot").equals(s(lot, "id"))) score += num(s(o, "count"));
        return score;
    }

    JsonObject popular(JsonObject r) {
        List<JsonObject> lots = new ArrayList<>();
        for (JsonObject lot : store.lotsOfPurchase(s(r, "purchase_id"))) if (popularity(lot) > 0) lots.add(lot);
        Collections.sort(lots, Comparator.comparingInt(this::popularity).reversed());
        return lotPage(lots, s(r, "costOrder"), s(r, "lots_watched"), "res_getPopular");
    }

    /** New ("1"), hit ("2") or sale ("3") lots of a section, newest first; type "" is all of them. */
    JsonObject showcase(JsonObject r) {
        String section = s(r, "sectionID");
        String type = s(r, "type");
        if (section.isEmpty() || !s(r, "lotsWatched").trim().matches("\\d*(\\.0)?")) return result("request_BAD");
        List<JsonObject> lots = new ArrayList<>();
        for (JsonObject lot : visibleLots(true)) {
            if (s(store.purchaseOf(lot), "section").equals(section) && s(lot, "types").contains(type)) lots.add(lot);
        }
        Collections.sort(lots, (x, y) -> Long.compare(num(s(y, "id")), num(s(x, "id"))));
        return lotPage(lots, s(r, "costOrder"), s(r, "lotsWatched"), "res_get_LotList");
    }

    JsonObject searchSections(JsonObject r) {
        String query = s(r, "lot_name");
        JsonArray rows = new JsonArray();
        for (JsonObject section : store.all("sections")) {
            int count = 0;
            for (JsonObject lot : visibleLots(false)) {
                if (s(store.purchaseOf(lot), "section").equals(s(section, "id")) && matches(lot, query)) count++;
            }
            if (count > 0) {
                JsonObject row = new JsonObject();
                row.addProperty("cat_id", s(section, "id"));
                row.addProperty("cat_label", s(section, "name"));
                row.addProperty("lots_count_", count);
                rows.add(row);
            }
        }
        JsonObject reply = result("request_OK");
        reply.add("res_get_LotProdcat", rows);
        return reply;
    }

    JsonObject searchLots(JsonObject r) {
        String query = r.has("lot_name") ? s(r, "lot_name") : s(r, "searchValue");
        String section = s(r, "prodcat_id");
        String purchase = s(r, "purchase_id").equals("0") ? "" : s(r, "purchase_id");
        String from = s(r, "costStart").trim(), to = s(r, "costEnd").trim();
        List<JsonObject> lots = new ArrayList<>();
        for (JsonObject lot : visibleLots(false)) {
            JsonObject p = store.purchaseOf(lot);
            double cost = dbl(lot, "cost");
            if (!matches(lot, query)) continue;
            if (!section.isEmpty() && !s(p, "section").equals(section)) continue;
            if (!purchase.isEmpty() && !s(p, "id").equals(purchase)) continue;
            if (!from.isEmpty() && cost < dbl(r, "costStart")) continue;
            if (!to.isEmpty() && cost > dbl(r, "costEnd")) continue;
            lots.add(lot);
        }
        return lotPage(lots, s(r, "costOrder"), s(r, "lots_watched"), "res_get_LotList");
    }

    /** The CR the user has (or would get) for a purchase: the basket's, else the default one if offered, else "0". */
    private String officeFor(JsonObject user, JsonObject purchase) {
        JsonObject basket = user == null ? null : store.basket(s(user, "id"), s(purchase, "id"));
        if (basket != null) return s(basket, "office").isEmpty() ? "0" : s(basket, "office");
        String office = s(user, "office");
        return contains(a(purchase, "offices"), office) ? office : "0";
    }

    JsonObject lotInfo(JsonObject r) {
        JsonObject lot = store.find("lots", s(r, "lot_id"));
        if (lot == null) return result("request_BAD");
        JsonObject p = store.purchaseOf(lot);
        JsonObject c = store.catalogOf(lot);
        JsonObject info = lotRow(lot);
        JsonObject props = store.props(lot);
        info.remove("LOT_prop");
        info.add("LOT_prop", props == null ? new JsonArray() : props.deepCopy());
        info.addProperty("purchase_id", s(p, "id"));
        info.addProperty("purchaseName", s(p, "name"));
        info.addProperty("catalogName", s(c, "name"));
        info.addProperty("catalog_id", s(c, "id"));
        JsonArray offices = new JsonArray();
        for (JsonElement id : a(p, "offices")) {
            JsonObject o = store.find("offices", id.getAsString());
            JsonObject row = new JsonObject();
            row.addProperty("office_id", s(o, "id"));
            row.addProperty("office_title", s(o, "title"));
            offices.add(row);
        }
        JsonObject reply = result("request_OK");
        reply.add("lotInfo", info);
        reply.addProperty("selectedCR", officeFor(store.user(s(r, "user_id")), p));
        reply.add("crList", offices);
        return reply;
    }

    /** The first parameter value of the order that names a cell of the lot's row, or null. */
    private static String rowValue(JsonObject order, JsonArray row) {
        JsonElement props = order.get("props");
        if (props == null || !props.isJsonObject()) return null;
        for (Map.Entry<String, JsonElement> e : props.getAsJsonObject().entrySet()) {
            if (e.getValue().isJsonPrimitive() && contains(row, e.getValue().getAsString())) return e.getValue().getAsString();
        }
        return null;
    }

    /** The lot's rows: each row is one of each value (size) of the lot; orders fill the cells in turn. */
    JsonObject rowGrid(JsonObject r) {
        JsonObject lot = store.find("lots", s(r, "lot_id"));
        if (lot == null) return result("request_BAD");
        JsonArray values = lot.has("ryd") ? a(lot, "ryd") : new JsonArray();
        List<String[]> rows = new ArrayList<>();
        for (JsonObject o : store.all("orders")) {
            long status = num(s(o, "status"));
            if (!s(o, "lot").equals(s(lot, "id")) || status == 3 || status == 6 || values.size() == 0) continue;
            String value = rowValue(o, values);
            for (long unit = 0; unit < Math.max(1, num(s(o, "count"))); unit++) {
                boolean placed = false;
                for (String[] row : rows) {
                    for (int i = 0; i < row.length && !placed; i++) {
                        if (row[i] == null && (value == null || values.get(i).getAsString().equals(value))) {
                            row[i] = s(o, "id");
                            placed = true;
                        }
                    }
                    if (placed) break;
                }
                if (!placed) {
                    String[] row = new String[values.size()];
                    int i = 0;
                    while (value != null && !values.get(i).getAsString().equals(value)) i++;
                    row[i] = s(o, "id");
                    rows.add(row);
                }
            }
        }
        if (values.size() > 0 && rows.isEmpty()) rows.add(new String[values.size()]);
        JsonArray grid = new JsonArray();
        for (String[] row : rows) {
            JsonArray cells = new JsonArray();
            for (int i = 0; i < row.length; i++) {
                JsonObject cell = new JsonObject();
                cell.addProperty("order_id", row[i] == null ? "0" : row[i]);
                cell.addProperty("ryd_val", values.get(i).getAsString());
                cells.add(cell);
            }
            grid.add(cells);
        }
        JsonObject reply = result("request_OK");
        reply.addProperty("rydCount", Integer.toString(rows.size()));
        reply.addProperty("lotsPerRyd", Integer.toString(values.size()));
        reply.add("rydsArray", grid);
        return reply;
    }

    /** The parameters chosen (a JSON object as text), checked against the lot's; null when they don't fit. */
    private JsonObject chosenProps(JsonObject lot, String text) {
        JsonObject chosen;
        try {
            JsonElement e = JsonParser.parseString(text.isEmpty() ? "{}" : text);
            chosen = e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            return null;
        }
        JsonObject props = store.props(lot);
        if (props == null) return chosen;
        for (Map.Entry<String, JsonElement> p : props.entrySet()) {
            JsonElement value = chosen.get(p.getKey());
            if (value == null || !value.isJsonPrimitive() || !contains(p.getValue().getAsJsonArray(), value.getAsString())) return null;
        }
        return chosen;
    }

    JsonObject addToBasket(JsonObject r) {
        JsonObject reply = new JsonObject();
        JsonObject user = store.user(s(r, "user_id"));
        JsonObject lot = store.find("lots", s(r, "lot_id"));
        JsonObject p = lot == null ? null : store.purchaseOf(lot);
        long count = num(s(r, "count"));
        JsonObject props = lot == null ? null : chosenProps(lot, s(r, "new_props"));
        String office = s(r, "selectedCR");
        String res;
        if (user == null) res = "not_logged";
        else if (p == null) res = "lot_not_found";
        else if (!open(p)) res = "purchase_closed";
        else if (count < 1 || !s(r, "count").trim().matches("\\d+")) res = "bad_count";
        else if (props == null) res = "bad_props";
        else if (!office.isEmpty() && !office.equals("0") && !contains(a(p, "offices"), office)) res = "bad_cr";
        else {
            JsonObject basket = store.basket(s(user, "id"), s(p, "id"));
            if (basket == null) {
                basket = new JsonObject();
                basket.addProperty("user", s(user, "id"));
                basket.addProperty("purchase", s(p, "id"));
                basket.addProperty("office", officeFor(user, p));
                basket.addProperty("officeFixed", "0");
                basket.addProperty("discount", 0);
                store.list("baskets").add(basket);
            }
            basket.addProperty("archived", "0");
            if (!office.isEmpty() && !office.equals("0") && !s(basket, "officeFixed").equals("1")) basket.addProperty("office", office);
            JsonObject order = new JsonObject();
            order.addProperty("id", store.nextId("orders"));
            order.addProperty("user", s(user, "id"));
            order.addProperty("lot", s(lot, "id"));
            order.addProperty("count", count);
            order.add("cost", lot.get("cost"));
            order.add("props", props.size() == 0 ? new JsonArray() : props);
            order.addProperty("status", 0);
            store.list("orders").add(order);
            res = "added";
        }
        reply.addProperty("res_addLot", res);
        return reply;
    }

    // ---- basket ----

    private JsonObject basketRow(JsonObject basket) {
        JsonObject p = store.find("purchases", s(basket, "purchase"));
        List<JsonObject> orders = store.orders(s(basket, "user"), s(p, "id"));
        boolean newComments = false;
        for (JsonObject o : orders) {
            if (!s(o, "orgComment").isEmpty() && s(o, "orgCommentRead").equals("0")) newComments = true;
        }
        double due = store.due(basket), paid = store.paid(s(basket, "user"), s(p, "id"));
        String payInfo = store.payInfo(p);
        long status = num(s(p, "status"));
        JsonObject office = store.find("offices", s(basket, "office"));
        JsonObject row = new JsonObject();
        row.addProperty("purch_id_", num(s(p, "id")));
        row.addProperty("purch_countOrders_", orders.size());
        row.addProperty("purchase_name", s(p, "name"));
        row.addProperty("purchase_status_t", status);
        row.addProperty("purchase_status_day", s(p, "statusDay"));
        row.addProperty("purchase_payment_info", payInfo);
        row.addProperty("org_id", num(s(p, "org")));
        row.addProperty("org_name", store.userName(s(p, "org")));
        row.addProperty("purch_pay_sum", money(due));
        row.addProperty("needPaySum", money(Math.max(0, due - paid)));
        row.addProperty("purch_UserStatus", payInfo.isEmpty() ? 2 : paid >= due ? 0 : 1);
        row.addProperty("oplata_ORG", money(paid));
        row.addProperty("purchInOffice", status == 9 ? 1 : 0);
        row.addProperty("hasNewOrdersComments", newComments ? 1 : 0);
        row.addProperty("canSendToArchive", status >= 8 ? 1 : 0);
        row.addProperty("purchDiscount", money(dbl(basket, "discount")));
        row.addProperty("selectedCRName", office == null ? "" : s(office, "title"));
        row.addProperty("selectedCRCost", money(office == null ? 0 : dbl(office, "cost")));
        return row;
    }

    /** The user's purchases in the basket (archive "0") or the archive ("1"), the latest first, 10 a page. */
    JsonObject basketPurchases(JsonObject r) {
        String userId = s(r, "user_id");
        boolean needPay = s(r, "purchType").equals("needPay");
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject b : store.all("baskets")) {
            if (!s(b, "user").equals(userId) || !s(b, "archived").equals(s(r, "archive").equals("1") ? "1" : "0")) continue;
            JsonObject p = store.find("purchases", s(b, "purchase"));
            if (p == null) continue;
            if (needPay && (store.payInfo(p).isEmpty() || store.paid(userId, s(p, "id")) >= store.due(b))) continue;
            list.add(b);
        }
        Collections.reverse(list);
        JsonArray rows = new JsonArray();
        for (JsonObject b : page(list, num(s(r, "watchedPurch")), 10)) rows.add(basketRow(b));
        JsonObject reply = result(store.user(userId) == null ? "request_BAD" : "request_OK");
        reply.add("basket_purchases", rows);
        return reply;
    }

    JsonObject archive(JsonObject r, boolean toArchive) {
        JsonObject b = store.basket(s(r, "user_id"), s(r, "purch_id"));
        JsonObject p = store.find("purchases", s(r, "purch_id"));
        JsonObject reply = new JsonObject();
        if (toArchive) {
            boolean ok = b != null && s(b, "archived").equals("0") && num(s(p, "status")) >= 8;
            if (ok) b.addProperty("archived", "1");
            reply.addProperty("purch_toArch_result", ok ? "arhived" : "not_arhived");
        } else {
            boolean ok = b != null && s(b, "archived").equals("1");
            if (ok) b.addProperty("archived", "0");
            reply.addProperty("purch_fromArch_result", ok ? "recovered" : "not_recovered");
        }
        return reply;
    }

    JsonObject removePurchase(JsonObject r) {
        JsonObject b = store.basket(s(r, "user_id"), s(r, "purchase_id"));
        if (b == null) return result("request_BAD");
        List<JsonObject> orders = store.orders(s(r, "user_id"), s(r, "purchase_id"));
        for (JsonObject o : orders) {
            long status = num(s(o, "status"));
            if (status != 0 && status != 3 && status != 6) return result("request_BAD");
        }
        for (JsonObject o : orders) store.list("orders").remove(o);
        store.list("baskets").remove(b);
        return result("request_OK");
    }

    private JsonObject orderRow(JsonObject o) {
        JsonObject lot = store.find("lots", s(o, "lot"));
        JsonObject p = store.purchaseOf(lot);
        JsonElement props = o.get("props");
        JsonObject row = new JsonObject();
        row.addProperty("basket_purchase_id", s(p, "id"));
        row.addProperty("lot_id", s(lot, "id"));
        row.addProperty("current_order_id", s(o, "id"));
        row.addProperty("catalog_name", s(store.catalogOf(lot), "name"));
        row.addProperty("lot_name", s(lot, "name"));
        row.addProperty("lot_cost", o.get("cost").getAsNumber());
        row.addProperty("current_lot_sum", money(store.orderSum(o)));
        row.addProperty("lot_org_percent", num(s(p, "orgPercent")));
        row.addProperty("order_delivery", money(dbl(o, "delivery")));
        row.addProperty("order_discount", money(dbl(o, "discount")));
        row.add("order_prop", props != null && props.isJsonObject() && props.getAsJsonObject().size() > 0 ? props.deepCopy() : new JsonArray());
        row.addProperty("order_status", num(s(o, "status")));
        row.addProperty("order_user_comment", s(o, "userComment"));
        row.addProperty("lot_desc", s(lot, "desc"));
        row.addProperty("order_status_ext", num(s(o, "statusExt")));
        row.addProperty("hasNewOrderComment", !s(o, "orgComment").isEmpty() && s(o, "orgCommentRead").equals("0") ? "0" : "1");
        row.addProperty("orderDiscount", money(dbl(o, "discount")));
        return row;
    }

    /** The user's orders in a purchase, 5 a page. */
    JsonObject basketOrders(JsonObject r) {
        List<JsonObject> orders = page(store.orders(s(r, "user_id"), s(r, "purch_id")), num(s(r, "watched_lots")), 5);
        JsonArray rows = new JsonArray();
        List<JsonObject> lots = new ArrayList<>();
        for (JsonObject o : orders) {
            rows.add(orderRow(o));
            lots.add(store.find("lots", s(o, "lot")));
        }
        JsonObject reply = result("request_OK");
        reply.add("basket_lots", rows);
        reply.add("all_lots_pics_array", pictures(lots));
        return reply;
    }

    JsonObject lotProps(JsonObject r) {
        JsonObject lot = store.find("lots", s(r, "lot_id"));
        JsonObject props = lot == null ? null : store.props(lot);
        JsonObject reply = result(lot == null ? "request_BAD" : "request_OK");
        reply.add("res_get_lotProps", props == null ? new JsonArray() : props.deepCopy());
        return reply;
    }

    private JsonObject ownOrder(JsonObject r) {
        JsonObject o = store.find("orders", s(r, "order_id"));
        return o != null && s(o, "user").equals(s(r, "user_id")) ? o : null;
    }

    JsonObject deleteOrder(JsonObject r) {
        JsonObject o = ownOrder(r);
        long status = num(s(o, "status"));
        JsonObject reply = new JsonObject();
        if (o != null && (status == 0 || status == 3)) {
            store.list("orders").remove(o);
            reply.addProperty("res_del_order", "order was deleted");
        } else {
            reply.addProperty("res_del_order", "order was not deleted");
        }
        return reply;
    }

    JsonObject orderComments(JsonObject r) {
        JsonObject o = store.find("orders", s(r, "order_id"));
        JsonObject reply = result(o == null ? "request_BAD" : "request_OK");
        reply.addProperty("orgComment", s(o, "orgComment"));
        reply.addProperty("userComment", s(o, "userComment"));
        return reply;
    }

    JsonObject commentRead(JsonObject r) {
        JsonObject o = ownOrder(r);
        if (o == null) return result("request_BAD");
        o.addProperty("orgCommentRead", "1");
        return result("request_OK");
    }

    JsonObject changeProps(JsonObject r) {
        JsonObject o = store.find("orders", s(r, "order_id"));
        JsonObject lot = o == null ? null : store.find("lots", s(o, "lot"));
        JsonObject props = lot == null ? null : chosenProps(lot, s(r, "new_props"));
        JsonObject reply = new JsonObject();
        if (props == null || num(s(o, "status")) != 0) {
            reply.addProperty("res_setNew_lotProps", "set new Props - bad");
        } else {
            o.add("props", props.size() == 0 ? new JsonArray() : props);
            reply.addProperty("res_setNew_lotProps", "set new Props - ok");
        }
        return reply;
    }

    // ---- payments ----

    JsonObject payments(JsonObject r) {
        JsonArray rows = new JsonArray();
        for (JsonObject p : store.all("payments")) {
            if (!s(p, "user").equals(s(r, "user_id")) || !s(p, "purchase").equals(s(r, "purchase_id"))) continue;
            JsonObject row = new JsonObject();
            row.addProperty("id_oplata_getPay", s(p, "id"));
            row.addProperty("time_getPay", s(p, "time"));
            row.addProperty("date_getPay", s(p, "date"));
            row.addProperty("FIO_getPay", s(p, "fio"));
            row.addProperty("card_getPay", s(p, "card"));
            row.addProperty("money_getPay", money(dbl(p, "sum")));
            row.addProperty("fix_getPay", s(p, "fix"));
            row.addProperty("bank", s(p, "bank"));
            rows.add(row);
        }
        JsonObject reply = result(store.user(s(r, "user_id")) == null ? "request_BAD" : "request_OK");
        reply.add("getPay_result", rows);
        return reply;
    }

    JsonObject savePayment(JsonObject r) {
        String userId = s(r, "user_id_pay"), purchaseId = s(r, "purchase_id_pay");
        double sum = dbl(r, "sum_pay");
        JsonObject reply = new JsonObject();
        if (store.basket(userId, purchaseId) == null || sum <= 0 || s(r, "date_pay").trim().isEmpty()) {
            reply.addProperty("payment_info_request_result", "Your payment info was not saved.");
            return reply;
        }
        JsonObject p = new JsonObject();
        p.addProperty("id", store.nextId("payments"));
        p.addProperty("user", userId);
        p.addProperty("purchase", purchaseId);
        p.addProperty("time", s(r, "time_pay"));
        p.addProperty("date", s(r, "date_pay").trim());
        p.addProperty("fio", (s(r, "surname_pay") + " " + s(r, "name_pay") + " " + s(r, "patronymic_pay")).trim());
        p.addProperty("card", s(r, "cardNum_pay"));
        p.addProperty("sum", Store.round(sum));
        p.addProperty("fix", "0");
        p.addProperty("bank", s(r, "bank"));
        p.addProperty("comment", s(r, "comment_pay"));
        store.list("payments").add(p);
        reply.addProperty("payment_info_request_result", "Your payment info was saved.");
        return reply;
    }

    JsonObject deletePayment(JsonObject r) {
        JsonObject p = store.find("payments", s(r, "payment_id"));
        JsonObject reply = new JsonObject();
        if (p != null && s(p, "user").equals(s(r, "user_id")) && s(p, "fix").equals("0")) {
            store.list("payments").remove(p);
            reply.addProperty("delPay_result", "payment was delete");
        } else {
            reply.addProperty("delPay_result", "payment was not deleted");
        }
        return reply;
    }

    // ---- distribution centres ----

    JsonObject offices(JsonObject r) {
        JsonObject p = store.find("purchases", s(r, "purchase_id"));
        JsonObject b = store.basket(s(r, "user_id"), s(r, "purchase_id"));
        JsonArray rows = new JsonArray();
        for (JsonElement id : p == null ? new JsonArray() : a(p, "offices")) {
            JsonObject o = store.find("offices", id.getAsString());
            JsonObject row = new JsonObject();
            row.addProperty("o_id", s(o, "id"));
            row.addProperty("o_title", s(o, "title"));
            row.addProperty("o_desc", s(o, "desc"));
            row.addProperty("o_cost", s(o, "cost"));
            rows.add(row);
        }
        JsonObject reply = result(p == null ? "request_BAD" : "request_OK");
        reply.add("cr_list", rows);
        reply.addProperty("userOffice_id", b == null || s(b, "office").isEmpty() ? "0" : s(b, "office"));
        reply.addProperty("userOffice_fixed", b == null || s(b, "officeFixed").isEmpty() ? "0" : s(b, "officeFixed"));
        return reply;
    }

    JsonObject chooseOffice(JsonObject r) {
        JsonObject p = store.find("purchases", s(r, "purchase_id"));
        JsonObject b = store.basket(s(r, "user_id"), s(r, "purchase_id"));
        String office = s(r, "office_id");
        String res;
        if (p == null || b == null || !contains(a(p, "offices"), office)) res = "office not available";
        else if (s(b, "officeFixed").equals("1")) res = "office is fixed";
        else {
            b.addProperty("office", office);
            res = "office was selected good";
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("set_officeCR_result", res);
        return reply;
    }
}

// Stands in for the shop's server (its database): the live data of the server replacement, a Gson tree seeded
// from data/seed.json at every start, with the look-ups and the figures (sums, counts) its commands share.
package com.tormezo.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

class Store {

    final JsonObject root;
    /** The server's own address, "http://127.0.0.1:PORT": "{base}" in the data stands for it. */
    final String base;

    Store(String base) {
        this.base = base;
        byte[] seed = resource("seed.json");
        if (seed == null) throw new IllegalStateException("shop server: seed.json is neither on the class path (/server/) nor in stubs/server/data");
        root = JsonParser.parseString(new String(seed, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** A file of the data folder: from the class path ("/server/..."), else from stubs/server/data. */
    static byte[] resource(String name) {
        try {
            InputStream in = Store.class.getResourceAsStream("/server/" + name);
            if (in == null) {
                File file = new File("stubs/server/data/" + name);
                if (!file.isFile()) return null;
                in = new FileInputStream(file);
            }
            try (InputStream stream = in) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = stream.read(buffer)) > 0; ) out.write(buffer, 0, n);
                return out.toByteArray();
            }
        } catch (IOException e) {
            return null;
        }
    }

    // ---- plain access ----

    JsonArray list(String name) {
        if (!root.has(name)) root.add(name, new JsonArray());
        return root.getAsJsonArray(name);
    }

    List<JsonObject> all(String name) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonElement e : list(name)) result.add(e.getAsJsonObject());
        return result;
    }

    JsonObject find(String name, String id) {
        if (id == null || id.isEmpty()) return null;
        for (JsonElement e : list(name)) {
            if (id.equals(s(e.getAsJsonObject(), "id"))) return e.getAsJsonObject();
        }
        return null;
    }

    String nextId(String name) {
        long max = 0;
        for (JsonElement e : list(name)) max = Math.max(max, num(s(e.getAsJsonObject(), "id")));
        return Long.toString(max + 1);
    }

    JsonObject user(String id) {
        return find("users", id);
    }

    JsonObject userByName(String name) {
        for (JsonObject u : all("users")) {
            if (s(u, "username").equalsIgnoreCase(name.trim())) return u;
        }
        return null;
    }

    /** The user this device is known as (it logged in there and has not logged out), or null. */
    JsonObject userByDevice(String deviceId) {
        if (deviceId.isEmpty()) return null;
        for (JsonObject u : all("users")) if (contains(a(u, "devices"), deviceId)) return u;
        return null;
    }

    String userName(String id) {
        JsonObject u = user(id);
        return u == null ? "" : s(u, "username");
    }

    String colour(String id) {
        JsonObject u = user(id);
        return u == null ? "" : s(u, "colour");
    }

    /** "{base}" in a text of the data, made the server's address. */
    String url(String text) {
        return text.replace("{base}", base);
    }

    /** A JSON tree of the data with "{base}" made the server's address in every string. */
    JsonElement expand(JsonElement e) {
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) return new JsonPrimitive(url(e.getAsString()));
        if (e.isJsonArray()) {
            JsonArray a = new JsonArray();
            for (JsonElement x : e.getAsJsonArray()) a.add(expand(x));
            return a;
        }
        if (e.isJsonObject()) {
            JsonObject o = new JsonObject();
            for (java.util.Map.Entry<String, JsonElement> x : e.getAsJsonObject().entrySet()) o.add(x.getKey(), expand(x.getValue()));
            return o;
        }
        return e;
    }

    // ---- catalogue ----

    JsonObject catalogOf(JsonObject lot) {
        return find("catalogs", s(lot, "catalog"));
    }

    JsonObject purchaseOf(JsonObject lot) {
        JsonObject c = catalogOf(lot);
        return c == null ? null : find("purchases", s(c, "purchase"));
    }

    List<JsonObject> lotsOfPurchase(String purchaseId) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject lot : all("lots")) {
            JsonObject c = catalogOf(lot);
            if (c != null && s(c, "purchase").equals(purchaseId)) result.add(lot);
        }
        return result;
    }

    /** The lot's parameters {name: [values]}, or null when it has none. */
    JsonObject props(JsonObject lot) {
        if (!lot.has("props")) return null;
        JsonElement p = lot.get("props");
        if (p.isJsonPrimitive()) p = root.getAsJsonObject("propSets").get(p.getAsString());
        return p != null && p.isJsonObject() && p.getAsJsonObject().size() > 0 ? p.getAsJsonObject() : null;
    }

    List<String> pics(JsonObject lot) {
        List<String> result = new ArrayList<>();
        for (JsonElement e : a(lot, "pics")) result.add(base + "/img/" + e.getAsString() + "_thumb.png");
        return result;
    }

    /** The user's basket entry for a purchase (archive flag, CR, discount), or null. */
    JsonObject basket(String userId, String purchaseId) {
        for (JsonObject b : all("baskets")) {
            if (s(b, "user").equals(userId) && s(b, "purchase").equals(purchaseId)) return b;
        }
        return null;
    }

    List<JsonObject> orders(String userId, String purchaseId) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject o : all("orders")) {
            JsonObject lot = find("lots", s(o, "lot"));
            JsonObject p = lot == null ? null : purchaseOf(lot);
            if (s(o, "user").equals(userId) && p != null && s(p, "id").equals(purchaseId)) result.add(o);
        }
        return result;
    }

    /** What one order costs: price times count plus the organiser's percent, delivery, less the discount. */
    double orderSum(JsonObject order) {
        JsonObject lot = find("lots", s(order, "lot"));
        double percent = lot == null ? 0 : dbl(purchaseOf(lot), "orgPercent");
        return round(dbl(order, "cost") * num(s(order, "count")) * (1 + percent / 100) + dbl(order, "delivery") - dbl(order, "discount"));
    }

    /** What the user owes for a purchase: the orders not refused, the CR's fee, less the basket's discount. */
    double due(JsonObject basket) {
        double sum = 0;
        for (JsonObject o : orders(s(basket, "user"), s(basket, "purchase"))) {
            long status = num(s(o, "status"));
            if (status != 3 && status != 6) sum += orderSum(o);
        }
        JsonObject office = find("offices", s(basket, "office"));
        if (office != null) sum += dbl(office, "cost");
        return round(sum - dbl(basket, "discount"));
    }

    double paid(String userId, String purchaseId) {
        double sum = 0;
        for (JsonObject p : all("payments")) {
            if (s(p, "user").equals(userId) && s(p, "purchase").equals(purchaseId)) sum += dbl(p, "sum");
        }
        return round(sum);
    }

    String payInfo(JsonObject purchase) {
        if (num(s(purchase, "pay")) != 1) return "";
        JsonObject org = user(s(purchase, "org"));
        return org == null ? "" : url(s(org, "payInfo"));
    }

    // ---- forum ----

    /** The topic's posts, oldest first. */
    List<JsonObject> posts(String topicId) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject p : all("posts")) if (s(p, "topic").equals(topicId)) result.add(p);
        return result;
    }

    JsonObject lastPost(String topicId) {
        List<JsonObject> posts = posts(topicId);
        return posts.isEmpty() ? null : posts.get(posts.size() - 1);
    }

    /** The top forum (a section of the forum's main page) the forum lies in. */
    String topForum(String forumId) {
        JsonObject f = find("forums", forumId);
        while (f != null && !s(f, "parent").equals("0")) {
            JsonObject parent = find("forums", s(f, "parent"));
            if (parent == null) break;
            f = parent;
        }
        return f == null ? "" : s(f, "id");
    }

    boolean within(String forumId, String ancestorId) {
        JsonObject f = find("forums", forumId);
        while (f != null) {
            if (s(f, "id").equals(ancestorId)) return true;
            f = find("forums", s(f, "parent"));
        }
        return false;
    }

    // ---- values ----

    static String s(JsonObject o, String key) {
        if (o == null) return "";
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static double dbl(JsonObject o, String key) {
        try {
            return Double.parseDouble(s(o, key).replace(',', '.'));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static long num(String text) {
        try {
            return Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            try {
                return (long) Double.parseDouble(text.trim());
            } catch (NumberFormatException e2) {
                return 0;
            }
        }
    }

    static JsonArray a(JsonObject o, String key) {
        if (!o.has(key) || !o.get(key).isJsonArray()) o.add(key, new JsonArray());
        return o.getAsJsonArray(key);
    }

    static boolean contains(JsonArray array, String value) {
        for (JsonElement e : array) if (e.getAsString().equals(value)) return true;
        return false;
    }

    static void remove(JsonArray array, String value) {
        for (int i = array.size() - 1; i >= 0; i--) if (array.get(i).getAsString().equals(value)) array.remove(i);
    }

    static double round(double value) {
        return new BigDecimal(value).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    /** A sum of money as the app reads it: a number with two decimals. */
    static BigDecimal money(double value) {
        return new BigDecimal(value).setScale(2, RoundingMode.HALF_UP);
    }

    /** Rows from offset, at most size of them. */
    static <T> List<T> page(List<T> rows, long offset, int size) {
        int from = (int) Math.max(0, Math.min(offset, rows.size()));
        return new ArrayList<>(rows.subList(from, Math.min(rows.size(), from + size)));
    }
}

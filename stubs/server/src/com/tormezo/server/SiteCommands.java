// Stands in for the shop's server: its commands for accounts (log in by device or password, register, SMS codes,
// settings), private and calendar messages, the main page's branding, slider and version, and the forum; also the
// IonHelper commands and the forum's topic pages.
package com.tormezo.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;

import static com.tormezo.server.Store.a;
import static com.tormezo.server.Store.contains;
import static com.tormezo.server.Store.num;
import static com.tormezo.server.Store.page;
import static com.tormezo.server.Store.remove;
import static com.tormezo.server.Store.s;

class SiteCommands {

    /** A new SMS code for a number can be asked for only this long after the last one, unless that one was spent. */
    static final int SMS_WAIT_SECONDS = 60;
    /** An SMS code is good for this long. */
    static final int SMS_VALID_SECONDS = 600;

    private final Store store;
    private final Random random = new Random();

    private SiteCommands(Store store) {
        this.store = store;
    }

    static void register(Store store, Map<String, ShopServer.Command> commands, Map<String, ShopServer.Simple> simple) {
        SiteCommands c = new SiteCommands(store);
        commands.put("authByID_android", c::authByDevice);
        commands.put("authByPass_android", c::authByPassword);
        commands.put("reg_android", c::register);
        commands.put("logout_android", c::logout);
        commands.put("sendSMSWithAuthCode", c::sendSms);
        commands.put("commitAuthCode", c::commitSms);
        commands.put("saveTelNumber", c::saveTelNumber);
        commands.put("getSettings", c::settings);
        commands.put("saveDefaultCR", c::saveDefaultCR);
        commands.put("saveRealName", c::saveRealName);
        commands.put("saveGCMToken", c::saveToken);
        commands.put("getUserMsgsCount", c::counts);
        commands.put("take me private msgs_in", r -> c.privateMessages(r, true));
        commands.put("take me private msgs_out", r -> c.privateMessages(r, false));
        commands.put("take me private msg", c::privateMessage);
        commands.put("set private msgs old", c::messagesOld);
        commands.put("sendCustomMessage", c::sendMessage);
        commands.put("take me mess of calendar, please", c::events);
        commands.put("getLogoURL", c::logo);
        commands.put("getSliderAndGifData", c::slider);
        commands.put("latestAndroidAppVersion", c::version);
        commands.put("getTopicIdByPost", c::topicOfPost);
        commands.put("getMainPageForumInfo", c::forumMain);
        commands.put("getSubForums", c::subforums);
        commands.put("getTopicsList", c::topics);
        commands.put("getBookmarks", r -> c.userTopics(r, "bookmarks"));
        commands.put("getSubs", r -> c.userTopics(r, "topicSubs"));
        commands.put("sendPost", c::sendPost);
        simple.put("getUserData", c::getUserData);
        simple.put("setUserData", c::setUserData);
        simple.put("checkUsername", c::checkUsername);
        simple.put("removePrivateMsg", c::removePrivateMsg);
        simple.put("removeCalMsg", c::removeCalMsg);
    }

    static JsonObject result(String result) {
        JsonObject reply = new JsonObject();
        reply.addProperty("result", result);
        return reply;
    }

    static JsonObject answer(String status, String text) {
        JsonObject reply = new JsonObject();
        reply.addProperty("status", status);
        reply.addProperty("messageText", text);
        return reply;
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    // ---- accounts ----

    private JsonObject logged(JsonObject user, String result) {
        JsonObject reply = result(result);
        reply.addProperty("user_id", s(user, "id"));
        reply.addProperty("username", s(user, "username"));
        return reply;
    }

    /** The device is known from now on as this user's (and no other's). */
    private void attachDevice(JsonObject user, String deviceId, String token) {
        if (!deviceId.isEmpty()) {
            for (JsonObject u : store.all("users")) remove(a(u, "devices"), deviceId);
            a(user, "devices").add(deviceId);
        }
        if (!token.isEmpty()) user.addProperty("token", token);
    }

    private JsonObject deviceUser(String deviceId) {
        return store.userByDevice(deviceId);
    }

    JsonObject authByDevice(JsonObject r) {
        JsonObject user = deviceUser(s(r, "device_id"));
        return user == null ? result("not_logged") : logged(user, "logged");
    }

    JsonObject authByPassword(JsonObject r) {
        JsonObject user = store.userByName(s(r, "login"));
        if (user == null) return result("userNotFound");
        if (!s(user, "password").equals(s(r, "password"))) return result("bad_password");
        attachDevice(user, s(r, "device_id"), s(r, "token_id"));
        return logged(user, "logged");
    }

    JsonObject register(JsonObject r) {
        String username = s(r, "username").trim();
        String email = s(r, "email").trim();
        if (username.isEmpty() || s(r, "password").isEmpty() || email.isEmpty()) return result("reg_error");
        if (store.userByName(username) != null) return result("already_regged");
        for (JsonObject u : store.all("users")) if (s(u, "email").equalsIgnoreCase(email)) return result("email_exist");
        String phone = s(r, "reg_phone").replaceAll("\\D", "");
        JsonObject sms = lastSms(phone);
        boolean confirmed = sms != null && s(sms, "state").equals("confirmed");
        JsonObject user = new JsonObject();
        user.addProperty("id", store.nextId("users"));
        user.addProperty("username", username);
        user.addProperty("password", s(r, "password"));
        user.addProperty("email", email);
        user.addProperty("realname", s(r, "reg_realname"));
        user.addProperty("surname", "");
        user.addProperty("name", "");
        user.addProperty("patronymic", "");
        user.addProperty("phone", phone);
        user.addProperty("sms", confirmed ? "1" : "0");
        user.addProperty("office", "0");
        user.addProperty("colour", "");
        user.addProperty("token", "");
        user.addProperty("payInfo", "");
        store.list("users").add(user);
        if (confirmed) sms.addProperty("state", "used");
        attachDevice(user, s(r, "device_id"), s(r, "token_id"));
        return logged(user, "reg_OK");
    }

    JsonObject logout(JsonObject r) {
        JsonObject user = store.user(s(r, "user_id"));
        if (user == null) return result("logout_BAD");
        user.add("devices", new JsonArray());
        return result("logout_OK");
    }

    // ---- SMS codes ----

    private JsonObject lastSms(String phone) {
        JsonObject last = null;
        for (JsonObject sms : store.all("sms")) if (s(sms, "phone").equals(phone)) last = sms;
        return last;
    }

    JsonObject sendSms(JsonObject r) {
        String phone = s(r, "telNumberWithCountryCode");
        if (!phone.matches("\\d{10,15}")) return result("request_BAD");
        JsonObject asking = deviceUser(s(r, "androidDeviceId"));
        for (JsonObject u : store.all("users")) {
            if (s(u, "phone").equals(phone) && u != asking) return result("numberExist");
        }
        JsonObject last = lastSms(phone);
        if (last != null && s(last, "state").equals("sent")) {
            long wait = num(s(last, "time")) + SMS_WAIT_SECONDS - now();
            if (wait > 0) {
                JsonObject reply = result("mustWait");
                reply.addProperty("waitSeconds", Long.toString(wait));
                return reply;
            }
        }
        JsonObject sms = new JsonObject();
        sms.addProperty("phone", phone);
        sms.addProperty("code", String.format("%04d", random.nextInt(10000)));
        sms.addProperty("time", now());
        sms.addProperty("state", "sent");
        store.list("sms").add(sms);
        System.out.println("SMS code for " + phone + ": " + s(sms, "code"));
        return result("request_OK");
    }

    JsonObject commitSms(JsonObject r) {
        String phone = s(r, "telNumberWithCountryCode");
        if (phone.isEmpty()) return result("request_BAD");
        JsonObject sms = lastSms(phone);
        if (sms == null) return result("notExist");
        String state = s(sms, "state");
        if (state.equals("confirmed") && s(sms, "code").equals(s(r, "authCode").trim())) return result("request_OK");
        if (!state.equals("sent") || now() - num(s(sms, "time")) > SMS_VALID_SECONDS) return result("codeIsOld");
        if (!s(sms, "code").equals(s(r, "authCode").trim())) {
            sms.addProperty("state", "bad");
            return result("bad_code");
        }
        sms.addProperty("state", "confirmed");
        return result("request_OK");
    }

    JsonObject saveTelNumber(JsonObject r) {
        JsonObject user = store.user(s(r, "user_id"));
        String phone = s(r, "telNumberWithCountryCode");
        JsonObject sms = lastSms(phone);
        if (user == null || sms == null || !s(sms, "state").equals("confirmed")) return result("request_BAD");
        for (JsonObject u : store.all("users")) if (u != user && s(u, "phone").equals(phone)) return result("request_BAD");
        user.addProperty("phone", phone);
        user.addProperty("sms", "1");
        sms.addProperty("state", "used");
        return result("request_OK");
    }

    // ---- settings ----

    JsonObject settings(JsonObject r) {
        JsonObject user = store.user(s(r, "user_id"));
        if (user == null) return result("request_BAD");
        JsonObject reply = result("request_OK");
        reply.addProperty("user_realname", s(user, "realname"));
        reply.addProperty("user_phone", s(user, "phone"));
        reply.addProperty("user_sms", s(user, "sms").isEmpty() ? "0" : s(user, "sms"));
        reply.addProperty("user_of", s(user, "office").isEmpty() ? "0" : s(user, "office"));
        JsonArray offices = new JsonArray();
        for (JsonObject o : store.all("offices")) {
            JsonObject row = new JsonObject();
            row.addProperty("office_id", s(o, "id"));
            row.addProperty("office_title", s(o, "title"));
            offices.add(row);
        }
        reply.add("resultArray", offices);
        return reply;
    }

    JsonObject saveDefaultCR(JsonObject r) {
        JsonObject user = store.user(s(r, "user_id"));
        String office = s(r, "newCR_id");
        if (user == null || !(office.equals("0") || store.find("offices", office) != null)) return result("request_BAD");
        user.addProperty("office", office);
        return result("request_OK");
    }

    JsonObject saveRealName(JsonObject r) {
        JsonObject user = store.user(s(r, "user_id"));
        if (user == null || s(r, "newRealName").trim().isEmpty()) return result("request_BAD");
        user.addProperty("realname", s(r, "newRealName").trim());
        return result("request_OK");
    }

    JsonObject saveToken(JsonObject r) {
        String token = s(r, "newToken");
        JsonObject user = store.user(s(r, "user_id"));
        if (user != null) user.addProperty("token", token);
        JsonArray tokens = store.list("gcmTokens");
        if (!token.isEmpty() && !contains(tokens, token)) tokens.add(token);
        return result("request_OK");
    }

    // ---- messages ----

    JsonObject counts(JsonObject r) {
        String userId = s(r, "user_id");
        int priv = 0, cal = 0, comments = 0;
        for (JsonObject m : store.all("messages")) {
            if (s(m, "to").equals(userId) && !s(m, "delTo").equals("1") && num(s(m, "isNew")) == 1) priv++;
        }
        for (JsonObject e : store.all("events")) if (s(e, "user").equals(userId) && num(s(e, "isNew")) == 1) cal++;
        for (JsonObject o : store.all("orders")) {
            if (s(o, "user").equals(userId) && !s(o, "orgComment").isEmpty() && s(o, "orgCommentRead").equals("0")) comments++;
        }
        JsonObject reply = result("request_OK");
        reply.addProperty("privMsgsCount", priv);
        reply.addProperty("calMsgsCount", cal);
        reply.addProperty("ordersNewCommentsCount", comments);
        return reply;
    }

    private static List<JsonObject> newestFirst(List<JsonObject> rows) {
        List<JsonObject> sorted = new ArrayList<>(rows);
        Collections.sort(sorted, (x, y) -> {
            int byTime = Long.compare(num(s(y, "time")), num(s(x, "time")));
            return byTime != 0 ? byTime : Long.compare(num(s(y, "id")), num(s(x, "id")));
        });
        return sorted;
    }

    JsonObject privateMessages(JsonObject r, boolean inbox) {
        String userId = s(r, "user_id");
        List<JsonObject> mine = new ArrayList<>();
        for (JsonObject m : store.all("messages")) {
            if (inbox ? s(m, "to").equals(userId) && !s(m, "delTo").equals("1")
                    : s(m, "from").equals(userId) && !s(m, "delFrom").equals("1")) mine.add(m);
        }
        JsonArray rows = new JsonArray();
        for (JsonObject m : page(newestFirst(mine), num(s(r, "watched_msgs")), 10)) {
            JsonObject row = new JsonObject();
            row.addProperty("msg_id", num(s(m, "id")));
            row.addProperty("authorMsg_id", s(m, "from"));
            row.addProperty("autor_name", store.userName(s(m, "from")));
            row.addProperty("msg_unread", num(s(m, "unread")));
            row.addProperty("msg_time", num(s(m, "time")));
            row.addProperty("msg_subj", s(m, "subject"));
            row.addProperty("msg_new", num(s(m, "isNew")));
            row.addProperty("usernameTO", store.userName(s(m, "to")));
            rows.add(row);
        }
        JsonObject reply = result(rows.size() > 0 ? "msgs_exist" : "no_msgs");
        reply.add("res_get_privMsgs", rows);
        return reply;
    }

    /** One message, to its sender or its recipient alone; its recipient reading it makes it read. */
    JsonObject privateMessage(JsonObject r) {
        String userId = s(r, "user_id");
        JsonObject m = store.find("messages", Long.toString(num(s(r, "msg_id"))));
        if (m == null || !(s(m, "from").equals(userId) || s(m, "to").equals(userId))) return result("request_BAD");
        if (s(m, "to").equals(userId)) m.addProperty("unread", 0);
        JsonObject reply = result("request_OK");
        reply.addProperty("msg_subj", s(m, "subject"));
        reply.addProperty("msg_text", s(m, "text"));
        return reply;
    }

    JsonObject messagesOld(JsonObject r) {
        String userId = s(r, "user_id");
        int changed = 0;
        for (JsonObject m : store.all("messages")) {
            if (s(m, "to").equals(userId) && num(s(m, "isNew")) == 1) {
                m.addProperty("isNew", 0);
                changed++;
            }
        }
        JsonObject reply = result(store.user(userId) == null ? "request_BAD" : "request_OK");
        reply.addProperty("res_set_privMsgs_old", changed);
        return reply;
    }

    JsonObject sendMessage(JsonObject r) {
        JsonObject from = store.user(s(r, "user_id"));
        JsonObject to = store.userByName(s(r, "targetUsername"));
        if (from == null || to == null || s(r, "subject").trim().isEmpty() || s(r, "desc").trim().isEmpty()) {
            return result("request_BAD");
        }
        JsonObject m = new JsonObject();
        m.addProperty("id", store.nextId("messages"));
        m.addProperty("from", s(from, "id"));
        m.addProperty("to", s(to, "id"));
        m.addProperty("time", now());
        m.addProperty("subject", s(r, "subject"));
        m.addProperty("text", s(r, "desc"));
        m.addProperty("isNew", 1);
        m.addProperty("unread", 1);
        m.addProperty("delFrom", "0");
        m.addProperty("delTo", "0");
        store.list("messages").add(m);
        return result("request_OK");
    }

    JsonObject events(JsonObject r) {
        String userId = s(r, "user_id");
        List<JsonObject> mine = new ArrayList<>();
        for (JsonObject e : store.all("events")) if (s(e, "user").equals(userId)) mine.add(e);
        JsonArray rows = new JsonArray();
        for (JsonObject e : page(newestFirst(mine), num(s(r, "watched_msgs")), 10)) {
            long time = num(s(e, "time"));
            JsonObject row = new JsonObject();
            row.addProperty("event_id", num(s(e, "id")));
            row.addProperty("author_id", s(e, "author"));
            row.addProperty("author_name", store.userName(s(e, "author")));
            row.addProperty("event_new", num(s(e, "isNew")));
            row.addProperty("event_status", "1");
            row.addProperty("event_begin", Long.toString(time));
            row.addProperty("event_end", Long.toString(time + 7 * 86400));
            row.addProperty("event_type_id", s(e, "type"));
            row.addProperty("event_time", time);
            row.addProperty("event_subject", s(e, "subject"));
            row.addProperty("event_text", s(e, "text"));
            rows.add(row);
            // listed once, an event is no longer new (this reply still shows it as it was)
            e.addProperty("isNew", 0);
        }
        JsonObject reply = result(rows.size() > 0 ? "msgs_exist" : "no_msgs");
        reply.add("res_get_events", rows);
        return reply;
    }

    // ---- IonHelper's commands ----

    JsonObject getUserData(JsonObject params, JsonObject user) {
        if (user == null) return answer("error", "Пользователь не найден.");
        JsonObject data = new JsonObject();
        data.addProperty("user_surname", s(user, "surname"));
        data.addProperty("user_name", s(user, "name"));
        data.addProperty("user_patronymic", s(user, "patronymic"));
        JsonObject reply = answer("ok", "");
        reply.add("data", data);
        return reply;
    }

    JsonObject setUserData(JsonObject params, JsonObject user) {
        JsonElement data = params.get("userData");
        if (user == null) return answer("error", "Пользователь не найден.");
        if (data == null || !data.isJsonObject()) return answer("error", "Нет данных для сохранения.");
        user.addProperty("surname", s(data.getAsJsonObject(), "user_surname").trim());
        user.addProperty("name", s(data.getAsJsonObject(), "user_name").trim());
        user.addProperty("patronymic", s(data.getAsJsonObject(), "user_patronymic").trim());
        return answer("ok", "Данные сохранены.");
    }

    JsonObject checkUsername(JsonObject params, JsonObject user) {
        String login = s(params, "value").trim();
        if (login.isEmpty()) return answer("error", "Введите логин.");
        if (store.userByName(login) != null) return answer("busy", "Этот логин занят.");
        return answer("ok", "Этот логин свободен.");
    }

    JsonObject removePrivateMsg(JsonObject params, JsonObject user) {
        JsonObject m = store.find("messages", Long.toString(num(s(params, "msg_id"))));
        String userId = s(user, "id");
        if (user == null || m == null) return answer("error", "Сообщение не найдено.");
        if (s(m, "to").equals(userId) && !s(m, "delTo").equals("1")) {
            m.addProperty("delTo", "1");
            m.addProperty("isNew", 0);
        } else if (s(m, "from").equals(userId) && !s(m, "delFrom").equals("1")) {
            m.addProperty("delFrom", "1");
        } else {
            return answer("error", "Сообщение не найдено.");
        }
        return answer("ok", "Сообщение удалено.");
    }

    JsonObject removeCalMsg(JsonObject params, JsonObject user) {
        JsonObject e = store.find("events", Long.toString(num(s(params, "event_id"))));
        if (user == null || e == null || !s(e, "user").equals(s(user, "id"))) return answer("error", "Событие не найдено.");
        store.list("events").remove(e);
        return answer("ok", "Событие удалено.");
    }

    // ---- main page ----

    JsonObject logo(JsonObject r) {
        JsonObject reply = store.expand(store.root.get("branding")).getAsJsonObject();
        reply.addProperty("result", "request_OK");
        return reply;
    }

    JsonObject slider(JsonObject r) {
        JsonObject reply = result("request_OK");
        reply.add("resultArray", store.expand(store.list("slider")));
        return reply;
    }

    JsonObject version(JsonObject r) {
        JsonObject app = store.root.getAsJsonObject("app");
        JsonObject reply = new JsonObject();
        reply.addProperty("ver.", s(app, "ver"));
        reply.addProperty("date", s(app, "date"));
        return reply;
    }

    JsonObject topicOfPost(JsonObject r) {
        JsonObject post = store.find("posts", s(r, "post_id").trim());
        if (post == null) return result("request_BAD");
        JsonObject reply = result("request_OK");
        reply.addProperty("topicId", s(post, "topic"));
        return reply;
    }

    // ---- forum ----

    private List<JsonObject> children(String forumId) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject f : store.all("forums")) if (s(f, "parent").equals(forumId)) result.add(f);
        return result;
    }

    /** A forum's row: its topics and posts (its subforums' included) and its last post. */
    private JsonObject forumRow(JsonObject forum) {
        String id = s(forum, "id");
        int topics = 0, posts = 0;
        JsonObject last = null;
        for (JsonObject t : store.all("topics")) {
            if (!store.within(s(t, "forum"), id)) continue;
            topics++;
            List<JsonObject> list = store.posts(s(t, "id"));
            posts += list.size();
            JsonObject p = list.isEmpty() ? null : list.get(list.size() - 1);
            if (p != null && (last == null || num(s(p, "time")) > num(s(last, "time")))) last = p;
        }
        JsonObject row = new JsonObject();
        row.addProperty("forum_id", id);
        row.addProperty("forum_name", s(forum, "name"));
        row.addProperty("forum_topics", topics);
        row.addProperty("forum_posts", posts);
        row.addProperty("forum_last_post_time", last == null ? 0 : num(s(last, "time")));
        row.addProperty("forum_last_poster_name", last == null ? "" : store.userName(s(last, "poster")));
        row.addProperty("forum_last_poster_colour", last == null ? "" : store.colour(s(last, "poster")));
        return row;
    }

    JsonObject forumMain(JsonObject r) {
        JsonArray sections = new JsonArray();
        for (JsonObject top : children("0")) {
            JsonObject section = new JsonObject();
            section.addProperty("forum_id", s(top, "id"));
            section.addProperty("forum_name", s(top, "name"));
            JsonArray groups = new JsonArray();
            for (JsonObject g : children(s(top, "id"))) {
                JsonObject group = new JsonObject();
                group.addProperty("forum_id", s(g, "id"));
                group.addProperty("forum_name", s(g, "name"));
                JsonArray forums = new JsonArray();
                for (JsonObject f : children(s(g, "id"))) forums.add(forumRow(f));
                group.add("childForums_level_2", forums);
                groups.add(group);
            }
            section.add("childForums_level_1", groups);
            sections.add(section);
        }
        JsonObject reply = result("request_OK");
        reply.add("resultArray", sections);
        return reply;
    }

    JsonObject subforums(JsonObject r) {
        String forumId = s(r, "forum_id");
        if (store.find("forums", forumId) == null) return result("request_BAD");
        JsonArray rows = new JsonArray();
        for (JsonObject f : page(children(forumId), num(s(r, "subforumsWatched")), 15)) rows.add(forumRow(f));
        JsonObject reply = result("request_OK");
        reply.add("subforums", rows);
        reply.add("resultArray", rows);
        return reply;
    }

    private long lastTime(JsonObject topic) {
        JsonObject p = store.lastPost(s(topic, "id"));
        return p == null ? 0 : num(s(p, "time"));
    }

    JsonObject topics(JsonObject r) {
        String forumId = s(r, "topic_id").isEmpty() ? s(r, "forum_id") : s(r, "topic_id");
        if (store.find("forums", forumId) == null) return result("request_BAD");
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject t : store.all("topics")) if (s(t, "forum").equals(forumId)) list.add(t);
        Collections.sort(list, (x, y) -> Long.compare(lastTime(y), lastTime(x)));
        JsonArray rows = new JsonArray();
        for (JsonObject t : page(list, num(s(r, "topicsWatched")), 15)) {
            JsonObject last = store.lastPost(s(t, "id"));
            String lastPoster = last == null ? s(t, "poster") : s(last, "poster");
            JsonObject row = new JsonObject();
            row.addProperty("topic_id", s(t, "id"));
            row.addProperty("topic_title", s(t, "title"));
            row.addProperty("topic_replies", Math.max(0, store.posts(s(t, "id")).size() - 1));
            row.addProperty("topic_views", num(s(t, "views")));
            row.addProperty("topic_last_post_time", lastTime(t));
            row.addProperty("topic_last_poster_id", lastPoster);
            row.addProperty("topic_last_poster_name", store.userName(lastPoster));
            row.addProperty("topic_last_poster_colour", store.colour(lastPoster));
            row.addProperty("topicPoster", store.userName(s(t, "poster")));
            row.addProperty("topicPosterColour", store.colour(s(t, "poster")));
            row.addProperty("forumParent_id", store.topForum(forumId));
            rows.add(row);
        }
        JsonObject reply = result("request_OK");
        reply.add("resultArray", rows);
        return reply;
    }

    /** The user's bookmarked or subscribed topics, 15 a page. */
    JsonObject userTopics(JsonObject r, String listName) {
        JsonObject user = store.user(s(r, "user_id"));
        if (user == null) return result("request_BAD");
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement id : a(user, listName)) {
            JsonObject t = store.find("topics", id.getAsString());
            if (t != null) list.add(t);
        }
        JsonArray rows = new JsonArray();
        for (JsonObject t : page(list, num(s(r, "topicsWatched")), 15)) {
            JsonObject last = store.lastPost(s(t, "id"));
            String lastPoster = last == null ? s(t, "poster") : s(last, "poster");
            JsonObject row = new JsonObject();
            row.addProperty("topic_title", s(t, "title"));
            row.addProperty("forum_name", s(store.find("forums", s(t, "forum")), "name"));
            row.addProperty("topic_last_post_time", lastTime(t));
            row.addProperty("topic_last_poster_name", store.userName(lastPoster));
            row.addProperty("topic_last_poster_colour", store.colour(lastPoster));
            row.addProperty("topic_id", s(t, "id"));
            row.addProperty("forumParent_id", store.topForum(s(t, "forum")));
            rows.add(row);
        }
        JsonObject reply = result("request_OK");
        reply.add("resultArray", rows);
        return reply;
    }

    JsonObject sendPost(JsonObject r) {
        JsonObject topic = store.find("topics", s(r, "topic_id"));
        JsonObject user = store.user(s(r, "poster_id"));
        if (topic == null || user == null || s(r, "post_text").trim().isEmpty()) return result("request_BAD");
        JsonObject post = new JsonObject();
        post.addProperty("id", store.nextId("posts"));
        post.addProperty("topic", s(topic, "id"));
        post.addProperty("poster", s(user, "id"));
        post.addProperty("time", now());
        post.addProperty("subject", s(r, "post_subject"));
        post.addProperty("text", s(r, "post_text"));
        post.addProperty("bbcodeUID", s(r, "bbcodeUID"));
        post.addProperty("bbcode_bitfield", s(r, "bbcode_bitfield"));
        store.list("posts").add(post);
        return result("request_OK");
    }

    /**
     * The topic's page, its posts in order, each with a quote link (tormezo://quote?name=…&text=…&subject=…) that the
     * app's topic screen catches, for the app's web view; null for an unknown topic.
     */
    static String topicPage(Store store, String topicId) {
        JsonObject topic = store.find("topics", topicId);
        if (topic == null) return null;
        topic.addProperty("views", num(s(topic, "views")) + 1);
        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        StringBuilder html = new StringBuilder();
        html.append("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>").append(escape(s(topic, "title")))
                .append("</title><style>.post{border-bottom:1px solid #ccc;padding:6px}.author{font-weight:bold}")
                .append("blockquote{background:#eee;margin:4px;padding:4px}</style></head><body><h3>")
                .append(escape(s(topic, "title"))).append("</h3>");
        boolean first = true;
        for (JsonObject p : store.posts(topicId)) {
            String subject = s(p, "subject").isEmpty() ? (first ? "" : "Re: ") + s(topic, "title") : s(p, "subject");
            String colour = store.colour(s(p, "poster"));
            html.append("<div class=\"post\" id=\"p").append(s(p, "id")).append("\"><div><span class=\"author\"")
                    .append(colour.isEmpty() ? "" : " style=\"color:#" + colour + "\"").append(">")
                    .append(escape(store.userName(s(p, "poster")))).append("</span> ")
                    .append(format.format(new Date(num(s(p, "time")) * 1000))).append("</div><div><b>")
                    .append(escape(subject)).append("</b></div><div class=\"text\">").append(bbcode(s(p, "text")))
                    .append("</div><a href=\"tormezo://quote?name=").append(URLEncoder.encode(store.userName(s(p, "poster")), StandardCharsets.UTF_8))
                    .append("&text=").append(URLEncoder.encode(s(p, "text"), StandardCharsets.UTF_8))
                    .append("&subject=").append(URLEncoder.encode(subject, StandardCharsets.UTF_8)).append("\">Цитата</a></div>");
            first = false;
        }
        return html.append("</body></html>").toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A post's text as HTML: quotes ([quote="NAME":UID]...[/quote:UID], the name maybe &quot;-quoted) as blocks. */
    private static String bbcode(String text) {
        return escape(text)
                .replaceAll("\\[quote=(?:&amp;quot;|&quot;)(.*?)(?:&amp;quot;|&quot;)(?::[a-z0-9]+)?\\]",
                        "<blockquote><cite>$1 писал(а):</cite><br>")
                .replaceAll("\\[/quote(?::[a-z0-9]+)?\\]\\n?", "</blockquote>")
                .replace("\n", "<br>");
    }
}

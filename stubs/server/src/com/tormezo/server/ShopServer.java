// Stands in for the shop's server, which can't be had here: on 127.0.0.1 it answers the app's command endpoint
// (POST /mobile/service), IonHelper's endpoint (POST /mobile), the pictures its data names (GET /img/NAME) and the
// forum's topic pages (GET /forum/topicID.html), all from its own data (Store), seeded fresh at every start.
package com.tormezo.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ShopServer {

    /** One command of the command endpoint: the request object in, the reply object out. */
    interface Command {
        JsonObject run(JsonObject request);
    }

    /** One command of IonHelper's endpoint: its params and the user the SimpleCommand names. */
    interface Simple {
        JsonObject run(JsonObject params, JsonObject user);
    }

    private final HttpServer http;
    private final ExecutorService executor;
    private final Store store;
    private final Map<String, Command> commands = new HashMap<>();
    private final Map<String, Simple> simpleCommands = new HashMap<>();
    private final List<String> taken = Collections.synchronizedList(new ArrayList<>());

    private ShopServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        try {
            store = new Store("http://127.0.0.1:" + http.getAddress().getPort());
        } catch (RuntimeException e) {
            http.stop(0);
            throw e;
        }
        SiteCommands.register(store, commands, simpleCommands);
        ShopCommands.register(store, commands);
        http.createContext("/mobile/service", this::service);
        http.createContext("/mobile", this::simple);
        http.createContext("/img/", this::image);
        http.createContext("/forum/", this::forumPage);
        executor = Executors.newFixedThreadPool(4);
        http.setExecutor(executor);
        http.start();
    }

    /** A running server on 127.0.0.1 with fresh data; port 0 takes a free one. */
    public static ShopServer start(int port) {
        try {
            return new ShopServer(port);
        } catch (IOException e) {
            throw new IllegalStateException("shop server: cannot listen on port " + port, e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** "http://127.0.0.1:PORT", the value for the app's address setting tormezo.server. */
    public String base() {
        return store.base;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** The live data (users, purchases, lots, orders, messages, posts, SMS codes...), for reading. */
    public JsonObject data() {
        return store.root;
    }

    /** The last SMS code the server made for this phone number (digits), or null. */
    public String smsCode(String phone) {
        synchronized (store) {
            String code = null;
            for (JsonObject sms : store.all("sms")) {
                if (Store.s(sms, "phone").equals(phone)) code = Store.s(sms, "code");
            }
            return code;
        }
    }

    /** How many requests of this command the command endpoint has taken so far. */
    public int requests(String command) {
        return Collections.frequency(taken, command);
    }

    public static void main(String[] args) throws InterruptedException {
        ShopServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Shop server replacement at " + server.base());
        Thread.currentThread().join();
    }

    // ---- endpoints ----

    private void service(HttpExchange exchange) throws IOException {
        JsonObject reply;
        int status = 200;
        try {
            JsonObject request = JsonParser.parseString(body(exchange)).getAsJsonObject();
            String name = Store.s(request, "command");
            taken.add(name);
            Command command = commands.get(name);
            if (command == null) {
                status = 400;
                reply = error("unknown command: " + name);
            } else {
                synchronized (store) {
                    reply = command.run(request);
                }
            }
        } catch (RuntimeException e) {
            status = 400;
            reply = error("bad request: " + e);
        }
        send(exchange, status, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static JsonObject error(String text) {
        JsonObject reply = new JsonObject();
        reply.addProperty("result", "error");
        reply.addProperty("error", text);
        return reply;
    }

    /**
     * IonHelper's endpoint: the body is a SimpleCommand {command, user_id, device_id, params}. The command's name and
     * params are also taken from the top level or from any object member, the user from user_id wherever it is, else
     * (user_id "": the device's login has not come back yet) from the device.
     */
    private void simple(HttpExchange exchange) throws IOException {
        JsonObject answer = new JsonObject();
        try {
            JsonObject request = JsonParser.parseString(body(exchange)).getAsJsonObject();
            String name = Store.s(request, "command");
            taken.add(name);
            JsonObject params = new JsonObject();
            for (Map.Entry<String, JsonElement> e : request.entrySet()) {
                if (e.getValue().isJsonObject()) {
                    for (Map.Entry<String, JsonElement> p : e.getValue().getAsJsonObject().entrySet()) params.add(p.getKey(), p.getValue());
                }
            }
            for (Map.Entry<String, JsonElement> e : request.entrySet()) {
                if (!params.has(e.getKey())) params.add(e.getKey(), e.getValue());
            }
            if (name.isEmpty()) name = Store.s(params, "command");
            Simple command = simpleCommands.get(name);
            if (command == null) {
                answer.addProperty("status", "error");
                answer.addProperty("messageText", "Неизвестная команда: " + name);
            } else {
                synchronized (store) {
                    JsonObject user = store.user(Store.s(params, "user_id"));
                    answer = command.run(params, user != null ? user : store.userByDevice(Store.s(params, "device_id")));
                }
            }
        } catch (RuntimeException e) {
            answer.addProperty("status", "error");
            answer.addProperty("messageText", "Неверный запрос.");
        }
        send(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void image(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/img/".length());
        byte[] bytes = name.matches("[A-Za-z0-9_]+\\.(png|gif)") ? Store.resource("img/" + name) : null;
        if (bytes == null) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 200, name.endsWith(".png") ? "image/png" : "image/gif", bytes);
        }
    }

    private static final Pattern TOPIC_PAGE = Pattern.compile("/forum/(?:.*[-/])?(?:topic|t)(\\d+)\\.html?");

    /** A topic's page: /forum/topicID.html (also the -tID.html form of the forum's links). */
    private void forumPage(HttpExchange exchange) throws IOException {
        Matcher m = TOPIC_PAGE.matcher(exchange.getRequestURI().getPath());
        String page = null;
        if (m.matches()) {
            synchronized (store) {
                page = SiteCommands.topicPage(store, m.group(1));
            }
        }
        if (page == null) {
            send(exchange, 404, "text/html; charset=utf-8", "<html><body>Тема не найдена.</body></html>".getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

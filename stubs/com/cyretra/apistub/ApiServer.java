// Stands in for the app's API server: serves one partner client from a data folder, keeps devices in memory.
package com.cyretra.apistub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ApiServer {
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();

    static class Notification {
        int id;
        String message;
        int moduleId;
        boolean read;
    }

    static class Device {
        String essenzaUniqueId;
        List<String> roles = new ArrayList<>();
        int unreadNotificationCount;
        List<Notification> notifications = new ArrayList<>();
        transient int nextId = 1;

        Device(String euid) {
            essenzaUniqueId = euid;
            reset();
        }

        void reset() {
            roles.clear();
            roles.add("Unknown");
            notifications.clear();
            unreadNotificationCount = 0;
        }

        void addNotification(String message, int moduleId) {
            Notification n = new Notification();
            n.id = nextId++;
            n.message = message;
            n.moduleId = moduleId;
            notifications.add(n);
            unreadNotificationCount++;
        }
    }

    private final File dataDir;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    private final Map<String, Device> devices = new ConcurrentHashMap<>();
    private final Map<String, JsonArray> records = new ConcurrentHashMap<>();
    private volatile boolean approveTransactions;

    private ApiServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    public static ApiServer start(int port, File dataDir) {
        try {
            return new ApiServer(port, dataDir);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdown();
    }

    public void setApproveTransactions(boolean approve) {
        approveTransactions = approve;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            route(ex);
        } catch (JsonParseException | IllegalStateException e) {
            send(ex, 400, "text/plain", "Bad request".getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
        String[] p = path.split("/");
        boolean post = "POST".equals(ex.getRequestMethod());
        Map<String, String> query = query(ex);
        if (path.equals("payload")) {
            String euid = query.get("euid");
            Device d = euid == null ? null : devices.get(euid);
            if (d == null) {
                d = new Device(UUID.randomUUID().toString());
                devices.put(d.essenzaUniqueId, d);
            }
            JsonObject payload = JsonParser.parseString(read("payload.json")).getAsJsonObject();
            synchronized (d) {
                payload.add("device", GSON.toJsonTree(d));
            }
            json(ex, payload);
        } else if (p.length == 3 && p[0].equals("devices") && post) {
            Device d = devices.get(p[1]);
            JsonObject body = body(ex);
            if (d == null) {
                send(ex, 404, "text/plain", new byte[0]);
                return;
            }
            synchronized (d) {
                if (p[2].equals("roles")) {
                    for (JsonElement r : array(body, "rolesToAdd")) {
                        if (!d.roles.contains(r.getAsString())) d.roles.add(r.getAsString());
                    }
                    for (JsonElement r : array(body, "rolesToRemove")) d.roles.remove(r.getAsString());
                    d.roles.remove("Unknown");
                    if (d.roles.isEmpty()) d.roles.add("Unknown");
                } else if (p[2].equals("logout")) {
                    d.reset();
                } else if (p[2].equals("notifications")) {
                    d.addNotification(body.get("message").getAsString(), body.get("moduleId").getAsInt());
                } else {
                    send(ex, 404, "text/plain", new byte[0]);
                    return;
                }
                json(ex, GSON.toJsonTree(d));
            }
        } else if (p.length == 2 && p[0].equals("modules") && p[1].endsWith(".zip")) {
            File dir = new File(dataDir, "modules/" + p[1].substring(0, p[1].length() - 4));
            if (!dir.isDirectory()) {
                send(ex, 404, "text/plain", new byte[0]);
                return;
            }
            send(ex, 200, "application/zip", zip(dir.toPath()));
        } else if (p.length > 1 && p[0].equals("assets")) {
            Path base = new File(dataDir, "assets").toPath().normalize();
            Path f = base.resolve(path.substring("assets/".length())).normalize();
            if (!f.startsWith(base) || !Files.isRegularFile(f)) {
                send(ex, 404, "text/plain", new byte[0]);
                return;
            }
            send(ex, 200, contentType(f.toString()), Files.readAllBytes(f));
        } else if (p.length == 3 && p[0].equals("partnerclients") && p[2].equals("geofences")) {
            send(ex, 200, "application/json", read("geofences.json").getBytes(StandardCharsets.UTF_8));
        } else if (p.length == 3 && p[0].equals("partnerclients")
                && (p[2].equals("regionevents") || p[2].equals("locations"))) {
            JsonArray list = records.computeIfAbsent(path, k -> new JsonArray());
            synchronized (list) {
                if (post) {
                    list.add(body(ex));
                    send(ex, 200, "application/json", new byte[0]);
                } else {
                    json(ex, list);
                }
            }
        } else if (path.equals("commerce/transactions") && post) {
            body(ex);
            JsonObject result = new JsonObject();
            result.addProperty("success", approveTransactions);
            result.addProperty("message", approveTransactions ? "Approved" : "Declined by the payment stand-in");
            result.addProperty("transactionId", approveTransactions ? UUID.randomUUID().toString() : null);
            json(ex, result);
        } else if (path.equals("sso/login")) {
            JsonObject claims = new JsonObject();
            claims.addProperty("email", "user@example.com");
            claims.addProperty("name", "Sample User");
            claims.addProperty("sub", UUID.randomUUID().toString());
            String token = b64("{\"alg\":\"none\"}") + "." + b64(claims.toString()) + ".";
            ex.getResponseHeaders().set("Location", query.get("return") + "#id_token=" + token
                    + "&access_token=" + UUID.randomUUID() + "&token_type=Bearer");
            ex.sendResponseHeaders(302, -1);
        } else {
            send(ex, 404, "text/plain", new byte[0]);
        }
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> m = new HashMap<>();
        String q = ex.getRequestURI().getRawQuery();
        if (q == null) return m;
        for (String kv : q.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) {
                m.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        return m;
    }

    private static JsonObject body(HttpExchange ex) throws IOException {
        String s = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        return JsonParser.parseString(s).getAsJsonObject();
    }

    private static JsonArray array(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonArray() ? o.getAsJsonArray(key) : new JsonArray();
    }

    private String read(String name) throws IOException {
        return Files.readString(new File(dataDir, name).toPath());
    }

    private static byte[] zip(Path dir) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> files = Files.walk(dir)) {
            for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                zip.putNextEntry(new ZipEntry(dir.relativize(f).toString().replace(File.separatorChar, '/')));
                zip.write(Files.readAllBytes(f));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static String b64(String s) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    private static String contentType(String name) {
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".html")) return "text/html; charset=utf-8";
        if (name.endsWith(".json")) return "application/json";
        return "application/octet-stream";
    }

    private static void json(HttpExchange ex, JsonElement e) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", GSON.toJson(e).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File dir = new File(args.length > 1 ? args[1] : "stubs/api-data");
        System.out.println(start(port, dir).getBaseUrl());
    }
}

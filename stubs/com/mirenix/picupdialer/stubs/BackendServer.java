// Stand-in for the app's backend (its server is not here): a small HTTP server on 127.0.0.1 with the
// paths of interfaces.ImageHandler plus /register and /IsMultiNumberRegistered. It keeps each
// registration (by the phone's last 9 digits), the uploaded pictures (served at /images/<id>) and,
// per registration id, the queue of push messages the push service would deliver; GET /push?r=<id>
// takes the next one (204 when there is none). main starts it and the SMS gateway stand-in.
package com.mirenix.picupdialer.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.regex.Pattern;

public class BackendServer implements HttpHandler {

    static class Registration {
        String regId, name, imageId, skin = "0", ringtone = "0", text = "";
    }

    private final Map<String, Registration> registrations = new HashMap<String, Registration>();
    private final Map<String, byte[]> images = new HashMap<String, byte[]>();
    private final Map<String, Map<String, String>> uploads = new HashMap<String, Map<String, String>>();
    private final Map<String, Queue<String>> pushes = new HashMap<String, Queue<String>>();
    private final String url;
    private long nextId = 1;

    private BackendServer(String url) {
        this.url = url;
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new BackendServer("http://127.0.0.1:" + server.getAddress().getPort()));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(8080);
        SmsGateway.start(8081);
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = read(exchange.getRequestBody());
        Map<String, byte[]> parts = multipart(exchange, body);
        Map<String, String> form = parts.isEmpty() ? form(body) : new HashMap<String, String>();
        for (Map.Entry<String, byte[]> part : parts.entrySet()) {
            form.put(part.getKey(), new String(part.getValue(), StandardCharsets.UTF_8));
        }
        if (path.equals("/register")) {
            Registration reg = registration(form.get("p"));
            reg.regId = form.get("r");
            reg.name = form.get("n");
            answer(exchange, 200, "");
        } else if (path.equals("/registerData")) {
            Registration reg = registration(form.get("phone"));
            reg.regId = form.get("regId");
            reg.name = form.get("name");
            Map<String, String> profile = new LinkedHashMap<String, String>();
            if (reg.imageId != null) {
                profile.put("ringtone", reg.ringtone);
                profile.put("skin", reg.skin);
                profile.put("textMsg", reg.text);
                profile.put("registration", Base64.getEncoder().encodeToString(images.get(reg.imageId)));
            }
            answer(exchange, 200, profile.isEmpty() ? "null" : new Gson().toJson(profile));
        } else if (path.equals("/registration")) {
            Registration reg = registration(form.get("phone"));
            reg.regId = form.get("regId");
            reg.name = form.get("name");
            reg.skin = form.get("skin");
            reg.ringtone = form.get("ringtone");
            reg.imageId = store(parts.get("image"));
            answer(exchange, 200, "{}");
        } else if (path.equals("/uploadImage")) {
            String id = store(parts.get("image"));
            uploads.put(id, form);
            for (Registration reg : registrations.values()) {
                if (form.get("regId") != null && form.get("regId").equals(reg.regId)) {
                    reg.text = form.get("text");
                }
            }
            answer(exchange, 200, "{\"id\":\"" + id + "\"}");
        } else if (path.equals("/sendImage")) {
            Map<String, String> upload = uploads.get(form.get("imageId"));
            Registration from = registration(form.get("from"));
            push(form.get("to"), form.get("from"), "Call", upload != null ? form.get("imageId") : from.imageId,
                    upload != null ? upload : new HashMap<String, String>());
            Map<String, String> image = new HashMap<String, String>();
            image.put("id", form.get("imageId"));
            answer(exchange, 200, new Gson().toJson(image));
        } else if (path.equals("/sendPush")) {
            push(form.get("to"), form.get("from"), form.get("type"), registration(form.get("from")).imageId, new HashMap<String, String>());
            answer(exchange, 200, "{}");
        } else if (path.equals("/IsMultiNumberRegistered")) {
            for (JsonElement number : JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonArray("phoneNumbers")) {
                String nine = last9(number.getAsString());
                Registration reg = registrations.get(nine);
                exchange.getResponseHeaders().add(nine, reg != null && reg.regId != null ? "Yes" : "No");
            }
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        } else if (path.startsWith("/images/") && images.containsKey(path.substring(8))) {
            byte[] image = images.get(path.substring(8));
            exchange.getResponseHeaders().add("Content-Type", "image/jpeg");
            exchange.sendResponseHeaders(200, image.length);
            exchange.getResponseBody().write(image);
            exchange.close();
        } else if (path.equals("/push")) {
            Queue<String> queue = pushes.get(exchange.getRequestURI().getQuery().substring(2));
            String message = queue != null ? queue.poll() : null;
            answer(exchange, message != null ? 200 : 204, message != null ? message : "");
        } else {
            answer(exchange, 404, "");
        }
    }

    // Queues for the registration of "to" a message from "from", with the sender's profile unless
    // the upload gives skin, ringtone and text.
    private void push(String to, String from, String type, String imageId, Map<String, String> upload) {
        Registration sender = registration(from);
        Registration target = registrations.get(last9(to));
        if (target == null || target.regId == null) {
            return;
        }
        Map<String, Object> message = new LinkedHashMap<String, Object>();
        message.put("id", nextId++);
        message.put("phoneNumber", last9(from));
        message.put("name", sender.name);
        message.put("imageURL", imageId != null ? url + "/images/" + imageId : null);
        message.put("field_3", upload.containsKey("skin") ? upload.get("skin") : sender.skin);
        message.put("field_4", upload.containsKey("ringtone") ? upload.get("ringtone") : sender.ringtone);
        message.put("field_7", type);
        message.put("field_9", upload.containsKey("text") ? upload.get("text") : sender.text);
        if (!pushes.containsKey(target.regId)) {
            pushes.put(target.regId, new ArrayDeque<String>());
        }
        pushes.get(target.regId).add(new Gson().toJson(message));
    }

    private Registration registration(String phone) {
        String key = last9(phone == null ? "" : phone);
        if (!registrations.containsKey(key)) {
            registrations.put(key, new Registration());
        }
        return registrations.get(key);
    }

    private String store(byte[] image) {
        String id = Long.toString(nextId++);
        images.put(id, image);
        return id;
    }

    static String last9(String number) {
        String digits = number.replaceAll("\\D", "");
        return digits.substring(Math.max(0, digits.length() - 9));
    }

    private static Map<String, String> form(byte[] body) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : new String(body, StandardCharsets.ISO_8859_1).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static Map<String, byte[]> multipart(HttpExchange exchange, byte[] body) {
        Map<String, byte[]> parts = new HashMap<String, byte[]>();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.contains("boundary=")) {
            return parts;
        }
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            int name = part.indexOf("name=\"");
            if (split > 0 && name > 0 && name < split) {
                parts.put(part.substring(name + 6, part.indexOf('"', name + 6)),
                        part.substring(split + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        return parts;
    }

    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}

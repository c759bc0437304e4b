// Stand-in for the SMS gateway SmsSender posts to (an outside service): a small HTTP server on
// 127.0.0.1. POST /sms/Send takes the form field "data" (a JSON array of numbers) and records the
// numbers; GET /sms/Send answers the recorded numbers as a JSON array. It texts nobody.
package com.mirenix.picupdialer.stubs;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SmsGateway implements HttpHandler {

    private final List<String> texted = new ArrayList<String>();

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/sms/Send", new SmsGateway());
        server.start();
        return server;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if ("POST".equals(exchange.getRequestMethod())) {
            for (String pair : new String(BackendServer.read(exchange.getRequestBody()), StandardCharsets.ISO_8859_1).split("&")) {
                if (pair.startsWith("data=")) {
                    String data = URLDecoder.decode(pair.substring(5), "ISO-8859-1");
                    texted.addAll(Arrays.asList(new Gson().fromJson(data, String[].class)));
                }
            }
            BackendServer.answer(exchange, 200, "OK");
        } else {
            BackendServer.answer(exchange, 200, new Gson().toJson(texted));
        }
    }
}

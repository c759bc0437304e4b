package com.mirenix.picupdialer.stubs;

import android.os.Looper;

import com.mirenix.picupdialer.app.constant.NetworkConstants;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the backend and SMS gateway stand-ins once per test JVM on the ports the build set, and
 * talks to them.
 */
public class StandIns {

    public static void start() throws IOException {
        try {
            BackendServer.start(URI.create(NetworkConstants.SERVER_URL).getPort());
        } catch (BindException running) {
            // started by an earlier test
        }
        try {
            SmsGateway.start(URI.create(System.getProperty("picup.sms")).getPort());
        } catch (BindException running) {
            // started by an earlier test
        }
    }

    // Answers the body, or null when there is none.
    public static String request(String url, String form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (form != null) {
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            out.write(form.getBytes(StandardCharsets.UTF_8));
            out.close();
        }
        if (connection.getResponseCode() == 204) {
            return null;
        }
        return new String(BackendServer.read(connection.getInputStream()), StandardCharsets.ISO_8859_1);
    }

    // Runs the main looper until the condition holds (the app's callbacks arrive there), for at most 10 s.
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}

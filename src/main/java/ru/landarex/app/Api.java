/*
 * Sends one JSON-over-HTTPS call to the service's "/api/v1" routes and returns the response body
 * as text, or throws Failure with the HTTP status and a message for the user. Each call opens,
 * uses and disconnects its own connection, so calls share no state. The caller gives the method, a
 * route, a bearer token and an optional JSON body.
 */
package ru.landarex.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class Api {
    static final String BASE = "https://service.example";

    /**
     * token must not be null, and an empty token sends no Authorization header; a null body writes
     * no request body, as for GET.
     */
    static String request(String method, String route, String token, JSONObject body)
            throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(BASE + "/api/v1" + route).openConnection();
        // Redirects are not followed, so a 3xx answer falls outside 200..299 below and becomes a
        // Failure.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(12000);
        connection.setReadTimeout(15000);
        connection.setRequestMethod(method);
        connection.setRequestProperty("Accept", "application/json");

        if (!token.isEmpty()) {
            connection.setRequestProperty("Authorization", "Bearer " + token);
        }

        try {
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }

            int status = connection.getResponseCode();
            // 4xx and 5xx bodies come from the error stream, which can be null; the null check
            // then leaves the text empty.
            InputStream stream = status >= 400
                    ? connection.getErrorStream()
                    : connection.getInputStream();
            ByteArrayOutputStream payload = new ByteArrayOutputStream();
            if (stream != null) {
                try (InputStream input = stream) {
                    byte[] buffer = new byte[4096];
                    int count;
                    while ((count = input.read(buffer)) != -1) {
                        payload.write(buffer, 0, count);
                        // The size is checked after each chunk of up to 4096 bytes, so a body just
                        // over 131072 bytes fails even if most of it is already buffered.
                        if (payload.size() > 131072)
                            throw new IOException("response too large");
                    }
                }
            }
            String text = payload.toString("UTF-8");
            // The message starts as a generic retry-later text and is replaced by the body's
            // "error" field when the body parses as JSON with that key; a 429 always gets a fixed
            // rate-limit text, whatever the body says.
            if (status < 200 || status >= 300) {
                String message = "Сервер временно недоступен. Повторите позже.";
                try {
                    message = new JSONObject(text).optString("error", message);
                } catch (Exception ignored) {
                }
                if (status == 429)
                    message = "Слишком много попыток. Попробуйте через 15 минут.";
                throw new Failure(status, message);
            }
            return text;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Failure extends IOException, so handlers that catch IOException also catch it; code is the
     * HTTP status, or a status-like value chosen by app code such as 400 in AppRouting and 403 in
     * KsvApp.
     */
    static final class Failure extends IOException {
        final int code;

        Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }
}

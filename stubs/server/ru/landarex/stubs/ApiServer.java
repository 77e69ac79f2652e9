// Stand-in for the LANDAREX API server (https://service.example/api/v1), which can't be had here:
// accounts from a text file, login, tokens, devices, per-device tunnel configs and logout, served
// over HTTPS on 127.0.0.1:443 with the certificate that the build makes (target/server.p12).
package ru.landarex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class ApiServer {
    static final long READY_AFTER = 3000;
    static final long WINDOW = 15 * 60 * 1000;
    static final int TRIES = 5;

    static final class Device {
        final int id;
        final String email;
        final long ready = System.currentTimeMillis() + READY_AFTER;
        final String privateKey = key();
        volatile String name;

        Device(int id, String email) {
            this.id = id;
            this.email = email;
        }
    }

    private final Path accounts;
    private static final SecureRandom RANDOM = new SecureRandom();
    private final String serverKey = key();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, Deque<Long>> failures = new ConcurrentHashMap<>();
    private final Map<String, Device> devices = new ConcurrentHashMap<>();
    private final Map<Integer, Device> byId = new ConcurrentHashMap<>();
    private final AtomicInteger ids = new AtomicInteger();

    private ApiServer(Path accounts) {
        this.accounts = accounts;
    }

    private static String key() {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        return Base64.getEncoder().encodeToString(bytes);
    }

    /** Serves until the process ends; a BindException means port 443 is taken already. */
    public static void start(Path accounts) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream("target/server.p12")) {
            store.load(input, "landarex".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, "landarex".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        ApiServer api = new ApiServer(accounts);
        server.createContext("/api/v1/", api::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
    }

    public static void main(String[] args) throws Exception {
        start(Paths.get(args.length > 0 ? args[0] : "stubs/server/accounts.txt"));
        System.out.println("API server stand-in: https://service.example/api/v1 on 127.0.0.1:443");
    }

    /** e-mail -> {e-mail, password, verified, status}, read anew on each request. */
    private Map<String, String[]> accounts() throws IOException {
        Map<String, String[]> result = new HashMap<>();
        for (String line : Files.readAllLines(accounts, StandardCharsets.UTF_8)) {
            String[] fields = line.trim().split("\\s+");
            if (fields.length == 4 && !fields[0].startsWith("#"))
                result.put(fields[0], fields);
        }
        return result;
    }

    private static JSONObject account(String[] fields) throws Exception {
        return new JSONObject().put("email", fields[0]).put("status", fields[3])
                .put("verified", Integer.parseInt(fields[2]));
    }

    private static boolean allowed(String[] fields) {
        return fields[2].equals("1") && fields[3].equals("approved");
    }

    private static final class Reply extends Exception {
        final int status;

        Reply(int status, String error) {
            super(error);
            this.status = status;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String type = "application/json";
        String body;
        try {
            body = route(exchange);
            if (!body.startsWith("{"))
                type = "text/plain";
        } catch (Reply reply) {
            status = reply.status;
            body = "{\"error\":" + JSONObject.quote(reply.getMessage()) + "}";
        } catch (Exception error) {
            status = 400;
            body = "{\"error\":\"Неверный запрос.\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private String route(HttpExchange exchange) throws Exception {
        String request = exchange.getRequestMethod() + " "
                + exchange.getRequestURI().getPath().substring("/api/v1".length());
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JSONObject input = text.isEmpty() ? new JSONObject() : new JSONObject(text);
        if (request.equals("POST /login"))
            return login(input.getString("email"), input.getString("password"));
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        String token = header != null && header.startsWith("Bearer ") ? header.substring(7) : "";
        String email = tokens.get(token);
        String[] fields = email == null ? null : accounts().get(email);
        if (fields == null)
            throw new Reply(401, "Сессия истекла. Войдите снова.");
        if (request.equals("GET /me"))
            return account(fields).toString();
        if (request.equals("POST /logout")) {
            tokens.remove(token);
            return "{}";
        }
        if (request.equals("POST /device")) {
            if (!allowed(fields))
                throw new Reply(403, "Доступ ещё не одобрен владельцем.");
            // One device per installation and account: registering again keeps its id.
            Device device = devices.computeIfAbsent(email + "\n" + input.getString("installation_id"),
                    unused -> {
                        Device made = new Device(ids.incrementAndGet(), email);
                        byId.put(made.id, made);
                        return made;
                    });
            device.name = input.getString("name");
            return new JSONObject().put("id", device.id).toString();
        }
        if (request.matches("GET /devices/\\d+/config")) {
            Device device = byId.get(Integer.parseInt(request.split("/")[2]));
            if (!allowed(fields))
                throw new Reply(403, "Доступ ещё не одобрен владельцем.");
            if (device == null || !device.email.equals(email))
                throw new Reply(404, "Устройство не найдено.");
            if (System.currentTimeMillis() < device.ready)
                throw new Reply(409, "Конфигурация ещё готовится.");
            return "[Interface]\nPrivateKey = " + device.privateKey
                    + "\nAddress = 10.8.0." + (device.id + 1) + "/32\n\n[Peer]\nPublicKey = "
                    + serverKey + "\nEndpoint = service.example:51820\nAllowedIPs = 0.0.0.0/0, ::/0\n";
        }
        throw new Reply(404, "Не найдено.");
    }

    private String login(String email, String password) throws Exception {
        long now = System.currentTimeMillis();
        Deque<Long> tries = failures.computeIfAbsent(email, unused -> new ConcurrentLinkedDeque<>());
        tries.removeIf(time -> now - time > WINDOW);
        if (tries.size() >= TRIES)
            throw new Reply(429, "Слишком много попыток входа.");
        String[] fields = accounts().get(email);
        if (fields == null || !fields[1].equals(password)) {
            tries.add(now);
            throw new Reply(401, "Неверная почта или пароль.");
        }
        String token = key().replace('/', '_').replace('+', '-');
        tokens.put(token, email);
        return new JSONObject().put("token", token).put("account", account(fields)).toString();
    }
}

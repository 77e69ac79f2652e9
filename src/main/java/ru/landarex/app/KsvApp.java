/*
 * Holds app-wide state for the VPN client: session token, account fields, busy flag and tunnel
 * state. The work runs on one worker thread and reports to a single UI listener on the main
 * thread. login, refresh, connect, disconnect and logout each set busy, do their network and
 * backend work on the worker and record errors in message through fail. Each then clears busy and
 * notifies the UI, and a call made while busy is dropped. A 10-second main-thread loop checks the
 * last handshake and regularly revalidates the account, bringing the tunnel down on 401 or 403.
 */
package ru.landarex.app;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.amnezia.awg.backend.GoBackend;
import org.amnezia.awg.backend.Tunnel;
import org.amnezia.awg.config.Config;
import org.json.JSONObject;

public final class KsvApp extends Application {
    /**
     * A single thread, so queued tasks run one at a time in the order they were submitted.
     */
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    final Handler main = new Handler(Looper.getMainLooper());
    GoBackend backend;
    Runnable listener;
    /**
     * These fields are written on the worker and read on the main thread, so they are volatile to
     * make the latest values visible.
     */
    volatile String token = "";
    volatile String message = "";
    volatile String email = "";
    volatile String accountStatus = "";
    volatile boolean verified = false;
    /**
     * busy is set on the calling thread before a task is queued and cleared in that task's finally
     * block.
     */
    volatile boolean busy = false;
    volatile boolean up = false;
    volatile boolean connected = false;
    /**
     * checks is changed only inside worker tasks.
     */
    private int checks = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        token = TokenStore.read(this);
        backend = new GoBackend(this);
        // The callback can report connected only while up is true.
        backend.setStatusCallback(state -> {
            connected = up && state;
            notifyUi();
        });
        // The poll reposts itself every 10 s for the life of the process and skips a round while
        // the tunnel is down or another operation is busy.
        main.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (up && !busy) {
                    busy = true;
                    worker.execute(() -> {
                        try {
                            long handshake = backend.getLastHandshake(tunnel);
                            // The handshake time is in seconds; one at now-100 counts as
                            // connected, one at now-200 does not, and 0 (no handshake) never does.
                            connected = handshake > 0
                                    && System.currentTimeMillis() / 1000 - handshake < 180;
                            checks ++;
                            // checks counts only rounds that ran, so about every 30 s while up,
                            // the account is revalidated and the device is registered again under
                            // the same installation id.
                            if (checks % 3 == 0) {
                                account(new JSONObject(Api.request("GET", "/me", token, null)));
                                if (!allowed())
                                    throw new Api.Failure(403, "Доступ закрыт владельцем.");
                                Api.request("POST", "/device", token,
                                        new JSONObject()
                                                .put("installation_id", installation())
                                                .put("name", ("Android " + Build.MODEL)
                                                        .substring(0, Math.min(60,
                                                                ("Android " + Build.MODEL).length()))));
                            }
                        } catch (Exception error) {
                            // Only 401 and 403 bring the tunnel down and record a message; network
                            // errors and other statuses leave the tunnel up and message unchanged.
                            if (error instanceof Api.Failure
                                    && (((Api.Failure) error).code == 401
                                            || ((Api.Failure) error).code == 403)) {
                                try {
                                    backend.setState(tunnel, Tunnel.State.DOWN, null);
                                } catch (Exception ignored) {
                                }
                                fail(error);
                            }
                        } finally {
                            busy = false;
                            notifyUi();
                        }
                    });
                }
                main.postDelayed(this, 10000);
            }
        }, 10000);
    }

    /**
     * This one Tunnel object is passed to every backend.setState call; onStateChange keeps up in
     * sync and stops ConnectionService on any state other than UP.
     */
    final Tunnel tunnel = new Tunnel() {
        @Override
        public String getName() {
            return "LANDAREX";
        }

        @Override
        public void onStateChange(State state) {
            up = state == State.UP;
            if (!up) {
                connected = false;
                stopService(new Intent(KsvApp.this, ConnectionService.class));
            }
            notifyUi();
        }
    };

    /**
     * listener is read on the main thread when the posted task runs, so it may be replaced or null
     * between post and run.
     */
    void notifyUi() {
        main.post(() -> {
            Runnable current = listener;
            if (current != null)
                current.run();
        });
    }

    /**
     * Missing keys give "" and 0, so an incomplete account reads as unverified and not approved.
     */
    void account(JSONObject account) {
        email = account.optString("email");
        accountStatus = account.optString("status");
        verified = account.optInt("verified") == 1;
    }

    boolean allowed() {
        return verified && accountStatus.equals("approved");
    }

    /**
     * Creates a random UUID on first use and keeps it, so every device registration sends the same
     * id.
     */
    String installation() {
        SharedPreferences preferences = getSharedPreferences("device", MODE_PRIVATE);
        String value = preferences.getString("id", "");
        if (value.isEmpty()) {
            value = UUID.randomUUID().toString();
            preferences.edit().putString("id", value).commit();
        }
        return value;
    }

    /**
     * Failure messages are shown as they are, and any other exception gets a generic network
     * message. Only 401 clears the stored token and brings the tunnel down; 403 keeps the token.
     */
    void fail(Exception error) {
        message = (error instanceof Api.Failure)
                ? error.getMessage()
                : "Не удалось выполнить запрос. Проверьте интернет и повторите.";
        if (error instanceof Api.Failure && ((Api.Failure) error).code == 401) {
            token = "";
            TokenStore.clear(this);
            try {
                backend.setState(tunnel, Tunnel.State.DOWN, null);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * login sends no token. The token is saved encrypted before it is published, so if saving
     * throws, fail runs and the old token stays.
     */
    void login(String address, String password) {
        if (busy)
            return;
        busy = true;
        message = "Входим…";
        notifyUi();
        worker.execute(() -> {
            try {
                JSONObject response = new JSONObject(Api.request(
                        "POST", "/login", "", new JSONObject()
                                .put("email", address)
                                .put("password", password)));
                String value = response.getString("token");
                TokenStore.save(this, value);
                token = value;
                account(response.getJSONObject("account"));
                message = "";
            } catch (Exception error) {
                fail(error);
            } finally {
                busy = false;
                notifyUi();
            }
        });
    }

    void refresh() {
        // Needs a token. If the account is no longer allowed while the tunnel is up, the tunnel is
        // brought down.
        if (busy || token.isEmpty())
            return;
        busy = true;
        notifyUi();
        worker.execute(() -> {
            try {
                account(new JSONObject(Api.request("GET", "/me", token, null)));
                message = "";
                if (!allowed() && up)
                    backend.setState(tunnel, Tunnel.State.DOWN, null);
            } catch (Exception error) {
                fail(error);
            } finally {
                busy = false;
                notifyUi();
            }
        });
    }

    /**
     * connect steps: check the account, register the device, fetch its config, apply app routing,
     * parse, bring the tunnel up and start the foreground service; any failure brings the tunnel
     * down.
     */
    void connect() {
        if (busy)
            return;
        busy = true;
        message = "Проверяем доступ…";
        notifyUi();
        worker.execute(() -> {
            try {
                account(new JSONObject(Api.request("GET", "/me", token, null)));
                if (!allowed()) {
                    throw new Api.Failure(403,
                            "Подтвердите почту и дождитесь одобрения владельца.");
                }
                // The device name is "Android " plus the model, cut to at most 60 characters.
                JSONObject device = new JSONObject(Api.request(
                        "POST", "/device", token, new JSONObject()
                                .put("installation_id", installation())
                                .put("name", ("Android " + Build.MODEL)
                                        .substring(0, Math.min(60,
                                                ("Android " + Build.MODEL).length()))))
                );
                String file = null;
                // The server answers 409 while the device config is not ready yet.
                for (int attempt = 0; attempt < 8; attempt ++) {
                    try {
                    file = Api.request(
                            "GET",
                            "/devices/" + device.getInt("id") + "/config",
                            token,
                            null);

                 file = AppRouting.apply(this, file);
                     break;
                    } catch (Api.Failure error) {
                        if (error.code != 409 || attempt == 7)
                            throw error;
                        Thread.sleep(2000);
                    }
                }
                Config config = Config.parse(new ByteArrayInputStream(
                        file.getBytes(StandardCharsets.UTF_8)));
                message = "Соединяемся с сервером…";
                notifyUi();
                // The tunnel must be up before the service starts, because the service stops
                // itself when up is false.
                backend.setState(tunnel, Tunnel.State.UP, config);
                startForegroundService(new Intent(this, ConnectionService.class));
                message = "";
            } catch (Exception error) {
                // Runs for any failure, including one after the tunnel came up, so a half-finished
                // connect never leaves it up.
                try {
                backend.setState(tunnel, Tunnel.State.DOWN, null);
                } catch (Exception ignored) {
                }
                fail(error);
            } finally {
                busy = false;
                notifyUi();
            }
        });
    }

    /**
     * If bringing the tunnel down throws, the message tells the user to disconnect in Android's
     * VPN settings.
     */
    void disconnect() {
        if (busy)
            return;
        busy = true;
        notifyUi();
        worker.execute(() -> {
            try {
                backend.setState(tunnel, Tunnel.State.DOWN, null);
                message = "";
            } catch (Exception error) {
                message = "Не удалось отключиться. Отключите VPN в настройках Android.";
            } finally {
                busy = false;
                notifyUi();
            }
        });
    }

    /**
     * The tunnel goes down first; if that throws, the session is kept and the user is told to
     * disconnect in Android settings. The server logout is best effort, and the local token is
     * cleared whatever its result.
     */
    void logout() {
        if (busy)
            return;
        busy = true;
        notifyUi();
        worker.execute(() -> {
            try {
                backend.setState(tunnel, Tunnel.State.DOWN, null);
                try {
                    Api.request("POST", "/logout", token, new JSONObject());
                } catch (Exception ignored) {
                }
                token = "";
                TokenStore.clear(this);
                email = "";
                accountStatus = "";
                message = "";
            } catch (Exception error) {
                message = "Сначала отключите VPN в настройках Android.";
            } finally {
                busy = false;
                notifyUi();
            }
        });
    }
}

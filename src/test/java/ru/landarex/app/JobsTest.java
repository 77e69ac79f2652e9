/*
 * Drives MainActivity the way a user would: it finds views by their text or hint, clicks them,
 * then waits in settle until KsvApp's worker has finished and the main looper has drawn the
 * result. Each test logs in against the local API server, and some of them change an account's
 * status in the accounts copy between steps, as the owner would. Robolectric's ShadowVpnService
 * plays Android's VPN consent, and services built by hand from the intents the app sent play
 * Android starting ConnectionService. KsvApp's fields token, up and busy are also read directly.
 */
package ru.landarex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

import ru.landarex.stubs.AndroidKeyStore;

/** Each job as a user works it on the screen, against the API server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    private final KsvApp app = (KsvApp) RuntimeEnvironment.getApplication();
    private MainActivity screen;

    @Before
    public void start() throws Exception {
        // Copies the example accounts again before every test, so a status that one test changes
        // does not carry over into the next.
        Server.start();
        AndroidKeyStore.install();
    }

    /** Lets the worker finish and the main looper show what it reported. */
    private void settle() throws Exception {
        // Awaits an empty task on the worker and then idles the main looper, and repeats while
        // app.busy is still true, so a job that a report started is waited for as well.
        do {
            app.worker.submit(() -> { }).get();
            shadowOf(Looper.getMainLooper()).idle();
        } while (app.busy);
    }

    private void launch() throws Exception {
        screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
    }

    /** The views of the screen's one column, inside the scroll view. */
    private List<TextView> views() {
        ViewGroup content = screen.findViewById(android.R.id.content);
        // The first child of content is the scroll view, and its first child is the column that
        // MainActivity renders into.
        ViewGroup root = (ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        List<TextView> result = new ArrayList<>();
        for (int index = 0; index < root.getChildCount(); index ++)
            result.add((TextView) root.getChildAt(index));
        return result;
    }

    private String shown() {
        StringBuilder text = new StringBuilder();
        for (TextView view : views())
            text.append(view.getText().length() > 0 ? view.getText() : view.getHint()).append('\n');
        return text.toString();
    }

    private TextView view(String text) {
        for (TextView view : views()) {
            // Matches on text or on hint, so the same lookup finds both buttons and empty input
            // fields; the first match wins.
            if (text.contentEquals(view.getText()) || text.equals(String.valueOf(view.getHint())))
                return view;
        }
        throw new AssertionError("no «" + text + "» on the screen:\n" + shown());
    }

    private void click(String text) throws Exception {
        // A disabled button would ignore the click without any sign, so the test fails here
        // instead; every button is disabled while app.busy is true.
        assertTrue(view(text).isEnabled());
        view(text).performClick();
        settle();
    }

    private void login(String email, String password) throws Exception {
        launch();
        view("Почта").setText(email);
        view("Пароль").setText(password);
        click("Войти");
    }

    /** Connects with Android's VPN permission asked for and granted; later connects need no asking. */
    private void connect() throws Exception {
        // A non-null prepare result makes MainActivity start the consent activity for a result
        // instead of connecting.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.SETUP_VPN"));
        click("Подключить");
        Intent asked = shadowOf(screen).getNextStartedActivityForResult().intent;
        // Reset to null before granting, so later connects in the same test go straight through,
        // as they do on a device once consent has been given.
        ShadowVpnService.setPrepareResult(null);
        shadowOf(screen).receiveResult(asked, Activity.RESULT_OK, null);
        settle();
    }

    private ConnectionService service(Intent intent) {
        // Plays Android starting the service with this intent: it creates the service and runs
        // onStartCommand once, with flags 0 and start id 1.
        return Robolectric.buildService(ConnectionService.class, intent).create().startCommand(0, 1).get();
    }

    @Test
    public void logInShowsAccountAndWrongPasswordShowsServerText() throws Exception {
        login("user@example.org", "wrong");
        assertTrue(shown().contains("Неверная почта или пароль."));
        view("Пароль").setText("secret1");
        click("Войти");
        assertTrue(shown(), shown().contains("Почта: user@example.org\nСтатус: approved\nПочта подтверждена\nОтключено"));
        // The token behind the logged-in screen is also the one that TokenStore kept.
        assertEquals(app.token, TokenStore.read(app));
    }

    @Test
    public void storedSessionOpensOnAccountView() throws Exception {
        String token = new JSONObject(Api.request("POST", "/login", "", new JSONObject()
                .put("email", "user@example.org").put("password", "secret1"))).getString("token");
        TokenStore.save(app, token);
        // Runs the application's onCreate again, as a new process would, before the screen opens.
        app.onCreate();
        launch();
        assertTrue(shown(), shown().contains("Почта: user@example.org"));
        // view throws when the text is missing, so this line asserts that the account view's Выйти
        // button is present.
        view("Выйти");
    }

    @Test
    public void refreshFollowsOwnerAndTakesTunnelDown() throws Exception {
        login("user@example.org", "secret1");
        connect();
        assertTrue(app.up);
        // The owner sets the account to pending; the refresh that follows has to both show that
        // and take the tunnel down.
        Server.status("user@example.org", "pending");
        click("Обновить");
        assertTrue(shown(), shown().contains("Статус: pending"));
        assertFalse(app.up);
    }

    @Test
    public void connectBringsTunnelUpWithNotification() throws Exception {
        login("user@example.org", "secret1");
        connect();
        assertTrue(shown(), shown().contains("Подключено"));
        view("Отключить");
        // The app started ConnectionService; building the service from that intent lets the test
        // check the notification it put in the foreground.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ConnectionService.class.getName(), started.getComponent().getClassName());
        ConnectionService service = service(started);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertFalse(shadowOf(service).isStoppedBySelf());
        assertEquals("Отключить", notification.actions[0].title);
        assertEquals(new ComponentName(app, MainActivity.class),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent());
    }

    @Test
    public void pendingAccountGets403AndNoTunnel() throws Exception {
        // The device request for this account is refused with 403, and the screen shows the app's
        // own text for that instead of the server's.
        login("new@example.org", "secret2");
        connect();
        assertTrue(shown(), shown().contains("Подтвердите почту и дождитесь одобрения владельца."));
        assertFalse(app.up);
    }

    @Test
    public void disconnectFromScreenAndFromNotification() throws Exception {
        login("user@example.org", "secret1");
        connect();
        click("Отключить");
        assertFalse(app.up);
        assertTrue(shown(), shown().contains("Отключено"));
        assertEquals(ConnectionService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());

        click("Подключить");
        assertTrue(app.up);
        Notification notification = shadowOf(service(shadowOf(app).getNextStartedService()))
                .getLastForegroundNotification();
        // Starting the service with the intent held by the notification's action is what tapping
        // Отключить in the notification does.
        service(shadowOf(notification.actions[0].actionIntent).getSavedIntent());
        settle();
        assertFalse(app.up);
        assertEquals(ConnectionService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Started again with no tunnel up, the service does not stay.
        assertTrue(shadowOf(service(new Intent(app, ConnectionService.class))).isStoppedBySelf());
    }

    @Test
    public void periodicCheckTakesTunnelDownOnceOwnerRevokes() throws Exception {
        login("user@example.org", "secret1");
        connect();
        Server.status("user@example.org", "revoked");
        // Each pass moves the main looper's clock on by 10 seconds; the tunnel must still be up
        // after 10 and 20 seconds and down after 30.
        for (int check = 1; check <= 3; check ++) {
            assertTrue(app.up);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            settle();
        }
        assertFalse(app.up);
        assertTrue(shown(), shown().contains("Доступ закрыт владельцем."));
    }

    @Test
    public void appsThroughVpnRouteOnlyTickedApps() throws Exception {
        // A launcher activity makes the mail app appear in AppRouting's list, labelled here by its
        // activity class name.
        ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Main");
        AppRoutingTest.install(app, mail.getPackageName(), true);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mail);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mail, launcher);

        login("user@example.org", "secret1");
        // Turns on routing for ticked apps only while none is ticked, so the connect below has to
        // fail with the app's message and leave the tunnel down.
        click("Только выбранные приложения");
        connect();
        assertTrue(shown(), shown().contains("Выберите хотя бы одно установленное приложение"));
        assertFalse(app.up);
        click("org.example.mail.Main");
        // No consent is asked for this time, because the earlier connect already granted it.
        click("Подключить");
        assertTrue(app.up);
    }

    @Test
    public void logOutClearsSession() throws Exception {
        login("user@example.org", "secret1");
        String token = app.token;
        click("Выйти");
        view("Войти");
        assertEquals("", TokenStore.read(app));
        // The old token is refused by the server, so logout reached the server and did not only
        // clear the local store.
        assertEquals(401, ApiTest.failure("GET", "/me", token, null).code);
    }
}

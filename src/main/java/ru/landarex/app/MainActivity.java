/*
 * Turns the state that KsvApp keeps in its fields (message, token, account, up, connected, busy)
 * into views, and rebuilds the whole column from scratch each time render runs. onStart registers
 * render as KsvApp's listener and onStop clears it, so KsvApp's reports reach the screen only
 * between those two calls. Every button calls straight into KsvApp except Подключить, which first
 * gets Android's VPN consent through VpnService.prepare and onActivityResult. The switch and the
 * checkboxes of the app list write each change through AppRouting as soon as it is made.
 */
package ru.landarex.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Set;

/**
 * The app's one screen, built in code: the login form while there is no token, else the account,
 * the connection and the apps that go through the VPN. It re-renders on every change that KsvApp
 * reports while it is visible.
 */
public final class MainActivity extends Activity {
    /**
     * Request code that onActivityResult checks to recognise the answer to the VPN consent dialog.
     */
    private static final int VPN_PERMISSION = 1;
    private KsvApp app;
    private LinearLayout root;
    private EditText email;
    private EditText password;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        app = (KsvApp) getApplication();
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(32, 32, 32, 32);
        // The ScrollView lets the app list grow taller than the screen; the tests find root as the
        // scroll view's first child.
        ScrollView scroll = new ScrollView(this);
        scroll.addView(root);
        setContentView(scroll);
        // The fields outlive each render, so what the user typed stays while the login runs.
        email = new EditText(this);
        email.setHint("Почта");
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        password = new EditText(this);
        password.setHint("Пароль");
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Android 13+ shows the notification with «Отключить» only once this is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 2);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered before refresh is called, so whatever that refresh reports redraws this
        // screen.
        app.listener = this::render;
        render();
        // Does nothing without a token.
        app.refresh();
    }

    @Override
    protected void onStop() {
        // Cleared so KsvApp stops redrawing a screen that is not visible; onStart registers it
        // again and redraws from the current state.
        app.listener = null;
        super.onStop();
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        // A refused or cancelled dialog (result not RESULT_OK) does nothing, so the screen stays
        // on Подключить.
        if (request == VPN_PERMISSION && result == RESULT_OK)
            app.connect();
    }

    /** Android lets an app set up a VPN only after the user allowed it once. */
    private void connect() {
        // prepare gives null once consent is held, so only the first connect shows the dialog;
        // later ones go straight to app.connect.
        Intent permission = VpnService.prepare(this);
        if (permission != null)
            startActivityForResult(permission, VPN_PERMISSION);
        else
            app.connect();
    }

    void render() {
        // Each render starts from an empty column and adds everything again from KsvApp's fields,
        // so nothing from an earlier state is left behind.
        root.removeAllViews();
        if (!app.message.isEmpty())
            text(app.message);
        // An empty token means logged out: only the form and Войти are shown, and the method
        // returns before the account part.
        if (app.token.isEmpty()) {
            root.addView(email);
            root.addView(password);
            // The email is trimmed but the password is passed as typed, so spaces in it count.
            button("Войти", () -> app.login(
                    email.getText().toString().trim(), password.getText().toString()));
            return;
        }
        text("Почта: " + app.email);
        text("Статус: " + app.accountStatus);
        text(app.verified ? "Почта подтверждена" : "Почта не подтверждена");
        // Three states: connected is shown as Подключено; up without connected is the tunnel set
        // up but the server not yet answered; neither is Отключено.
        text(app.connected ? "Подключено"
                : app.up ? "Туннель поднят, ждём ответа сервера…" : "Отключено");
        // The choice follows app.up, not connected, so a tunnel that is still waiting for the
        // server can already be taken down.
        if (app.up)
            button("Отключить", app::disconnect);
        else
            button("Подключить", this::connect);
        button("Обновить", app::refresh);
        button("Выйти", app::logout);

        text("Приложения через VPN");
        Switch only = new Switch(this);
        only.setText("Только выбранные приложения");
        // The switch and each box read the stored choice on every render, so they show what
        // AppRouting holds at that moment.
        only.setChecked(AppRouting.selectedOnly(this));
        only.setOnCheckedChangeListener(
                (view, on) -> AppRouting.save(this, on, AppRouting.selected(this)));
        root.addView(only);
        Set<String> chosen = AppRouting.selected(this);
        for (AppRouting.Entry entry : AppRouting.apps(this)) {
            CheckBox box = new CheckBox(this);
            box.setText(entry.name);
            box.setChecked(chosen.contains(entry.id));
            box.setOnCheckedChangeListener((view, on) -> {
                // Reads the set afresh on each tick instead of reusing chosen, so several ticks
                // within one render each build on the last save; add and remove rely on
                // AppRouting.selected returning a set that can be changed.
                Set<String> applications = AppRouting.selected(this);
                if (on)
                    applications.add(entry.id);
                else
                    applications.remove(entry.id);
                // Keeps the current mode and stores the new set: ticking org.example.mail while
                // {a.app} is saved stores {a.app, org.example.mail}.
                AppRouting.save(this, AppRouting.selectedOnly(this), applications);
            });
            root.addView(box);
        }
    }

    private void text(String value) {
        TextView view = new TextView(this);
        view.setText(value);
        root.addView(view);
    }

    private void button(String label, Runnable action) {
        Button button = new Button(this);
        button.setText(label);
        // One operation at a time: KsvApp ignores calls while busy.
        button.setEnabled(!app.busy);
        button.setOnClickListener(view -> action.run());
        root.addView(button);
    }
}

/*
 * Runs as a JUnit test so that Robolectric supplies an Android sandbox, then drives one launch
 * from outside the app. The activity class is taken from the app's own launcher intent, not named
 * here. After the main looper has run what the launch queued, it walks the window's view tree
 * depth first to print the texts, and renders the decor view into an ARGB bitmap.
 */
package ru.landarex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.net.BindException;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import ru.landarex.stubs.AndroidKeyStore;
import ru.landarex.stubs.ApiServer;

/**
 * The start, doing the host's part under Robolectric: serves the API server stand-in with its
 * example accounts (unless one runs already), installs the keystore stand-in as the device has it,
 * then launches the app as Android would. Prints the texts that the screen shows and draws it to
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        try {
            // Points at the example accounts file itself, not at a copy as the tests do; the
            // server reads that file anew on every request.
            ApiServer.start(Paths.get("stubs/server/accounts.txt"));
        } catch (BindException running) {
            System.out.println("The API server on port 443 runs already: using it.");
        }
        AndroidKeyStore.install();
        Context app = RuntimeEnvironment.getApplication();
        // The launch intent names the manifest's launcher activity; the unchecked cast below
        // assumes that class is an Activity.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = Robolectric.buildActivity((Class<? extends Activity>)
                Class.forName(launcher.getComponent().getClassName()), launcher).setup().get();
        // Runs the work that the launch posted, such as the first render, before the view tree is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        View window = screen.getWindow().getDecorView();
        print(window);
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        try (FileOutputStream output = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        System.out.println("Drawn to target/screen.png");
    }

    private static void print(View view) {
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // A TextView with no text prints its hint in brackets, so the empty login fields
            // appear as [Почта] and [Пароль]; buttons are TextViews and print their labels.
            System.out.println(text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]");
        } else if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index ++)
                print(((ViewGroup) view).getChildAt(index));
        }
    }
}

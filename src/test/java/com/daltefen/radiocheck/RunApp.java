/*
 * The start: runs the app on Robolectric, this project's Android host, with
 * `mvn -q test -Dtest=RunApp [-Dpress=Fix,Undo]`. It opens MainActivity, waits for the scan,
 * prints the status line, writes the page that the WebView shows to target/screen.html, then
 * presses each button named in -Dpress, in order, and prints the status line after each. Its
 * static helpers (await, press, page) are the host's part that the tests share.
 */
package com.daltefen.radiocheck;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RunApp {
    @Test
    public void start() throws Exception {
        MainActivity app = Robolectric.setupActivity(MainActivity.class);
        System.out.println(await(app));
        File screen = new File("target/screen.html");
        Files.writeString(screen.toPath(), page(app));
        System.out.println("Screen: " + screen.getAbsolutePath());
        String press = System.getProperty("press", "");
        for (String name : press.split(",")) {
            if (name.trim().isEmpty()) continue;
            System.out.println("[" + name.trim() + "]");
            System.out.println(press(app, name.trim()));
        }
    }

    /** Lets the main looper run until the status line leaves "Working...", and returns it. */
    static String await(MainActivity app) throws InterruptedException {
        for (int i = 0; i < 3000 && MainActivity.WORKING.contentEquals(app.status.getText()); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return app.status.getText().toString();
    }

    /** Clicks the button with this text, waits for its work and returns the status line. */
    static String press(MainActivity app, String text) throws InterruptedException {
        Button b = find(app.getWindow().getDecorView(), text);
        if (b == null) throw new IllegalArgumentException("No button " + text);
        b.performClick();
        return await(app);
    }

    /** The HTML last loaded into the WebView. */
    static String page(MainActivity app) {
        return shadowOf(app.page).getLastLoadDataWithBaseURL().data;
    }

    private static Button find(View v, String text) {
        if (v instanceof Button && text.contentEquals(((Button) v).getText())) return (Button) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            Button b = find(((ViewGroup) v).getChildAt(i), text);
            if (b != null) return b;
        }
        return null;
    }
}

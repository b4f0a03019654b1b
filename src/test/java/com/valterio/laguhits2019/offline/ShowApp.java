/*
 * Runs one JUnit test under Robolectric from a plain main method, so the app can be driven from
 * the command line. The test reads system properties, starts a screen through AppDriver with the
 * parsed extras, and prints the screen's description. Each step is then applied in order, with the
 * description printed again after it. If a path is given, a PNG of the activity is saved, with any
 * open dialog drawn on top.
 */
package com.valterio.laguhits2019.offline;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import java.io.FileOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric, the host here, as a person would, and prints what the screen
 * shows after each step. Properties: screen (a launcher entry's class, default the first one),
 * extras (name=int,...), steps (see README), screenshot (a PNG path).
 */
public class ShowApp {

    public static void main(String[] args) {
        // Set before JUnitCore runs so the setting is already in place when the Robolectric runner
        // starts.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result r = new JUnitCore().run(Screen.class);
        for (Failure f : r.getFailures()) {
            System.out.println(f.getTrace());
        }
        // The exit code is 0 only when the test passed; any failure gives 1.
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Screen {
        @Test
        public void show() throws Exception {
            Map<String, Integer> extras = new LinkedHashMap<>();
            // "a=1, b=2" gives {a=1, b=2} in that order, and a repeated name keeps its last value.
            // A pair without '=' and the empty default are skipped, while a value that is not an
            // integer throws and fails the test.
            for (String pair : System.getProperty("extras", "").split(",")) {
                if (pair.contains("=")) {
                    extras.put(pair.substring(0, pair.indexOf('=')).trim(), Integer.valueOf(pair.substring(pair.indexOf('=') + 1).trim()));
                }
            }
            AppDriver app = new AppDriver().start(System.getProperty("screen", ""), extras);
            System.out.print(app.describe());
            // Blank steps, such as those left by a trailing ';', are skipped.
            for (String step : System.getProperty("steps", "").split(";")) {
                if (!step.trim().isEmpty()) {
                    System.out.println("> " + step.trim());
                    apply(app, step.trim());
                    System.out.print(app.describe());
                }
            }
            screenshot(app, System.getProperty("screenshot", ""));
        }
    }

    /** One step: tap:ID, row:N, ctx:N:TITLE, menu:TITLE[/SUB], button:positive|negative|cancel,
     *  seek:MS, wait:MS, grant, deny, back[:deny], recreate, away. */
    static void apply(AppDriver app, String step) throws Exception {
        // The limit of 3 keeps any later colons inside the title, so "ctx:2:Add: new" gives
        // ["ctx", "2", "Add: new"].
        String[] p = step.split(":", 3);
        switch (p[0]) {
            case "tap": app.tap(p[1]); break;
            case "row": app.tapRow(Integer.parseInt(p[1])); break;
            case "ctx": app.contextMenu(Integer.parseInt(p[1]), p[2]); break;
            // Takes everything after "menu:", so "menu:File/Save" passes "File/Save".
            case "menu": app.menu(step.substring(5)); break;
            case "button": app.dialogButton(p[1]); break;
            case "seek": app.seek(Integer.parseInt(p[1])); break;
            case "wait": app.waitFor(Long.parseLong(p[1])); break;
            case "grant": app.permission(true); break;
            case "deny": app.permission(false); break;
            // "back" passes true, and only "back:deny" passes false.
            case "back": app.comeBack(p.length < 2 || !"deny".equals(p[1])); break;
            case "recreate": app.recreate(); break;
            case "away": app.away(); break;
            default: throw new IllegalArgumentException("unknown step " + step);
        }
    }

    static void screenshot(AppDriver app, String path) throws Exception {
        if (path.isEmpty()) {
            return;
        }
        View root = app.activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog dialog = app.dialog();
        if (dialog != null) {
            View d = dialog.getWindow().getDecorView();
            // Centers the dialog over the activity: a 1080x1920 root with a 900x600 dialog shifts
            // the canvas by (90, 660).
            canvas.translate((root.getWidth() - d.getWidth()) / 2f, (root.getHeight() - d.getHeight()) / 2f);
            d.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + path + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }
}

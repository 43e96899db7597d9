/*
 * Starts MainActivity under Robolectric, runs the main looper and redraws the whole window about
 * every millisecond until three seconds of SystemClock have passed. It then prints the telemetry
 * text and writes the last drawing as a PNG.
 */
package com.jalnoza.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The app's start in its host: launches MainActivity as Android would, lets the reactor run for
 * three seconds of the host's clock, prints the telemetry line and saves target/reactor.png.
 * Run it with mvn -B test -Dtest=AppStart; its name keeps it out of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h820dp-xhdpi")
public class AppStart {
    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        // One bitmap sized to the decor view is redrawn on every round, so the file holds only the
        // last frame.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        long end = SystemClock.uptimeMillis() + 3_000;
        while (SystemClock.uptimeMillis() < end) {
            // Runs whatever work is queued on the main looper before each draw.
            shadowOf(Looper.getMainLooper()).idle();
            root.draw(new Canvas(screen));
            Thread.sleep(1);
        }
        // A final idle and draw after the loop make the saved picture and the printed telemetry
        // reflect the end of the three seconds.
        shadowOf(Looper.getMainLooper()).idle();
        root.draw(new Canvas(screen));
        TextView telemetry = Screens.telemetry(activity);
        System.out.println("Telemetry: " + telemetry.getText());
        File png = new File("target/reactor.png");
        try (OutputStream out = new FileOutputStream(png)) {
            // The quality value is ignored for PNG, which is lossless.
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to " + png.getAbsolutePath());
    }
}

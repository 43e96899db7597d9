/*
 * Exercises the reactor screen's controls against a live simulation thread and its telemetry line.
 * Every wait goes through telemetryShows, which idles the main looper, draws the reactor into a
 * bitmap and re-reads the telemetry until a predicate passes or 20 s of real time run out. @Before
 * first waits for a Nominal line. The private field yaw and pixel counts of the drawing are read
 * to check drag, Fit and core glow.
 */
package com.jalnoza.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.lang.reflect.Field;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ReactorScreenTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ReactorView reactor;
    /**
     * Sized once to the reactor view and reused for every draw.
     */
    private Bitmap picture;

    @Before
    public void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        reactor = Screens.all(activity, ReactorView.class).get(0);
        picture = Bitmap.createBitmap(reactor.getWidth(), reactor.getHeight(), Bitmap.Config.ARGB_8888);
        telemetryShows(text -> text.contains("Nominal"));
    }

    @After
    public void stop() {
        // onStop stops the simulation thread through MainActivity's leave.
        controller.pause().stop().destroy();
    }

    /** Draws the reactor, as the screen would, until the telemetry line passes the check. */
    private String telemetryShows(Predicate<String> check) {
        long end = System.currentTimeMillis() + 20_000;
        String text = "";
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            reactor.draw(new Canvas(picture));
            text = Screens.telemetry(activity).getText().toString();
            // The predicate runs once per round, so it can also click controls, as the surge test
            // does.
            if (check.test(text)) return text;
        }
        throw new AssertionError("Telemetry stayed at: " + text);
    }

    @Test
    public void simulationFillsTheChamberWithMovingSpheres() {
        // The rate must be a nonzero integer, so the simulation is actually stepping.
        String text = telemetryShows(line -> line.matches(".*600 spheres .* [1-9]\\d* steps/s"));
        assertTrue(text, text.startsWith("Nominal · 600 spheres"));
    }

    @Test
    public void surgeRunsOnceUntilItEnds() {
        TextView surge = Screens.control(activity, "Surge");
        telemetryShows(text -> {
            // Clicks only while Surge is enabled, so just one surge starts, and the button must
            // disable at once.
            if (surge.isEnabled()) {
                surge.performClick();
                assertFalse(surge.isEnabled());
            }
            return text.startsWith("Surge · 600 spheres");
        });
        // After the surge, telemetry returns to Nominal and the button is enabled again.
        telemetryShows(text -> text.startsWith("Nominal") && surge.isEnabled());
    }

    @Test
    public void yellowAlertCapturesSpheresInTheSingularity() {
        ToggleButton alert = (ToggleButton) Screens.control(activity, "Yellow Alert");
        alert.performClick();
        assertTrue(alert.isChecked());
        assertEquals("Yellow Alert on", alert.getText().toString());
        // With the alert on, all 600 spheres end up held and none free.
        telemetryShows(text -> text.startsWith("0 free · 600 held"));
        alert.performClick();
        assertFalse(alert.isChecked());
        telemetryShows(text -> text.startsWith("Nominal · 600 spheres"));
    }

    @Test
    public void repairWeldsWhileTheCoreIsHeld() {
        Screens.control(activity, "Repair").performClick();
        telemetryShows(text -> text.startsWith("Hold core to weld"));
        float x = reactor.getWidth() / 2f, y = reactor.getHeight() / 2f;
        // A press at the view's centre starts welding, and the release ends it.
        reactor.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        telemetryShows(text -> text.startsWith("Welding"));
        reactor.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        telemetryShows(text -> text.startsWith("Hold core to weld"));
    }

    @Test
    public void soundTogglesTheHum() {
        ToggleButton sound = (ToggleButton) Screens.control(activity, "Sound");
        sound.performClick();
        // The toggle's text follows what toggleSound returns.
        assertEquals("Sound on", sound.getText().toString());
        sound.performClick();
        assertEquals("Sound off", sound.getText().toString());
    }

    @Test
    public void paletteRecoloursTheControls() {
        Spinner palettes = Screens.all(activity, Spinner.class).get(0);
        // Palette 2 recolours the Core glow label with the other controls, while Yellow Alert
        // keeps its amber.
        palettes.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        int violet = ReactorView.paletteAccent(2);
        assertEquals(violet, Screens.control(activity, "Surge").getCurrentTextColor());
        assertEquals(violet, Screens.control(activity, "Core glow").getCurrentTextColor());
        assertEquals(ReactorView.paletteAccent(ReactorView.AMBER_PALETTE),
                Screens.control(activity, "Yellow Alert").getCurrentTextColor());
    }

    @Test
    public void coreGlowDimsTheEmissiveParts() {
        int bright = accentPixels();
        // Setting progress to 0 fires the listener at once, which dims the view and relabels.
        Screens.all(activity, SeekBar.class).get(0).setProgress(0);
        assertEquals("Core glow 0%", Screens.control(activity, "Core glow").getText().toString());
        int dim = accentPixels();
        // Dimming to 0% must at least halve the count of accent pixels.
        assertTrue(bright + " accent pixels, then " + dim, dim * 2 < bright);
    }

    private int accentPixels() {
        reactor.draw(new Canvas(picture));
        int count = 0;
        for (int y = 0; y < picture.getHeight(); y++) {
            for (int x = 0; x < picture.getWidth(); x++) {
                int pixel = picture.getPixel(x, y);
                // Counts pixels with red below 110, green above 180 and blue above 220, the range
                // this test treats as accent.
                if ((pixel >> 16 & 0xFF) < 110 && (pixel >> 8 & 0xFF) > 180 && (pixel & 0xFF) > 220) count++;
            }
        }
        return count;
    }

    @Test
    public void dragTurnsTheViewAndFitTurnsItBack() throws Exception {
        ToggleButton orbit = (ToggleButton) Screens.control(activity, "Orbit");
        // With auto orbit off, only the drag changes yaw.
        orbit.performClick();
        assertEquals("Orbit off", orbit.getText().toString());
        Field yaw = ReactorView.class.getDeclaredField("yaw");
        yaw.setAccessible(true);
        // The drag starts 10 px in, at 90% of the height, and moves half the view's width to the
        // right.
        float y = reactor.getHeight() * 0.9f, to = 10 + reactor.getWidth() * 0.5f;
        reactor.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, y, 0));
        float before = yaw.getFloat(reactor);
        reactor.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, to, y, 0));
        reactor.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, to, y, 0));
        // Accepts the first line it reads, giving one round of idle and draw before yaw is read.
        telemetryShows(text -> true);
        // A drag of half the view's width adds 2.5 to yaw.
        assertEquals(before + 2.5f, yaw.getFloat(reactor), 1e-4f);
        Screens.control(activity, "Fit").performClick();
        // Fit sets yaw back to exactly 0.38, whatever it was before.
        assertEquals(0.38f, yaw.getFloat(reactor), 0f);
    }
}

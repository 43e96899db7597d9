/*
 * Drives the Benchmark screen as a user would: picks a workload, clicks Run, waits in real time
 * for the ScoreCard and reads its text views in order. The card is checked line by line for a CPU
 * cadence-2 run, a single-pass original-cadence run and a Vulkan run, and the median score must
 * fall within the listed pass rates. These are real benchmarks, so the Vulkan case alone takes at
 * least 30 seconds.
 */
package com.jalnoza.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BenchmarkScreenTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Menu item 2 is the Benchmark screen.
        shadowOf(activity).clickMenuItem(2);
    }

    @After
    public void stop() {
        controller.pause().stop().destroy();
    }

    /** Runs the workload from the screen and returns the lines of the card it shows. */
    private List<String> run(String workload) throws InterruptedException {
        Spinner workloads = Screens.all(activity, Spinner.class).get(0);
        // Selects by index into WORKLOADS; the idle lets the selection settle before Run reads it.
        workloads.setSelection(Arrays.asList(ScoreCard.WORKLOADS).indexOf(workload));
        shadowOf(Looper.getMainLooper()).idle();
        TextView run = Screens.control(activity, "Run");
        run.performClick();
        // Run is disabled inside the click handler itself, before the worker thread starts.
        assertFalse(run.isEnabled());
        // Waits up to 120 s of wall time, idling the main looper each round so the worker's
        // runOnUiThread post can add the card.
        long deadline = System.currentTimeMillis() + 120_000;
        while (Screens.all(activity, ScoreCard.class).isEmpty()) {
            assertTrue("No score card", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The same post that adds the card also re-enables Run.
        assertTrue(run.isEnabled());
        List<String> lines = new ArrayList<>();
        for (TextView view : Screens.all(Screens.all(activity, ScoreCard.class).get(0), TextView.class)) {
            lines.add(view.getText().toString());
        }
        return lines;
    }

    /** The card's score lies between the least and the greatest pass rate it lists. */
    private static void assertScoreAmongPasses(List<String> card, int passes) throws ParseException {
        NumberFormat format = NumberFormat.getNumberInstance();
        // The score line uses grouping separators, as in 1,234.56 pts, so it is parsed with a
        // locale NumberFormat. Each pass rate follows its two-digit label (01, 02) and is read
        // with Double.parseDouble.
        double score = format.parse(card.get(1).replace(" pts", "")).doubleValue();
        double least = Double.MAX_VALUE, greatest = 0;
        for (int pass = 1; pass <= passes; pass++) {
            double rate = Double.parseDouble(card.get(card.indexOf(String.format("%02d", pass)) + 1));
            least = Math.min(least, rate);
            greatest = Math.max(greatest, rate);
        }
        // The 0.01 slack covers rounding to two decimals, since a median always lies within the
        // range of its passes.
        assertTrue(card.toString(), score >= least - 0.01 && score <= greatest + 0.01 && least > 0);
    }

    @Test
    public void cpuCadence2ShowsPassesAndRepeatability() throws Exception {
        List<String> card = run("CPU_BREACH_2000_MULTI_FIXED_2_2P_CADENCE2");
        assertEquals("CPU · Fixed 2 workers", card.get(0));
        assertTrue(card.get(1), card.get(1).endsWith(" pts"));
        assertTrue(card.get(2), card.get(2).matches("Median score · 2 passes · \\d+\\.\\d\\d% spread"));
        assertEquals("Simulation workers  2", card.get(3));
        assertTrue(card.get(4), card.get(4).startsWith("Pass spread"));
        assertEquals("Passes vs. median · steps/s", card.get(5));
        assertScoreAmongPasses(card, 2);
    }

    @Test
    public void cpuOriginalCadenceRunsOneScenePerPass() throws Exception {
        List<String> card = run("CPU_BREACH_2000_SINGLE_THREAD_1P");
        assertEquals(Arrays.asList("CPU · Single thread", card.get(1), "Median score · 1 pass",
                "Simulation workers  1", "Original cadence · 1 scene per pass"), card);
        assertTrue(card.get(1), card.get(1).matches("[\\d,]+\\.\\d\\d pts"));
    }

    @Test
    public void vulkanShowsTheRendererAndThreePasses() throws Exception {
        // Three passes of at least 10 s each fit inside the 120 s wait.
        List<String> card = run("VULKAN_1024_3X10");
        assertEquals("Vulkan Standard · 1,024 spheres", card.get(0));
        assertTrue(card.get(2), card.get(2).startsWith("Median score · 3 passes · "));
        assertEquals(VulkanSpheres.NAME, card.get(3));
        assertEquals("Passes vs. median · steps/s", card.get(4));
        assertScoreAmongPasses(card, 3);
    }
}

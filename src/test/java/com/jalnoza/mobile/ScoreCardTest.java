/*
 * Checks, under Robolectric, the text lines and pass rows that a ScoreCard builds from a map of
 * string results. card() turns alternating keys and values into that map, and lines() reads every
 * TextView in tree order. Each test then compares fixed positions in that list (0 to 4, or the
 * last) with expected strings, so the tests depend on the order in which ScoreCard lays out its
 * views.
 */
package com.jalnoza.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScoreCardTest {
    /**
     * Arguments alternate key, value. An odd count throws ArrayIndexOutOfBoundsException at i + 1,
     * and a repeated key keeps its last value.
     */
    private static ScoreCard card(String... keysAndValues) {
        Map<String, String> values = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) values.put(keysAndValues[i], keysAndValues[i + 1]);
        return new ScoreCard(RuntimeEnvironment.getApplication(), values);
    }

    private static List<String> lines(ScoreCard card) {
        List<String> lines = new ArrayList<>();
        // Screens.all walks parent before children, so list index follows layout order.
        for (TextView view : Screens.all(card, TextView.class)) lines.add(view.getText().toString());
        return lines;
    }

    /**
     * Builds the smallest complete CPU card that these tests use, with one pass and one worker,
     * and returns its fifth line (index 4), the repeatability sentence.
     */
    private static String repeatability(String status, String basis) {
        return lines(card("cpu_status", "COMPLETE", "completed_passes", "1", "mobile_score_points", "10",
                "simulation_worker_count", "1", "cpu_repeatability_status", status,
                "cpu_repeatability_basis", basis)).get(4);
    }

    @Test
    public void repeatabilityLineFollowsStatusAndBasis() {
        // The basis picks the noun ("Scene" or "Pass"). An unknown basis such as OTHER still reads
        // as Pass, and PENDING explains the two-pass minimum instead of a spread.
        assertEquals("Scene spread missed the 5% target", repeatability("ABOVE_TARGET", "SCENE"));
        assertEquals("Pass spread within 5%", repeatability("MET", "PASS"));
        assertEquals("Pass spread within 5%", repeatability("MET", "OTHER"));
        assertEquals("Pass repeatability requires at least 2 passes", repeatability("PENDING", "PASS"));
    }

    @Test
    public void passesAndScoreAreRequired() {
        // COMPLETE without completed_passes fails with NumberFormatException. Passes without a
        // score and without cpu_status fail with NullPointerException, so neither value has a
        // default.
        assertThrows(NumberFormatException.class, () -> card("cpu_status", "COMPLETE", "mobile_score_points", "1"));
        assertThrows(NullPointerException.class, () -> card("completed_passes", "1"));
    }

    @Test
    public void gpuCardNamesItsTestAndDefaultsTheRenderer() {
        List<String> lines = lines(card("mobile_test", "VULKAN_4096_3X10", "completed_passes", "1",
                "mobile_score_points", "1234.5"));
        // The sphere count and the score are shown with grouping separators, and the score has two
        // decimals: 1234.5 becomes "1,234.50 pts".
        assertEquals("Vulkan Extreme · 4,096 spheres", lines.get(0));
        assertEquals("1,234.50 pts", lines.get(1));
        assertEquals("Vulkan", lines.get(3));
        assertEquals("Vulkan Ultra · 8,192 spheres", lines(card("mobile_test", "OTHER",
                "completed_passes", "1", "mobile_score_points", "1")).get(0));
    }

    @Test
    public void passGraphScalesToTheWidestDelta() {
        // Pass deltas are taken against the 100-point score, not the mean of the passes: 103 gives
        // +3.00% and 97.5 gives -2.50%.
        ScoreCard wide = card("mobile_test", "VULKAN_1024_3X10", "completed_passes", "2",
                "mobile_score_points", "100", "mobile_spread_percent", "6.00",
                "mobile_pass_1_steps_per_second", "103", "mobile_pass_2_steps_per_second", "97.5");
        List<String> lines = lines(wide);
        assertEquals("Median score · 2 passes · 6.00% spread", lines.get(2));
        // The scale legend is always the last line, and it follows the widest delta: |+3.00| gives
        // ±3%.
        assertEquals("Center = median · Scale ±3%", lines.get(lines.size() - 1));
        List<CharSequence> rows = new ArrayList<>();
        for (LinearLayout row : Screens.all(wide, LinearLayout.class)) {
            // Only pass rows are marked important for accessibility, so this filter yields exactly
            // one description per pass.
            if (row.getImportantForAccessibility() == View.IMPORTANT_FOR_ACCESSIBILITY_YES) {
                rows.add(row.getContentDescription());
            }
        }
        assertEquals(List.of("Pass 1, 103 steps per second, +3.00 percent vs. median",
                "Pass 2, 97.5 steps per second, -2.50 percent vs. median"), rows);
        List<String> narrow = lines(card("mobile_test", "VULKAN_1024_3X10", "completed_passes", "2",
                "mobile_score_points", "100", "mobile_spread_percent", "0.50",
                "mobile_pass_1_steps_per_second", "100.25", "mobile_pass_2_steps_per_second", "99.75"));
        // Here the widest delta is 0.25% (100.25 and 99.75 against 100), and the legend shows it
        // as ±0.3%.
        assertTrue(narrow.toString(), narrow.contains("Center = median · Scale ±0.3%"));
    }
}

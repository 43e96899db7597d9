/*
 * Checks BenchmarkScore's parsing, summary and repeatability text against hand-worked numbers.
 */
package com.jalnoza.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BenchmarkScoreTest {
    @Test
    public void parseRateRefusesWhatIsNoRate() {
        // Null, zero, negative and non-finite rates all fail with one message; "fast" fails in
        // number parsing instead.
        for (String rate : new String[] {null, "0.00", "-3", "NaN", "Infinity"}) {
            IllegalArgumentException refused =
                    assertThrows(IllegalArgumentException.class, () -> BenchmarkScore.parseRate(rate));
            assertEquals("Invalid measured throughput.", refused.getMessage());
        }
        assertThrows(NumberFormatException.class, () -> BenchmarkScore.parseRate("fast"));
        assertEquals(12.5, BenchmarkScore.parseRate("12.50"), 0);
    }

    @Test
    public void summarizeTakesTheMedianAndSpreadOfAnyPassOrder() {
        // For {10, 4, 6} the median is 6 and the spread is (10 − 4) / 6 = 100%; the score points
        // equal the median.
        String odd = BenchmarkScore.summarize("W", "cpu", new double[] {10, 4, 6});
        assertTrue(odd, odd.contains("completed_passes=3\ncpu_median_steps_per_second=6.00\n"
                + "cpu_spread_percent=100.00\n"));
        assertTrue(odd, odd.contains("mobile_score_workload=W\nmobile_score_points=6.00\n"));
        // For {8, 2, 6, 4} the median is (4 + 6) / 2 = 5 and the spread is (8 − 2) / 5 = 120%; the
        // prefix names the keys.
        String even = BenchmarkScore.summarize("W", "mobile", new double[] {8, 2, 6, 4});
        assertTrue(even, even.contains("mobile_median_steps_per_second=5.00\nmobile_spread_percent=120.00"));
        assertTrue(even, even.contains("mobile_score_points=5.00"));
    }

    @Test
    public void repeatabilityJudgesScenesForOnePassAndPassesForMore() {
        // With one pass, repeatability is judged on its scene rates: median 105, spread 10 / 105 =
        // 9.52%, which is above the 5% target.
        String single = BenchmarkScore.cpuRepeatability(new double[] {100}, new double[] {100, 110});
        assertTrue(single, single.contains("cpu_repeatability_status=ABOVE_TARGET\n"
                + "cpu_repeatability_basis=SCENE\ncpu_scene_spread_percent=9.52\n"));
        // With three passes, it is judged on the pass rates: median 101, spread 2 / 101 ≈ 1.98%,
        // which meets the target even though the scenes spread about 20%.
        String passes = BenchmarkScore.cpuRepeatability(
                new double[] {100, 102, 101}, new double[] {90, 110, 100, 100, 101, 101});
        assertTrue(passes, passes.contains("cpu_repeatability_status=MET\ncpu_repeatability_basis=PASS\n"));
        assertTrue(passes, passes.startsWith("cpu_spread_target_percent=5\n"));
    }
}

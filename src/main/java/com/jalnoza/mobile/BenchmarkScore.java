/*
 * Turns measured throughput rates into key=value report lines. parseRate checks one rate given as
 * text. summarize and cpuRepeatability each sort a private copy of their input. They take the
 * median and the max-minus-min spread as a percentage of that median, then format the lines with
 * Locale.ROOT so the decimal point does not vary by device.
 */
package com.jalnoza.mobile;

import java.util.Arrays;
import java.util.Locale;

final class BenchmarkScore {
    /**
     * A spread in percent at or below this value is reported as MET.
     */
    private static final double CPU_SPREAD_TARGET = 5.0;

    private BenchmarkScore() {
    }

    /**
     * Null becomes NaN, so null, NaN, infinities, zero and negative rates all throw
     * IllegalArgumentException. Text that is not a number fails earlier, inside parseDouble, with
     * NumberFormatException.
     */
    static double parseRate(String rate) {
        double value = rate == null ? Double.NaN : Double.parseDouble(rate);
        if (!Double.isFinite(value) || value <= 0.0) {
            throw new IllegalArgumentException("Invalid measured throughput.");
        }
        return value;
    }

    /**
     * Needs at least one rate, because sorted[0] is read. Example: {4, 2, 8, 6} sorts to {2, 4, 6,
     * 8}, so the median is 4 + (6 - 4) / 2 = 5 and the spread is (8 - 2) / 5 * 100 = 120 percent.
     * The median is printed twice, the second time as the score points.
     */
    static String summarize(String workload, String metricPrefix, double[] rates) {
        // Sorting the clone leaves the caller's array in its original order.
        double[] sorted = rates.clone();
        Arrays.sort(sorted);
        int middle = sorted.length / 2;
        double median = sorted.length % 2 == 0
                ? (sorted[middle - 1] + (sorted[middle] - sorted[middle - 1]) / 2.0)
                : sorted[middle];
        double spread = (sorted[sorted.length - 1] - sorted[0]) / median * 100.0;
        return String.format(Locale.ROOT,
                "\ncompleted_passes=%d\n%s_median_steps_per_second=%.2f\n"
                        + "%s_spread_percent=%.2f\nmobile_scoring_status=LOCAL_PREVIEW\n"
                        + "mobile_score_protocol=WCB-MOBILE-SCORE-1\n"
                        + "mobile_score_workload=%s\nmobile_score_points=%.2f\n",
                sorted.length, metricPrefix, median, metricPrefix, spread, workload, median);
    }

    /**
     * Both arrays must be non-empty, since the scene rates are always indexed. Example: CPU rates
     * {100, 104, 102} give median 102 and spread 4 / 102 * 100 = 3.92, which is MET.
     */
    static String cpuRepeatability(double[] cpuRates, double[] sceneRates) {
        double[] cpu = cpuRates.clone();
        Arrays.sort(cpu);
        double cpuMedian = cpu.length % 2 == 0
                ? (cpu[cpu.length / 2 - 1] + (cpu[cpu.length / 2]
                        - cpu[cpu.length / 2 - 1]) / 2.0)
                : cpu[cpu.length / 2];
        double cpuSpread = (cpu[cpu.length - 1] - cpu[0]) / cpuMedian * 100.0;
        double[] scene = sceneRates.clone();
        Arrays.sort(scene);
        double sceneMedian = scene.length % 2 == 0
                ? (scene[scene.length / 2 - 1] + (scene[scene.length / 2]
                        - scene[scene.length / 2 - 1]) / 2.0)
                : scene[scene.length / 2];
        // With a single CPU pass the max equals the min, so cpuSpread would always be 0 and always
        // MET. The scene spread is used as the basis instead, and the basis line reports SCENE.
        double spread = cpuRates.length == 1
                ? (scene[scene.length - 1] - scene[0]) / sceneMedian * 100.0
                : cpuSpread;
        String status = spread <= CPU_SPREAD_TARGET ? "MET" : "ABOVE_TARGET";
        return String.format(Locale.ROOT,
                "cpu_spread_target_percent=%.0f\ncpu_repeatability_status=%s\n"
                        + "cpu_repeatability_basis=%s\ncpu_scene_spread_percent=%.2f\n",
                CPU_SPREAD_TARGET, status, cpuRates.length == 1 ? "SCENE" : "PASS",
                (scene[scene.length - 1] - scene[0]) / sceneMedian * 100.0);
    }
}

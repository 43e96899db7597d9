/*
 * Turns a workload name into timed passes and a block of key=value lines. run sends names starting
 * VULKAN_ to vulkan and all others to cpu. Both paths write each pass's rate through record and
 * end with BenchmarkScore's summary. The CPU path also reads mode, pass count and cadence from the
 * name, and for cadence 2 it adds the repeatability lines. A rate that record refuses throws out
 * of run, so no partial text is returned.
 */
package com.jalnoza.mobile;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs a workload of ScoreCard.WORKLOADS and returns its result as key=value lines. Passes are
 * timed with System.nanoTime, the real clock.
 */
final class Benchmark {
    private static final String CPU_PREFIX = "CPU_BREACH_2000_";
    private static final String CADENCE2 = "_CADENCE2";
    private static final int CPU_STEPS = 2_000;
    private static final int VULKAN_PASSES = 3;
    /**
     * This is the minimum length of one Vulkan pass. The loop stops at the first step that ends
     * past it, so every pass runs at least one step.
     */
    private static final long VULKAN_PASS_NANOS = 10_000_000_000L;

    private Benchmark() {
    }

    static String run(String workload) {
        return workload.startsWith("VULKAN_") ? vulkan(workload) : cpu(workload);
    }

    /** CPU_BREACH_2000_MODE_NP, with _CADENCE2 or not: N passes on the mode's workers. */
    private static String cpu(String workload) {
        boolean cadence2 = workload.endsWith(CADENCE2);
        // Strips the prefix and any cadence suffix. For example,
        // CPU_BREACH_2000_MULTI_FIXED_2_2P_CADENCE2 leaves MULTI_FIXED_2_2P, which the last
        // underscore splits into mode MULTI_FIXED_2 and 2P; dropping the trailing letter gives 2
        // passes.
        String body = workload.substring(CPU_PREFIX.length(),
                workload.length() - (cadence2 ? CADENCE2.length() : 0));
        int split = body.lastIndexOf('_');
        String mode = body.substring(0, split);
        int passes = Integer.parseInt(body.substring(split + 1, body.length() - 1));
        int workers = switch (mode) {
            case "MULTI_FIXED_2" -> 2;
            case "MULTI_FIXED_4", "MULTI_FIXED_4_PERF" -> 4;
            case "MULTI_AUTO" -> Runtime.getRuntime().availableProcessors();
            // Any mode not named above, SINGLE_THREAD among them, runs on one worker.
            default -> 1;
        };
        int scenes = cadence2 ? 2 : 1;
        StringBuilder result = new StringBuilder(String.format(Locale.ROOT,
                "cpu_status=COMPLETE\ncpu_mode=%s\nsimulation_worker_count=%d\n", mode, workers));
        double[] rates = new double[passes];
        double[] sceneRates = new double[passes * scenes];
        // A single worker runs without a pool, and the null is passed to step. The finally block
        // shuts down only a pool it made, even when record throws.
        ExecutorService pool = workers > 1 ? Executors.newFixedThreadPool(workers) : null;
        try {
            for (int pass = 0; pass < passes; pass++) {
                long passNanos = 0;
                for (int scene = 0; scene < scenes; scene++) {
                    // Each scene gets a new bulkhead, built before the clock starts, so every
                    // scene times the same 2,000 steps from a fresh start.
                    PhysxBulkhead bulkhead = new PhysxBulkhead();
                    long start = System.nanoTime();
                    for (int step = 0; step < CPU_STEPS; step++) bulkhead.step(pool, workers);
                    long nanos = System.nanoTime() - start;
                    passNanos += nanos;
                    sceneRates[pass * scenes + scene] = CPU_STEPS * 1e9 / nanos;
                }
                // The pass rate is total steps over total time, not the mean of the scene rates:
                // scenes of 0.5 s and 1.5 s give 4,000 / 2 s = 2,000 steps/s.
                rates[pass] = record(result, "cpu", pass, CPU_STEPS * scenes * 1e9 / passNanos);
            }
        } finally {
            if (pool != null) pool.shutdownNow();
        }
        result.append(BenchmarkScore.summarize(workload, "cpu", rates));
        if (cadence2) result.append(BenchmarkScore.cpuRepeatability(rates, sceneRates));
        return result.toString();
    }

    /** VULKAN_SPHERES_3X10: 3 passes of 10 seconds stepping a field of that many spheres. */
    private static String vulkan(String workload) {
        // Takes the second underscore field as the sphere count, so VULKAN_1024_3X10 gives 1024.
        // The 3X10 part is not read; pass count and length come from the constants.
        int spheres = Integer.parseInt(workload.split("_")[1]);
        StringBuilder result = new StringBuilder(String.format(Locale.ROOT,
                "mobile_test=%s\ngpu=%s\n", workload, VulkanSpheres.NAME));
        double[] rates = new double[VULKAN_PASSES];
        for (int pass = 0; pass < VULKAN_PASSES; pass++) {
            VulkanSpheres field = new VulkanSpheres(spheres);
            long steps = 0;
            long start = System.nanoTime();
            long nanos;
            do {
                field.step();
                steps++;
                nanos = System.nanoTime() - start;
            } while (nanos < VULKAN_PASS_NANOS);
            rates[pass] = record(result, "mobile", pass, steps * 1e9 / nanos);
        }
        result.append(BenchmarkScore.summarize(workload, "mobile", rates));
        return result.toString();
    }

    /** Writes a pass's rate as text and reads it back, so a refused rate stops the run. */
    private static double record(StringBuilder result, String prefix, int pass, double rate) {
        String text = String.format(Locale.ROOT, "%.2f", rate);
        result.append(prefix).append("_pass_").append(pass + 1)
                .append("_steps_per_second=").append(text).append('\n');
        // Returning the parsed two-decimal text rather than the raw double keeps the summary's
        // inputs equal to the printed pass lines.
        return BenchmarkScore.parseRate(text);
    }
}

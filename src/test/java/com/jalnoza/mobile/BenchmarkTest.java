/*
 * Runs real CPU workloads and checks the text that their names produce.
 */
package com.jalnoza.mobile;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** How a workload's name sets its mode, workers, passes and cadence. */
public class BenchmarkTest {
    @Test
    public void autoModeUsesEveryProcessorAndOneScenePerPass() {
        String result = Benchmark.run("CPU_BREACH_2000_MULTI_AUTO_1P");
        // MULTI_AUTO takes its worker count from availableProcessors, and 1P with no cadence
        // suffix gives no repeatability lines.
        assertTrue(result, result.startsWith("cpu_status=COMPLETE\ncpu_mode=MULTI_AUTO\nsimulation_worker_count="
                + Runtime.getRuntime().availableProcessors() + "\ncpu_pass_1_steps_per_second="));
        assertTrue(result, result.contains("completed_passes=1\n"));
        assertFalse(result, result.contains("cpu_repeatability"));
    }

    @Test
    public void performanceCoreModeRunsFourWorkersOverTwoScenes() {
        String result = Benchmark.run("CPU_BREACH_2000_MULTI_FIXED_4_PERF_1P_CADENCE2");
        // The mode keeps its _PERF tail because only the last underscore splits off the pass
        // count. With one pass and CADENCE2, repeatability is judged on scenes.
        assertTrue(result, result.contains("cpu_mode=MULTI_FIXED_4_PERF\nsimulation_worker_count=4\n"));
        assertTrue(result, result.contains("cpu_repeatability_basis=SCENE\n"));
        assertTrue(result, result.contains("mobile_score_workload=CPU_BREACH_2000_MULTI_FIXED_4_PERF_1P_CADENCE2\n"));
    }
}

/*
 * Tests Singularity's timeline over 600 spheres: none captured early, all captured and reading NaN
 * by 8,600, all released at once, and the base array handed back 2,400 after release. Also tests
 * the bounds of RepairArm.onCore.
 */
package com.jalnoza.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The singularity of Yellow Alert and the repair arm's reach, which the reactor's jobs rest on. */
public class YellowAlertRulesTest {
    @Test
    public void singularityCapturesEverySphereThenLetsThemGo() {
        float[] base = new float[600 * 3];
        // Only y, at offset 1 of each triple, is set, so every sphere starts at height 0.5.
        for (int i = 0; i < base.length; i += 3) base[i + 1] = 0.5f;
        Singularity singularity = new Singularity();
        singularity.setActive(true, 0, base);
        singularity.positions(1_000, base);
        assertEquals(0, singularity.captured());
        float[] held = singularity.positions(8_600, base);
        assertEquals(600, singularity.captured());
        assertTrue(Float.isNaN(held[1]));
        singularity.setActive(false, 9_000, base);
        // Release empties captured() at once, yet the first returning height is 0.018 rather than
        // 0.5.
        float[] returning = singularity.positions(9_000, base);
        assertEquals(0, singularity.captured());
        assertEquals(0.018f, returning[1], 0f);
        // assertSame requires the very base array back once the return has run its 2,400.
        assertSame(base, singularity.positions(9_000 + 2_400, base));
    }

    @Test
    public void repairArmReachesTheCoreAndItsRimBands() {
        // A core 100 wide with rims 20 deep, from y 0 to 300.
        assertTrue(RepairArm.onCore(0, 150, 100, 0, 300, 20));
        // Below the core the reach ends at -8 (-9 fails), while above it the full 20-deep rim
        // counts (320 passes, 321 fails).
        assertTrue(RepairArm.onCore(0, -8, 100, 0, 300, 20));
        assertFalse(RepairArm.onCore(0, -9, 100, 0, 300, 20));
        assertTrue(RepairArm.onCore(0, 320, 100, 0, 300, 20));
        assertFalse(RepairArm.onCore(0, 321, 100, 0, 300, 20));
        assertFalse(RepairArm.onCore(101, 150, 100, 0, 300, 20));
        // A zero width rejects even a point at x 0 inside the height range.
        assertFalse(RepairArm.onCore(0, 150, 0, 0, 300, 20));
    }
}

/*
 * Loads warpcore_mobile and calls ReactorView's private static native methods by reflection.
 * create returns a handle, advance fills an 1800-float array with 600 sphere positions and reports
 * success, and destroy ends the handle. The tests check that positions stay within a radius of
 * 0.97 and a height of 0 to 1, that bad input is refused, and that Reset on a live view brings
 * back frames of a fresh scene.
 */
package com.jalnoza.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import android.os.SystemClock;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The native scene behind ReactorView, through the view's own native methods. */
@RunWith(RobolectricTestRunner.class)
public class NativeSceneTest {
    private static Method create;
    private static Method advance;
    private static Method destroy;

    @BeforeClass
    public static void load() throws Exception {
        // The native methods can't be called until the library is loaded, so this runs once before
        // any test.
        System.loadLibrary("warpcore_mobile");
        create = ReactorView.class.getDeclaredMethod("create");
        advance = ReactorView.class.getDeclaredMethod("advance", long.class, float[].class);
        destroy = ReactorView.class.getDeclaredMethod("destroy", long.class);
        create.setAccessible(true);
        advance.setAccessible(true);
        destroy.setAccessible(true);
    }

    private static boolean advance(long handle, float[] positions) throws Exception {
        return (boolean) advance.invoke(null, handle, positions);
    }

    @Test
    public void spheresStayInsideTheGlass() throws Exception {
        long handle = (long) create.invoke(null);
        assertNotEquals(0L, handle);
        // Three floats for each of 600 spheres, the count that the telemetry line reports.
        float[] positions = new float[1800];
        float[] start = null;
        for (int call = 0; call < 3_000; call++) {
            assertTrue(advance(handle, positions));
            if (start == null) start = positions.clone();
            for (int i = 0; i < positions.length; i += 3) {
                // x and z are checked as a horizontal radius and y as a height.
                assertTrue(Math.hypot(positions[i], positions[i + 2]) <= 0.97);
                assertTrue(positions[i + 1] >= 0f && positions[i + 1] <= 1f);
            }
        }
        assertFalse(Arrays.equals(start, positions));
        // The array is one float short of 600 triples, and advance returns false.
        assertFalse(advance(handle, new float[1799]));
        destroy.invoke(null, handle);
    }

    @Test
    public void zeroHandleIsRefused() throws Exception {
        assertFalse(advance(0L, new float[1800]));
        // destroy on a zero handle must return without failing.
        destroy.invoke(null, 0L);
    }

    @Test
    public void resetStartsAFreshScene() throws Exception {
        Set<Integer> fresh = new HashSet<>();
        long handle = (long) create.invoke(null);
        float[] frame = new float[1800];
        for (int call = 0; call < 3_000; call++) {
            advance(handle, frame);
            // Hashes of the first 3,000 frames of a new scene; the check below relies on create
            // starting every scene the same way.
            fresh.add(Arrays.hashCode(frame));
        }
        destroy.invoke(null, handle);

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        try {
            ReactorView reactor = Screens.all(controller.get(), ReactorView.class).get(0);
            Field positions = ReactorView.class.getDeclaredField("positions");
            positions.setAccessible(true);
            // Each advance call takes 33 ms of the host's clock: 3,000 calls take 99 s.
            long end = SystemClock.uptimeMillis() + 100_000;
            while (SystemClock.uptimeMillis() < end) Thread.sleep(1);
            // After about 3,000 steps the view's frame must be outside the fresh set, or the Reset
            // check would pass without a reset.
            assertFalse(fresh.contains(Arrays.hashCode((float[]) positions.get(reactor))));
            Screens.control(controller.get(), "Reset").performClick();
            long deadline = System.currentTimeMillis() + 20_000;
            // Busy-waits in real time while the simulation thread writes positions, until a frame
            // matches one from a fresh scene.
            while (!fresh.contains(Arrays.hashCode((float[]) positions.get(reactor)))) {
                assertTrue("No fresh scene after Reset", System.currentTimeMillis() < deadline);
            }
        } finally {
            controller.pause().stop().destroy();
        }
    }
}

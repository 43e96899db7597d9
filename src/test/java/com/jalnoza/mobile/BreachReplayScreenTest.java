/*
 * Checks the replay screen for every BreachScene, and checks the PhysX bulkhead capture. For each
 * scene, the screen test draws the replay, moves Robolectric's clock 2.5 s and expects a different
 * picture, then presses Replay and expects the starting picture again. The capture test reads
 * frames as records of three floats per actor and compares the first frame with the last.
 */
package com.jalnoza.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.widget.Spinner;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class BreachReplayScreenTest {
    @Test
    public void eachSceneReplaysItsMovingFrames() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Menu item 1 is the replay screen.
        shadowOf(activity).clickMenuItem(1);
        // The reactor's simulation loop, left behind, ends after its current step.
        Thread.sleep(200);
        Spinner scenes = Screens.all(activity, Spinner.class).get(0);
        for (BreachScene scene : BreachScene.values()) {
            scenes.setSelection(scene.ordinal());
            shadowOf(Looper.getMainLooper()).idle();
            BreachReplay replay = Screens.all(activity, BreachReplay.class).get(0);
            assertEquals(scene.title + " replay", replay.getContentDescription());
            // Replay restarts the scene, so the first picture is taken at its start.
            Screens.control(activity, "Replay").performClick();
            int[] start = picture(replay);
            ShadowSystemClock.advanceBy(Duration.ofMillis(2_500));
            assertFalse(scene.title, java.util.Arrays.equals(start, picture(replay)));
            Screens.control(activity, "Replay").performClick();
            assertArrayEquals(scene.title, start, picture(replay));
        }
        controller.pause().stop().destroy();
    }

    private static int[] picture(BreachReplay replay) {
        Bitmap bitmap = Bitmap.createBitmap(replay.getWidth(), replay.getHeight(), Bitmap.Config.ARGB_8888);
        replay.draw(new Canvas(bitmap));
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }

    @Test
    public void bulkheadBlocksScatterAfterTheImpact() {
        IllegalStateException refused = assertThrows(IllegalStateException.class, BreachScene.BULKHEAD::capture);
        assertEquals("Bulkhead Impact uses the PhysX capture.", refused.getMessage());
        float[] frames = MainActivity.frames(BreachScene.BULKHEAD);
        // Each frame holds three floats per actor; the first float of each triple is compared as x
        // and the second as height.
        int stride = BreachScene.BULKHEAD.actors * 3;
        assertEquals(0, frames.length % stride);
        int last = frames.length / stride - 1;
        float[] start = blocks(frames, 0, stride), end = blocks(frames, last, stride);
        // The blocks' x extent must more than double and their mean height must fall below half.
        assertTrue(end[1] - end[0] > 2 * (start[1] - start[0]));
        assertTrue(end[2] < start[2] / 2);
        // The impactor, the last actor, has flown in from the left.
        assertTrue(frames[last * stride + stride - 3] > frames[stride - 3] + 3f);
    }

    /** Least and greatest x and the mean height of the blocks in a frame. */
    private static float[] blocks(float[] frames, int frame, int stride) {
        // The last actor is left out. Height adds each block's y divided by the block count, which
        // gives the mean.
        float least = Float.MAX_VALUE, greatest = -Float.MAX_VALUE, height = 0f;
        for (int block = 0; block < BreachScene.BULKHEAD.actors - 1; block++) {
            int index = frame * stride + block * 3;
            least = Math.min(least, frames[index]);
            greatest = Math.max(greatest, frames[index]);
            height += frames[index + 1] / (BreachScene.BULKHEAD.actors - 1);
        }
        return new float[] {least, greatest, height};
    }
}

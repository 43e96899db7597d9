/*
 * Draws a robotic arm standing beside a core whose orientation is given by axisAngle, reaching
 * toward a target point, and runs a spark particle system while it welds. Input goes through
 * pointAt, which checks the point with onCore and stores it as a normalized target. release stops
 * welding but keeps the existing sparks, while toggle and clear reset everything. Each draw call
 * renders the arm from the stored target, takes its time step from lastFrame, then updates and
 * draws the sparks, so it expects one call per frame with a rising millisecond clock. Every
 * drawing step shares one Paint.
 */
package com.jalnoza.mobile;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.Arrays;

import java.util.Random;

/** Animated repair arm that welds the core and sprays sparks. */
final class RepairArm {
    private static final int[] SPARK_COLORS = {0xFFFF7024, 0xFFFFB746,
            0xFFFFECC4};
    private static final float SPARK_GRAVITY = 18f; // downward acceleration of sparks
    private static final int SPARKS_PER_SECOND = 3_250;
    /**
     * Size of the spark ring buffer. nextSpark wraps around, so new sparks overwrite the oldest
     * slots even if those sparks are still alive.
     */
    private static final int CAPACITY = 4_096;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Random random = new Random();
    // Particle state, one slot per spark.
    private final float[] x = new float[CAPACITY], h = new float[CAPACITY];
    private final float[] z = new float[CAPACITY];
    private final float[] vx = new float[CAPACITY], vy = new float[CAPACITY];
    private final float[] vz = new float[CAPACITY];
    private final float[] life = new float[CAPACITY];
    /**
     * Per-shade line buffers, refilled every frame with four floats per spark (head x, head y,
     * tail x, tail y); 4 * CAPACITY fits every spark in a single shade.
     */
    private final float[][] streaks = new float[SPARK_COLORS.length][4 * CAPACITY];
    private final int[] lineSizes = new int[SPARK_COLORS.length];

    private boolean active;
    private boolean welding;
    private float targetX = .75f, targetY = .69f;
    private float emission;
    private int nextSpark;
    /**
     * Clock value of the previous draw; 0 makes the next frame use a zero time step.
     */
    private long lastFrame;

    boolean isActive() { return active; }
    boolean isWelding() { return welding; }

    boolean toggle() {
        active = !active;
        clear();
        return active;
    }

    /**
     * Kills every spark by zeroing its life. Positions and velocities are left as they are,
     * because dead slots are only written again when a spark is spawned.
     */
    void clear() {
        welding = false;
        emission = 0f;
        lastFrame = 0L;
        nextSpark = 0;
        targetX = .75f;
        targetY = .69f;
        Arrays.fill(life, 0f);
    }

    void release() {
        welding = false;
        emission = 0f;
    }

    /**
     * Tests a point given relative to the core center. The rim is an ellipse of half-height
     * coreRy, so at offset x it lies sqrt(1 - (x/coreRx)^2) * coreRy from the top and bottom
     * lines. Example: with coreRy 20 at x 0, the point may lie up to 8.6 above coreTop or up to 20
     * below coreBottom. At |x| = coreRx the band shrinks to exactly coreTop..coreBottom.
     */
    static boolean onCore(float x, float y, float coreRx, float coreTop,
                          float coreBottom, float coreRy) {
        if (coreRx <= 0f || Math.abs(x) > coreRx) return false;
        float ex = x / coreRx;
        float surfaceHeight = (float) Math.sqrt(Math.max(0f,
                1f - ex * ex)) * coreRy;
        final float tolerance = .43f;
        // The band above the top rim is shallower than the one below the bottom rim.
        return y >= coreTop - surfaceHeight * tolerance &&
                y <= coreBottom + surfaceHeight;
    }

    /**
     * On a hit, stores targetX in [-1, 1] and targetY as a fraction from top to bottom. targetY
     * can fall outside 0..1, because onCore accepts points beyond the rims. A miss, or an inactive
     * arm, ends welding and returns false.
     */
    boolean pointAt(float x, float y, float coreRx, float coreTop,
                    float coreBottom, float coreRy) {
        if (!active || coreRx <= 0f || !onCore(x, y, coreRx, coreTop,
                coreBottom, coreRy)) {
            release();
            return false;
        }
        targetX = x / coreRx;
        targetY = (y - coreTop) / (coreBottom - coreTop);
        if (!welding) emission = 120f; // initial burst on first contact
        welding = true;
        return true;
    }

    /**
     * Horizontal positions here are offset by cx.
     */
    void draw(Canvas c, float cx, float top, float bottom, float rx,
              float perspective, float cz, float axisAngle, long now) {
        // The base stands on a ground ellipse 1.62 radii from the axis, rotated .64 rad past
        // axisAngle; perspective squashes the depth direction.
        float baseAngle = axisAngle + .64f, outward = rx * 1.62f;
        float centerX = cx + (float) Math.cos(baseAngle) * outward;
        float centerZ = cz + perspective * 1.62f * (float) Math.sin(baseAngle);
        float armY = centerZ - rx * .25f;
        float targetPivotX = cx + targetX * rx;
        float targetPivotY = top + targetY * (bottom - top);
        // The elbow sits 28% of the way across to the target, and the wrist sits 14% of the way
        // back from the target toward the elbow.
        float elbowX = centerX + (targetPivotX - centerX) * .28f;
        // Lift the elbow above the line from the shoulder to the target.
        float elbowY = armY + (targetPivotY - armY) * .62f - rx * .22f;
        float wristY = targetPivotY + (elbowY - targetPivotY) * .14f;
        float wristX = targetPivotX + (elbowX - targetPivotX) * .14f;
        oval(c, centerX, centerZ + rx * .025f, rx * .23f, rx * .081f, 0xFF080E16);
        oval(c, centerX, centerZ, rx * .22f, rx * .058f, 0xFF6A8292);
        oval(c, centerX, centerZ - rx * .02f, rx * .17f, rx * .042f, 0xFF243848);
        for (int i = 0; i < 4; i++) {
            double angle = i * Math.PI / 2.0 + baseAngle;
            paint.setColor(0xFFC0D1DC);
            c.drawCircle(.185f * rx * (float) Math.cos(angle) + centerX,
                    .044f * rx * (float) Math.sin(angle) + centerZ,
                    rx * .017f, paint);
        }
        link(c, centerX, centerZ - rx * .035f, centerX, armY, rx * .16f);
        link(c, centerX, armY, elbowX, elbowY, rx * .116f);
        link(c, elbowX, elbowY, wristX, wristY, rx * .084f);
        link(c, wristX, wristY, targetPivotX, targetPivotY, rx * .042f);
        joint(c, centerX, armY, rx * .079f);
        joint(c, elbowX, elbowY, rx * .075f);
        joint(c, wristX, wristY, rx * .045f);

        // Time step in seconds, capped at 50 ms so that a stall doesn't fling the sparks: 16 ms
        // gives .016, and 200 ms gives .05.
        float dt = lastFrame == 0L ? 0f
                : Math.min(.05f, (now - lastFrame) * .001f);
        lastFrame = now;
        drawSparks(c, cx, rx, perspective, cz, axisAngle, dt, targetPivotY);
        if (welding) {
            // Flickering glow at the welding point.
            float flicker = .85f + .15f * (float) Math.sin(now * .04d);
            // flicker ranges from .70 to 1.00 over a period of about 157 ms; the innermost oval
            // keeps a fixed size.
            oval(c, targetPivotX, targetPivotY, rx * .16f * flicker,
                    rx * .14f * flicker, 0x32FF9F35);
            oval(c, targetPivotX, targetPivotY, rx * .07f * flicker,
                    rx * .065f * flicker, 0xBFFFAA45);
            oval(c, targetPivotX, targetPivotY, rx * .028f, rx * .026f,
                    0xFFFFF6DC);
        }
    }

    private void drawSparks(Canvas c, float cx, float rx, float perspective,
                            float cz, float axisAngle, float dt, float targetWorldY) {
        Arrays.fill(lineSizes, 0);
        float sin = (float) Math.sin(axisAngle), cos = (float) Math.cos(axisAngle);
        if (welding) {
            // Carries fractional sparks between frames: at dt .0167, 3250 * dt is 54.275, so 54
            // sparks are born and .275 is kept.
            emission += SPARKS_PER_SECOND * dt;
            int births = (int) emission;
            emission -= births;
            // The start point is the target on the core's unit circle, rotated by axisAngle.
            // Projecting it back gives exactly the weld point's screen x, and startH makes the
            // screen y match as well, unless the height is clamped to the floor.
            float surface = (float) Math.sqrt(Math.max(0f,
                    1f - targetX * targetX));
            float startX = targetX * cos + surface * sin;
            float startZ = surface * cos - targetX * sin;
            // Start height above the floor, in units of the core radius.
            float startH = Math.max(0f, (cz + surface * perspective
                    - targetWorldY) / rx);
            for (int i = 0; i < births; i++) {
                int spark = nextSpark;
                nextSpark = (nextSpark + 1) % CAPACITY;
                x[spark] = startX; z[spark] = startZ; h[spark] = startH;
                // Random sideways spread plus a forward push away from the core.
                float length = (random.nextFloat() - .5f) * 4.8f
                        + targetX * 1.3f;
                float forward = 1.45f + random.nextFloat() * 4f;
                vx[spark] = length * cos + forward * sin;
                vz[spark] = forward * cos - length * sin;
                vy[spark] = .20f + random.nextFloat() * 2.15f;
                life[spark] = .76f + random.nextFloat() * .72f;
            }
        }
        for (int i = 0; i < CAPACITY; i++) {
            if (life[i] <= 0f) continue;
            life[i] -= dt;
            if (life[i] <= 0f) continue;
            // Tested before this frame's motion, so a spark that lands in this frame only starts
            // sliding on the next one.
            boolean grounded = h[i] == 0f && vy[i] == 0f;
            if (grounded) {
                float friction = Math.max(0f, 1f - 2.4f * dt);
                vx[i] *= friction;
                vz[i] *= friction;
            } else {
                // Constant gravity: h += dt * (v - g dt / 2), then v -= g dt.
                h[i] += dt * (vy[i] - .5f * SPARK_GRAVITY * dt);
                vy[i] -= SPARK_GRAVITY * dt;
                if (h[i] <= 0f && vy[i] < 0f) {
                    h[i] = 0f;
                    // Sparks bounce only when they hit the floor fast enough.
                    vy[i] = vy[i] < -1.6f ? -vy[i] * .20f : 0f;
                    vx[i] *= .78f;
                    vz[i] *= .78f;
                }
            }
            x[i] += vx[i] * dt;
            z[i] += vz[i] * dt;
            // Grounded sparks and sparks with .32 s of life or less use shade 0; sparks above .74
            // s use shade 2.
            int shade = grounded ? 0 : life[i] > .74f ? 2 : life[i] > .32f ? 1 : 0;
            float[] out = streaks[shade];
            int n = lineSizes[shade];
            // Projection: screen x = cx + (x cos - z sin) * rx, and screen y = cz + (x sin + z
            // cos) * perspective - h * rx.
            out[n] = cx + (x[i] * cos - z[i] * sin) * rx;
            out[n + 1] = cz + (x[i] * sin + z[i] * cos) * perspective
                    - h[i] * rx;
            // Tail point traced back along the velocity.
            out[n + 2] = out[n] - (vx[i] * cos - vz[i] * sin) * rx * .026f;
            float previousHeight = Math.max(0f, h[i] - vy[i] * .026f);
            out[n + 3] = cz + (x[i] * sin + z[i] * cos
                    - (vx[i] * sin + vz[i] * cos) * .026f) * perspective
                    - previousHeight * rx;
            lineSizes[shade] += 4;
        }
        // Set on every frame, because link leaves the shared paint with ROUND caps.
        paint.setStrokeCap(Paint.Cap.BUTT);
        for (int shade = 0; shade < SPARK_COLORS.length; shade++) {
            if (lineSizes[shade] == 0) continue;
            paint.setColor(SPARK_COLORS[shade]);
            paint.setStrokeWidth(Math.max(1f, rx * (.009f + shade * .002f)));
            c.drawLines(streaks[shade], 0, lineSizes[shade], paint);
        }
    }

    private void link(Canvas c, float sx, float sy, float ex, float ey,
                      float width) {
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(width); paint.setColor(0xFF14202A); c.drawLine(sx, sy, ex, ey, paint);
        paint.setStrokeWidth(width * .73f); paint.setColor(0xFF617789); c.drawLine(sx, sy, ex, ey, paint);
        paint.setStrokeWidth(width * .18f); paint.setColor(0xFFACC5D5);
        c.drawLine(sx, sy - width * .17f, ex, ey - width * .17f, paint);
    }

    private void joint(Canvas c, float x, float y, float r) {
        oval(c, x, y, r, r, 0xFF172631);
        oval(c, x, y, r * .66f, r * .66f, 0xFF8199A8);
        oval(c, x, y, r * .30f, r * .30f, 0xFFFFBC4B);
    }

    private void oval(Canvas c, float x, float y, float rx, float ry,
                      int color) {
        paint.setColor(color); c.drawOval(x - rx, y - ry, x + rx, y + ry, paint);
    }
}

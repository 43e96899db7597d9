/*
 * Replays precomputed scene motion as an animated View. frames holds, for each frame, x, y and
 * depth for every actor, so one frame spans stride floats. onDraw turns elapsed uptime into a
 * fractional frame and interpolates positions between the two nearest frames. It projects them
 * onto a slanted floor grid over the scene's set piece, then keeps requesting redraws until the
 * last frame or stop(). One shared Paint is reused by every draw call, so each helper sets the
 * colour, alpha and style it needs before drawing.
 */
package com.jalnoza.mobile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.View;

final class BreachReplay extends View {
    private static final int[] COLORS = {
            0xFF337B9D, 0xFF419BB8, 0xFF65CADD, 0xFF94DFEC
    };
    private static final int[] DECK_COLORS = {
            0xFF537B91, 0xFF759CAC, 0xFFC68E4E, 0xFFEDBE7A
    };
    private static final int[] CORE_COLORS = {
            0xFF9353C6, 0xFFBD7AEA, 0xFF6C91D9, 0xFFB6D7FE
    };
    private static final int[] HOT_COLORS = {
            0xFFFF773A, 0xFFFFAF45, 0xFFFDD480, 0xFFFFF0CF
    };
    private static final int[] CARGO_COLORS = {
            0xFF3C97AD, 0xFF79C7BC, 0xFFDB9859, 0xFF628AAE
    };

    private final BreachScene scene;
    private final float[] frames;
    private final int stride;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private long start;
    private boolean running;

    BreachReplay(Context context, BreachScene scene, float[] frames) {
        super(context);
        this.scene = scene;
        this.frames = frames;
        // Three floats (x, y, depth) per actor per frame. This matches the index layout
        // BreachScene.capture writes.
        stride = scene.actors * 3;
        // The minimum height is 300 density-independent pixels, converted to pixels for this
        // screen.
        setMinimumHeight(Math.round(300 * getResources().getDisplayMetrics().density));
        setContentDescription(scene.title + " replay");
        // Playback starts as soon as the view is built.
        replay();
    }

    /**
     * Restarts the clock from frame 0 and draws again. It also resumes the redraw loop after
     * stop() or after the end was reached.
     */
    void replay() {
        start = SystemClock.uptimeMillis();
        running = true;
        invalidate();
    }

    /**
     * Only clears the flag. The next onDraw then schedules no further frame, so the picture
     * freezes where it was.
     */
    void stop() {
        running = false;
    }

    /**
     * Linear blend of two frame values. An alpha of 0 gives frames[a] and 1 gives frames[b].
     */
    private float interpolate(int a, int b, float alpha) {
        return frames[a] + (frames[b] - frames[a]) * alpha;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(0xFF08121E);
        // An array shorter than one stride gives -1, and only the background is drawn.
        int endFrame = frames.length / stride - 1;
        if (endFrame < 0) return;
        // Elapsed milliseconds times 30 / 1000 gives frames, clamped to the last one. Example:
        // 1000 ms gives 30.0; with 126 frames playback holds at 125 after about 4.17 s.
        float simulationTime = Math.min(endFrame, (SystemClock.uptimeMillis() - start) * (BreachScene.FRAME_RATE / 1_000f));
        // Example: 12.4 gives first 12, second 13 and alpha 0.4. At the end, first and second are
        // both endFrame and alpha is 0.
        int first = (int) simulationTime;
        int second = Math.min(first + 1, endFrame);
        float alpha = simulationTime - first;
        // One world unit in pixels, chosen so 22 units fit across and 9 down. Example: 1080 by 900
        // gives min(49.1, 100) = 49.1.
        float unit = Math.min(getWidth() / 22f, getHeight() / 9f);
        float originX = getWidth() * 0.5f;
        float originY = getHeight() * (scene == BreachScene.BULKHEAD ? 0.57f : 0.68f);
        int gridRadius = scene == BreachScene.BULKHEAD ? 4 : 10;

        // A width of 0 draws hairlines. It also clears widths left by streaks drawn on the
        // previous frame.
        paint.setStrokeWidth(0f);
        paint.setColor(0xFF28495D);
        // Rows are spaced by the same 0.31 per depth unit the actor projection uses.
        for (int y = -gridRadius; y <= gridRadius; y++) {
            float lineY = originY + y * unit * 0.31f;
            canvas.drawLine(0, lineY, getWidth(), lineY, paint);
        }
        // Each line traces a constant world x from depth -gridRadius to +gridRadius. It moves 0.5
        // unit right and 0.31 unit down per depth unit, as actors do.
        for (int x = -18; x <= 18; x += 2) {
            canvas.drawLine(originX + (x - gridRadius * 0.5f) * unit,
                    originY - gridRadius * unit * 0.31f,
                    originX + (x + gridRadius * 0.5f) * unit,
                    originY + gridRadius * unit * 0.31f, paint);
        }

        // The last actor of the bulkhead scene is the impactor, drawn separately as a circle.
        boolean impactorPresent = scene == BreachScene.BULKHEAD;
        // Scene time in seconds, compared with BreachScene's event times.
        float sceneTime = simulationTime / BreachScene.FRAME_RATE;
        // The set pieces and the core are drawn before the actors, so the actors appear on top of
        // them.
        drawSetPiece(canvas, originX, originY, unit, sceneTime);
        if (scene == BreachScene.CONTAINMENT) {
            drawCore(canvas, originX, originY, unit, sceneTime);
        }
        // The impactor occupies the last actor slot, so the loop stops before it.
        int regularActors = impactorPresent ? scene.actors - 1 : scene.actors;
        for (int actor = 0; actor < regularActors; actor++) {
            // The actor's x is at offset 0, y at 1 and depth at 2 within each frame block.
            int firstIndex = first * stride + actor * 3;
            int secondIndex = second * stride + actor * 3;
            float depth = interpolate(firstIndex + 2, secondIndex + 2, alpha);
            float worldX = interpolate(firstIndex, secondIndex, alpha);
            // Projection: screen x adds half the depth. Screen y adds 0.31 of depth and subtracts
            // world y, so a larger world y is drawn higher.
            float x = originX + (worldX + depth * 0.5f) * unit;
            // Cargo whose world x passes 9.5 is no longer drawn. This is near the airlock window's
            // right edge at 9.7 units.
            if (scene == BreachScene.AIRLOCK && worldX > 9.5f) {
                continue;
            }
            float worldY = interpolate(firstIndex + 1, secondIndex + 1, alpha);
            float y = originY + (depth * 0.31f - worldY) * unit;
            if (scene == BreachScene.MANIFOLD) {
                // 48 sparks belong to each of the three leaks (144 actors).
                int leak = actor / 48;
                float age = sceneTime - BreachScene.manifoldTime(leak);
                // A spark is visible for 1.12 s after its leak fires, fading from alpha 235.
                // Example: an age of 0.56 gives 118.
                if (age >= 0f && age < 1.12f) {
                    paint.setColor(HOT_COLORS[actor % HOT_COLORS.length]);
                    paint.setAlpha(Math.round(235 * (1f - age / 1.12f)));
                    paint.setStrokeWidth(Math.max(1f, unit * 0.055f));
                    // The streak starts 18% of the way back toward its leak's nozzle, which sits
                    // 2.4 units above the origin. The streak therefore points away from the leak.
                    float fromX = x - (x - (originX + BreachScene.manifoldX(leak) * unit)) * 0.18f;
                    float fromY = y - (y - (originY - 2.4f * unit)) * 0.18f;
                    canvas.drawLine(fromX, fromY, x, y, paint);
                }
            } else {
                // Deck panels are drawn as wide flat slabs; other actors are drawn as small
                // squares.
                boolean panel = scene.isDeckPanel(actor);
                float halfWidth = unit * (panel ? 0.34f : 0.18f);
                float halfHeight = unit * (panel ? 0.075f : 0.18f);
                // Example: actor 21 gives (1 + 21) % 4 = 2.
                int palette = (actor / 20 + actor) % COLORS.length;
                // MANIFOLD actors never reach this branch, so the final fallback serves AIRLOCK
                // and GRAVITY. Deck panels take DECK_COLORS 0–1 and debris takes 2–3, alternating
                // by actor parity.
                int color = impactorPresent ? COLORS[palette]
                        : scene == BreachScene.DECK ? DECK_COLORS[(panel ? 0 : 2) + actor % 2]
                        : scene == BreachScene.CONTAINMENT ? CORE_COLORS[palette]
                        : CARGO_COLORS[palette];
                paint.setColor(color);
                canvas.drawRect(x - halfWidth, y - halfHeight, x + halfWidth, y + halfHeight, paint);
                // A lighter line along each block's top edge.
                paint.setColor(impactorPresent ? 0xFF9DE5EB : 0x99E2F5FF);
                canvas.drawLine(x - halfWidth, y - halfHeight,
                        x + halfWidth, y - halfHeight, paint);
            }
        }

        if (impactorPresent) {
            // The impactor is read at the slot index actors - 1.
            int index = first * stride + regularActors * 3;
            int next = second * stride + regularActors * 3;
            float depth = interpolate(index + 2, next + 2, alpha);
            float x = originX + (interpolate(index, next, alpha) + depth * 0.5f) * unit;
            float y = originY + (depth * 0.31f - interpolate(index + 1, next + 1, alpha)) * unit;
            paint.setColor(0xFFFFC16A);
            canvas.drawCircle(x, y, unit * 0.6f, paint);
        }
        // The redraw loop ends at the last frame or after stop(). Only replay() starts it again.
        if (running && first < endFrame) postInvalidateOnAnimation();
    }

    /**
     * Only MANIFOLD, AIRLOCK and GRAVITY have set pieces here. The containment core is drawn from
     * onDraw.
     */
    private void drawSetPiece(Canvas canvas, float originX, float originY,
                              float unit, float sceneTime) {
        switch (scene) {
            case MANIFOLD -> drawManifold(canvas, originX, originY, unit, sceneTime);
            case AIRLOCK -> drawAirlock(canvas, originX, originY, unit, sceneTime);
            case GRAVITY -> drawGravityEmitters(canvas, originX, originY, unit, sceneTime);
            default -> {
            }
        }
    }

    private void drawManifold(Canvas canvas, float originX, float originY,
                              float unit, float sceneTime) {
        float y = originY - 2.4f * unit;
        paint.setColor(0xFF354A5B);
        // The pipe runs from -6 to +6 units at the nozzles' height.
        canvas.drawRoundRect(originX - 6.0f * unit, y - 0.21f * unit,
                originX + 6.0f * unit, y + 0.21f * unit,
                unit * 0.17f, unit * 0.17f, paint);
        for (int leak = 0; leak < 3; leak++) {
            float x = originX + BreachScene.manifoldX(leak) * unit;
            float age = sceneTime - BreachScene.manifoldTime(leak);
            // A nozzle turns dark red once its leak time has passed.
            paint.setColor(age < 0f ? 0xFF61B5C6 : 0xFF6F3431);
            canvas.drawCircle(x, y, unit * 0.36f, paint);
            // The flash lasts 0.52 s. Example: an age of 0.26 gives remaining 0.5, a radius of
            // 1.44 units and alphas of 51 (outer) and 115 (inner).
            if (age < 0f || age >= 0.52f) continue;
            float remaining = 1f - age / 0.52f;
            float radius = unit * (0.35f + age * 4.2f);
            paint.setColor(0xFFFF9E4D);
            paint.setAlpha(Math.round(102 * remaining));
            canvas.drawCircle(x, y, radius, paint);
            paint.setColor(0xFFFFE6AE);
            paint.setAlpha(Math.round(230 * remaining));
            canvas.drawCircle(x, y, radius * 0.25f, paint);
        }
    }

    private void drawAirlock(Canvas canvas, float originX, float originY,
                             float unit, float sceneTime) {
        // The window spans 5.4 to 9.7 units right of the origin and 4 units up to 0.28 below it.
        float left = originX + 5.4f * unit;
        float right = originX + 9.7f * unit;
        float top = originY - 4f * unit;
        float bottom = originY + 0.28f * unit;
        paint.setColor(0xFF365268);
        canvas.drawRoundRect(left - 0.15f * unit, top - 0.15f * unit,
                right + 0.15f * unit, bottom + 0.15f * unit,
                unit * 0.18f, unit * 0.18f, paint);
        paint.setColor(0xFF050919);
        canvas.drawRect(left, top, right, bottom, paint);
        for (int star = 0; star < 15; star++) {
            paint.setColor(star % 4 == 0 ? 0xFFB9D9F7 : 0xFF5D789C);
            // The modular steps scatter the stars at offsets of 0.1 to 4.1 units across and 0.1 to
            // 3.9 units down, inside the window.
            canvas.drawCircle(left + (1 + star * 31 % 41) * 0.1f * unit,
                    top + (1 + star * 17 % 39) * 0.1f * unit,
                    unit * (star % 4 == 0 ? 0.062f : 0.035f), paint);
        }
        // The open fraction rises from 0 to 1 over 0.42 s after AIRLOCK_OPEN. Example: at 0.86 s
        // it is 0.5, so half of the shutter remains.
        float door = Math.max(0f, Math.min(1f, (sceneTime - BreachScene.AIRLOCK_OPEN) / 0.42f));
        paint.setColor(0xFF31485D);
        canvas.drawRect(left, top, right, top + (bottom - top) * (1f - door), paint);
        // The airflow streaks show only while the door is open and fade out before 2.45 s.
        if (door == 0f || sceneTime >= 2.45f) return;

        float age = (sceneTime - BreachScene.AIRLOCK_OPEN) * 1.35f;
        float alpha = Math.min(1f, (2.45f - sceneTime) * 2f);
        paint.setStrokeWidth(Math.max(1f, unit * 0.032f));
        for (int trail = 0; trail < 15; trail++) {
            // The door is open only after AIRLOCK_OPEN, so age is positive and phase stays in [0,
            // 1). Each streak is offset by 0.135 in phase and wraps around.
            float phase = (age + trail * 0.135f) % 1f;
            float x = originX + (-6f + phase * 14f) * unit;
            float lane = (trail % 6) - 2.5f;
            // The six lanes converge on a height of 1.5 as the phase nears 1.
            float y = originY - (1.5f + lane * (1f - phase) * 0.43f) * unit;
            paint.setColor(0xFF90CAE5);
            paint.setAlpha(Math.round(142 * (1f - phase) * door * alpha));
            canvas.drawLine(x, y, x + (0.3f + phase) * unit, y - 0.12f * unit, paint);
        }
    }

    private void drawGravityEmitters(Canvas canvas, float originX, float originY,
                                     float unit, float sceneTime) {
        boolean off = sceneTime >= BreachScene.GRAVITY_OFF
                && sceneTime < BreachScene.GRAVITY_RETURN;
        float restore = sceneTime - BreachScene.GRAVITY_RETURN;
        // While gravity is off, the glow pulses around 0.49. Otherwise fade is 1 at GRAVITY_RETURN
        // and falls to 0 half a second after it, so before GRAVITY_OFF the fade is 0.
        float fade = off ? 0.49f + 0.25f * (float) Math.sin(sceneTime * 7f)
                : Math.max(0f, 1f - Math.abs(restore) * 2f);
        for (int emitter = -2; emitter <= 2; emitter++) {
            float x = originX + emitter * 2.35f * unit;
            paint.setColor(0xFF4D4265);
            canvas.drawOval(x - 0.99f * unit, originY - 0.25f * unit,
                    x + 0.99f * unit, originY + 0.25f * unit, paint);
            paint.setColor(off ? 0xFF9B8CFF : 0xFFFFB65B);
            paint.setAlpha(Math.round(185 * fade));
            canvas.drawOval(x - 0.85f * unit, originY - 0.17f * unit,
                    x + 0.85f * unit, originY + 0.17f * unit, paint);
            // The upward beams are drawn only while gravity is off.
            if (!off) continue;
            paint.setAlpha(Math.round(54 * fade));
            canvas.drawRect(x - 0.23f * unit, originY - 3.7f * unit,
                    x + 0.23f * unit, originY, paint);
        }
    }

    private void drawCore(Canvas canvas, float originX, float originY,
                          float unit, float sceneTime) {
        float age = sceneTime - BreachScene.BLOWOUT_TIME;
        // Before BLOWOUT_TIME the glow brightens to about 0.98. After it, the glow dims by 2.8 per
        // second down to 0.12.
        float brightness = age < 0f ? 0.55f + 0.62f * sceneTime
                : Math.max(0.12f, 1f - 2.8f * age);
        paint.setColor(0xFF33415D);
        canvas.drawOval(originX - 1.9f * unit, originY - 0.49f * unit,
                originX + 1.9f * unit, originY + 0.49f * unit, paint);
        paint.setColor(0xFFB78AFF);
        paint.setAlpha(Math.round(170 * brightness));
        canvas.drawOval(originX - 0.47f * unit, originY - 2.7f * unit,
                originX + 0.47f * unit, originY, paint);
        // The ring lasts 0.72 s and grows 12 units per second from the core's 1.9-unit rim.
        if (age < 0f || age >= 0.72f) return;
        float radius = (1.9f + age * 12f) * unit;
        // The style is switched to STROKE for the ring, then FILL and hairline width are restored,
        // because the shared paint draws the actors afterwards.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(1f, unit * 0.15f));
        paint.setColor(0xFFDAACF9);
        paint.setAlpha(Math.round(215 * (1f - age / 0.72f)));
        canvas.drawOval(originX - radius, originY - radius * 0.27f,
                originX + radius, originY + radius * 0.27f, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(0f);
    }
}

package com.jalnoza.mobile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * Stand-in for the PhysX engine, which can't be had here: a small position-based solver for the
 * Bulkhead Impact scene. 600 blocks (spheres of BLOCK_RADIUS) stand stacked into a bulkhead on
 * the deck at y = 0, and the impactor, the last of BreachScene.BULKHEAD.actors, strikes it and
 * throws blocks that fall under gravity back onto the deck. Units are BreachReplay's world units,
 * y up.
 */
final class PhysxBulkhead {
    private static final float STEP_SECONDS = 1f / 120f;
    private static final int STEPS_PER_FRAME = Math.round(1f / (STEP_SECONDS * BreachScene.FRAME_RATE));
    private static final int FRAME_COUNT = 126;
    private static final int COLUMNS = 20, ROWS = 10, LAYERS = 3;
    private static final float BLOCK_RADIUS = 0.18f, IMPACTOR_RADIUS = 0.6f;
    private static final float IMPACTOR_MASS = 40f;
    private static final float GRAVITY = 9.8f;
    private static final float DECK_FRICTION = 0.6f;
    private static final int ITERATIONS = 3;

    private final int bodies = BreachScene.BULKHEAD.actors;
    private final float[] x = new float[bodies], y = new float[bodies], z = new float[bodies];
    private final float[] px = new float[bodies], py = new float[bodies], pz = new float[bodies];
    private final float[] vx = new float[bodies], vy = new float[bodies], vz = new float[bodies];
    private final float[] dx = new float[bodies], dy = new float[bodies], dz = new float[bodies];
    private final float[] radius = new float[bodies], inverseMass = new float[bodies];
    /** Bodies in order of x, so that each one meets only its near neighbours. */
    private final Integer[] order = new Integer[bodies];
    private final float[] sortedX = new float[bodies];

    PhysxBulkhead() {
        for (int block = 0; block < bodies - 1; block++) {
            int column = block % COLUMNS, row = block / COLUMNS % ROWS, layer = block / (COLUMNS * ROWS);
            x[block] = (column - (COLUMNS - 1) * 0.5f) * 2f * BLOCK_RADIUS;
            y[block] = BLOCK_RADIUS + row * 2f * BLOCK_RADIUS;
            z[block] = (layer - (LAYERS - 1) * 0.5f) * 2f * BLOCK_RADIUS;
            radius[block] = BLOCK_RADIUS;
            inverseMass[block] = 1f;
        }
        int impactor = bodies - 1;
        x[impactor] = -10f;
        y[impactor] = 1.2f;
        vx[impactor] = 13f;
        vy[impactor] = 3.2f;
        radius[impactor] = IMPACTOR_RADIUS;
        inverseMass[impactor] = 1f / IMPACTOR_MASS;
        for (int i = 0; i < bodies; i++) order[i] = i;
    }

    /** Runs the scene for 4.2 s and records x, y, z of every actor at each frame. */
    static float[] capture() {
        PhysxBulkhead scene = new PhysxBulkhead();
        float[] frames = new float[FRAME_COUNT * scene.bodies * 3];
        for (int frame = 0; frame < FRAME_COUNT; frame++) {
            for (int i = 0; i < scene.bodies; i++) {
                int index = (frame * scene.bodies + i) * 3;
                frames[index] = scene.x[i];
                frames[index + 1] = scene.y[i];
                frames[index + 2] = scene.z[i];
            }
            for (int step = 0; step < STEPS_PER_FRAME; step++) scene.step(null, 1);
        }
        return frames;
    }

    /**
     * One step of STEP_SECONDS. With a pool, the contact passes are split over workers ranges of
     * bodies; every range reads the same positions, so the result does not depend on the count.
     */
    void step(ExecutorService pool, int workers) {
        for (int i = 0; i < bodies; i++) {
            px[i] = x[i];
            py[i] = y[i];
            pz[i] = z[i];
            vy[i] -= GRAVITY * STEP_SECONDS;
            x[i] += vx[i] * STEP_SECONDS;
            y[i] += vy[i] * STEP_SECONDS;
            z[i] += vz[i] * STEP_SECONDS;
        }
        Arrays.sort(order, (a, b) -> Float.compare(x[a], x[b]));
        for (int i = 0; i < bodies; i++) sortedX[i] = x[order[i]];
        for (int iteration = 0; iteration < ITERATIONS; iteration++) {
            run(pool, workers, this::collide);
            for (int i = 0; i < bodies; i++) {
                x[i] += dx[i];
                y[i] += dy[i];
                z[i] += dz[i];
            }
        }
        for (int i = 0; i < bodies; i++) {
            if (y[i] < radius[i]) {
                // The deck stops the fall and, by friction, part of the slide.
                y[i] = radius[i];
                x[i] = px[i] + (x[i] - px[i]) * DECK_FRICTION;
                z[i] = pz[i] + (z[i] - pz[i]) * DECK_FRICTION;
            }
            vx[i] = (x[i] - px[i]) / STEP_SECONDS;
            vy[i] = (y[i] - py[i]) / STEP_SECONDS;
            vz[i] = (z[i] - pz[i]) / STEP_SECONDS;
        }
    }

    private void run(ExecutorService pool, int workers, Range range) {
        if (pool == null || workers <= 1) {
            range.solve(0, bodies);
            return;
        }
        List<Future<?>> parts = new ArrayList<>(workers);
        for (int worker = 0; worker < workers; worker++) {
            int from = bodies * worker / workers, to = bodies * (worker + 1) / workers;
            parts.add(pool.submit(() -> range.solve(from, to)));
        }
        try {
            for (Future<?> part : parts) part.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        } catch (ExecutionException e) {
            throw new IllegalStateException(e.getCause());
        }
    }

    private interface Range {
        void solve(int from, int to);
    }

    /** Jacobi pass: each body's share of every overlap it has, from the same positions. */
    private void collide(int from, int to) {
        float reach = BLOCK_RADIUS + IMPACTOR_RADIUS + 0.2f;
        for (int i = from; i < to; i++) {
            float sx = 0f, sy = 0f, sz = 0f;
            int start = lowerBound(x[i] - reach);
            for (int k = start; k < bodies && sortedX[k] <= x[i] + reach; k++) {
                int j = order[k];
                if (j == i) continue;
                float ex = x[i] - x[j], ey = y[i] - y[j], ez = z[i] - z[j];
                float contact = radius[i] + radius[j];
                float squared = ex * ex + ey * ey + ez * ez;
                if (squared >= contact * contact || squared == 0f) continue;
                float distance = (float) Math.sqrt(squared);
                float share = (contact - distance) / distance
                        * inverseMass[i] / (inverseMass[i] + inverseMass[j]);
                sx += ex * share;
                sy += ey * share;
                sz += ez * share;
            }
            dx[i] = sx * 0.5f;
            dy[i] = sy * 0.5f;
            dz[i] = sz * 0.5f;
        }
    }

    private int lowerBound(float value) {
        int low = 0, high = bodies;
        while (low < high) {
            int middle = (low + high) >>> 1;
            if (sortedX[middle] < value) low = middle + 1;
            else high = middle;
        }
        return low;
    }
}

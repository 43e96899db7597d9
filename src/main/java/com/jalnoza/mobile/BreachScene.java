/*
 * Defines six replay scenes, each with a title and an actor count, and synthesizes their motion.
 * capture() fills 126 frames of x, y and depth per actor in frame-major order, as BreachReplay
 * reads them. Each actor rests until its own release time, then moves by a per-scene rule. The
 * public event times let BreachReplay's set-piece effects line up with the actor motion. A fixed
 * seed means every call returns the same frames.
 */
package com.jalnoza.mobile;

import java.util.Random;

enum BreachScene {
    BULKHEAD("Bulkhead Impact", 601),
    DECK("Deck Collapse", 112),
    CONTAINMENT("Containment Blowout", 252),
    MANIFOLD("Plasma Manifold Rupture", 144),
    AIRLOCK("Cargo Bay Decompression", 64),
    GRAVITY("Gravity Failure", 96);

    static final float FRAME_RATE = 30f;
    /**
     * 126 frames at 30 per second are 4.2 s.
     */
    private static final int FRAME_COUNT = 126;
    static final float AIRLOCK_OPEN = 0.65f;
    static final float BLOWOUT_TIME = 0.7f;
    static final float GRAVITY_OFF = 0.55f;
    static final float GRAVITY_RETURN = 2.05f;
    /**
     * The height at which deck panels come to rest.
     */
    private static final float TILE_HEIGHT = 0.075f;

    final String title;
    final int actors;

    BreachScene(String title, int actors) {
        this.title = title;
        this.actors = actors;
    }

    boolean isDeckPanel(int actor) {
        // The first 72 DECK actors are the 12 by 6 panel grid; actors 72 to 111 are debris.
        return this == DECK && actor < 72;
    }

    /**
     * Throws for BULKHEAD. For every other scene it builds the frames here.
     */
    float[] capture() {
        if (this == BULKHEAD) {
            throw new IllegalStateException("Bulkhead Impact uses the PhysX capture.");
        }
        float[] frames = new float[FRAME_COUNT * actors * 3];
        // Actors draw from one sequence in order, so adding or removing a nextFloat call shifts
        // the values of every later actor.
        Random random = new Random(149);
        for (int actor = 0; actor < actors; actor++) {
            if (this == DECK) {
                // Debris reuses panel tiles as (actor - 72) * 17 % 72. Because 17 and 72 share no
                // factor, the 40 debris actors land on distinct tiles; for example, actor 73 uses
                // tile 17.
                int tile = actor < 72 ? actor : (actor - 72) * 17 % 72;
                int column = tile % 12;
                int row = tile / 12;
                float x = (column - 5.5f) * 0.78f;
                float z = (row - 2.5f) * 0.79f;
                // Release is staggered across the grid, from 0.6 s at tile 0 to 1.705 s at tile
                // 71. Debris is released 0.09 s after its tile's panel.
                float time = 0.6f + (column + row * 0.4f) * 0.085f;
                boolean deflected = isDeckPanel(actor);
                float y = deflected ? 3.45f : 3.73f + random.nextFloat() * 0.21f;
                float vx = (random.nextFloat() - 0.5f) * (deflected ? 1.55f : 4.2f);
                float vz = (random.nextFloat() - 0.5f) * (deflected ? 1.55f : 4.2f);
                captureActor(frames, actor, time + (deflected ? 0f : 0.09f), x, y, z,
                        vx, 0f, vz, deflected ? TILE_HEIGHT : 0.2f);
            } else if (this == CONTAINMENT) {
                // There are 28 actors per ring and nine rings stacked 0.32 units apart. Odd rings
                // are turned 0.08 radians.
                float angle = actor % 28 * (float) (Math.PI * 2.0 / 28.0)
                        + actor / 28 % 2 * 0.08f;
                float x = (float) Math.cos(angle);
                float z = (float) Math.sin(angle);
                float radius = 1.82f + random.nextFloat() * 0.18f;
                float startX = x * radius;
                float startZ = z * radius;
                float speed = 2.1f + random.nextFloat() * 4.4f;
                // Released up to 0.12 s after the blowout, flying outward at 2.1 to 6.5 units per
                // second along the ring radius.
                captureActor(frames, actor, BLOWOUT_TIME + random.nextFloat() * 0.12f,
                        startX, 0.24f + actor / 28 * 0.32f, startZ, x * speed,
                        1.2f + random.nextFloat() * 3.9f, z * speed, 0.16f);
            } else if (this == MANIFOLD) {
                int leak = actor / 48;
                float angle = random.nextFloat() * (float) (Math.PI * 2.0);
                float speed = 1.7f + random.nextFloat() * 4.5f;
                // Each spark starts within 0.3 units of its nozzle at a height of 2.4 and flies in
                // a random direction in the floor plane.
                captureActor(frames, actor, manifoldTime(leak) + random.nextFloat() * 0.09f,
                        manifoldX(leak) + (random.nextFloat() - 0.5f) * 0.6f, 2.4f, 0f,
                        (float) Math.cos(angle) * speed, 1f + random.nextFloat() * 4.8f,
                        (float) Math.sin(angle) * speed, 0.045f);
            } else {
                // Only AIRLOCK and GRAVITY reach this branch.
                captureCargo(frames, actor, random);
            }
        }
        return frames;
    }

    static float manifoldTime(int leak) {
        // 0.62, 1.11 and 1.60 s for leaks 0, 1 and 2.
        return 0.62f + leak * 0.49f;
    }

    static float manifoldX(int leak) {
        // -4.15, 0 and 4.15 units.
        return (leak - 1) * 4.15f;
    }

    /**
     * Crates are stacked in layers of 8 by 4. AIRLOCK's 64 actors form two layers and GRAVITY's 96
     * form three. Each crate is freed up to 0.4 s after its scene's event.
     */
    private void captureCargo(float[] frames, int actor, Random random) {
        float x = (actor % 8 - 3.5f) * 1.35f;
        float z = (actor / 8 % 4 - 1.5f) * 1.08f;
        float y = 0.22f + actor / 32 * 0.45f;
        float drag = random.nextFloat();
        float riseSpeed = 0.65f + random.nextFloat() * 1.3f;
        float latch = this == AIRLOCK ? AIRLOCK_OPEN : GRAVITY_OFF;
        float start = latch + drag * 0.4f;
        float liftedY = y;
        for (int frame = 0; frame < FRAME_COUNT; frame++) {
            float time = frame / FRAME_RATE;
            float freeTime = Math.max(0f, time - start);
            int index = (actor + actors * frame) * 3;
            if (this == AIRLOCK) {
                // The crate accelerates toward the airlock. Example: with drag 0.5, one second
                // after release x has moved 2.525 units. It also rises up to 1.95 units and is
                // pulled toward z 0.
                frames[index] = x + freeTime * freeTime * (2.1f + drag * 0.85f);
                frames[index + 1] = y + (1.4f + drag * 0.55f)
                        * (1f - (float) Math.exp(-freeTime * 2.0f));
                frames[index + 2] = z * (float) Math.exp(-freeTime * 1.65f);
            } else {
                frames[index] = x + (drag - 0.5f) * 0.64f * Math.min(freeTime, 2.0f);
                // The value is stored before the update, so the release frame still shows the
                // resting height.
                frames[index + 1] = liftedY;
                frames[index + 2] = z;
                if (time >= start) {
                    liftedY += riseSpeed / FRAME_RATE;
                    // After GRAVITY_RETURN the upward speed falls by 13 units per second squared
                    // until the crate lands.
                    if (time >= GRAVITY_RETURN) riseSpeed -= 13f / FRAME_RATE;
                    if (liftedY <= 0.22f) {
                        liftedY = 0.22f;
                        // Landing faster than 0.95 units per second down rebounds at a quarter of
                        // that speed; a slower landing stops.
                        riseSpeed = riseSpeed < -0.95f ? -riseSpeed * 0.25f : 0f;
                    }
                }
            }
        }
    }

    /**
     * The actor holds still until latchTime, then integrates one 1/30 s step per frame under a
     * gravity of 12.5 units per second squared. Position is stored before each step.
     */
    private void captureActor(float[] frames, int actor, float latchTime,
                              float x, float y, float z, float vx, float vy, float vz,
                              float rest) {
        boolean latched = false;
        float liftedX = x;
        float liftedY = y;
        float liftedZ = z;
        for (int frame = 0; frame < FRAME_COUNT; frame++) {
            float time = frame * (1f / FRAME_RATE);
            latched = latched || time >= latchTime;
            int index = (actor + actors * frame) * 3;
            frames[index] = liftedX;
            frames[index + 1] = liftedY;
            frames[index + 2] = liftedZ;
            if (!latched) continue;
            float dt = 1f / FRAME_RATE;
            liftedX += vx * dt;
            liftedZ += vz * dt;
            liftedY += vy * dt;
            vy -= 12.5f * dt;
            if (liftedY <= rest) {
                liftedY = rest;
                vx *= 0.86f;
                vz *= 0.86f;
                // At rest height, sideways speed keeps 86% per contact. A fall faster than 1.1
                // rebounds at 23%, so -3 becomes 0.69; a slower fall stops.
                vy = vy < -1.1f ? -vy * 0.23f : 0f;
            }
        }
    }
}

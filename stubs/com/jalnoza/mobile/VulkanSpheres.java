package com.jalnoza.mobile;

import java.util.Random;

/**
 * Stand-in for the Vulkan renderer, which can't be had here: it steps the benchmark's sphere
 * field on the CPU instead of the GPU and draws nothing. Each step moves every sphere under
 * gravity and bounces it off the walls of a unit box.
 */
final class VulkanSpheres {
    static final String NAME = "Vulkan stand-in (CPU)";
    private static final float STEP_SECONDS = 1f / 60f;
    private static final float GRAVITY = 9.8f;
    private static final float RADIUS = 0.01f;

    private final float[] position;
    private final float[] velocity;

    VulkanSpheres(int spheres) {
        position = new float[spheres * 3];
        velocity = new float[spheres * 3];
        Random random = new Random(4096);
        for (int i = 0; i < position.length; i++) {
            position[i] = RADIUS + random.nextFloat() * (1f - 2f * RADIUS);
            velocity[i] = (random.nextFloat() - 0.5f) * 2f;
        }
    }

    void step() {
        for (int i = 0; i < position.length; i++) {
            // Every third value is a height, which gravity pulls down.
            if (i % 3 == 1) velocity[i] -= GRAVITY * STEP_SECONDS;
            float next = position[i] + velocity[i] * STEP_SECONDS;
            if (next < RADIUS || next > 1f - RADIUS) {
                next = Math.max(RADIUS, Math.min(1f - RADIUS, next));
                velocity[i] = -velocity[i] * 0.9f;
            }
            position[i] = next;
        }
    }
}

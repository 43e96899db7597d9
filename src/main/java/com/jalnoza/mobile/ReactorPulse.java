/*
 * Timing curves for a surge: six pulses start 350 ms apart from 90 ms, and each takes 600 ms to
 * travel. surgeProgress turns time into a pulse's progress, and the other methods map that
 * progress to position, strength and deck glow. surgeBloom scales the whole 2500 ms effect.
 */
package com.jalnoza.mobile;

final class ReactorPulse {
    static final int SURGE_PULSES = 6;
    private static final int SURGE_START_MS = 90;
    private static final int SURGE_INTERVAL_MS = 350;
    private static final int SURGE_TRAVEL_MS = 600;
    static final int SURGE_DURATION_MS = 2500;
    private static final float DECK_IMPACT_PHASE = 0.92f;
    private static final float DECK_FADE_PHASE = 0.65f;

    private ReactorPulse() {}

    static float surgeProgress(long elapsed, int index) {
        // Goes negative before the pulse starts and above 1 after it ends; index 2 at 1000 ms
        // gives (1000 - 90 - 700) / 600 = 0.35.
        return (elapsed - SURGE_START_MS - index * SURGE_INTERVAL_MS) / (float) SURGE_TRAVEL_MS;
    }

    static float fromTop(float progress) {
        // Progress 0 maps to 0.075 and progress 1 to 0.925.
        return 0.075f + progress * 0.85f;
    }

    static float strength(float progress) {
        // Ramps up over the first twelfth of travel and down over the last; 0.04 gives 0.48, and
        // 0.5 gives 1.
        return Math.max(0f, Math.min(1f, Math.min(progress, 1f - progress) * 12f));
    }

    static float deckExpansion(float progress) {
        // Starts at 0.92 and reaches 1 only at about 1.57, so it keeps running after the pulse
        // arrives.
        return Math.max(0f, Math.min(1f, (progress - DECK_IMPACT_PHASE) / DECK_FADE_PHASE));
    }

    static float deckLight(float progress) {
        // The glow rises between 0.84 and 0.92, then fades as the deck expands.
        float lift = smoothstep((progress - 0.84f) / (DECK_IMPACT_PHASE - 0.84f));
        return lift * (1f - smoothstep(deckExpansion(progress)));
    }

    private static float smoothstep(float value) {
        float t = Math.max(0f, Math.min(1f, value));
        return t * t * (3f - 2f * t);
    }

    static float surgeBloom(long elapsed) {
        // Fades in over the first 125 ms and out over the last 125 ms.
        float envelope =
                Math.max(0f, Math.min(1f, Math.min(elapsed, SURGE_DURATION_MS - elapsed) / 125f));
        // One full sine period per pulse interval
        float cadence = (float) Math.sin((elapsed - SURGE_START_MS) *
                (Math.PI * 2 / SURGE_INTERVAL_MS)) * 0.52f - 0.08f;
        // At full envelope the cadence runs from -0.60 to 0.44, so the bloom swings between 0.40
        // and 1.44.
        return 1f + envelope * cadence;
    }
}

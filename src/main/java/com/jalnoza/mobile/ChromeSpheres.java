/*
 * Builds four shaded sphere sprites, each 48 by 48 pixels, and draws them scaled into a square
 * around a centre point. setPalette has to run before draw, because draw reads sprites[tier] and
 * each slot stays null until then. The palette needs at least four entries. Tier 0 gets bright
 * glass with a weak tint, and tiers 1 to 3 get darker glass with a stronger accent tint. draw
 * reuses one Paint and one RectF, so the alpha and bounds it sets carry over to the next call.
 */
package com.jalnoza.mobile;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

final class ChromeSpheres {
    private static final int SIZE = 48;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF bounds = new RectF();
    private final Bitmap[] sprites = new Bitmap[4];

    void setPalette(int[] palette) {
        sprites[0] = sphere(palette[0], false);
        for (int tier = 1; tier < sprites.length; tier++) {
            sprites[tier] = sphere(palette[tier], true);
        }
    }

    void draw(Canvas canvas, int tier, float cx, float cy, float radius, float overlightness) {
        // Alpha rises from 155 at overlightness 0 to 255 at 1; for example, 0.5 gives 205.
        paint.setAlpha(155 + Math.round(overlightness * 100));
        bounds.set(cx - radius, cy - radius, cx + radius, cy + radius);
        // A null source rectangle scales the whole 48-pixel sprite into bounds.
        canvas.drawBitmap(sprites[tier], null, bounds, paint);
    }

    private static Bitmap sphere(int accent, boolean tierMaterial) {
        int[] pixels = new int[SIZE * SIZE];
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                // Maps pixel centres to the range -1 to 1, with y pointing up; x = 0 gives (0.5 -
                // 24) / 24 ≈ -0.979.
                float nx = (x + 0.5f - SIZE / 2.0f) / (SIZE / 2.0f);
                float ny = (SIZE / 2.0f - y - 0.5f) / (SIZE / 2.0f);
                // Softens the edge over about one pixel: a centre exactly on the unit circle gets
                // 0.5, and one 1/48 inside gets 1. Pixels outside the circle are skipped and stay
                // transparent.
                float coverage = clamp((1.0f - (float) Math.hypot(nx, ny)) * (SIZE / 2.0f) + 0.5f);
                if (coverage == 0f) continue;
                float nz = (float) Math.sqrt(Math.max(0f, 1.0f - nx * nx - ny * ny));
                float visualY = 2.0f * ny * nz;
                float upper = smooth((visualY - 0.02f) / 0.24f);
                float lower = smooth((-visualY - 0.19f) / 0.44f);
                float glass = upper * 0.57f + 0.20f + lower * 0.31f;
                float light = -nx * 0.32f + ny * 0.42f + nz * 0.85f;
                // The exponent 48 keeps the highlight tight: light 0.9 adds only about 0.0045, so
                // nearly all of it sits where light is close to 1.
                float reflection = 0.70f * (float) Math.pow(Math.max(0f, light), 48.0);
                float shadow = (1.0f - nz) * (1.0f - nz);
                float material = (tierMaterial ? 0.65f : 0.31f) * (lower * 0.60f + 0.18f + 0.22f * shadow);
                float luminance = glass * (tierMaterial ? 0.43f : 0.93f) + reflection + shadow * 0.15f;
                pixels[y * SIZE + x] = Color.argb(
                        Math.round(coverage * 255),
                        channel(luminance, material, Color.red(accent)),
                        channel(luminance, material, Color.green(accent)),
                        channel(luminance, material, Color.blue(accent)));
            }
        }
        return Bitmap.createBitmap(pixels, SIZE, SIZE, Bitmap.Config.ARGB_8888);
    }

    /**
     * Adds the accent tint, weighted by material, on top of the grey luminance, then clamps;
     * luminance 0.5, material 0.2 and component 255 give 0.7, which becomes 179.
     */
    private static int channel(float luminance, float material, int component) {
        float color = luminance + material * component / 255.0f;
        return Math.round(clamp(color) * 255.0f);
    }

    private static float smooth(float value) {
        float t = clamp(value);
        // Smoothstep curve 3t² - 2t³, flat at both ends; for example, 0.5 maps to 0.5.
        return t * t * (3.0f - 2.0f * t);
    }

    private static float clamp(float value) {
        return Math.max(0f, Math.min(1f, value));
    }
}

/*
 * Animates flat xyz particle triples being drawn into a movable attractor and released back to
 * their base layout. setActive snapshots the currently rendered positions as a start point.
 * positions then derives each frame from that snapshot, the elapsed time and a per-particle seed.
 * aperture eases open or closed on the same clock.
 */
package com.jalnoza.mobile;

final class Singularity {
  private static final long RECOVERY_MS = 2400L;
  private static final float DEFAULT_HEIGHT = 0.59f;

  private boolean active;
  private long changedAt;
  private int captured;
  private float x;
  private float y = DEFAULT_HEIGHT;
  private float z;
  private float[] origin;
  private float[] rendered;

  void setActive(boolean value, long now, float[] base) {
    // This runs before active changes, so the snapshot reflects the outgoing mode; it is cloned
    // because positions may return the reused rendered buffer.
    float[] current = positions(now, base);
    origin = current == null ? null : current.clone();
    active = value;
    if (value) {
      x = 0f;
      y = DEFAULT_HEIGHT;
      z = 0f;
    }
    changedAt = now;
    if (!value && origin != null) {
      // Captured particles have no position; place them on a small ring so they can return.
      for (int index = 0; index < origin.length; index += 3) {
        if (!Float.isNaN(origin[index + 1])) continue;
        // This gives one of six 60-degree slots; particle 7 gets slot 7 % 6 = 1, angle pi/3.
        double angle = ((index / 3) % 6) * Math.PI / 3.0;
        origin[index] = (float) Math.cos(angle) * 0.36f;
        origin[index + 1] = 0.018f;
        origin[index + 2] = (float) Math.sin(angle) * 0.36f;
      }
    }
  }

  float aperture(long now) {
    long age = now - changedAt;
    if (active) return smooth(age / 450f);
    // The aperture closes over 350 ms, and only if a snapshot exists.
    return origin == null ? 0f : 1f - smooth(age / 350f);
  }

  void move(float radius, float height, float angle) {
    float clamped = Math.max(-0.80f, Math.min(0.80f, radius));
    x = (float) Math.cos(angle) * clamped;
    z = -clamped * (float) Math.sin(angle);
    y = Math.max(0.12f, Math.min(0.88f, height));
  }

  float x() { return x; }
  float y() { return y; }
  float z() { return z; }
  int captured() { return captured; }

  float[] positions(long now, float[] base) {
    captured = 0;
    if (base == null) return null;
    long age = now - changedAt;
    // Release delays reach at most 100*8 = 800 ms, so every particle is back at base by 1550+800 =
    // 2350 ms, before RECOVERY_MS.
    if (!active && (origin == null || age >= RECOVERY_MS)) {
      origin = null;
      return base;
    }
    if (origin == null) origin = base.clone();
    if (rendered == null) rendered = new float[base.length];

    for (int index = 0; index < base.length; index += 3) {
      int particle = index / 3;
      // Seed lies in 0..100; particle 2 gives 146 % 101 = 45, so capture takes 4400 + 45*42 = 6290
      // ms and release starts 360 ms late.
      int seed = (particle * 73) % 101;
      if (active) {
        float progress = age / (4400f + seed * 42f);
        if (progress >= 1f || Float.isNaN(origin[index + 1])) {
          // NaN y marks a captured particle, which setActive later moves onto the ring.
          rendered[index + 1] = Float.NaN;
          captured++;
          continue;
        }
        orbitParticle(index, seed, progress);
      } else {
        float amount = smooth((age - seed * 8) / 1550f);
        rendered[index] = lerp(origin[index], base[index], amount);
        rendered[index + 1] = lerp(origin[index + 1], base[index + 1], amount);
        rendered[index + 2] = lerp(origin[index + 2], base[index + 2], amount);
      }
    }
    return rendered;
  }

  // Spirals a particle inward on a tilted orbit around the singularity.
  private void orbitParticle(int index, int seed, float progress) {
    float dx = origin[index] - x;
    float dz = origin[index + 2] - z;
    // The 0.91/0.4146 pair has unit length, so this is the particle's starting angle in the tilted
    // orbit frame.
    double angle = Math.atan2(-0.4146f * dx + 0.91f * dz, 0.91f * dx + 0.4146f * dz);
    angle += Math.PI * 2 * (1.20 * progress + (1.45 + seed * 0.004) * progress * progress);
    // This keeps the orbit within 0.97 of the center.
    float startRadius = Math.min(0.97f - (float) Math.hypot(x, z), 0.30f + seed * 0.0016f);
    // The radius holds until progress 0.55, then eases to 0.017 by progress 1.
    float radius = lerp(startRadius, 0.017f, smooth((progress - 0.55f) / 0.45f));
    float radialX = (float) Math.cos(angle) * radius;
    float verticalY = (float) Math.sin(angle) * radius;
    float lift = 0.24f * verticalY;
    float targetX = x + radialX * 0.91f - verticalY * 0.4146f * 0.63f;
    float targetY = y + lift;
    float targetZ = z + radialX * 0.4146f + verticalY * 0.91f * 0.63f;
    // Particles blend from the snapshot onto the orbit over the first 36% of progress.
    float exitAmount = smooth(progress / 0.36f);
    rendered[index] = lerp(origin[index], targetX, exitAmount);
    rendered[index + 1] = lerp(origin[index + 1], targetY, exitAmount);
    rendered[index + 2] = lerp(origin[index + 2], targetZ, exitAmount);
  }

  private static float lerp(float from, float to, float amount) {
    return from + (to - from) * amount;
  }

  private static float smooth(float value) {
    float clamped = Math.max(0f, Math.min(1f, value));
    // Smoothstep: 0.25 maps to 0.0625 * 2.5 = 0.15625.
    return clamped * clamped * (3f - 2f * clamped);
  }
}

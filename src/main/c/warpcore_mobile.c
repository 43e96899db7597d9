/*
 * The reactor's particle simulation for ReactorView: 600 spheres in the glass chamber, a cylinder
 * of radius 1 and height CHAMBER_HEIGHT in units of the chamber radius. Spheres fall under
 * gravity, bounce off the floor, the top and the wall, are drawn to the floor's centre by the
 * intakes and carried up the central conduit by its current, then spill outward at the top.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdlib.h>

#define SPHERES 600
#define STEP_SECONDS (1.0f / 60.0f)
#define CHAMBER_HEIGHT 3.6f
#define SPHERE_RADIUS 0.025f
#define WALL (0.97f - SPHERE_RADIUS)
#define GRAVITY 3.0f
#define CONDUIT_RADIUS 0.22f
#define CONDUIT_LIFT 7.0f
#define INTAKE_PULL 1.6f
#define SPILL_PUSH 2.4f
#define DRAG 0.35f

typedef struct {
    float x[SPHERES], y[SPHERES], z[SPHERES];
    float vx[SPHERES], vy[SPHERES], vz[SPHERES];
} Scene;

/* xorshift32 from a fixed seed, so every new scene starts the same way. */
static float next_random(uint32_t *state) {
    uint32_t s = *state;
    s ^= s << 13;
    s ^= s >> 17;
    s ^= s << 5;
    *state = s;
    return (s >> 8) / 16777216.0f;
}

static void step(Scene *scene) {
    const float dt = STEP_SECONDS;
    for (int i = 0; i < SPHERES; i++) {
        float x = scene->x[i], y = scene->y[i], z = scene->z[i];
        float vx = scene->vx[i], vy = scene->vy[i], vz = scene->vz[i];
        float r = sqrtf(x * x + z * z);
        vy -= GRAVITY * dt;
        int head = y > CHAMBER_HEIGHT * 0.82f;
        if (r < CONDUIT_RADIUS && !head) {
            /* The conduit's current lifts what it holds and keeps it on the axis. */
            vy += CONDUIT_LIFT * dt;
            vx -= (x * 8.0f + vx * 6.0f) * dt;
            vz -= (z * 8.0f + vz * 6.0f) * dt;
        } else if (y < 0.35f) {
            /* The floor intakes pull toward the conduit's foot. */
            vx -= x / r * INTAKE_PULL * dt;
            vz -= z / r * INTAKE_PULL * dt;
        }
        if (head) {
            /* The conduit's head spills spheres outward toward the wall. */
            vx += (r > 1e-4f ? x / r : 1.0f) * SPILL_PUSH * dt;
            vz += (r > 1e-4f ? z / r : 0.0f) * SPILL_PUSH * dt;
        }
        float damping = 1.0f - DRAG * dt;
        vx *= damping;
        vy *= damping;
        vz *= damping;
        x += vx * dt;
        y += vy * dt;
        z += vz * dt;

        if (y < SPHERE_RADIUS) {
            y = SPHERE_RADIUS;
            if (vy < 0.0f) vy = -vy * 0.55f;
        } else if (y > CHAMBER_HEIGHT - SPHERE_RADIUS) {
            y = CHAMBER_HEIGHT - SPHERE_RADIUS;
            if (vy > 0.0f) vy = -vy * 0.4f;
        }
        r = sqrtf(x * x + z * z);
        if (r > WALL) {
            /* Back inside the glass, with the outward part of the velocity reflected. */
            float nx = x / r, nz = z / r;
            x = nx * WALL;
            z = nz * WALL;
            float outward = vx * nx + vz * nz;
            if (outward > 0.0f) {
                vx -= 1.7f * outward * nx;
                vz -= 1.7f * outward * nz;
            }
        }
        scene->x[i] = x;
        scene->y[i] = y;
        scene->z[i] = z;
        scene->vx[i] = vx;
        scene->vy[i] = vy;
        scene->vz[i] = vz;
    }
}

JNIEXPORT jlong JNICALL Java_com_jalnoza_mobile_ReactorView_create(JNIEnv *env, jclass type) {
    Scene *scene = calloc(1, sizeof(Scene));
    if (scene == NULL) return 0;
    uint32_t seed = 0x5EED1234u;
    for (int i = 0; i < SPHERES; i++) {
        float angle = next_random(&seed) * 6.2831853f;
        float radius = sqrtf(next_random(&seed)) * WALL;
        scene->x[i] = cosf(angle) * radius;
        scene->z[i] = sinf(angle) * radius;
        scene->y[i] = SPHERE_RADIUS + next_random(&seed) * (CHAMBER_HEIGHT - 2 * SPHERE_RADIUS);
    }
    return (jlong) (intptr_t) scene;
}

JNIEXPORT jboolean JNICALL Java_com_jalnoza_mobile_ReactorView_advance(
        JNIEnv *env, jclass type, jlong handle, jfloatArray positions) {
    Scene *scene = (Scene *) (intptr_t) handle;
    if (scene == NULL || positions == NULL
            || (*env)->GetArrayLength(env, positions) != SPHERES * 3) return JNI_FALSE;
    step(scene);
    step(scene);
    jfloat out[SPHERES * 3];
    for (int i = 0; i < SPHERES; i++) {
        out[i * 3] = scene->x[i];
        out[i * 3 + 1] = scene->y[i] / CHAMBER_HEIGHT;
        out[i * 3 + 2] = scene->z[i];
    }
    (*env)->SetFloatArrayRegion(env, positions, 0, SPHERES * 3, out);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_jalnoza_mobile_ReactorView_destroy(
        JNIEnv *env, jclass type, jlong handle) {
    free((Scene *) (intptr_t) handle);
}

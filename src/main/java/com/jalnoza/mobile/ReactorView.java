/*
 * Renders an interactive reactor scene as a custom view over a particle simulation that lives in a
 * native library. simulate() loops at about 30 Hz, fills a fresh array of 600 interleaved (x,
 * height, depth) triples and publishes it through volatile fields and postInvalidate, so the loop
 * can run on a thread other than the UI thread. onDraw takes the latest array, passes it through
 * the singularity to get the positions to draw, and projects each sphere using the current yaw and
 * zoom. Layers are painted back to front: starfield, room and deck, glass body and floor, rear
 * collar halves and rails, rear spheres, the emissive conduit and rings with optional GPU bloom,
 * front spheres, singularity, front rails, glass glints and front collars. Touch orbits, zooms,
 * aims the repair arm or drags the singularity, while sound, palette, glow and alert toggles are
 * called from outside and show on the next frame.
 */
package com.jalnoza.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RenderEffect;
import android.graphics.RenderNode;
import android.graphics.Shader;
import android.media.AudioAttributes;
import android.media.AudioTrack;
import android.media.SoundPool;
import android.os.Build;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Warp Core reactor: glass chamber, movable singularity, conduit and collars drawn over the
 * native particle simulation.
 */
final class ReactorView extends View {
    /**
     * Length of one surge; while now - surgeStart is below this, powerSurge ignores new requests
     * and onDraw uses the surge visuals.
     */
    private static final long SURGE_DURATION_MS = ReactorPulse.SURGE_DURATION_MS;
    /**
     * Yaw is in radians and advanceOrbit wraps it modulo this value.
     */
    private static final float FULL_TURN = (float) (2.0D * Math.PI);
    /** A slow orbit: one revolution in 36 seconds. */
    private static final float ORBIT_SPEED = FULL_TURN / 36_000f;
    /** Period of the passive pulse. */
    private static final long PULSE_PERIOD_MS = 2_750L;
    /** Collar breadth relative to the chamber radius. */
    private static final float COLLAR_RADIUS_SCALE = 1.075f;
    /** Height fraction of the middle collar, measured from the rear of the chamber. */
    private static final float MIDDLE_COLLAR_HEIGHT = 0.49f;
    /** Deck offset below the front rim and plinth radius, relative to the chamber. */
    private static final float PLINTH_BASE_OFFSET = 1.44f;
    /**
     * Also scales the depth of each plinth layer; drawPlinth shrinks the scale by 0.13 per layer
     * from here.
     */
    private static final float PLINTH_BASE_RADIUS = 1.46f;

    /**
     * Shares its index order with PALETTES, so a name's position is the value setPalette expects.
     */
    static final String[] PALETTE_NAMES = {"Chrome + RGB", "Green", "Violet", "Amber", "Red"};

    /** Accent followed by three sphere tints per palette. */
    private static final int[][] PALETTES = {
            {0xFF42DCFF, 0xFF76E00C, 0xFFFF2737, 0xFF1656FF},
            {0xFF65E858, 0xFFA3FA71, 0xFF25C771, 0xFFCCFF9A},
            {0xFFBB66FF, 0xFFE6A0FF, 0xFF8657FF, 0xFFFF72DA},
            {0xFFFFB347, 0xFFFFD46C, 0xFFFF7941, 0xFFFFEDAF},
            {0xFFFF4253, 0xFFFF6B54, 0xFFE92D4C, 0xFFFF9A80},
    };
    /**
     * Index of the "Amber" entry in both PALETTE_NAMES and PALETTES.
     */
    static final int AMBER_PALETTE = 3;
    /**
     * Index into PALETTES; it must stay within 0 to 4 because every frame reads PALETTES[palette],
     * and setPalette does no range check.
     */
    private int palette;

    /** Liquid-chrome gradient ramp. */
    private static final int[] CHROME = {
            0xFF26313E, 0xFF6F8495, 0xFFCBD9E0, 0xFFF2F9FB, 0xFF516271,
            0xFF24313E, 0xFF8297A7, 0xFF354652
    };
    /**
     * Must have the same length as CHROME (eight entries) and rise from 0 to 1, as LinearGradient
     * requires for its colour and position arrays.
     */
    private static final float[] CHROME_STOPS = {0f, 0.16f, 0.28f, 0.33f, 0.43f, 0.64f, 0.82f, 1f};

    /**
     * One Paint is shared by every draw helper. Each helper that sets a STROKE style or a shader
     * puts it back to FILL or null before returning, and later helpers rely on that.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Set by reset() on the UI thread and cleared by the simulation loop, which then rebuilds the
     * native scene.
     */
    private final AtomicBoolean reset = new AtomicBoolean();
    /** Singularity that captures spheres during Yellow Alert. */
    private final Singularity singularity = new Singularity();
    private final RepairArm repair = new RepairArm();
    /**
     * True while the current touch began on the core, as reported by pointRepair; it makes moves
     * steer the arm instead of orbiting.
     */
    private boolean repairGesture;
    /**
     * While true, the collars run their rotating highlight and the hum plays the alert loop.
     */
    private boolean yellowAlert;
    /**
     * Start of the current alert state; the collar highlight phase repeats every 3.6 s from here.
     */
    private long alertStart;
    /**
     * Chosen on ACTION_DOWN when the touch lands within the grab radius of the singularity's last
     * screen position.
     */
    private boolean draggingSingularity;
    /**
     * Offset from the singularity's screen centre to the finger, kept so that dragging does not
     * make the hole jump under the finger.
     */
    private float holeGrabX;
    private float holeGrabY;
    /**
     * Singularity position on screen from the last frame, with zoom already applied, so it can be
     * compared directly with touch coordinates.
     */
    private float holeScreenX;
    private float holeScreenY;
    /** Horizontal orbit. Touch pauses it and can take complete manual control. */
    private boolean autoOrbit = true;
    /**
     * Zero means there is no previous orbit frame; the next advanceOrbit call only records the
     * time and does not move the camera.
     */
    private long lastOrbitFrame;
    /**
     * Home angle in radians; fitCamera restores it, and the starfield drift is zero at this angle.
     */
    private float yaw = 0.38f;
    /**
     * Kept within 0.80 to 2.60 by the pinch listener; onDraw scales about the view centre by this
     * factor.
     */
    private float zoom = 1f;
    private final ScaleGestureDetector scaleDetector;
    private final int touchSlop;
    private boolean touching;
    /**
     * Once a second finger lands this stays true until the next ACTION_DOWN, so moves no longer
     * orbit or drag for the rest of the gesture.
     */
    private boolean pinched;
    private float startX;
    private float startY;
    /**
     * Yaw when the touch began; drag orbiting is absolute from here, not incremental.
     */
    private float startYaw;
    private boolean dragged;
    /** Chamber geometry from the last frame, in unzoomed screen coordinates. */
    private float chamberRadius;
    /**
     * Screen y of the chamber's front rim, recorded in onDraw for touch mapping.
     */
    private float chamberBottom;
    /**
     * Distance from the rear rim to the front rim, recorded each frame; it matches the onDraw
     * local of the same name.
     */
    private float chamberHeight;
    /**
     * A new array is published for every step and never written again afterwards, so a frame that
     * read an older array keeps a consistent set.
     */
    private volatile float[] positions; // x, height, depth interleaved
    /** Deck and room backdrop. */
    private final ReactorRoom room = new ReactorRoom();
    /**
     * Reused each frame to fit and shift the star bitmap without allocating.
     */
    private final Matrix starTransform = new Matrix();
    private final Paint starPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Bitmap stars = BitmapFactory.decodeResource(getResources(), R.drawable.chamber_stars);
    /**
     * MIRROR repeats the bitmap sideways as the drift shifts it, while CLAMP stretches its edge
     * rows vertically.
     */
    private final BitmapShader starShader =
            new BitmapShader(stars, Shader.TileMode.MIRROR, Shader.TileMode.CLAMP);
    /**
     * Written only by the simulation loop and sampled by updateTelemetry to compute steps per
     * second.
     */
    private volatile long simulationSteps;
    /**
     * Step count at the last telemetry refresh; the difference gives the steps over that window.
     */
    private long previousSteps;
    /**
     * Non-null once the simulation loop has failed; it blocks surges, shows "Offline" and is drawn
     * as the on-screen message.
     */
    private volatile String failure;
    /**
     * Checked by the simulation loop before each step; once set, the loop exits and frees its
     * native handle.
     */
    private volatile boolean stopped;

    /**
     * Starting one full duration in the past makes now - surgeStart at least SURGE_DURATION_MS,
     * since uptime is never negative, so the first frame is not surging.
     */
    private long surgeStart = -SURGE_DURATION_MS;

    /** Phases of the pulses visible in the current frame. */
    private final float[] pulsePhases = new float[ReactorPulse.SURGE_PULSES];

    /** Looping reactor soundscape; null while sound is off. */
    private AudioTrack reactorAudio;
    /** One-shot surge and looping weld effects. */
    private SoundPool effectsAudio;
    /**
     * Sample ids returned by SoundPool.load; releaseEffects zeroes them so a stale id cannot match
     * a load callback.
     */
    private int surgeSoundId;
    private int repairSoundId;
    /**
     * Set from the load-complete callback; a sample is never played before it has loaded.
     */
    private boolean surgeSoundReady;
    private boolean repairSoundReady;
    /**
     * Stream of the looping weld sound, or 0 when it is not playing; SoundPool.play also returns 0
     * on failure.
     */
    private int repairStream;

    /**
     * Stays null until setTelemetry; updateTelemetry then skips the text and button work.
     */
    private TextView telemetry;
    private Button surgeButton;
    private long telemetryTime = SystemClock.uptimeMillis();
    /**
     * Reference time for the passive pulse, so the pulse cycle starts when the view is created.
     */
    private final long openedAt = SystemClock.uptimeMillis();
    /**
     * Frames since the last telemetry refresh; divided by the elapsed window to give FPS.
     */
    private long drawnFrames;

    /** GPU blur for the emissive elements on API 31+. */
    private final Bloom bloom = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? new Bloom() : null;
    /** Global brightness multiplier for the emissive elements. */
    private float coreGlow = 1f;

    /**
     * Wraps a RenderNode that carries a blur RenderEffect. begin returns a canvas to record the
     * glowing shapes into, and draw ends the recording and composites the blurred result.
     */
    private static final class Bloom {
        private final RenderNode node = new RenderNode("Reactor bloom");

        /**
         * The node's position and blur are set only when the size changes. onDraw derives the
         * radius from the view size, so the same size gives the same radius.
         */
        Canvas begin(int w, int h, float blurRadius) {
            if (node.getWidth() != w || node.getHeight() != h) {
                node.setPosition(0, 0, w, h);
                node.setRenderEffect(
                        RenderEffect.createBlurEffect(blurRadius, blurRadius, Shader.TileMode.DECAL));
            }
            // Recording stays open until draw() calls endRecording, so every begin must be
            // followed by draw on the same frame.
            return node.beginRecording();
        }

        /**
         * surgeBloom can be above 1 during a surge; the alpha is capped at 1 and the extra
         * strength goes into the wider strokes emissive() draws instead.
         */
        void draw(Canvas canvas, float alpha) {
            node.endRecording();
            node.setAlpha(Math.min(1f, alpha));
            canvas.drawRenderNode(node);
        }
    }

    /**
     * Sets up the star shader, the touch slop and a pinch detector that updates zoom and redraws.
     */
    ReactorView(Context context) {
        super(context);
        starPaint.setShader(starShader);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        scaleDetector = new ScaleGestureDetector(context,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        // Multiplies zoom by each scale step and clamps it; for example 2.5 × 1.1
                        // = 2.75 is held at 2.60.
                        zoom = Math.max(0.80f,
                                Math.min(2.60f, zoom * detector.getScaleFactor()));
                        invalidate();
                        return true;
                    }
                });
        // Turning off quick scale and stylus scale means only a two-finger pinch zooms, leaving
        // one-finger drags for orbit, repair and singularity moves.
        scaleDetector.setQuickScaleEnabled(false);
        scaleDetector.setStylusScaleEnabled(false);
        setContentDescription("Warp Core reactor. Drag to orbit or pinch to zoom.");
    }

    /**
     * Runs until stop() sets stopped. Each pass steps the native scene once, publishes the result
     * and sleeps out the rest of a 33 ms slot; any failure ends the loop with a message for the
     * view.
     */
    void simulate() {
        long handle = 0;
        try {
            // Loaded inside the try so that a missing library, which throws a LinkageError, is
            // reported through failure instead of ending the thread.
            System.loadLibrary("warpcore_mobile");
            while (!stopped) {
                long frameStart = SystemClock.uptimeMillis();
                // Builds the native scene on the first pass and again whenever reset() has raised
                // the flag.
                if (handle == 0 || reset.getAndSet(false)) {
                    destroy(handle);
                    handle = create();
                    // A zero handle is the native side's signal that creation failed.
                    if (handle == 0) throw new IllegalStateException("Scene initialization failed");
                }
                // A fresh array of 600 triples each pass, so the array the UI thread is drawing is
                // never overwritten.
                float[] latest = new float[600 * 3];
                if (!advance(handle, latest))
                    throw new IllegalStateException("Simulation step failed");
                positions = latest;
                // Each advance call counts as two simulation steps in the telemetry.
                simulationSteps += 2;
                postInvalidate();
                // Paces the loop to about 30 Hz; for example, a step that took 12 ms sleeps 21 ms,
                // and one over 33 ms does not sleep.
                SystemClock.sleep(Math.max(0L, 33L - (SystemClock.uptimeMillis() - frameStart)));
            }
        } catch (RuntimeException | LinkageError e) {
            // Reaches the view through the volatile field and the postInvalidate call; onDraw then
            // draws the message and telemetry reports "Offline".
            failure = "Reactor unavailable. " + e.getMessage();
            postInvalidate();
        } finally {
            // Frees the native scene on normal stop and on failure alike.
            if (handle != 0) destroy(handle);
        }
    }

    /**
     * Setting the flag lets the loop finish its current pass and free the handle; audio is
     * released at once.
     */
    void stop() {
        stopped = true;
        releaseSound();
    }

    /**
     * Turns sound off when the hum exists, otherwise tries to start it; the return value is the
     * new on/off state.
     */
    boolean toggleSound() {
        if (reactorAudio != null) {
            releaseSound();
            return false;
        }
        return startSound();
    }

    boolean isSoundOn() {
        return reactorAudio != null;
    }

    boolean isYellowAlert() {
        return yellowAlert;
    }

    /**
     * Chooses the alert loop or the normal loop by yellowAlert, then prepares the effects and
     * resyncs the weld loop. On any error it releases everything and returns false.
     */
    boolean startSound() {
        try {
            reactorAudio = ReactorHum.play(getContext(),
                    yellowAlert ? R.raw.reactor_yellow_alert : R.raw.reactor_soundscape);
            prepareEffects();
            updateRepairSound();
            return true;
        } catch (IOException | RuntimeException e) {
            releaseSound();
            Toast.makeText(getContext(), "Reactor sound unavailable", Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    /**
     * Does nothing if a pool already exists, so repeated startSound calls keep the loaded samples.
     */
    private void prepareEffects() {
        if (effectsAudio != null) return;
        try {
            effectsAudio = new SoundPool.Builder()
                    .setMaxStreams(2)
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_GAME)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build())
                    .build();
            // Callbacks from a pool that has since been released or replaced are ignored by
            // comparing it with effectsAudio; a status other than 0 means loading failed.
            effectsAudio.setOnLoadCompleteListener((pool, sampleId, status) -> {
                if (pool != effectsAudio || status != 0) return;
                if (sampleId == surgeSoundId) surgeSoundReady = true;
                if (sampleId == repairSoundId) {
                    repairSoundReady = true;
                    // If the arm is already welding when the weld sample finishes loading, this
                    // starts the loop without waiting for the next touch.
                    updateRepairSound();
                }
            });
            // The ids are compared in the load callback to tell which sample became ready.
            surgeSoundId = effectsAudio.load(getContext(), R.raw.reactor_surge, 1);
            repairSoundId = effectsAudio.load(getContext(), R.raw.reactor_repair, 1);
        } catch (RuntimeException e) {
            releaseEffects();
        }
    }

    /** Toggles Yellow Alert. Returns true when the reactor is in Yellow Alert. */
    boolean toggleYellowAlert() {
        // Flips the alert state and stamps its start, which resets the collar highlight phase.
        yellowAlert = !yellowAlert;
        alertStart = SystemClock.uptimeMillis();
        singularity.setActive(yellowAlert, alertStart, positions);
        // When sound is on, the hum is swapped for the loop that matches the new state; the
        // effects pool is kept because startSound reuses it.
        if (reactorAudio != null) {
            AudioTrack previous = reactorAudio;
            // Cleared before release so startSound builds a new track instead of treating sound as
            // already on.
            reactorAudio = null;
            previous.release();
            startSound();
        }
        invalidate();
        return yellowAlert;
    }

    private void releaseSound() {
        // The field is cleared before the track is released, so isSoundOn reports off even while
        // release is still running.
        AudioTrack hum = reactorAudio;
        reactorAudio = null;
        if (hum != null) hum.release();
        releaseEffects();
    }

    /**
     * Resets every id and ready flag with the pool, so a later prepareEffects starts from a clean
     * state.
     */
    private void releaseEffects() {
        SoundPool effects = effectsAudio;
        effectsAudio = null;
        surgeSoundId = 0;
        repairSoundId = 0;
        repairStream = 0;
        surgeSoundReady = false;
        repairSoundReady = false;
        if (effects != null) effects.release();
    }

    /** Loops the weld sound while the repair arm is welding and sound is on. */
    private void updateRepairSound() {
        // With sound on and the sample loaded, welding starts a loop at volume 0.36 (loop -1
        // repeats forever); any other state stops a running loop.
        if (effectsAudio == null) return;
        if (repair.isWelding() && reactorAudio != null && repairSoundReady) {
            // Started only when no stream exists, so calls on every move do not stack loops.
            if (repairStream == 0)
                repairStream = effectsAudio.play(repairSoundId, 0.36f, 0.36f, 1, -1, 1f);
        } else if (repairStream != 0) {
            effectsAudio.stop(repairStream);
            repairStream = 0;
        }
    }

    /**
     * Ends the arm's contact and stops the weld loop in the same step.
     */
    private void releaseRepairContact() {
        repair.release();
        updateRepairSound();
    }

    /**
     * Both views are stored together because updateTelemetry uses surgeButton whenever telemetry
     * is set. The button starts disabled until the simulation produces data.
     */
    void setTelemetry(TextView text, Button action) {
        telemetry = text;
        surgeButton = action;
        surgeButton.setEnabled(false);
        surgeButton.setAlpha(0.55f);
    }

    /**
     * Starts a surge when the simulation is live and the previous surge has finished; onDraw reads
     * surgeStart to drive the waves.
     */
    void powerSurge() {
        long now = SystemClock.uptimeMillis();
        // Ignored while offline, before the first positions arrive, or during a running surge.
        if (failure != null || positions == null
                || now - surgeStart < SURGE_DURATION_MS) return;
        surgeStart = now;
        if (surgeButton != null) {
            surgeButton.setEnabled(false);
            surgeButton.setAlpha(0.55f);
        }
        if (reactorAudio != null && surgeSoundReady) {
            // Priority 2 is above the weld loop's 1, so with two streams the surge takes
            // precedence if the pool must drop one.
            effectsAudio.play(surgeSoundId, 0.6f, 0.6f, 2, 0, 1f);
        }
        invalidate();
    }

    /**
     * Counts each drawn frame, keeps the surge button in step with readiness, and rewrites the
     * text about every 800 ms.
     */
    private void updateTelemetry(long now, boolean surging) {
        drawnFrames++;
        if (telemetry == null) return;
        boolean ready = positions != null && failure == null && !stopped;
        boolean canSurge = ready && !surging;
        // The button is only touched when its state changes, so calling this on every frame does
        // not redo the same setEnabled and setAlpha.
        if (surgeButton.isEnabled() != canSurge) {
            surgeButton.setEnabled(canSurge);
            surgeButton.setAlpha(canSurge ? 1f : 0.55f);
        }
        long elapsed = now - telemetryTime;
        // Throttles the text to one update per 800 ms, but refreshes on every frame once a failure
        // exists so the offline state shows at once.
        if (elapsed < 800 && failure == null) return;

        long steps = simulationSteps;
        // Rates over the window; for example, 48 frames and 48 steps in 800 ms give 60 FPS and 60
        // steps/s. Math.max(1, …) avoids dividing by zero.
        float fps = drawnFrames * 1_000f / Math.max(1, elapsed);
        float sps = (steps - previousSteps) * 1_000f / Math.max(1, elapsed);
        // Precedence runs failure, then startup, then repair, then surge, then alert, then
        // nominal; repair shows "Welding" or "Repair ready".
        String state = failure != null ? "Offline"
                : !ready ? "Starting"
                : repair.isActive() ? repair.isWelding() ? "Welding" : "Repair ready"
                : surging ? "Surge" : yellowAlert ? "Yellow" : "Nominal";
        int count = positions == null ? 0 : positions.length / 3;
        String reactorMetric;
        // During an alert without repair, the metric splits spheres into those the singularity
        // holds and the rest.
        if (yellowAlert && !repair.isActive()) {
            reactorMetric = String.format(Locale.ROOT, "%,d free · %,d held",
                    count - singularity.captured(), singularity.captured());
        } else if (repair.isActive() && ready) {
            reactorMetric = repair.isWelding() ? "Welding" : "Hold core to weld";
        } else {
            reactorMetric = String.format(Locale.ROOT, "%s · %,d spheres", state, count);
        }
        telemetry.setText(String.format(Locale.ROOT, "%s · %.0f FPS · %.0f steps/s",
                reactorMetric, fps, sps));

        telemetryTime = now;
        previousSteps = steps;
        drawnFrames = 0;
    }

    /**
     * The first entry of each palette row is its accent colour.
     */
    static int paletteAccent(int palette) {
        return PALETTES[palette][0];
    }

    /**
     * Passes the whole palette row to the sphere renderer, which receives the accent and the three
     * sphere tints together.
     */
    void setPalette(int value) {
        palette = value;
        chromeSpheres.setPalette(PALETTES[value]);
        invalidate();
    }

    /**
     * Clears the repair state on the UI thread, while the scene itself is rebuilt on the
     * simulation thread's next pass.
     */
    void reset() {
        repair.clear();
        updateRepairSound();
        repairGesture = false;
        reset.set(true);
    }

    /**
     * Flips repair mode, stops any weld sound that no longer applies, and updates the
     * accessibility description to match the new gestures.
     */
    boolean toggleRepair() {
        repairGesture = false;
        boolean active = repair.toggle();
        updateRepairSound();
        setContentDescription(active
                ? "Warp Core repair. Hold the core to weld, drag outside it to orbit, or pinch to zoom."
                : "Warp Core reactor. Drag to orbit or pinch to zoom.");
        invalidate();
        return active;
    }

    /**
     * Restores the default zoom and home yaw; autoOrbit is left as it is.
     */
    void fitCamera() {
        zoom = 1f;
        yaw = 0.38f;
        invalidate();
    }

    boolean toggleAutoOrbit() {
        autoOrbit = !autoOrbit;
        // With zero, the next frame records the time without moving, so the pause is not turned
        // into a jump in yaw.
        lastOrbitFrame = 0; // Resume without attributing the accumulated rest time to motion.
        invalidate();
        return autoOrbit;
    }

    /**
     * Advances yaw by the time since the last frame while auto orbit is on and no finger is down,
     * and requests the next frame to keep the motion going.
     */
    private void advanceOrbit(long now) {
        if (!autoOrbit || touching) return;
        if (lastOrbitFrame != 0) {
            // The time step is capped at 50 ms. For example, 16 ms adds 16 × 2π / 36000 ≈ 0.0028
            // rad, and a long stall moves at most 50 ms' worth.
            long elapsed = Math.min(now - lastOrbitFrame, 50L);
            yaw = (yaw + elapsed * ORBIT_SPEED) % FULL_TURN;
        }
        lastOrbitFrame = now;
        // Requests another frame on the next animation tick, which keeps the orbit running with no
        // other invalidation.
        postInvalidateOnAnimation();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The pinch detector sees every event first, so zoom keeps working whichever branch below
        // handles the event.
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touching = true;
                // Cleared so that orbiting after release measures from the first new frame, not
                // from before the touch.
                lastOrbitFrame = 0; // resume cleanly after an interrupted touch
                startX = event.getX();
                startY = event.getY();
                startYaw = yaw;
                pinched = false;
                dragged = false;
                // Aiming the arm on down also decides whether the gesture is a repair contact.
                repairGesture = pointRepair(startX, startY);
                holeGrabX = startX - holeScreenX;
                holeGrabY = startY - holeScreenY;
                // Grab radius is the larger of three touch slops and 19% of the zoomed chamber
                // radius. For example, a slop of 24 and a radius of 300 at zoom 1 give max(72, 57)
                // = 72 px.
                float grab = Math.max(touchSlop * 3, chamberRadius * zoom * 0.19f);
                // A touch grabs the singularity only during an alert, after the first frame has
                // measured the chamber, and when it is not a repair contact.
                draggingSingularity = !repairGesture && yellowAlert && chamberRadius > 0
                        && holeGrabX * holeGrabX + holeGrabY * holeGrabY <= grab * grab;
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger turns the gesture into a pinch and ends any weld in progress.
                pinched = true;
                releaseRepairContact();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!pinched) {
                    float dx = event.getX() - startX;
                    float dy = event.getY() - startY;
                    // Once the finger passes the slop this stays true for the rest of the gesture,
                    // so small jitters before that neither orbit nor drag.
                    dragged |= dx * dx + dy * dy > touchSlop * touchSlop;
                    if (repairGesture) {
                        pointRepair(event.getX(), event.getY());
                        invalidate();
                    } else if (dragged) {
                        if (draggingSingularity) moveSingularity(event.getX(), event.getY());
                        else yaw = startYaw + dx / Math.max(1, getWidth()) * 5f;
                        invalidate();
                    }
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                // Cancel and up both end repair contact and singularity drags; orbiting resumes
                // via touching = false.
                touching = false;
                releaseRepairContact();
                repairGesture = false;
                draggingSingularity = false;
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                touching = false;
                invalidate();
                releaseRepairContact();
                repairGesture = false;
                draggingSingularity = false;
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                // Lifting one finger of a pinch keeps pinched set, so the remaining finger does
                // not start orbiting.
                return true;
        }
        return super.onTouchEvent(event);
    }

    /** Aims the repair arm at a touch point; returns true when it reaches the core. */
    private boolean pointRepair(float touchX, float touchY) {
        float cx = getWidth() * 0.50f;
        float cy = getHeight() * 0.50f;
        boolean hit = repair.pointAt((touchX - cx) / zoom, cy + (touchY - cy) / zoom, chamberRadius,
                chamberBottom - chamberHeight, chamberBottom, chamberRadius * 0.24f);
        updateRepairSound();
        return hit;
    }

    /**
     * Removes the grab offset and the zoom, then hands the singularity an x normalised by the
     * chamber radius and a height fraction measured up from the front rim, along with the current
     * yaw.
     */
    private void moveSingularity(float touchX, float touchY) {
        float cx = getWidth() * 0.50f;
        float cy = getHeight() * 0.50f;
        float wx = (touchX - holeGrabX - cx) / zoom;
        float wy = cy + (touchY - holeGrabY - cy) / zoom;
        singularity.move((wx / chamberRadius), (chamberBottom - wy) / chamberHeight, yaw);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The chamber radius is the smaller of 34% of the width and 17.7% of the height, so the
        // tall chamber fits either orientation.
        float cx = getWidth() * 0.5f;
        float radius = Math.min(getWidth() * 0.340f, getHeight() * 0.177f);
        // Before layout the size is zero; nothing is drawn, and chamberRadius keeps its last
        // value.
        if (radius <= 0) return;
        float cy = getHeight() * 0.5f;
        float halfHeight = getHeight() * 0.323f;
        float thickness = radius * 0.24f;
        // Shift the chamber up to leave room for the plinth below it.
        float centerY = (sectionDepth(thickness, 0f) - 2.9f * thickness) * 0.50f + cy;
        float rearY = centerY - halfHeight;
        float frontY = centerY + halfHeight;
        float chamberHeight = frontY - rearY;
        // Saved for touch handling, which runs between frames and needs the geometry in unzoomed
        // coordinates.
        chamberRadius = radius;
        chamberBottom = frontY;
        this.chamberHeight = chamberHeight;
        int accent = paletteAccent(palette);
        long now = SystemClock.uptimeMillis();
        // Orbit advances before the sin and cos of yaw are taken further down, so this frame uses
        // the updated angle.
        advanceOrbit(now);

        // -1 marks "no alert" for collar(); otherwise this is the fraction through the current 3.6
        // s cycle, for example 0.5 at 1.8 s into the alert.
        float collarPhase = yellowAlert ? ((now - alertStart) % 3_600L) / 3_600f : -1f;
        long surgeAge = now - surgeStart;
        boolean surging = surgeAge < SURGE_DURATION_MS;
        // The frame draws the singularity's version of the positions; a null result means no data
        // yet and shows the starting message.
        float[] flow = singularity.positions(now, positions);
        updateTelemetry(now, surging);
        // A neutral factor of 1 outside a surge leaves emissive strokes and bloom alpha at their
        // base values.
        float surgeBloom = surging ? ReactorPulse.surgeBloom(surgeAge) : 1f;

        // Passive mode shows one pulse; a surge shows every wave still in flight.
        int visiblePulses;
        float cycleGlow = 0f;
        float cycleBottomStrength = 0f, cycleTopStrength = 0f;
        float dominantPhase = -1f, dominantStrength = 0f;
        float dominantY = rearY;
        // The passive pulse cycles every 2.75 s from openedAt; for example, 4125 ms after opening
        // gives phase 0.5.
        if (!surging) {
            visiblePulses = 1;
            pulsePhases[0] = ((now - openedAt) % PULSE_PERIOD_MS)
                    / (float) PULSE_PERIOD_MS;
        } else {
            visiblePulses = 0;
            for (int i = 0; i < ReactorPulse.SURGE_PULSES; i++) {
                float phase = ReactorPulse.surgeProgress(surgeAge, i);
                // Only waves strictly between 0 and 1 are kept, packed to the front of the array;
                // the count can never exceed the array length.
                if (phase > 0f && phase < 1f) pulsePhases[visiblePulses++] = phase;
            }
        }
        // Combines the visible pulses: the top and bottom collar flashes peak at phase 0.08 and
        // 0.92, the glow grows with the square of the phase, and the strongest pulse sets the
        // light's height in the room.
        for (int i = 0; i < visiblePulses; i++) {
            float phase = pulsePhases[i];
            float strength = ReactorPulse.strength(phase);
            cycleTopStrength = Math.max(cycleTopStrength,
                    pulseEnvelope(phase, 0.08f, 0.078f));
            cycleBottomStrength = Math.max(cycleBottomStrength,
                    pulseEnvelope(phase, 0.92f, 0.078f));
            cycleGlow = Math.max(cycleGlow, phase * phase * strength);
            // The starting value of -1 is 1.56 from 0.56, farther than any phase in [0, 1), so the
            // first pulse always replaces it.
            if (Math.abs(phase - 0.56f) < Math.abs(dominantPhase - 0.56f))
                dominantPhase = phase;
            if (strength > dominantStrength) {
                dominantY = rearY + ReactorPulse.fromTop(phase) * chamberHeight;
                dominantStrength = strength;
            }
        }

        // The starfield is drawn before the zoom is applied, so it always fills the top of the
        // view.
        drawStarfield(canvas);
        canvas.save();
        // All chamber drawing below is scaled about the view centre; holeScreenX/Y repeat this
        // transform for hit testing.
        canvas.scale(zoom, zoom, cx, cy);

        float deckY = frontY + PLINTH_BASE_OFFSET * thickness;
        room.draw(canvas, getWidth(), getHeight(), yaw, deckY, thickness / radius,
                radius * PLINTH_BASE_RADIUS, accent, dominantY, deckY,
                dominantStrength, collarPhase, coreGlow, surging, now);
        room.drawPlinthShadow(canvas, cx, deckY, radius * PLINTH_BASE_RADIUS,
                thickness * PLINTH_BASE_RADIUS);
        // Each surge wave draws its own expanding deck ring, while deckWave keeps the strongest
        // envelope, peaking at progress 0.035, for the flashes drawn later.
        float deckWave = 0f;
        for (int wave = 0; wave < ReactorPulse.SURGE_PULSES; wave++) {
            float waveProgress = ReactorPulse.surgeProgress(surgeAge, wave);
            deckWave = Math.max(deckWave, pulseEnvelope(waveProgress, 0.035f, 0.14f));
            room.drawDeckWave(canvas, cx, deckY, radius * PLINTH_BASE_RADIUS,
                    thickness * PLINTH_BASE_RADIUS,
                    accent, ReactorPulse.deckExpansion(waveProgress),
                    glowAlpha(110f * ReactorPulse.deckLight(waveProgress)));
        }

        float rearRadius = sectionDepth(thickness, 0f);
        float middleRadius = sectionDepth(thickness, MIDDLE_COLLAR_HEIGHT);
        paint.setColor(0xFFFFFFFF);
        // The body gradient spans the chamber's full width horizontally and is cleared straight
        // after the fill.
        paint.setShader(new LinearGradient(cx - radius, rearY, cx + radius, rearY,
                new int[] {
                        0xFF152B37, 0xFF071721, 0xFF0C2937, 0xFF091621, 0xFF1C3445
                }, null, Shader.TileMode.CLAMP));
        // The outline is the rear ellipse's upper half, from 180° through 360°, joined to the
        // front ellipse's lower half, from 0° through 180°, then closed into the glass body.
        glassOutline.reset();
        glassOutline.arcTo(cx - radius, rearY - rearRadius,
                cx + radius, rearY + rearRadius, 180f, 180f, true);
        glassOutline.arcTo(cx - radius, frontY - thickness,
                cx + radius, frontY + thickness, 0f, 180f, false);
        glassOutline.close();
        canvas.drawPath(glassOutline, paint);
        paint.setShader(null);
        // Reflection, plinth and floor come before the collars and spheres so those are drawn on
        // top of them.
        drawDeckReflection(canvas, cx, deckY, radius, thickness, accent, cycleGlow);
        drawPlinth(canvas, cx, deckY, radius, thickness);
        drawChamberFloor(canvas, cx, frontY, radius, thickness, accent,
                surging ? cycleBottomStrength : 0f);
        room.spill(canvas, cx, frontY + thickness * 0.90f, radius * 1.15f, thickness * 1.20f,
                accent, glowAlpha(48f + 43f * cycleGlow));

        // Rear halves of the three collars sit behind the spheres.
        rearCollar(canvas, cx, rearY, radius, rearRadius);
        // The middle collar sits at 49% of the height from the rear rim; emissive() places its
        // ring at the same fraction.
        float middleY = rearY + MIDDLE_COLLAR_HEIGHT * chamberHeight;
        rearCollar(canvas, cx, middleY, radius, middleRadius);
        rearCollar(canvas, cx, frontY, radius, thickness);
        // Rails facing away are drawn here, behind the spheres; the front ones follow after them.
        drawRails(canvas, cx, rearY, frontY, radius, rearRadius, thickness, false);

        // Computed once per frame and shared by the sphere and singularity projections.
        float sinYaw = (float) Math.sin(yaw);
        float cosYaw = (float) Math.cos(yaw);
        // Spheres behind the conduit.
        drawSpheres(canvas, flow, cx, frontY, chamberHeight, radius, thickness, sinYaw, cosYaw, false);

        // RenderNodes can only be drawn on a hardware canvas, so software canvases get only the
        // sharp pass.
        if (this.bloom != null && canvas.isHardwareAccelerated()) {
            // The blur radius is 14% of the chamber radius, but at least 3 px.
            Canvas emissive = bloom.begin(getWidth(), getHeight(), Math.max(3f, radius * 0.14f));
            emissive(emissive, cx, rearY, frontY, radius, thickness, visiblePulses, surgeBloom, true);
            bloom.draw(canvas, surgeBloom);
        }
        // Sharp emissive geometry is drawn on top of the blur.
        emissive(canvas, cx, rearY, frontY, radius, thickness, visiblePulses, surgeBloom, false);
        // While a surge wave is near its start, the top of the chamber gets a burst of light and a
        // bright ring.
        if (deckWave > 0f) {
            room.spill(canvas, cx, rearY + radius * 0.12f, radius * 0.30f, thickness,
                    accent, glowAlpha(160f * deckWave));
            tint(0xFFEEFAFF, glowAlpha(175f * deckWave));
            ring(canvas, cx, rearY + radius * 0.12f, radius * 0.150f, radius * 0.058f,
                    Math.max(1f, radius * 0.013f));
        }

        // Spheres on the near side are drawn over the conduit and the rings.
        drawSpheres(canvas, flow, cx, frontY, chamberHeight, radius, thickness, sinYaw, cosYaw, true);

        // Project the singularity into the chamber and remember where it lands on screen.
        float holeX = cx + radius
                * (singularity.x() * cosYaw - singularity.z() * sinYaw);
        // The same yaw rotation as the spheres: the screen x comes from x·cos - z·sin, and this
        // depth term shifts y by the ellipse depth at that height.
        float holeDepth = singularity.x() * sinYaw + singularity.z() * cosYaw;
        float holeY = frontY - chamberHeight * singularity.y()
                + holeDepth * sectionDepth(thickness, 1f - singularity.y());
        // Repeats the canvas zoom about (cx, cy) so the stored position is in screen pixels, the
        // space ACTION_DOWN compares against.
        holeScreenX = (holeX - cx) * zoom + cx;
        holeScreenY = cy + (holeY - cy) * zoom;
        drawSingularity(canvas, holeX, holeY, radius, accent, now);
        drawRails(canvas, cx, rearY, frontY, radius, rearRadius, thickness, true);
        drawGlass(canvas, cx, rearY, frontY, radius, accent);
        // Thin rings at one third and two thirds of the height, each using the section depth of
        // its height.
        tint(accent, glowAlpha(110f));
        ring(canvas, cx, frontY - chamberHeight / 3f, radius,
                sectionDepth(thickness, 2f / 3f), 1f);
        ring(canvas, cx, frontY - 2f * chamberHeight / 3f, radius,
                sectionDepth(thickness, 1f / 3f), 1f);
        // Top, middle and front collars pass indices 2, 1 and 0, which offset their alert
        // highlights by a third of a cycle each. Only the middle collar follows the travelling
        // pulse phase.
        collar(canvas, cx, rearY, radius, rearRadius, radius * 0.170f,
                -1f, cycleTopStrength, deckWave, collarPhase, 2);
        collar(canvas, cx, middleY, radius, middleRadius, radius * 0.090f,
                dominantPhase, 0f, surging
                        ? pulseEnvelope(ReactorPulse.fromTop(dominantPhase), 0.49f, 0.11f) : 0f,
                collarPhase, 1);
        collar(canvas, cx, frontY, radius, thickness, radius * 0.180f,
                -1f, cycleBottomStrength, surging ? cycleBottomStrength : 0f, collarPhase, 0);
        // The arm is drawn last inside the zoom so it appears over the collars.
        if (repair.isActive()) {
            repair.draw(canvas, cx, rearY, frontY, radius, thickness, deckY, yaw, now);
        }

        canvas.restore();

        // Drawn outside the zoom so the text stays a fixed size.
        String message = failure != null ? failure
                : flow == null ? "Starting reactor…" : null;
        if (message != null) {
            paint.setColor(0xFFDDF7FF);
            paint.setTextAlign(Paint.Align.CENTER);
            // 15 sp: the text size follows the user's font scale.
            paint.setTextSize(getResources().getDisplayMetrics().scaledDensity * 15f);
            canvas.drawText(message, cx, rearY + chamberHeight * 0.28f, paint);
        }
    }

    /**
     * Scales the star bitmap to cover both the width and the top 56% of the view, centres it, and
     * shifts it by up to ±12% of the width as yaw moves away from the home angle.
     */
    private void drawStarfield(Canvas canvas) {
        canvas.drawColor(0xFF080E17);
        float horizon = getHeight() * 0.56f;
        float fill = Math.max(getWidth() / (float) stars.getWidth(),
                horizon / stars.getHeight());
        float drift = getWidth() * 0.12f * (float) Math.sin(yaw - 0.38f);
        starTransform.setScale(fill, fill);
        starTransform.postTranslate(
                (getWidth() - stars.getWidth() * fill) * 0.5f + drift, 0f);
        starShader.setLocalMatrix(starTransform);
        canvas.drawRect(0f, 0f, getWidth(), horizon, starPaint);
    }

    /** Vertical half-axis of the chamber's cross-section at the given height fraction. */
    private static float sectionDepth(float thickness, float heightFraction) {
        // The depth grows linearly from 0.43 × thickness at the rear to 1 × thickness at the
        // front; for example, a fraction of 0.49 gives about 0.709 × thickness.
        return thickness * (0.43f + 0.57f * heightFraction);
    }

    /**
     * Four rails stand at 45° plus multiples of 90° from yaw. A rail whose sine is positive is on
     * the near side, so each pass draws only the rails on its side.
     */
    private void drawRails(Canvas canvas, float cx, float rearY, float frontY,
                           float radius, float rearRadius, float frontRadius, boolean front) {
        paint.setStrokeWidth(radius * (front ? 0.030f : 0.044f));
        for (int i = 0; i < 4; i++) {
            double angle = yaw + (i + 0.5) * (Math.PI / 2.0);
            float z = (float) Math.sin(angle);
            if ((z > 0f) != front) continue;

            float x = (float) Math.cos(angle);
            float x2 = cx + x * radius;
            if (front) {
                // Near-side rails close to the centre line fade out: |x| is scaled by 1/0.33 and
                // smoothstepped. For example, x = 0.165 gives 0.5 and an alpha of 36 + 95 = 131,
                // while |x| ≥ 0.33 gives 226.
                float opening = Math.min(1f, Math.abs(x) / 0.33f);
                opening = opening * opening * (3f - 2f * opening);
                tint(0xFFB1C2CC, 36 + Math.round(190 * opening));
            } else {
                paint.setColor(0xFF617786);
            }
            // Each rail runs from the rear ellipse to the front ellipse at the same angle, so its
            // y offset uses each rim's own depth.
            canvas.drawLine(x2, rearY + z * rearRadius, x2, frontY + z * frontRadius, paint);
        }
    }

    private void drawSingularity(Canvas canvas, float x, float y, float radius, int accent,
                                 long frameTime) {
        // An aperture of zero or less hides the singularity entirely; its size scales linearly
        // with the aperture.
        float mouth = singularity.aperture(frameTime);
        if (mouth <= 0f) return;
        float holeRadius = radius * 0.135f * mouth;
        room.spill(canvas, x, y, holeRadius * 2.5f, holeRadius * 1.8f, accent, glowAlpha(175f));
        paint.setColor(0xFF020408);
        canvas.drawCircle(x, y, holeRadius, paint);
        tint(accent, glowAlpha(218f));
        ring(canvas, x, y, holeRadius, holeRadius, Math.max(1f, 0.065f * holeRadius));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(1f, 0.082f * holeRadius));
        tint(accent, glowAlpha(175f));
        // The flat arc turns 0.30° per ms, one full turn every 1200 ms.
        canvas.drawArc(x - holeRadius * 1.45f, y - holeRadius * 0.47f,
                x + holeRadius * 1.45f, y + holeRadius * 0.47f,
                (frameTime % 1_200L) * 0.30f, 148f, false, paint);
        paint.setStyle(Paint.Style.FILL);
    }

    private final ChromeSpheres chromeSpheres = new ChromeSpheres();
    private final Path glassOutline = new Path();
    private final Path glassGlint = new Path();
    private final Path conduit = new Path();
    private final Path floorClip = new Path();
    private final Path metalFace = new Path();

    /**
     * Projects each triple with the current yaw and draws only the spheres on the requested side
     * of the chamber, so two calls split the spheres around the conduit.
     */
    private void drawSpheres(Canvas canvas, float[] flow, float cx, float frontY,
                             float chamberHeight, float radius, float thickness,
                             float sinYaw, float cosYaw, boolean front) {
        if (flow == null) return;
        for (int i = 0; i < flow.length; i += 3) {
            if (Float.isNaN(flow[i + 1])) continue; // NaN height marks a hidden sphere
            // Depth after rotation; zero or more counts as the near side. The singularity uses the
            // same formula.
            float rotatedX = flow[i] * sinYaw + flow[i + 2] * cosYaw;
            if ((rotatedX >= 0f) != front) continue;

            float x = flow[i] * cosYaw - flow[i + 2] * sinYaw;
            // Heights outside 0 to 1 are clamped onto the chamber for placement.
            float heightFraction = Math.max(0f, Math.min(1f, flow[i + 1]));
            int particle = i / 3;
            // Mixes the particle index into a stable hash, so the same spheres are tinted on every
            // frame. About one in nine gets a type from 1 to 3, chosen by (index / 7) % 3 from the
            // palette's sphere tints.
            int hash = 0x4F7A21 + particle;
            hash = (hash ^ (hash >>> 16)) * 0x7FEB352D;
            hash = (hash ^ (hash >>> 15)) * 0x846CA68B;
            int type = Integer.remainderUnsigned(hash ^ (hash >>> 16), 9) == 0
                    ? 1 + ((particle / 7) % 3) : 0;

            float px = cx + x * radius;
            float py = frontY - heightFraction * chamberHeight
                    + rotatedX * sectionDepth(thickness, 1f - heightFraction);
            // Depth is mapped from [-1, 1] to [0, 1]; sphere size grows from 1.3% of the radius at
            // the back to 3.1% at the front.
            float depth = Math.max(0f, Math.min(1f, 0.5f * (rotatedX + 1f)));
            float size = radius * (0.013f + 0.018f * depth);
            if (type != 0) {
                // Tinted spheres get a faint halo 2.35 times their size before the chrome body is
                // drawn.
                tint(PALETTES[palette][type], 25);
                canvas.drawCircle(px, py, size * 2.35f, paint);
            }
            chromeSpheres.draw(canvas, type, px, py, size, depth);
        }
    }

    /**
     * Keeps the colour's RGB and replaces its alpha. The alpha must be within 0 to 255, since
     * higher values would spill past the alpha byte.
     */
    private void tint(int color, int alpha) {
        paint.setColor(color & 0x00FFFFFF | (alpha << 24));
    }

    /** Sets the emissive brightness in percent, clamped to 0–105. */
    void setCoreGlow(int percent) {
        // The percent is clamped before dividing; for example, 120 becomes 1.05 and -5 becomes 0.
        coreGlow = Math.max(0, Math.min(105, percent)) / 100f;
        invalidate();
    }

    private int glowAlpha(float alpha) {
        // Scales an alpha by the glow setting and caps it; for example, 255 × 1.05 ≈ 268 is held
        // at 255, and 110 × 1.05 rounds to 116.
        return Math.min(255, Math.round(alpha * coreGlow));
    }

    /**
     * Called once into the bloom canvas with thick strokes and fixed strong alpha, and once on the
     * main canvas with thin strokes. During a surge the bloom pass widens by surgeBloom and the
     * sharp pass brightens through baseline.
     */
    private void emissive(Canvas canvas, float cx, float rearY, float frontY, float radius,
                          float thickness, int visiblePulses, float surgeBloom, boolean bloom) {
        int accent = paletteAccent(palette);
        float scale = bloom ? Math.max(1f, surgeBloom) : 1f;
        // For the sharp pass, baseline is 1 when surgeBloom is 1 and falls toward 0.72 as
        // surgeBloom falls toward 0.
        float baseline = bloom ? 1f : 0.72f + 0.28f * surgeBloom;
        drawConduit(canvas, cx, rearY, frontY, radius, accent, bloom, scale, baseline);

        float chamberHeight = frontY - rearY;
        for (int i = 0; i < 3; i++) {
            // Collar rings sit at fractions 0, 0.49 and 1.0 (i × 0.5 for i = 2), matching the
            // collars drawn in onDraw.
            float collarHeight = i == 1 ? MIDDLE_COLLAR_HEIGHT : i * 0.50f;
            float y = rearY + chamberHeight * collarHeight;
            tint(accent, glowAlpha(bloom ? 195f : 105f * baseline));
            ring(canvas, cx, y, radius * COLLAR_RADIUS_SCALE,
                    sectionDepth(thickness, collarHeight),
                    radius * (bloom ? 0.070f * scale : 0.016f));
        }

        // Each visible pulse is a ring at 90% of the chamber size, moved down the chamber by its
        // travel fraction; the sharp pass adds a thin pale core line.
        for (int i = 0; i < visiblePulses; i++) {
            float progress = pulsePhases[i];
            float travel = ReactorPulse.fromTop(progress);
            float y = rearY + travel * chamberHeight;
            float pulseRadius = radius * 0.90f;
            float pulseRadiusDepth = sectionDepth(thickness, travel) * 0.90f;
            float intensity = ReactorPulse.strength(progress);
            tint(accent, glowAlpha((bloom ? 230f : 185f * baseline) * intensity));
            ring(canvas, cx, y, pulseRadius, pulseRadiusDepth,
                    radius * (bloom ? 0.120f * scale : 0.026f));
            if (!bloom) {
                tint(0xFFEAFCFF, glowAlpha(145f * intensity * baseline));
                ring(canvas, cx, y, pulseRadius, pulseRadiusDepth,
                        Math.max(1f, 0.009f * radius));
            }
        }
    }

    /** Two curved specular glints on the glass. */
    private void drawGlass(Canvas canvas, float cx, float top, float bottom, float radius, int accent) {
        // Two glints, left and right. Each sits at 69% of the radius from the axis and sways by up
        // to 11% of the radius with yaw.
        for (int side = -1; side <= 1; side += 2) {
            float x = cx + radius
                    * (0.69f * side + 0.11f * (float) Math.sin(yaw + 0.70f * side));
            glassGlint.reset();
            glassGlint.moveTo(x, top + radius * 0.22f);
            // The curve bows outward by 13% of the radius between its ends near the top and bottom
            // rims.
            glassGlint.cubicTo(x + side * radius * 0.13f, top + (bottom - top) * 0.23f,
                    x + side * radius * 0.13f, bottom - (bottom - top) * 0.21f,
                    x, bottom - radius * 0.12f);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(radius * 0.031f);
            tint(accent, 25);
            canvas.drawPath(glassGlint, paint);
            paint.setStrokeWidth(Math.max(1f, radius * 0.009f));
            tint(0xFFCDEFFF, side < 0 ? 58 : 39);
            canvas.drawPath(glassGlint, paint);
            paint.setStyle(Paint.Style.FILL);
        }
    }

    /** Central conduit with flared caps at both ends. */
    private void drawConduit(Canvas canvas, float cx, float top, float bottom, float radius,
                             int accent, boolean bloom, float scale, float baseline) {
        // For example, with a radius of 100 and no bloom: half width 7.8, flare 13.65, cap half 11
        // and bend 40. The tube narrows over 1.5 bends at each end before the flared caps.
        float halfWidth = radius * (bloom ? 0.140f * scale : 0.078f);
        float flare = halfWidth * 1.75f;
        float capHalf = radius * 0.11f;
        float bend = radius * 0.40f;
        float reservoirTop = top + 1.5f * bend;
        float injectorStart = bottom - 1.5f * bend;
        float bottomCap = bottom - capHalf;
        // The path goes down the left side, across the bottom cap and up the right side, then
        // closes across the top cap.
        conduit.reset();
        conduit.moveTo(cx - flare, top + capHalf);
        conduit.quadTo(cx - halfWidth, top + bend, cx - halfWidth, reservoirTop);
        conduit.lineTo(cx - halfWidth, injectorStart);
        conduit.quadTo(cx - halfWidth, bottom - bend, cx - flare, bottomCap);
        conduit.lineTo(cx + flare, bottomCap);
        conduit.quadTo(cx + halfWidth, bottom - bend, cx + halfWidth, injectorStart);
        conduit.lineTo(cx + halfWidth, reservoirTop);
        conduit.quadTo(cx + halfWidth, top + bend, cx + flare, top + capHalf);
        conduit.close();

        if (bloom) {
            tint(accent, glowAlpha(185f));
        } else {
            // The gradient edges use the accent's RGB at a fixed low alpha, so the tube fades at
            // its sides and is brightest at its centre.
            int edge = 0x36000000 | (0x00FFFFFF & accent);
            // Paint alpha still modulates a shader, so the glow setting and baseline dim the
            // gradient as well.
            paint.setAlpha(glowAlpha(255f * baseline));
            paint.setShader(new LinearGradient(cx - halfWidth, top, cx + halfWidth, top,
                    new int[] {
                            edge, accent, 0xFFEEF9FF, accent, edge
                    },
                    new float[] {0f, 0.31f, 0.50f, 0.69f, 1f}, Shader.TileMode.CLAMP));
        }
        canvas.drawPath(conduit, paint);
        paint.setShader(null);

        // The caps are ovals drawn over both ends of the tube.
        tint(accent, glowAlpha(bloom ? 207f : 238f * baseline));
        canvas.drawOval(cx - flare, top + capHalf * 0.45f,
                cx + flare, top + capHalf * 1.8f, paint);
        canvas.drawOval(cx - flare, bottom - capHalf * 1.8f,
                cx + flare, bottom - capHalf * 0.45f, paint);
    }

    /**
     * An ellipse outline of the given half-axes; the style is put back to FILL because other
     * helpers expect it.
     */
    private void ring(Canvas canvas, float cx, float y, float radius, float vertical, float stroke) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        canvas.drawOval(cx - radius, y - vertical, cx + radius, y + vertical, paint);
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * A triangle of half-width width around center, smoothed by smoothstep. For example, progress
     * 0.12 with center 0.08 and width 0.078 gives 0.487, which becomes 0.481.
     */
    private static float pulseEnvelope(float progress, float center, float width) {
        float envelope = Math.max(0f, 1f - Math.abs(progress - center) / width);
        return envelope * envelope * (3f - 2f * envelope);
    }

    /**
     * Leaves the chrome shader on paint; the caller must draw and then clear it.
     */
    private void chrome(float left, float top, float right, float bottom) {
        paint.setColor(0xFFFFFFFF);
        paint.setShader(new LinearGradient(left, top, right, bottom,
                CHROME, CHROME_STOPS, Shader.TileMode.CLAMP));
    }

    /**
     * Draws a soft glow under the plinth and five short arcs on the near half of an ellipse,
     * brighter as the pulse glow rises.
     */
    private void drawDeckReflection(Canvas canvas, float cx, float deckY, float radius,
                                    float rimDepth, int accent, float cycleGlow) {
        float y = deckY + 1.7f * rimDepth;
        float visibleRadius = radius * 1.12f;
        float visibleDepth = rimDepth * 0.62f;

        // Faint reflection of the chamber on the deck.
        room.spill(canvas, cx, y + visibleDepth * 0.55f,
                radius * 1.37f, visibleDepth * 1.65f,
                accent, glowAlpha(23f + 25f * cycleGlow));

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(1f, radius * 0.015f));
        tint(accent, glowAlpha(53f + 38f * cycleGlow));
        // Arcs of 23° start at 16° and step by 31°, ending at 170°, so they cover only the front
        // half below the centre.
        for (int i = 0; i < 5; i++)
            canvas.drawArc(cx - visibleRadius, y - visibleDepth,
                    cx + visibleRadius, y + visibleDepth,
                    16 + i * 31f, 23f, false, paint);
        paint.setStyle(Paint.Style.FILL);
    }

    /** Floor of the chamber with spokes, hub and intakes. */
    private void drawChamberFloor(Canvas canvas, float cx, float frontY, float radius,
                                  float thickness, int accent, float cycleGlow) {
        // A floor slightly wider than the chamber, so it reaches under the glass rim.
        float holeRadius = radius * 1.028f;

        // Fill the floor ellipse.
        floorClip.reset();
        floorClip.addOval(cx - holeRadius, frontY - thickness,
                cx + holeRadius, frontY + thickness, Path.Direction.CW);
        paint.setColor(0xFFFFFFFF);
        paint.setShader(new LinearGradient(cx, frontY - thickness, cx, frontY + thickness,
                new int[] {
                        0xFF202D38, 0xFF324755, 0xFF1A2632, 0xFF405867
                },
                new float[] {0f, 0.42f, 0.73f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawPath(floorClip, paint);
        paint.setShader(null);

        // Details are clipped to the floor.
        canvas.save();
        // Spokes, hub, intakes and glow are clipped to the floor ellipse, so nothing spills past
        // its rim.
        canvas.clipPath(floorClip);

        paint.setColor(0xFF131F2A);
        paint.setStrokeWidth(Math.max(1f, radius * 0.011f));
        // Twelve spokes every 30°, rotating with yaw and running from 24% of the radius out to the
        // rim.
        for (int i = 0; i < 12; i++) {
            double a = yaw + i * Math.PI / 6.0;
            float nx = (float) Math.cos(a) * holeRadius;
            float ny = (float) Math.sin(a) * thickness;
            canvas.drawLine(cx + nx * 0.24f, frontY + ny * 0.24f,
                    cx + nx, frontY + ny, paint);
        }
        paint.setColor(0xFF142631);
        canvas.drawOval(cx - holeRadius * 0.25f, frontY - thickness * 0.25f,
                cx + holeRadius * 0.25f, frontY + thickness * 0.25f, paint);
        // The hub ring uses a fixed alpha of 145, so the glow setting does not affect it.
        tint(accent, 145);
        ring(canvas, cx, frontY, holeRadius * 0.25f, thickness * 0.25f,
                Math.max(1f, radius * 0.010f));
        drawDeckIntakes(canvas, cx, frontY, holeRadius, thickness, accent, cycleGlow);
        room.spill(canvas, cx, frontY, holeRadius * 0.80f, thickness * 0.90f,
                accent, glowAlpha(85f + 120f * cycleGlow));
        canvas.restore();
    }

    /**
     * Draws the intakes in unit coordinates. Because the rotation is applied in unit space before
     * the scale, the six intakes, 60° apart, stay on the flattened ellipse as yaw changes.
     */
    private void drawDeckIntakes(Canvas canvas, float cx, float frontY, float rx, float ry,
                                 int accent, float cycleGlow) {
        canvas.save();
        canvas.translate(cx, frontY);
        canvas.scale(rx, ry);
        canvas.rotate((float) Math.toDegrees(yaw) + 15f);
        for (int i = 0; i < 6; i++) {
            paint.setColor(0xFF4D6574);
            // Each intake spans 0.30 to 0.70 of the radius out from the centre.
            canvas.drawRoundRect(0.30f, -0.065f, 0.70f, 0.065f, 0.026f, 0.026f, paint);
            paint.setColor(0xFF09121A);
            canvas.drawRoundRect(0.322f, -0.041f, 0.678f, 0.041f, 0.016f, 0.016f, paint);
            tint(accent, 108 + Math.round(140f * cycleGlow));
            canvas.drawRect(0.357f, 0.030f, 0.643f, 0.051f, paint);
            // Four dark slots, 0.076 units apart, cross each intake.
            for (int s = 0; s < 4; s++) {
                float slot = 0.380f + s * 0.076f;
                paint.setColor(0xFF2D414F);
                canvas.drawRect(slot, -0.041f, slot + 0.016f, 0.043f, paint);
            }
            canvas.rotate(60f);
        }
        canvas.restore();
    }

    /** Three stacked chrome discs under the chamber. */
    private void drawPlinth(Canvas canvas, float cx, float deckY, float radius, float rimDepth) {
        // Three layers shrink from 1.46 to 1.20 of the chamber radius and each rises 0.4 ×
        // rimDepth. They are drawn from the bottom up so upper discs cover lower ones.
        for (int layer = 0; layer < 3; layer++) {
            float scale = PLINTH_BASE_RADIUS - 0.13f * layer;
            float layerRadius = radius * scale;
            float layerDepth = rimDepth * scale;
            float layerY = deckY - layer * rimDepth * 0.40f;
            chrome(cx - layerRadius, layerY - layerDepth, cx + layerRadius, layerY + layerDepth);
            canvas.drawOval(cx - layerRadius, layerY - layerDepth,
                    cx + layerRadius, layerY + layerDepth, paint);
            paint.setShader(null);
            paint.setColor(0xFFA6B9C5);
            // The highlight ring is raised by 0.15 × rimDepth to suggest the disc's top edge.
            ring(canvas, cx, layerY - rimDepth * 0.15f, layerRadius, layerDepth,
                    Math.max(1f, radius * 0.009f));
        }
    }

    /** Back half of a collar, drawn behind the spheres. */
    private void rearCollar(Canvas canvas, float cx, float y, float radius, float rimRadius) {
        // The arc from 180° through 360° is the upper half of the ellipse, which is the far side
        // of the collar.
        float collarRadius = radius * COLLAR_RADIUS_SCALE;
        paint.setColor(0xFF8196A5);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(2f, radius * 0.027f));
        canvas.drawArc(cx - collarRadius, y - rimRadius, cx + collarRadius, y + rimRadius,
                180f, 180f, false, paint);
        paint.setStyle(Paint.Style.FILL);
    }

    /** Front (lower) half of an ellipse. */
    private void drawFrontRim(Canvas canvas, float cx, float y, float rx, float ry) {
        // The arc from 0° through 180° runs along the bottom of the ellipse, the side nearest the
        // viewer.
        canvas.drawArc(cx - rx, y - ry, cx + rx, y + ry, 0f, 180f, false, paint);
    }

    /**
     * Draws the near half of a collar band with grooves, an optional surge fill, a bright top edge
     * and seven lamps. The lamps light with the pulse phase, the floor pulse or the alert
     * highlight.
     */
    private void collar(Canvas canvas, float cx, float topY, float radius, float rimRadius,
                        float collarHeight, float pulsePhase, float floorPulse,
                        float surgeFill, float rotation, int index) {
        float collarRadius = radius * COLLAR_RADIUS_SCALE;
        float bottomY = topY + collarHeight;

        // The top and front collars (indices 0 and 2) use the light slot style and always show
        // lamp glints; the middle collar does not.
        boolean outer = index != 1;
        metalFace.reset();
        // The band runs along the front half of the top ellipse, down the left side, back along
        // the bottom ellipse's front half, and closes up the right side.
        metalFace.arcTo(cx - collarRadius, topY - rimRadius, cx + collarRadius, topY + rimRadius,
                0f, 180f, true);
        metalFace.lineTo(cx - collarRadius, bottomY);
        metalFace.arcTo(cx - collarRadius, bottomY - rimRadius,
                cx + collarRadius, bottomY + rimRadius, 180f, -180f, false);
        metalFace.close();
        paint.setColor(0xFFFFFFFF);
        paint.setShader(new LinearGradient(cx - collarRadius, topY, cx + collarRadius, topY,
                new int[] {0xFF243442, 0xFF748996, 0xFFA7BAC5, 0xFF748996, 0xFF243442},
                null, Shader.TileMode.CLAMP));
        canvas.drawPath(metalFace, paint);
        paint.setShader(null);

        canvas.save();
        // Clipped so the groove and fill strokes, which are wider than the band, stay inside the
        // face.
        canvas.clipPath(metalFace);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0x66505F71);
        paint.setStrokeWidth(collarHeight * 0.48f);
        drawFrontRim(canvas, cx, topY + collarHeight * 0.79f, collarRadius, rimRadius);
        paint.setColor(0xB0EEF7FF);
        paint.setStrokeWidth(Math.max(1f, collarHeight * 0.16f));
        drawFrontRim(canvas, cx, topY + collarHeight * 0.28f, collarRadius, rimRadius);
        if (surgeFill > 0f) {
            tint(paletteAccent(palette), glowAlpha(155f * surgeFill));
            paint.setStrokeWidth(collarHeight * 0.36f);
            drawFrontRim(canvas, cx, topY + collarHeight * 0.34f, collarRadius, rimRadius);
        }
        paint.setStyle(Paint.Style.FILL);
        canvas.restore();

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(1f, radius * 0.012f));
        tint(paletteAccent(palette), glowAlpha(235f));
        drawFrontRim(canvas, cx, topY, collarRadius, rimRadius);
        paint.setStyle(Paint.Style.FILL);
        for (int s = -3; s <= 3; s++) {
            // Slots sit at -0.78 to 0.78 of the collar width. The square root puts each on the
            // front rim; for example, s = 3 gives 0.78 and an offset of about 0.626 × rimRadius.
            float fraction = s * 0.26f;
            float slotX = cx + fraction * collarRadius;
            float sideFraction = (float) Math.sqrt(1f - fraction * fraction);
            float slotY = topY + sideFraction * rimRadius;
            float slotWidth = radius * (outer ? 0.030f : 0.027f);
            float slotTop = slotY + collarHeight * 0.06f;
            float slotBottom = slotY + collarHeight * 0.93f;
            paint.setColor(outer ? 0xFFB3C4CF : 0xFF162832);
            canvas.drawRoundRect(slotX - slotWidth, slotTop,
                    slotX + slotWidth, slotBottom,
                    slotWidth * 0.42f, slotWidth * 0.42f, paint);
            if (outer) {
                paint.setColor(0xFF172630);
                canvas.drawRoundRect(slotX - slotWidth * 0.73f, slotTop + collarHeight * 0.10f,
                        slotX + slotWidth * 0.73f, slotBottom - collarHeight * 0.10f,
                        slotWidth * 0.34f, slotWidth * 0.34f, paint);
            }

            float lampY = slotY + collarHeight * 0.49f;
            float lampRadius = Math.max(1.5f, collarHeight * (outer ? 0.18f : 0.13f));
            // A middle-collar lamp lights as the pulse phase passes 0.5 + s × 0.02, with a width
            // of 0.045, so the light sweeps across the slots. For the outer collars pulsePhase is
            // -1, so only floorPulse counts.
            float flow = Math.max(floorPulse,
                    pulseEnvelope(pulsePhase, 0.5f + s * 0.02f, 0.045f));
            // During Yellow Alert a highlight sweeps around the lamps.
            float passingHighlight = rotation < 0f ? 0f
                    : Math.max(0f, (float) Math.cos(
                            (rotation - index / 3f - (s + 3) * 0.065f) * (2.0 * Math.PI)));
            float live = Math.max(flow, passingHighlight * passingHighlight);
            // The alert uses a fixed warm lamp colour; otherwise lamps use the palette accent.
            int lampColor = rotation >= 0f ? 0xFFFFBC4B
                    : paletteAccent(palette);
            // A halo up to 3.8 times the lamp size shows only while the lamp is lit.
            if (live > 0f) {
                tint(lampColor, Math.round(100f * live));
                canvas.drawCircle(slotX, lampY,
                        lampRadius * (1f + 2.8f * live), paint);
            }
            // Outside an alert, the odd-numbered slots of the middle collar use a second colour.
            if (rotation < 0f && !outer && s % 2 != 0) {
                lampColor = 0xFFFFBD68;
            }
            // Lamp alpha runs from 185 when unlit to 255 when fully lit.
            tint(lampColor, 185 + Math.round(70f * live));
            canvas.drawOval(slotX - lampRadius, lampY - lampRadius * 0.78f,
                    slotX + lampRadius, lampY + lampRadius * 0.78f, paint);
            if (outer || live > 0.35f) {
                tint(0xFFF3FBFF, 100 + Math.round(145f * live));
                canvas.drawOval(slotX - lampRadius * 0.57f, lampY - lampRadius * 0.47f,
                        slotX + lampRadius * 0.48f, lampY - lampRadius * 0.09f, paint);
            }
        }
    }

    /**
     * Returns a native scene handle, or 0 on failure.
     */
    private static native long create();

    private static native void destroy(long handle);

    /**
     * Fills the array with one step's positions and returns false on failure; the loop treats
     * false as fatal.
     */
    private static native boolean advance(long handle, float[] positions);
}

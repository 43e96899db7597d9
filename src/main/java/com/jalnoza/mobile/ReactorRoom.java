/*
 * Paints an animated circular machine chamber onto an Android Canvas: a rotating plated deck, a
 * ring of sixteen wall sectors of which only those with sin(mid) below 0 are drawn, equipment bays
 * mapped onto each drawn wall, alert beacons and soft elliptical glows. draw is the per-frame
 * entry; it computes a signal level, stores it into a 24-slot ring buffer at most once per 90 ms,
 * then paints floor, deck, walls and glows in that order so later layers cover earlier ones.
 * drawBayConsole reads that level and history, so it shows current values because draw updates
 * them before the walls are painted. drawPlinthShadow, drawDeckWave and spill are separate entry
 * points that paint gradient ellipses. Most helpers share one Paint and one scratch Path, and
 * those that set a shader or STROKE style put it back afterwards.
 */
package com.jalnoza.mobile;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;

final class ReactorRoom {
    /**
     * Sixteen sectors give SECTOR_ANGLE of π/8 radians, the same 22.5° step drawDeck uses for its
     * plates, so wall sectors and deck plates stay aligned as they turn.
     */
    private static final int SECTORS = 16;
    private static final double SECTOR_ANGLE = Math.PI * 2.0 / SECTORS;
    /**
     * Corners of the 100×100 bay design square, top-left, top-right, bottom-right, bottom-left;
     * projectedBay lists its screen corners in the same order so setPolyToPoly pairs them
     * correctly.
     */
    private static final float[] BAY_CORNERS = new float[] {0f, 0f, 100f, 0f, 100f, 100f, 0f, 100f};
    /**
     * Colour, shader, style and stroke width carry over between helper calls, so any helper that
     * sets a shader or STROKE style must reset it before returning.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Scratch path reused by quad and deckPlate, reset before each shape.
     */
    private final Path path = new Path();
    private final Path consoleTrace = new Path();
    /**
     * Ring buffer of sampled signal levels; nextSample is both the next slot to overwrite and the
     * oldest stored sample.
     */
    private final float[] signalHistory = new float[24];
    /**
     * Separate paint so the alpha set by drawDeckLight never leaks into paint.
     */
    private final Paint deckLighting = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Unit-radius gradient, dark and mostly opaque out to 0.86 and transparent at 1; drawDeckLight
     * scales it to the target ellipse.
     */
    private final Shader plinthShadow = new RadialGradient(0f, 0f, 1f,
        new int[] {0xC0000307, 0xB0000307, 0x51000307, 0x00000307},
        new float[] {0f, 0.72f, 0.86f, 1f}, Shader.TileMode.CLAMP);
    private final float[] projectedBay = new float[8];
    private final Matrix bayTransform = new Matrix();
    /**
     * Gradient in bay design units, fading between y 11 and 54 to match the wash rectangle drawn
     * in drawBayEquipment.
     */
    private final Shader bayWash = new LinearGradient(0f, 11f, 0f, 54f,
        new int[] {0x705A89A2, 0x25496B7B, 0x00496B7B}, new float[] {0f, 0.42f, 1f},
        Shader.TileMode.CLAMP);
    /**
     * Recomputed on every draw of a non-empty view and read by drawBayConsole later in the same
     * frame.
     */
    private float signalLevel;
    /**
     * Clock of the last stored sample; since it starts at 0, the first frame with clockMillis of
     * at least 90 stores a sample.
     */
    private long sampleTime;
    private int nextSample;
    /**
     * Cached deck-wave gradient, valid only for the accent held in reflectionAccent.
     */
    private Shader deckWaveShader;
    private int reflectionAccent;

    /**
     * rotation is in radians and turns deck and walls together; deckY is the deck centre,
     * deckScale sets the deck's vertical radius as a fraction of ellipseX, and alertPhase below 0
     * means no alert.
     */
    void draw(Canvas canvas, int width, int height, float rotation, float deckY, float deckScale,
              float plinthRadius, int accent, float pulseY, float floorY, float pulseStrength,
              float alertPhase, float glow, boolean surging, long clockMillis) {
        float cx = width * 0.5f;
        float cy = height * 0.48f;
        float ellipseX = width * 0.91f;
        float ellipseY = height * 0.37f;
        // chamberDepth is the deck's vertical radius and also how far the wall bottoms swing above
        // deckY.
        float chamberDepth = ellipseX * deckScale;
        // Nothing is sampled or drawn for an empty view, so signalHistory does not advance then.
        if (width <= 0 || height <= 0) return;
        // Level is clamp(min(1, pulseY/max(1, floorY)) * pulseStrength * 0.55 + 0.10, plus
        // 0.35 * pulseStrength while surging) to 0..1. For example, pulseY 50, floorY 100 and
        // pulseStrength 1 give 0.375, or 0.725 while surging. The floor of 1 on floorY keeps the
        // ratio finite.
        signalLevel = Math.min(1f, Math.max(0f,
            Math.min(1f, pulseY / Math.max(1f, floorY))) * pulseStrength * 0.55f +
            0.10f + (surging ? 0.35f * pulseStrength : 0f));
        // Stores at most one level per 90 ms however fast frames arrive, so the 24 points span at
        // least 23 × 90 = 2070 ms. If the clock goes backwards, nothing is stored until it passes
        // sampleTime + 90.
        if (clockMillis - sampleTime >= 90L) {
            signalHistory[nextSample] = signalLevel;
            nextSample = (nextSample + 1) % signalHistory.length;
            sampleTime = clockMillis;
        }
        // Opaque white lets the gradient show at full strength; the rectangle reaches half a width
        // past each side and half a height below the view.
        paint.setColor(0xffffffff);
        paint.setShader(new LinearGradient(0, cy, 0, height, 0xff111c26, 0xff25313c,
            Shader.TileMode.CLAMP));
        canvas.drawRect(-width * 0.5f, cy, width * 1.5f, height * 1.5f, paint);
        paint.setShader(null);
        // The deck is centred at deckY with radii ellipseX and chamberDepth; plinthRadius is
        // converted to deck units by dividing by ellipseX.
        drawDeck(canvas, cx, deckY, ellipseX, chamberDepth, rotation, plinthRadius / ellipseX,
            accent, glow);
        for (int i = 0; i < SECTORS; i++) {
            // Adding rotation to each sector angle makes the walls turn with the deck, which
            // drawDeck rotates by the same amount.
            double a0 = i * SECTOR_ANGLE + rotation;
            double a1 = a0 + SECTOR_ANGLE;
            double mid = a0 + SECTOR_ANGLE * 0.5;
            // Only the near half of the ring is drawn as wall segments.
            boolean farSide = Math.sin(mid) >= 0.0;
            if (farSide) continue;
            float x0 = cx + (float) Math.cos(a0) * ellipseX;
            float x1 = cx + (float) Math.cos(a1) * ellipseX;
            // The top edge sits at cy − (1 + 0.28·sin)·ellipseY, so at sin −1 it is 0.72·ellipseY
            // above cy.
            float y0 = cy - (1f + (float) Math.sin(a0) * 0.28f) * ellipseY;
            float y1 = cy - (1f + (float) Math.sin(a1) * 0.28f) * ellipseY;
            // Bottom corners lie on the deck's unit circle, the same points drawDeck maps radius 1
            // to.
            float depth0 = deckY + (float) Math.sin(a0) * chamberDepth;
            float depth1 = deckY + (float) Math.sin(a1) * chamberDepth;
            // Sectors 0, 5, 10 and 15 get the lightest panel, other even sectors a mid tone and
            // odd ones the darkest; sector 4 is mid, sector 3 dark.
            int fill = 0xff142637;
            if (i % 5 == 0) fill = 0xff243a4c;
            else if (i % 2 == 0) fill = 0xff172c40;
            // Vertical gradient from the wall's mean top to mean bottom, painted through white in
            // quad so the shader alone sets the colour.
            paint.setShader(new LinearGradient(0, (y0 + y1) * 0.5f, 0, (depth0 + depth1) * 0.5f,
                new int[] {0xff263b4c, fill, 0xff314757, fill, 0xff101b26},
                new float[] {0f, 0.21f, 0.49f, 0.70f, 1f}, Shader.TileMode.CLAMP));
            quad(canvas, 0xffffffff, x0, y0, x1, y1, x1, depth1, x0, depth0);
            paint.setShader(null);
            // Rim band runs 2.6% of view height down from the top edge; the shadow band runs 3.7%
            // up from the bottom edge.
            float liftedRim = height * 0.026f;
            quad(canvas, 0xff2d485a, x0, y0, x1, y1, x1, y1 + liftedRim, x0, y0 + liftedRim);
            float shadowHeight = height * 0.037f;
            quad(canvas, 0xff233e4f, x0, depth0 - shadowHeight, x1, depth1 - shadowHeight,
                x1, depth1, x0, depth0);

            // Dark left jamb covers the first 7.5% of the sector, its inner edge interpolated
            // along top and bottom, marked by a line at least 1 px wide.
            float frontFrameLeft = 0.075f;
            float frontFrameTop = 0.075f;
            float l0 = x0 + (x1 - x0) * frontFrameLeft;
            float t0 = y0 + (y1 - y0) * frontFrameTop;
            float b0 = depth0 + (depth1 - depth0) * frontFrameTop;
            quad(canvas, 0xff0c1821, x0, y0, l0, t0, l0, b0, x0, depth0);
            paint.setColor(0xff496171);
            paint.setStrokeWidth(Math.max(1f, width * 0.0018f));
            canvas.drawLine(l0, t0, l0, b0, paint);

            // Bay spans 16% to 84% of the wall width; raise (11% of height) lowers its top and
            // lifts its bottom. The bottom corners take depth1 at bx1 and depth0 at bx0 directly,
            // without interpolating.
            float bx0 = x0 + (x1 - x0) * 0.16f;
            float bx1 = x0 + (x1 - x0) * 0.84f;
            float bt0 = y0 + (y1 - y0) * 0.16f;
            float bt1 = y0 + (y1 - y0) * 0.84f;
            float raise = height * 0.11f;
            float bb0 = depth1 - raise;
            float bb1 = depth0 - raise;
            quad(canvas, 0xff0d1c29, bx0, bt0 + raise, bx1, bt1 + raise,
                bx1, bb0, bx0, bb1);
            paint.setColor(0xff344957);
            // Reuses the stroke width set for the jamb line.
            canvas.drawLine(bx0, bt0 + raise, bx1, bt1 + raise, paint);
            // cos(mid) tells drawBayEquipment which way the sector faces horizontally, which picks
            // the glowing bay edge.
            drawBayEquipment(canvas, i, bx0, bt0 + raise, bx1, bt1 + raise,
                bb0, bb1, (float) Math.cos(mid), accent, glow, alertPhase);
            // Five faint ribs at 21.8%, 23.6%, 25.4%, 27.2% and 29% of the way from wall top to
            // bottom.
            for (int r = 1; r <= 5; r++) {
                float t = 0.2f + r * 0.018f;
                paint.setColor(0x254e7184);
                paint.setStrokeWidth(1f);
                canvas.drawLine(x0, y0 + (depth0 - y0) * t,
                    x1, y1 + (depth1 - y1) * t, paint);
            }

            float labelX = (bx0 + bx1) * 0.5f;
            // The watch light hangs 3.2% of height below the bay's mid-top; every third sector,
            // the console bays, gets a stem of 8.5% of height instead of 4.4%.
            float watchBase = (bt0 + bt1) * 0.5f + raise + height * 0.032f;
            float watchTip = watchBase + height * (i % 3 == 0 ? 0.085f : 0.044f);
            int beacon = alertPhase >= 0f ? 0xffffbc4b : accent;
            // The alert phase is read as a fraction of a turn, and a negative value means none. The
            // square of the clamped cosine lights sectors within a quarter turn. With alertPhase
            // 0.25, sector 4 gets 1 and sector 0 gets 0.
            float spotlight = alertPhase < 0f ? 0f :
                Math.max(0f, (float) Math.cos((alertPhase - i / (float) SECTORS)
                    * Math.PI * 2.0));
            // Squaring narrows the beam: at alertPhase 0.25, sector 2 is an eighth of a turn away,
            // cos gives 0.707 and the square 0.5, so its halo alpha is round(57.5) = 58.
            spotlight *= spotlight;
            float stem = Math.max(1f, width * 0.004f);
            paint.setColor(0xff09131c);
            paint.setStrokeWidth(stem * 2.6f);
            // A dark stem 2.6 times wider is drawn first; the halo and the coloured stem go over
            // it.
            canvas.drawLine(labelX, watchBase, labelX, watchTip, paint);
            if (spotlight > 0f) {
                spill(canvas, labelX, (watchBase + watchTip) * 0.5f,
                    stem * 12f, height * 0.067f, beacon, Math.round(115f * spotlight));
            }
            paint.setStrokeWidth(stem);
            // Stem alpha is round(179·spotlight) + 76, from 76 unlit to 255 fully lit; sector 2
            // above gets round(89.5) + 76 = 166.
            paint.setColor(beacon & 0x00ffffff | ((Math.round(spotlight * 179f) + 76) << 24));
            canvas.drawLine(labelX, watchBase, labelX, watchTip, paint);
        }
        if (width <= 0 || height <= 0) return;
        // Three accent glows over the walls: a wide one over the view centre, one at pulseY and
        // one at floorY; with glow and pulseStrength both 1 their centre alphas are 36, 62 and 87.
        spill(canvas, cx, height * 0.5f, width * 0.86f, cy, accent,
            Math.round(36f * glow));
        spill(canvas, cx, pulseY, width * 0.76f, height * 0.23f, accent,
            Math.round(62f * pulseStrength * glow));
        spill(canvas, cx, floorY, width * 0.72f, height * 0.15f, accent,
            Math.round((64f + pulseStrength * 23f) * glow));
    }

    private void drawBayEquipment(Canvas canvas, int sector, float bx0, float bt0, float bx1,
                                  float bt1, float bb0, float bb1, float facing, int accent,
                                  float glow, float alertPhase) {
        // Skips bays under 3 px wide or with either side under 3 px tall, including bays whose
        // bottom has risen above their top.
        if (bx1 - bx0 < 3f || Math.min(bb1 - bt0, bb0 - bt1) < 3f) return;
        projectedBay[0] = bx0; projectedBay[1] = bt0;
        projectedBay[2] = bx1; projectedBay[3] = bt1;
        projectedBay[4] = bx1; projectedBay[5] = bb0;
        projectedBay[6] = bx0; projectedBay[7] = bb1;
        // Map the 100x100 bay design space onto the projected wall quad.
        if (!bayTransform.setPolyToPoly(BAY_CORNERS, 0, projectedBay, 0, 4)) return;
        // If setPolyToPoly found no mapping the bay stays bare; otherwise everything until restore
        // is drawn in 0..100 bay units bent into the wall's perspective.
        canvas.save();
        canvas.concat(bayTransform);
        plate(canvas, 0xff283a47, 1, 0, 99, 100);
        plate(canvas, 0xff0a141f, 4, 2, 96, 97);
        plate(canvas, 0xff101c27, 7, 6, 93, 94);
        plate(canvas, 0xff344956, 4, 1, 96, 3);
        plate(canvas, 0xff060e16, 4, 95, 96, 98);

        // sector % 3 picks the fitting: 0 the signal console, amber during an alert; 1 two
        // vertical cylinders starting at x 28 and 58; 2 a louvred grille.
        int mount = sector % 3;
        if (mount == 0) {
            drawBayConsole(canvas, alertPhase < 0f ? accent : 0xffffbc4b);
        } else if (mount == 1) {
            for (int c = 0; c < 2; c++) {
                float start = 28f + c * 30f;
                plate(canvas, 0xff172832, start - 3f, 33f, start + 17f, 85f);
                plate(canvas, 0xff567180, start, 33f, start + 13f, 83f);
                plate(canvas, 0xff8299a5, start + 2f, 34f, start + 5f, 82f);
                plate(canvas, 0xff263b48, start - 3f, 41f, start + 16f, 45f);
                plate(canvas, 0xff263b48, start - 3f, 72f, start + 16f, 76f);
            }
        } else {
            plate(canvas, 0xff344956, 9, 37, 91, 86);
            plate(canvas, 0xff101a24, 13, 39, 87, 84);
            // Seven slats 5.5 units apart from y 42 to 77.8, each with a lighter 0.65-unit lip.
            for (int row = 0; row < 7; row++) {
                float y = 42f + row * 5.5f;
                plate(canvas, 0xff344959, 16, y, 84, y + 2.8f);
                plate(canvas, 0xff465d6b, 16, y, 84, y + 0.65f);
            }
        }
        // Header strip, then a translucent wash painted through white so bayWash sets the colour,
        // then a two-tone light bar.
        plate(canvas, 0xff0a121a, 15, 7, 85, 15);
        paint.setColor(0xffffffff);
        paint.setShader(bayWash);
        canvas.drawRect(16, 12, 84, 54, paint);
        paint.setShader(null);
        plate(canvas, 0xff506d80, 19, 10, 81, 12);
        plate(canvas, 0xff29404e, 19, 12, 81, 13.5f);

        // A positive facing lights the left edge and a negative facing lights the right edge.
        // Glow scales both.
        float leftFacing = Math.max(0f, facing) * glow;
        float rightFacing = Math.max(0f, -facing) * glow;
        drawBayEdge(canvas, 5, 8, accent, leftFacing);
        drawBayEdge(canvas, 92, 95, accent, rightFacing);
        // Small fittings near the top and bottom of both side columns, at x 7 and 93.
        for (int conduit = 0; conduit < 2; conduit++) {
            float x = conduit == 0 ? 7f : 93f;
            paint.setColor(0xff627784);
            canvas.drawOval(x - 1.8f, 3f, x + 1.8f, 4.8f, paint);
            canvas.drawOval(x - 1.8f, 93f, x + 1.8f, 94.8f, paint);
        }
        canvas.restore();
    }

    /**
     * Draws in bay units; accent's RGB is recombined with a fixed alpha for each lit element.
     */
    private void drawBayConsole(Canvas canvas, int accent) {
        int glow = accent & 0x00ffffff;
        plate(canvas, 0xff3e5361, 14, 21, 86, 88);
        plate(canvas, 0xff172831, 16, 23, 84, 86);
        plate(canvas, 0xff060f17, 20, 28, 80, 65);
        for (int video = 0; video < 3; video++) {
            float y = 35f + video * 10f;
            plate(canvas, 0xff193342, 23, y, 68, y + 0.7f);
        }

        // rewind clears the path while keeping its storage for the next frame.
        consoleTrace.rewind();
        for (int point = 0; point < signalHistory.length; point++) {
            // Points run evenly from x 23 to 68, about 1.96 units apart; reading from nextSample
            // puts the oldest sample on the left and the newest on the right.
            float sampleX = 23f + point * 45f / (signalHistory.length - 1);
            int oldest = (nextSample + point) % signalHistory.length;
            // Level 0 plots at y 61 and level 1 at y 33.
            float sampleY = 61f - signalHistory[oldest] * 28f;
            if (point == 0) {
                consoleTrace.moveTo(sampleX, sampleY);
            } else {
                consoleTrace.lineTo(sampleX, sampleY);
            }
        }
        // A wide faint stroke under a narrow bright one gives the trace a halo; style returns to
        // FILL because plate and later shapes need filled paint.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.7f);
        paint.setColor(0x44000000 | glow);
        canvas.drawPath(consoleTrace, paint);
        paint.setStrokeWidth(1.15f);
        paint.setColor(0xbf000000 | glow);
        canvas.drawPath(consoleTrace, paint);
        paint.setStyle(Paint.Style.FILL);

        // Cells fill bottom-up: cell n lights when signalLevel·5 ≥ n + 1, so level 0.375 lights
        // one cell and 0.725 lights three.
        for (int cell = 0; cell < 5; cell++) {
            float cellY = 57f - cell * 5f;
            boolean lit = signalLevel * 5f >= cell + 1;
            paint.setColor(lit ? (0xac000000 | glow) : 0xff192d37);
            canvas.drawRect(72f, cellY, 77f, cellY + 3f, paint);
        }
        // The first lamp is always on; lamp n needs signalLevel above 0.23·n, i.e. 0.23, 0.46 and
        // 0.69, so level 0.375 lights two.
        for (int status = 0; status < 4; status++) {
            float x = 22f + status * 15f;
            plate(canvas, 0xff09121a, x - 1f, 69f, x + 12f, 84f);
            plate(canvas, 0xff3e5261, x, 70f, x + 11f, 81f);
            plate(canvas, 0xff243641, x + 1f, 72f, x + 10f, 80f);
            boolean on = status == 0 || signalLevel > 0.23f * status;
            plate(canvas, ((on ? 190 : 70) << 24) | glow, x + 2f, 73f, x + 9f, 76f);
        }
    }

    /**
     * Vertical strip transparent at both ends whose accent peaks 0.57 of the way down with alpha
     * round(69·glow); glow 0.5 gives 35 and glow 0 leaves it invisible.
     */
    private void drawBayEdge(Canvas canvas, float left, float right, int accent, float glow) {
        int c = accent & 0x00ffffff;
        int halo = Math.round(69f * glow) << 24 | c;
        paint.setColor(0xffffffff);
        paint.setShader(new LinearGradient(0, 7, 0, 94,
            new int[] {c, halo, c}, new float[] {0f, 0.57f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawRect(left, 7f, right, 94f, paint);
        paint.setShader(null);
    }

    /**
     * Fills an axis-aligned rectangle in the canvas's current space; a shader still set on paint
     * would override the colour.
     */
    private void plate(Canvas canvas, int color, float left, float top, float right, float bottom) {
        paint.setColor(color);
        canvas.drawRect(left, top, right, bottom, paint);
    }

    private void drawDeck(Canvas canvas, float cx, float cy, float rx, float ry,
                          float rotation, float plinthRadius, int accent, float glow) {
        canvas.save();
        canvas.translate(cx, cy);
        // From here on, a radius of 1 spans rx horizontally and ry vertically. Radii and stroke
        // widths below are in these units, which is why plinthRadius is passed already divided
        // by ellipseX.
        canvas.scale(rx, ry);
        // Canvas calls apply to points last-first, so points are rotated, then scaled, then
        // translated; rotating in unit space keeps every plate on the same axis-aligned ellipse as
        // it slides round.
        canvas.rotate((float) Math.toDegrees(rotation));
        paint.setColor(0xff141f29);
        canvas.drawCircle(0f, 0f, 2.10f, paint);

        // Centre disc 4% larger than plinthRadius.
        float outerR = plinthRadius * 1.04f;
        paint.setColor(0xff1e2b36);
        canvas.drawCircle(0f, 0f, outerR, paint);
        // r0 alternates 0.96 and 1.18, splitting each plate into an inner ring from outerR and an
        // outer ring to 2.10 with a 0.036 gap showing the base disc. Every other plate holds a
        // hatch at its mid-angle, 54% of the way from outerR to r0, dense on every fourth.
        for (int plate = 0; plate < SECTORS; plate++) {
            float a0 = plate * 22.5f;
            float r0 = plate % 2 == 0 ? 0.960f : 1.180f;
            deckPlate(canvas, outerR, r0 - 0.018f, a0, 22.5f,
                plate % 3 == 0 ? 0xff30404c : 0xff27353f);
            deckPlate(canvas, r0 + 0.018f, 2.10f, a0, 22.5f,
                plate % 3 == 1 ? 0xff34424c : 0xff2c3943);
            if (plate % 2 == 0) {
                drawServiceHatch(canvas, outerR + (r0 - outerR) * 0.54f, a0 + 11.25f,
                    plate % 4 == 0, accent, glow);
            }
        }
        canvas.restore();
    }

    /**
     * Annular sector trimmed 0.35° at each end so neighbours show a seam: with start 0 and sweep
     * 22.5 the outer arc runs 0.35° to 22.15° and the inner arc runs back from 22.15° to 0.35°.
     */
    private void deckPlate(Canvas canvas, float inner, float outer, float start,
                           float sweep, int color) {
        path.reset();
        // forceMoveTo true starts a new contour; the reversed inner arc is joined by a line and
        // close() joins it back to the start.
        path.arcTo(-outer, -outer, outer, outer, start + 0.35f, sweep - 0.70f, true);
        path.arcTo(-inner, -inner, inner, inner, start + sweep - 0.35f, 0.70f - sweep, false);
        path.close();
        paint.setColor(color);
        canvas.drawPath(path, paint);
        // Stroke widths are in deck units, so they scale by rx horizontally and ry vertically.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(0.008f);
        paint.setColor(0xff4e5c65);
        // Highlight along the inner edge, inset 1.10° each end; then four faint grooves at 26.2%,
        // 31.4%, 36.6% and 41.8% of the ring width, each starting 1.9° further in and sweeping 41%
        // of the plate.
        canvas.drawArc(-inner, -inner, inner, inner, start + 1.10f, sweep - 2.20f, false, paint);
        paint.setStrokeWidth(0.002f);
        for (int i = 1; i <= 4; i++) {
            float r = inner + (outer - inner) * (0.21f + i * 0.052f);
            paint.setColor(i % 2 == 0 ? 0x304f606a : 0x29141c25);
            canvas.drawArc(-r, -r, r, r, start + i * 1.9f, sweep * 0.41f, false, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xff687680);
        // One bolt 2.2° into the plate, 0.034 units outside its inner edge.
        double bolt = Math.toRadians(start + 2.2f);
        canvas.drawCircle((float) Math.cos(bolt) * (inner + 0.034f),
            (float) Math.sin(bolt) * (inner + 0.034f), 0.009f, paint);
    }

    private void drawServiceHatch(Canvas canvas, float radius, float angle, boolean dense,
                                  int accent, float glow) {
        canvas.save();
        // Rotating before translating moves along the rotated x axis, so the hatch sits at radius
        // along angle with its long side pointing along the radius.
        canvas.rotate(angle);
        canvas.translate(radius, 0f);
        paint.setColor(0xff131c24);
        canvas.drawRoundRect(-0.105f, -0.067f, 0.105f, 0.067f, 0.017f, 0.017f, paint);
        paint.setColor(0xff40515d);
        canvas.drawRoundRect(-0.097f, -0.060f, 0.097f, 0.060f, 0.013f, 0.013f, paint);
        paint.setColor(dense ? 0xff17222b : 0xff2b3a46);
        canvas.drawRoundRect(-0.087f, -0.050f, 0.087f, 0.050f, 0.011f, 0.011f, paint);
        // Dense hatches get five slits between x −0.054 and 0.054; the others get a small handle.
        if (dense) {
            for (int slit = -2; slit <= 2; slit++) {
                float x = slit * 0.027f;
                plate(canvas, 0xff4c606d, x, -0.034f, x + 0.009f, 0.034f);
            }
        } else {
            plate(canvas, 0xff142029, -0.027f, -0.014f, 0.027f, 0.014f);
            plate(canvas, 0xff667987, -0.021f, -0.003f, 0.021f, 0.004f);
        }
        paint.setColor(0xff81909a);
        canvas.drawCircle(-0.089f, 0f, 0.0045f, paint);
        canvas.drawCircle(0.089f, 0f, 0.0045f, paint);
        // Accent lamp at the hatch's inner end with alpha round(58·glow).
        plate(canvas, (Math.round(58f * glow) << 24) | (accent & 0x00ffffff),
            -0.088f, -0.041f, -0.082f, 0.041f);
        canvas.restore();
    }

    void drawPlinthShadow(Canvas canvas, float cx, float cy, float radiusX, float radiusY) {
        // Uses 1.26 times the radii, the same scale drawDeckWave uses at radius 0.
        drawDeckLight(canvas, cx, cy, radiusX * 1.26f, radiusY * 1.26f, plinthShadow, 255);
    }

    void drawDeckWave(Canvas canvas, float cx, float cy, float radiusX, float radiusY,
                      int accent, float radius, int alpha) {
        // Returns before touching the cache when nothing would show.
        if (alpha == 0) return;
        // The gradient is cached and rebuilt only when the accent colour changes.
        if (deckWaveShader == null || reflectionAccent != accent) {
            reflectionAccent = accent;
            int rgb = accent & 0x00ffffff;
            // Colours built from rgb alone have zero alpha, so the ring is clear up to 0.49, rises
            // through 0x70 at 0.63 to the accent's own alpha at 0.78 and fades out by the edge.
            deckWaveShader = new RadialGradient(0f, 0f, 1f,
                new int[] {rgb, rgb, (0x70 << 24) | rgb, accent, rgb},
                new float[] {0f, 0.49f, 0.63f, 0.78f, 1f}, Shader.TileMode.CLAMP);
        }
        // radius 0 gives 1.26 times the ellipse and radius 1 gives 2.24 times.
        float scale = 1.26f + radius * 0.98f;
        drawDeckLight(canvas, cx, cy, radiusX * scale, radiusY * scale,
            deckWaveShader, alpha);
    }

    private void drawDeckLight(Canvas canvas, float cx, float cy, float radiusX,
                               float radiusY, Shader shader, int alpha) {
        // Alpha on a shaded paint scales the shader's output; the unit circle scaled by radiusX
        // and radiusY becomes the ellipse.
        deckLighting.setShader(shader);
        deckLighting.setAlpha(alpha);
        canvas.save();
        canvas.translate(cx, cy);
        canvas.scale(radiusX, radiusY);
        canvas.drawCircle(0f, 0f, 1f, deckLighting);
        canvas.restore();
    }

    void spill(Canvas canvas, float cx, float cy, float rx, float ry, int color, int alpha) {
        int rgb = color & 0x00ffffff;
        // Full alpha first so an alpha left on paint does not fade the gradient, which runs from
        // alpha at the centre to alpha/3 at 0.52 and clear at the edge; alpha 90 gives 90, 30, 0.
        paint.setAlpha(255);
        paint.setShader(new RadialGradient(0f, 0f, 1f,
            new int[] {(alpha << 24) | rgb, ((alpha / 3) << 24) | rgb, rgb},
            new float[] {0f, 0.52f, 1f}, Shader.TileMode.CLAMP));
        canvas.save();
        canvas.translate(cx, cy);
        canvas.scale(rx, ry);
        canvas.drawCircle(0f, 0f, 1f, paint);
        canvas.restore();
        paint.setShader(null);
    }

    private void quad(Canvas canvas, int color, float x0, float y0, float x1, float y1,
                      float x2, float y2, float x3, float y3) {
        // Only the colour is set, so callers clear any shader first when they want a flat fill.
        paint.setColor(color);
        path.reset();
        path.moveTo(x0, y0); path.lineTo(x1, y1); path.lineTo(x2, y2); path.lineTo(x3, y3); path.close();
        canvas.drawPath(path, paint);
    }
}

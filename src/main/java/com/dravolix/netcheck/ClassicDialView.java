/*
 * Draws an animated speedometer gauge and turns touches on its bottom row into a choice of display
 * unit. Callers push the target speed, phase label, top text and peak/low markers through the
 * setters, which only store state and request a redraw. Each onDraw eases the displayed value
 * toward the target, paints body, face, scale, markers, needle, indicator dots and both LCDs in
 * that order, and schedules another frame while motion or glow remains. onDraw writes unitTop and
 * onTouchEvent reads it to locate the selector row. The selected unit changes only how the
 * seven-segment readout and its unit label are formatted.
 */
package com.dravolix.netcheck;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Arrays;
import java.util.Locale;

/**
 * Classic black speedometer gauge: red needle on a labelled scale, five indicator dots,
 * a dark LCD for a text line, a seven-segment LCD for the speed and a tappable
 * Mbps / MB/s / Gbps unit selector.
 */
public class ClassicDialView extends View {

    /**
     * Angles are in degrees as Android's Canvas measures them, clockwise from the positive x axis
     * with y pointing down. So the scale starts at the lower left (135) and ends at the lower
     * right (135 + 270 = 405).
     */
    private static final float START = 135f, SWEEP = 270f;

    /** Scale labels (Mbps) at equal arc spacing; the value is interpolated linearly within
     * each segment. */
    private static final double[] LBL = {0, 10, 25, 50, 100, 200, 300, 400, 500, 750, 1000};

    /** Threshold laddering: indicator lights whose rung the speed has reached. */
    private static final double[] DOT_AT = {3, 10, 30, 80, 200};

    /** seven-segment masks for 0-9: a b c d e f g */
    private static final int[] SEG = {0b0111111, 0b0000110, 0b1011011, 0b1001111, 0b1100110,
            0b1101101, 0b1111101, 0b0000111, 0b1111111, 0b1101111};

    /**
     * Shared paints: p for shapes and t for text. Each drawing step calls reset() before
     * configuring a paint, so no shader, shadow or stroke setting carries over from the previous
     * step.
     */
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint t = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Single reusable path shared by the needle, segment and glyph code. Each of these resets it
     * before building, which keeps one shape from leaking into the next.
     */
    private final Path path = new Path();
    private final Matrix mat = new Matrix();
    private final RectF rf = new RectF();

    /**
     * target is the clamped speed last given to setSpeed. shown is the value actually drawn, and
     * it moves toward target a fraction per frame.
     */
    private double target = 0, shown = 0;
    private boolean active = false;
    private String phase = "NET";
    private String topText = "";   // e.g. "NET ↓ 23.4" — shown on the LCD above the digits
    /**
     * -1 means no marker. onDraw draws a notch only for values above zero.
     */
    private double markPeak = -1, markLow = -1;
    private int unitMode = 0;  // 0 = Mbps, 1 = MB/s, 2 = Gbps
    /**
     * nanoTime of the previous frame. 0 means no previous frame, so the next frame uses a nominal
     * 16 ms step instead of a long real gap.
     */
    private long last = 0;
    private float unitTop = 0;     // top of the unit selector row, also used for touch hits

    public ClassicDialView(Context c) { super(c); init(); }
    public ClassicDialView(Context c, AttributeSet a) { super(c, a); init(); }
    private void init() { setLayerType(LAYER_TYPE_SOFTWARE, null); } // shadowLayer needs SW

    /**
     * Negative speeds are clamped to 0. Posting an animation invalidate restarts the frame loop
     * that onDraw stops once the needle has settled.
     */
    public void setSpeed(double mbps) { target = Math.max(0, mbps); postInvalidateOnAnimation(); }
    public void setPhase(String label, int color) { phase = label; invalidate(); }
    /**
     * Clearing last keeps the pause before activation from being treated as one huge frame step.
     */
    public void setActive(boolean a) { active = a; last = 0; postInvalidateOnAnimation(); }
    public void setMarkers(double peak, double low) { markPeak = peak; markLow = low; invalidate(); }
    /** Text line shown at the top of the LCD, e.g. live "NET Avg 23.4" or final results. */
    public void setTopText(String s) { topText = s == null ? "" : s; invalidate(); }
    public void setLogScale(boolean on) { /* no effect */ }
    /**
     * Sets shown as well as target, so the needle jumps to zero instead of easing down. The
     * markers are set to -1, which hides them.
     */
    public void reset() { target = 0; shown = 0; markPeak = -1; markLow = -1; topText = ""; postInvalidateOnAnimation(); }

    /** Fractional scale index for value v. */
    private static float pos(double v) {
        // Values at or below the first label map to index 0.
        if (v <= LBL[0]) return 0;
        // Finds the first segment whose upper label reaches v and interpolates linearly inside it.
        // Example: v = 75 falls in 50..100 at i = 3, giving 3 + 25/50 = 3.5. Values above the last
        // label clamp to index 10.
        for (int i = 0; i + 1 < LBL.length; i++)
            if (v <= LBL[i + 1])
                return (float) (i + (v - LBL[i]) / (LBL[i + 1] - LBL[i]));
        return (float) (LBL.length - 1);
    }
    /**
     * Each of the 10 label segments gets an equal 27° of arc. Example: 75 Mbps maps to index 3.5,
     * so 135 + 3.5 × 27 = 229.5°.
     */
    private static float ang(double v) { return START + pos(v) * SWEEP / (LBL.length - 1); }
    private static float angIdx(float i) { return START + i * SWEEP / (LBL.length - 1); }

    @Override
    protected void onDraw(Canvas c) {
        long now = System.nanoTime();
        // Frame step in seconds. It is capped at 50 ms so a stalled frame cannot fling the needle.
        float dt = last == 0 ? 0.016f : Math.min(0.05f, (now - last) / 1e9f);
        last = now;
        // Exponential easing toward target, with the factor capped at 1 so it never overshoots.
        // Example: on a first frame (dt 0.016), going from 0 toward 100 gives 100 × 0.0672 = 6.72.
        shown += (target - shown) * Math.min(1f, dt * 4.2f);

        final float w = getWidth(), h = getHeight(), d = getResources().getDisplayMetrics().density;
        // All gauge geometry scales with width only. The face centre sits a little above mid-width
        // and the radius is 0.43 of the width.
        final float cx = w / 2f, cy = w * 0.47f, r = w * 0.43f;

        // body
        p.reset(); p.setAntiAlias(true);
        p.setShader(new LinearGradient(0, 0, 0, h, Color.parseColor("#1c1c1c"), Color.parseColor("#070707"), Shader.TileMode.CLAMP));
        rf.set(0, 0, w, h); c.drawRoundRect(rf, 22 * d, 22 * d, p);
        p.setShader(null); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(1.5f * d); p.setColor(Color.parseColor("#2e2e2e"));
        rf.set(0.75f * d, 0.75f * d, w - 0.75f * d, h - 0.75f * d); c.drawRoundRect(rf, 22 * d, 22 * d, p);

        // face
        p.reset(); p.setAntiAlias(true);
        // The highlight centre is offset upward by a quarter radius, so the face is lit from
        // above.
        p.setShader(new RadialGradient(cx, cy - r * 0.25f, r * 1.15f,
                new int[]{Color.parseColor("#2a2a2a"), Color.parseColor("#0c0c0c"), Color.parseColor("#030303")},
                new float[]{0f, 0.7f, 1f}, Shader.TileMode.CLAMP));
        c.drawCircle(cx, cy, r * 1.03f, p); p.setShader(null);
        p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(r * 0.03f);
        p.setShader(new LinearGradient(cx - r, cy - r, cx + r, cy + r,
                new int[]{Color.parseColor("#e6e6e6"), Color.parseColor("#4a4a4a"), Color.parseColor("#bdbdbd")},
                new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP));
        // Chrome bezel ring drawn just outside the face, with a diagonal light-dark-light
        // gradient.
        c.drawCircle(cx, cy, r * 1.045f, p); p.setShader(null);

        // ticks
        int n = LBL.length;
        for (int i = 0; i < n; i++) {
            // The last two major ticks (750 and 1000) are red.
            boolean red = i >= n - 2;
            drawTick(c, cx, cy, Math.toRadians(angIdx(i)), r * 0.88f, r * 1.0f, 2.6f * d,
                    red ? Color.parseColor("#FF2A2A") : Color.WHITE);
            // Half-step minor ticks sit between neighbouring labels. Only the one between 750 and
            // 1000 (i = 9) is red.
            if (i + 1 < n)
                drawTick(c, cx, cy, Math.toRadians(angIdx(i + 0.5f)), r * 0.93f, r * 1.0f, 1.4f * d,
                        i + 1 >= n - 1 ? Color.parseColor("#FF2A2A") : Color.parseColor("#d8d8d8"));
        }

        // labels
        t.reset(); t.setAntiAlias(true); t.setColor(Color.WHITE);
        t.setTextAlign(Paint.Align.CENTER);
        t.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD_ITALIC));
        t.setTextSize(r * 0.09f);
        for (int i = 0; i < n; i++) {
            double a = Math.toRadians(angIdx(i));
            // Each label is printed with no decimals.
            String lbl = LBL[i] >= 1000 ? "1000" : String.format(Locale.US, "%.0f", LBL[i]);
            t.setColor(i >= n - 2 ? Color.parseColor("#FF5A4A") : Color.WHITE);
            // Labels sit at 0.80 r, inside the ticks. Adding a fraction of the text size to y
            // roughly centres the glyphs on that point, because drawText places the baseline.
            c.drawText(lbl, cx + (float) Math.cos(a) * r * 0.80f,
                    cy + (float) Math.sin(a) * r * 0.80f + r * 0.035f, t);
        }

        // session markers: low (silver) + peak (gold)
        if (markLow > 0) {
            // Both notches use the same non-linear scale mapping as the needle, so a marker lines
            // up with where the needle would point at that speed.
            drawNotch(c, cx, cy, ang(markLow), r, 4 * d, Color.parseColor("#E5E7EB"), 0.10f);
        }
        if (markPeak > 0) {
            drawNotch(c, cx, cy, ang(markPeak), r, 5 * d, Color.parseColor("#FACC15"), 0.14f);
        }

        // needle
        drawNeedle(c, cx, cy, r, d);

        // phase label
        t.reset(); t.setAntiAlias(true); t.setTextAlign(Paint.Align.CENTER);
        t.setColor(Color.parseColor("#8b8b8b"));
        t.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        t.setTextSize(r * 0.075f); t.setLetterSpacing(0.18f);
        c.drawText(phase, cx, cy - r * 0.50f, t);

        // 5 threshold indicator dots — lit by current speed
        float dy = cy - r * 0.40f;
        // Slow sine pulse on the nanosecond clock, with a period of about 2π × 0.22 s ≈ 1.4 s. The
        // scale ranges from 0.64 to 1.0.
        float pulse = 0.82f + 0.18f * (float) Math.sin(now / 220e6);
        final float dotR = r * 0.03f;
        for (int i = 0; i < 5; i++) {
            // Five dots spaced 0.105 r apart, centred on the gauge axis (i − 2 runs from −2 to 2).
            float dx = cx + (i - 2) * r * 0.105f;
            // each dot ramps up on a log scale from DOT_AT / 2.5 to DOT_AT
            double tm = Math.log(DOT_AT[i] / 2.5), tl = Math.log(DOT_AT[i]);
            // Brightness rises with log(shown) between DOT_AT/2.5 and DOT_AT and is clamped to
            // 0..1. Example: the 30 dot starts at 12, and at 19 Mbps frac = ln(19/12)/ln(2.5) ≈
            // 0.50. Near-zero speeds skip the logarithm and give 0.
            float frac = shown <= 0.01 ? 0f : (float) Math.max(0, Math.min(1, (Math.log(shown) - tm) / (tl - tm)));
            p.reset(); p.setAntiAlias(true); p.setStyle(Paint.Style.FILL);
            p.setColor(Color.parseColor("#3a1010")); c.drawCircle(dx, dy, dotR, p);
            if (frac > 0.02f) {
                // Alpha runs from 60 to 255 with frac. frac 0.5 gives 157.
                int glowA = (int) (60 + 195 * frac);
                p.setColor(Color.argb(glowA, 255, 42, 42));
                p.setShadowLayer(r * 0.075f * pulse * frac, 0, 0,
                        Color.argb(glowA, 255, 42, 42));
                // The shadow layer is cleared right after the glow circle, so the specular dot
                // drawn next has no halo.
                c.drawCircle(dx, dy, dotR, p); p.setShadowLayer(0, 0, 0, Color.TRANSPARENT);
                p.setColor(Color.argb((int) (230 * frac), 255, 176, 168));
                // A small offset highlight makes a lit dot look domed.
                c.drawCircle(dx - r * 0.008f, dy - r * 0.008f, r * 0.012f, p);
            }
        }

        // Dark top LCD: live run text.
        final float lcdW = r, lcdH = r * 0.17f;
        final float darkX = cx - lcdW / 2f, darkY = cy - r * 0.27f;
        drawLcdDark(c, darkX, darkY, lcdW, lcdH, d);
        if (!topText.isEmpty()) {
            t.reset(); t.setAntiAlias(true); t.setTextAlign(Paint.Align.CENTER);
            t.setColor(Color.parseColor("#E4E4E4"));
            t.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
            float tsz = lcdH * 0.62f;
            t.setTextSize(tsz);
            // Shrinks the text one pixel at a time until it fits within 10 dp of the LCD width,
            // stopping at a 6 dp floor. Text still too long at the floor is drawn anyway.
            while (t.measureText(topText) > lcdW - 10 * d && tsz > 6 * d) { tsz -= 1; t.setTextSize(tsz); }
            c.drawText(topText, cx, darkY + lcdH / 2f + tsz * 0.35f, t);  // vertically centred in the LCD
        }

        // 7-segment speed value + 3-button unit selector
        final float lcdWs = r * 0.80f, lcdHs = r * 0.36f;
        final float segX = cx - lcdWs / 2f, segY = cy + r * 0.19f;
        final float ubh = r * 0.15f;
        // Stored in a field because onTouchEvent hit-tests against it. Touches arriving before the
        // first draw see 0.
        unitTop = segY + lcdHs + r * 0.07f;        // below the LCD
        drawLcdLight(c, segX, segY, lcdWs, lcdHs, d);
        drawSevenSeg(c, segX + lcdWs * 0.04f, segY + lcdHs * 0.14f, lcdWs * 0.66f, lcdHs * 0.72f);
        // visible unit label in the LCD's bottom-right
        t.reset(); t.setAntiAlias(true); t.setColor(Color.parseColor("#222418"));
        t.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        t.setTextAlign(Paint.Align.LEFT);
        t.setTextSize(lcdHs * 0.19f);
        String[] unitLbl = {"Mbps", "MB/s", "Gbps"};
        // unitMode indexes unitLbl directly, so it must stay within 0..2. onTouchEvent only ever
        // assigns those values.
        c.drawText(unitLbl[unitMode],
                segX + lcdWs * 0.73f, segY + lcdHs * 0.86f, t);

        // 3-button unit selector: LEFT = Mbps, MIDDLE = MB/s, RIGHT = Gbps.
        t.reset(); t.setAntiAlias(true); t.setTextAlign(Paint.Align.CENTER);
        t.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        t.setTextSize(ubh * 0.62f);
        for (int i = 0; i < 3; i++) {
            // The three buttons are centred at cx − r/2, cx and cx + r/2, which is 0.285 w, 0.5 w
            // and 0.715 w of the view width.
            float bx = cx + (i - 1) * r * 0.5f;
            if (i == unitMode) {                        // active button: a subtle filled pill
                p.reset(); p.setAntiAlias(true);
                p.setColor(Color.parseColor("#262626"));
                rf.set(bx - r * 0.22f, unitTop, bx + r * 0.22f, unitTop + ubh);
                c.drawRoundRect(rf, 6 * d, 6 * d, p);
            }
            t.setColor(i == unitMode ? Color.WHITE : Color.parseColor("#7a7a7a"));
            c.drawText(unitLbl[i], bx, unitTop + ubh * 0.72f, t);
        }
        drawCorners(c, w, h, d);

        // Keeps scheduling frames while the view is active, while the needle is more than 0.02
        // from its target, or while the speed has reached the first dot rung. This keeps the dot
        // pulse animating. Otherwise drawing stops until a setter posts a new invalidate.
        if (active || Math.abs(target - shown) > 0.02 || shown >= DOT_AT[0]) postInvalidateOnAnimation();
    }

    private void drawTick(Canvas c, float cx, float cy, double a, float r1, float r2, float sw, int col) {
        p.reset(); p.setAntiAlias(true); p.setStyle(Paint.Style.STROKE); p.setStrokeCap(Paint.Cap.BUTT);
        p.setStrokeWidth(sw); p.setColor(col);
        c.drawLine(cx + (float) Math.cos(a) * r1, cy + (float) Math.sin(a) * r1,
                cx + (float) Math.cos(a) * r2, cy + (float) Math.sin(a) * r2, p);
    }

    /** Glowing line marker just outside the face (peak / low). */
    private void drawNotch(Canvas c, float cx, float cy, float deg, float r, float h, int col, float h2) {
        // Each notch is a radial line starting at 1.07 r, just outside the bezel, and extending h2
        // × r outward. h is used as the stroke width.
        double a = Math.toRadians(deg);
        p.reset(); p.setAntiAlias(true); p.setStyle(Paint.Style.STROKE); p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeWidth(h); p.setColor(col); p.setShadowLayer(r * 0.04f, 0, 0, col);
        c.drawLine(cx + (float) Math.cos(a) * r * 1.07f, cy + (float) Math.sin(a) * r * 1.07f,
                cx + (float) Math.cos(a) * r * (1.07f + h2), cy + (float) Math.sin(a) * r * (1.07f + h2), p);
        p.setShadowLayer(0, 0, 0, Color.TRANSPARENT);
    }

    /** Red needle with a drop shadow and a fine highlight line. */
    private void drawNeedle(Canvas c, float cx, float cy, float r, float d) {
        // The needle uses the eased value shown, not target, so it sweeps smoothly.
        double a = Math.toRadians(ang(shown));
        float na = r * 0.90f, tail = r * 0.16f, hw = r * 0.055f;
        // (−sa, ca) is the unit vector perpendicular to the needle. It gives the two side corners
        // of the kite-shaped needle at half-width hw.
        float ca = (float) Math.cos(a), sa = (float) Math.sin(a);
        path.reset();
        // Path order is tip, one side, tail behind the hub, other side. This forms a closed
        // quadrilateral through the centre.
        path.moveTo(cx + na * ca, cy + na * sa);
        path.lineTo(cx + hw * -sa, cy + hw * ca);
        path.lineTo(cx - tail * ca, cy - tail * sa);
        path.lineTo(cx - hw * -sa, cy - hw * ca);
        path.close();
        p.reset(); p.setAntiAlias(true); p.setStyle(Paint.Style.FILL);
        p.setShadowLayer(8 * d, 3 * d, 4 * d, Color.parseColor("#aa000000"));
        // The gradient runs across the needle's width, from one side corner to the other, so it
        // rotates with the needle.
        p.setShader(new LinearGradient(cx - hw * -sa, cy - hw * ca, cx + hw * -sa, cy + hw * ca,
                new int[]{Color.parseColor("#ff6a4d"), Color.parseColor("#e5120f"), Color.parseColor("#8e0a0a")},
                new float[]{0f, 0.45f, 1f}, Shader.TileMode.CLAMP));
        c.drawPath(path, p);
        p.setShadowLayer(0, 0, 0, Color.TRANSPARENT); p.setShader(null);
        // fine white highlight line
        p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(1.2f * d); p.setColor(Color.parseColor("#66FFFFFF"));
        // The highlight runs from 95% of the needle length back to 0.12 r from the hub.
        c.drawLine(cx + na * ca * 0.95f, cy + na * sa * 0.95f, cx + r * ca * 0.12f, cy + r * sa * 0.12f, p);
    }

    /** Dark LCD slab for the top text line. */
    private void drawLcdDark(Canvas c, float x, float y, float w, float h, float d) {
        p.reset(); p.setAntiAlias(true);
        p.setShader(new LinearGradient(0, y, 0, y + h, Color.parseColor("#141414"), Color.parseColor("#050505"), Shader.TileMode.CLAMP));
        rf.set(x, y, x + w, y + h); c.drawRoundRect(rf, 5 * d, 5 * d, p);
        p.setShader(null); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(1.6f * d);
        p.setColor(Color.parseColor("#4a4a4a")); c.drawRoundRect(rf, 5 * d, 5 * d, p);
    }

    /** Light LCD slab behind the seven-segment digits. */
    private void drawLcdLight(Canvas c, float x, float y, float w, float h, float d) {
        p.reset(); p.setAntiAlias(true);
        p.setShader(new LinearGradient(0, y, 0, y + h, Color.parseColor("#d0d3c2"), Color.parseColor("#a9ad97"), Shader.TileMode.CLAMP));
        rf.set(x, y, x + w, y + h); c.drawRoundRect(rf, 6 * d, 6 * d, p);
        p.setShader(null); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(2.4f * d); p.setColor(Color.parseColor("#2b2b2b"));
        c.drawRoundRect(rf, 6 * d, 6 * d, p);
        p.setStrokeWidth(1f * d); p.setColor(Color.parseColor("#66FFFFFF"));
        // Insetting the shared rect draws an inner light rim. rf is rebuilt from scratch by its
        // next user.
        rf.inset(2.5f * d, 2.5f * d); c.drawRoundRect(rf, 4 * d, 4 * d, p);
    }

    /** Current speed in the selected unit, formatted for the 7-segment display. */
    private String lcdString() {
        double v = shown;
        if (unitMode == 1) v = v / 8.0;        // megaBYTES per second
        // Gbps shows three decimals. Example: 23 Mbps gives "0.023".
        if (unitMode == 2) return String.format(Locale.US, "%.3f", v / 1000.0); // Gbps
        // At 999.95 and above, one decimal would produce "1000.0", which is five digits. Whole
        // numbers are used instead, so the four slots hold "1000".
        return v >= 999.95 ? String.format(Locale.US, "%.0f", v)
                : String.format(Locale.US, "%.1f", v);
    }

    /** Draws the speed value as four right-aligned 7-segment digits; a decimal point is lit
     * after the digit it follows, the other dots are drawn dim. */
    private void drawSevenSeg(Canvas c, float x, float by, float w, float h) {
        String s = lcdString();
        int[] digit = new int[4]; boolean[] dot = new boolean[4]; Arrays.fill(digit, -1);
        int di = 3;                     // rightmost digit slot first
        // Walks the text right to left, filling slots 3 down to 0. A '.' marks the slot that the
        // next digit to its left will fill. Example: "23.4" gives slots [blank, 2, 3, 4] with the
        // dot after 3. Characters left of the fourth digit are not shown.
        for (int i = s.length() - 1; i >= 0 && di >= 0; i--) {
            char ch = s.charAt(i);
            if (ch == '.') dot[di] = true;
            else { digit[di] = ch - '0'; di--; }
        }
        // Each slot is a quarter of the width. Segments take 72% of it and have a stroke thickness
        // T of 17% of the segment width.
        float dw = w / 4f, segW = dw * 0.72f, T = segW * 0.17f;
        for (int i = 0; i < 4; i++) {
            float ox = x + i * dw + dw * 0.08f;
            // Moves the origin to the digit's bottom centre, skews, then shifts back so the digit
            // is drawn from its top-left. The bottom stays put while the top leans right by 0.14
            // per unit of height.
            c.save(); c.translate(ox + segW * 0.5f, by + h); c.skew(-0.14f, 0); c.translate(-segW * 0.5f, -h);
            drawDigit(c, digit[i], segW, h, T);
            c.restore();
            p.reset(); p.setAntiAlias(true); p.setStyle(Paint.Style.FILL);
            // Unlit dots and segments use a low-alpha black, so the unused cells faintly show
            // through like a real LCD.
            p.setColor(Color.parseColor(dot[i] ? "#1a1c12" : "#14000000"));
            c.drawCircle(ox + segW + dw * 0.10f, by + h - T * 0.5f, T * 0.62f, p);
        }
    }

    private void drawDigit(Canvas c, int d, float w, float h, float T) {
        // Slot value −1 (no digit) gives mask 0, which draws all seven segments in the faint unlit
        // colour.
        int mask = d < 0 ? 0 : SEG[d];
        for (int s = 0; s < 7; s++) {
            // Bit s of the mask corresponds to segPath case s. Example: 1 is 0b0000110, which
            // lights b and c.
            boolean on = (mask & (1 << s)) != 0;
            p.reset(); p.setAntiAlias(true); p.setStyle(Paint.Style.FILL);
            p.setColor(Color.parseColor(on ? "#1a1c12" : "#17000000"));
            segPath(s, w, h, T);
            c.drawPath(path, p);
        }
    }

    /** seven-segment geometry: a top, b top-right, c bot-right, d bottom, e bot-left, f top-left, g middle */
    private void segPath(int s, float w, float h, float T) {
        // g is a small gap so adjacent segments don't touch. Horizontal bars are inset by 0.55 T
        // plus g so their pointed ends sit between the vertical bars.
        float g = T * 0.12f;
        path.reset();
        // Vertical bars stop half a thickness short of the midline on each side, leaving room for
        // the middle bar g.
        float h2 = h / 2f;
        switch (s) {
            case 0: hbar(T * 0.55f + g, w - T * 0.55f - g, 0, T); break;
            case 1: vbar(w - T, T * 0.55f + g, h2 - T * 0.5f - g, T); break;
            case 2: vbar(w - T, h2 + T * 0.5f + g, h - T * 0.55f - g, T); break;
            case 3: hbar(T * 0.55f + g, w - T * 0.55f - g, h - T, T); break;
            case 4: vbar(0, h2 + T * 0.5f + g, h - T * 0.55f - g, T); break;
            case 5: vbar(0, T * 0.55f + g, h2 - T * 0.5f - g, T); break;
            case 6: hbar(T * 0.55f + g, w - T * 0.55f - g, h2 - T / 2f, T); break;
        }
    }
    private void hbar(float x1, float x2, float y, float T) {
        // Elongated hexagon of height T, with pointed ends at x1 and x2 on the bar's centre line.
        path.moveTo(x1, y + T / 2f); path.lineTo(x1 + T / 2f, y); path.lineTo(x2 - T / 2f, y);
        path.lineTo(x2, y + T / 2f); path.lineTo(x2 - T / 2f, y + T); path.lineTo(x1 + T / 2f, y + T); path.close();
    }
    private void vbar(float x, float y1, float y2, float T) {
        // Vertical counterpart of hbar: a hexagon of width T with pointed ends at y1 and y2.
        path.moveTo(x + T / 2f, y1); path.lineTo(x + T, y1 + T / 2f); path.lineTo(x + T, y2 - T / 2f);
        path.lineTo(x + T / 2f, y2); path.lineTo(x, y2 - T / 2f); path.lineTo(x, y1 + T / 2f); path.close();
    }

    /** Four decorative corner buttons with glyphs. */
    private void drawCorners(Canvas c, float w, float h, float d) {
        float br = w * 0.145f;
        // The circles are centred on the view's corners, so only a quarter of each lies inside the
        // view bounds.
        float[][] pos = {{0, 0}, {w, 0}, {0, h}, {w, h}};
        for (int i = 0; i < 4; i++) {
            p.reset(); p.setAntiAlias(true); p.setStyle(Paint.Style.FILL); p.setColor(Color.parseColor("#232323"));
            c.drawCircle(pos[i][0], pos[i][1], br, p);
            p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(1.4f * d); p.setColor(Color.parseColor("#3c3c3c"));
            c.drawCircle(pos[i][0], pos[i][1], br, p);
        }

        {   // glyphs: refresh · gear · arrow · wifi
            // Each glyph is placed by hand, inward from its corner, so it falls inside the visible
            // quarter of its corner circle.
            float gr = 0.045f * w, gs = br * 0.42f;
            glyphRefresh(c, gr, gr, gs, d);
            glyphGear(c, w - gr, gr, br * 0.34f, d);
            glyphArrow(c, w * 0.05f, h - w * 0.05f, br * 0.36f, d);
            glyphWifi(c, w - w * 0.05f, h - gr, gs, d);
        }
    }

    /** Circular refresh arrow. */
    private void glyphRefresh(Canvas c, float cx, float cy, float s, float d) {
        p.reset(); p.setAntiAlias(true); p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(2f * d); p.setColor(Color.parseColor("#b0b0b0"));
        p.setStrokeCap(Paint.Cap.ROUND);
        rf.set(cx + s * 0.3f, cy + s * 0.3f, cx + s * 1.5f, cy + s * 1.5f);
        // An open 270° arc leaves a gap for the arrowhead drawn next.
        c.drawArc(rf, 40, 270, false, p);
        p.setStyle(Paint.Style.FILL);
        path.reset(); path.moveTo(cx + s * 1.55f, cy + s * 0.55f); path.lineTo(cx + s * 1.55f, cy + s * 1.05f); path.lineTo(cx + s * 1.1f, cy + s * 0.85f); path.close();
        c.drawPath(path, p);
    }

    /** Gear: a ring with eight spokes. */
    private void glyphGear(Canvas c, float cx, float cy, float s, float d) {
        p.reset(); p.setAntiAlias(true); p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(2.4f * d); p.setColor(Color.parseColor("#b0b0b0"));
        // Ring centre offset from the given point, down-left toward the inside of the top-right
        // corner.
        c.drawCircle(cx - s * 0.9f, cy + s * 0.9f, s * 0.55f, p);
        for (int i = 0; i < 8; i++) {
            // Eight spokes at 45° steps, from just outside the ring (0.6 s) to 0.9 s.
            double a = i * Math.PI / 4;
            c.drawLine(cx - s * 0.9f + (float) Math.cos(a) * s * 0.6f, cy + s * 0.9f + (float) Math.sin(a) * s * 0.6f,
                    cx - s * 0.9f + (float) Math.cos(a) * s * 0.9f, cy + s * 0.9f + (float) Math.sin(a) * s * 0.9f, p);
        }
    }

    /** Downward arrow. */
    private void glyphArrow(Canvas c, float cx, float cy, float s, float d) {
        p.reset(); p.setAntiAlias(true); p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(2.6f * d); p.setColor(Color.parseColor("#9a9a9a")); p.setStrokeCap(Paint.Cap.ROUND);
        // Shaft, then two strokes meeting at the shaft's lower end to form the head.
        c.drawLine(cx + s * 0.9f, cy - s * 1.7f, cx + s * 0.9f, cy - s * 0.4f, p);
        c.drawLine(cx + s * 0.3f, cy - s * 1.0f, cx + s * 0.9f, cy - s * 0.4f, p);
        c.drawLine(cx + s * 1.5f, cy - s * 1.0f, cx + s * 0.9f, cy - s * 0.4f, p);
    }

    /** Wi-Fi waves (lime green). */
    private void glyphWifi(Canvas c, float cx, float cy, float s, float d) {
        p.reset(); p.setAntiAlias(true); p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(2.4f * d); p.setColor(Color.parseColor("#b4e52a")); p.setStrokeCap(Paint.Cap.ROUND);
        // Shifts the wave origin up-left from the given point, toward the inside of the
        // bottom-right corner.
        cx -= s * 0.9f; cy -= s * 0.5f;
        // Three concentric 90° arcs from 225° to 315°, opening upward, with radii 0.45 s, 0.9 s
        // and 1.35 s.
        for (int i = 1; i <= 3; i++) { float rr = s * 0.45f * i; rf.set(cx - rr, cy - rr, cx + rr, cy + rr); c.drawArc(rf, 225, 90, false, p); }
        p.setStyle(Paint.Style.FILL);
        c.drawCircle(cx, cy, s * 0.12f, p);
    }

    /** 3-button unit selector: LEFT = Mbps (0), MIDDLE = MB/s (1), RIGHT = Gbps (2). */
    @Override public boolean onTouchEvent(MotionEvent e) {
        // The hit band runs from 8 pixels above unitTop to 0.2 of the width below it.
        if (e.getAction() == MotionEvent.ACTION_UP
                && e.getY() >= unitTop - 8 && e.getY() <= unitTop + getWidth() * 0.2f) {
            float x = e.getX() / getWidth();
            // The x split points 0.38 and 0.62 lie midway between the button centres. Example: a
            // tap at 0.3 of the width selects Mbps.
            unitMode = x < 0.38f ? 0 : (x < 0.62f ? 1 : 2);
            invalidate(); performClick(); return true;
        }
        // claim the down event on the selector row so the matching up arrives here
        if (e.getAction() == MotionEvent.ACTION_DOWN) return e.getY() >= unitTop - 8;
        return super.onTouchEvent(e);
    }
    @Override public boolean performClick() { return super.performClick(); }

    @Override protected void onMeasure(int ws, int hs) {
        int w = MeasureSpec.getSize(ws);
        // The height spec is ignored. All drawing is laid out from the width, so the view is
        // always width × width.
        setMeasuredDimension(w, w);  // square view
    }
}

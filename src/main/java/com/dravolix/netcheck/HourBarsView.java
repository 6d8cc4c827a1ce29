/*
 * Draws 24 rounded bars, one per hour, from arrays handed in by set. Each bar's height scales that
 * hour's latency against the largest measured hour, with a floor of 100 ms for the scale. A bar's
 * color marks an outage, latency over 150 ms, or a normal hour. Hours with no samples get a short
 * bar in a separate color. Height is fixed at 130 dp, while width follows the parent.
 */
package com.dravolix.netcheck;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/** مخطط 24 ساعة: عمود لكل ساعة بحسب زمن الاستجابة وحالات الانقطاع. */
final class HourBarsView extends View {
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    /**
     * These arrays are indexed by hour 0 to 23. set must pass arrays with at least 24 entries, or
     * onDraw indexes past their end.
     */
    private double[] lat = new double[24], down = new double[24];
    private int[] sampleCounts = new int[24];

    HourBarsView(Context c) {
        super(c);
        density = c.getResources().getDisplayMetrics().density;
        setLayoutDirection(LAYOUT_DIRECTION_LTR); // الساعات 0←23 من اليسار لليمين ثابتاً
        textPaint.setColor(Color.parseColor("#6B7C99"));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(10 * density);
        setContentDescription("مخطط جودة الإنترنت بحسب ساعات اليوم");
    }

    void set(double[] lat, double[] down, int[] samples) {
        this.lat = lat; this.down = down; this.sampleCounts = samples;
        invalidate();
    }

    @Override protected void onMeasure(int w, int h) {
        setMeasuredDimension(MeasureSpec.getSize(w), (int) (130 * density));
    }

    @Override protected void onDraw(Canvas canvas) {
        // Bars grow upward from 18 dp above the bottom edge, which leaves room for the hour
        // labels, up to 8 dp below the top edge.
        float w = getWidth(), h = getHeight(), bottom = h - 18 * density, top = 8 * density;
        double maxMs = 100;
        for (int i = 0; i < 24; i++) if (sampleCounts[i] > 0) maxMs = Math.max(maxMs, lat[i]);
        float slot = w / 24f, barW = slot * 0.62f;
        for (int i = 0; i < 24; i++) {
            float left = i * slot + (slot - barW) / 2f;
            float bh; int color;
            if (sampleCounts[i] == 0) { // ساعة بلا قياس واضحة (لا 0 ms)
                bh = 10 * density; color = Color.parseColor("#1E2A42");
            } else {
                // For example, lat 50 with maxMs 200 fills a quarter of the drawable range. The 10
                // dp minimum keeps very small values visible.
                bh = (float) Math.max(10 * density, (bottom - top) * Math.min(1.0, lat[i] / maxMs));
                color = (down[i] > 0) ? Color.parseColor("#EF4444")
                        : lat[i] > 150 ? Color.parseColor("#F59E0B") : Color.parseColor("#22C55E");
            }
            barPaint.setColor(color);
            canvas.drawRoundRect(new RectF(left, bottom - bh, left + barW, bottom),
                    3 * density, 3 * density, barPaint);
        }
        int[] labelHours = {0, 6, 12, 18, 23};
        for (int hh : labelHours) {
            canvas.drawText(String.valueOf(hh), hh * slot + slot / 2f, h - 3 * density, textPaint);
        }
    }
}

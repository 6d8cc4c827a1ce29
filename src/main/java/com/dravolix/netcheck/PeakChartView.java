/*
 * Draws a 24-slot bar chart of hourly averages. set() stores a PeakHours.Data and requests a
 * redraw, and nothing is drawn before that. Height is fixed in onMeasure. onDraw splits the width
 * evenly, scales bars against d.max, highlights the highest and lowest sampled hours with their
 * rounded values, and labels every third hour.
 */
package com.dravolix.netcheck;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * مخطط أعمدة لساعات اليوم (٠–٢٣).
 * يستهلك {@link PeakHours.Data} ويلوّن أعلى ساعة بالأخضر وأدناها بالكهرماني والبقية بالفيروزي،
 * مع أعمدة قصيرة شاحبة للساعات بلا عيّنة. ارتفاعه ثابت؛ عرضه من قياس الأب.
 */
public class PeakChartView extends View {

    /**
     * Recoloured for each bar in onDraw. rect below is reused so drawing allocates no new
     * rectangles.
     */
    private final Paint bar = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint stub = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint txt = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint val = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private PeakHours.Data data;

    public PeakChartView(Context c) { super(c); init(); }
    public PeakChartView(Context c, AttributeSet a) { super(c, a); init(); }

    private void init() {
        setLayoutDirection(View.LAYOUT_DIRECTION_LTR); // الساعات من اليسار لليمين
        stub.setColor(Color.parseColor("#1E2A42"));
        txt.setColor(Color.parseColor("#6B7C99"));
        txt.setTextAlign(Paint.Align.CENTER);
        val.setColor(Color.parseColor("#C8D3E6"));
        val.setTextAlign(Paint.Align.CENTER);
        setContentDescription("مخطط متوسط السرعة بحسب ساعات اليوم");
    }

    public void set(PeakHours.Data d) {
        data = d;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        float d = getResources().getDisplayMetrics().density;
        int h = Math.round(170 * d); // ارتفاع ثابت
        // The spec mode is ignored. A spec whose size is 0 gives zero width, and then every slot
        // collapses onto x = 0.
        setMeasuredDimension(MeasureSpec.getSize(widthSpec), h);
    }

    @Override
    protected void onDraw(Canvas cv) {
        PeakHours.Data d = data;
        if (d == null) return;
        float dp = getResources().getDisplayMetrics().density;
        float w = getWidth(), h = getHeight();
        txt.setTextSize(10 * dp);
        val.setTextSize(9 * dp);
        float labH = 14 * dp;            // مساحة أرقام الساعات أسفل الرسم
        // At 170 px height, chartH = 170 - 14 - 16 = 140, and the bar base is at 154. The top
        // 14-unit band leaves room for value text above a full-height bar.
        float chartH = h - labH - 16 * dp;
        float step = w / 24f;
        float barW = step * 0.62f;

        // أعلى/أدنى ساعة بين الساعات ذات العيّنات
        int peakH = -1, lowH = -1;
        // The first sampled hour sets both extremes. Strict comparisons keep the earliest hour on
        // ties, and a single sampled hour is both peak and low.
        double peak = -1, low = Double.MAX_VALUE;
        for (int i = 0; i < 24; i++) {
            if (d.count[i] == 0) continue;
            if (d.avg[i] > peak) { peak = d.avg[i]; peakH = i; }
            if (d.avg[i] < low) { low = d.avg[i]; lowH = i; }
        }
        // Dividing by 1 when max is not positive avoids division by zero. Such bars then fall to
        // the 4dp minimum.
        double max = d.max > 0 ? d.max : 1;

        for (int i = 0; i < 24; i++) {
            float cx = i * step + step / 2f;
            float top = labH + chartH;
            if (d.count[i] == 0) {
                rect.set(cx - barW / 2f, top - 3 * dp, cx + barW / 2f, top);
                cv.drawRoundRect(rect, 2 * dp, 2 * dp, stub);
            } else {
                // Example: avg 25 with max 50 and chartH 140 gives a 70 px bar. The 4dp floor
                // keeps tiny averages visible.
                float bh = (float) (d.avg[i] / max) * chartH;
                if (bh < 4 * dp) bh = 4 * dp;
                int col;
                // The peak colour wins when peakH equals lowH. The low colour also needs more than
                // one covered hour.
                if (i == peakH) col = Color.parseColor("#22C55E");
                else if (i == lowH && d.hoursCovered > 1) col = Color.parseColor("#F59E0B");
                else col = Color.parseColor("#19D3B0");
                bar.setColor(col);
                rect.set(cx - barW / 2f, top - bh, cx + barW / 2f, top);
                cv.drawRoundRect(rect, 3 * dp, 3 * dp, bar);
                // قيمة أعلى/أدنى ساعة فقط
                if (i == peakH || i == lowH) {
                    // The baseline is 3dp above the bar top, so the tallest bar's value lands in
                    // the top band.
                    cv.drawText(String.valueOf(Math.round(d.avg[i])), cx, top - bh - 3 * dp, val);
                }
            }
            if (i % 3 == 0) { // كل ثلاث ساعات لتفادي الازدحام
                // Hours 0, 3, … 21 are drawn at a baseline 3dp above the view's bottom, below the
                // bar base.
                cv.drawText(String.valueOf(i), cx, h - 3 * dp, txt);
            }
        }
    }
}

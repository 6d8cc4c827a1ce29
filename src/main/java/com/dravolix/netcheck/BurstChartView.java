/*
 * Plots per-bucket speed samples as a glowing line with a gradient fill beneath it, a tinted burst
 * window starting at time zero, and dashed horizontal lines for the peak and sustained values.
 * Callers push all data through set(), which replaces the state and invalidates. onDraw takes the
 * vertical scale from the largest sample or the peak, adds 15% headroom, and maps bucket centres
 * into a padded plot area. Height is fixed at 170dp and width follows the parent; fewer than three
 * samples draws only a message.
 */
package com.dravolix.netcheck;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import java.util.Locale;

/** مخطّط النبضات: يرسم تغيّر السرعة عبر فترة الاختبار لإظهار "الأوج" مع خطّي
 *  السرعة المستدامة وذروة النبضة، وإبراز نافذة النبضة بلون خفيف. */
public class BurstChartView extends View {
  private final Paint grid = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint zone = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint dash = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint txt = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Path path = new Path();

  /**
   * One speed per bucket of bucketSec seconds; set() keeps it non-null.
   */
  private double[] samples = new double[0]; // قيمة لكل دلو زمني
  private double bucketSec = 0.5, peak = 0, sustained = 0, burstSecs = 0;
  private boolean hasBurst = false;
  private int accent = Color.parseColor("#00F2FE");

  public BurstChartView(Context c){ super(c); init(); }
  public BurstChartView(Context c, AttributeSet a){ super(c, a); init(); }

  private void init(){
    setLayerType(LAYER_TYPE_SOFTWARE, null); // للوهج عبر setShadowLayer
    grid.setStyle(Paint.Style.STROKE); grid.setColor(Color.parseColor("#16233A"));
    line.setStyle(Paint.Style.STROKE); line.setStrokeCap(Paint.Cap.ROUND); line.setStrokeJoin(Paint.Join.ROUND);
    fill.setStyle(Paint.Style.FILL);
    zone.setStyle(Paint.Style.FILL);
    dash.setStyle(Paint.Style.STROKE);
    txt.setTextSize(24); txt.setColor(Color.parseColor("#6B7C99"));
  }

  /**
   * A null array becomes empty, which onDraw treats as too little data; accent colours the line,
   * its glow and the fill.
   */
  public void set(double[] s, double bucketSec, double peak, double sustained, double burstSecs, boolean hasBurst, int accent){
    this.samples = s != null ? s : new double[0];
    this.bucketSec = bucketSec; this.peak = peak; this.sustained = sustained;
    this.burstSecs = burstSecs; this.hasBurst = hasBurst; this.accent = accent;
    invalidate();
  }

  @Override protected void onMeasure(int w, int h) {
    // Height is always 170dp whatever the measure spec's mode; width is the size offered.
    int ww = MeasureSpec.getSize(w); int hh = (int)(170 * getResources().getDisplayMetrics().density);
    setMeasuredDimension(ww, hh);
  }

  @Override protected void onDraw(Canvas cv){
    float d = getResources().getDisplayMetrics().density;
    float w = getWidth(), h = getHeight();
    // Left and bottom padding leave room for the value labels and the seconds labels.
    float pl = 44*d, pr = 10*d, pt = 12*d, pb = 22*d;
    txt.setTextSize(10*d);

    if (samples.length < 3){
      txt.setTextAlign(Paint.Align.CENTER);
      cv.drawText("لا توجد بيانات كافية للمخطط", w/2, h/2, txt);
      return;
    }
    // Starting at 1 keeps the divisor positive when every sample is 0; samples up to 80 with peak
    // 100 give max 115.
    double max = 1;
    for (double v : samples) max = Math.max(max, v);
    max = Math.max(max, peak) * 1.15;
    // Twenty buckets of 0.5 s give 10 s.
    double totalSec = samples.length * bucketSec;

    // شبكة أفقية + محاور
    grid.setStrokeWidth(1*d);
    txt.setTextAlign(Paint.Align.RIGHT);
    for (int i = 0; i <= 4; i++){
      float y = pt + (h - pt - pb) * i / 4f;
      cv.drawLine(pl, y, w - pr, y, grid);
      // Five lines run from max down to 0; values of 100 or more drop decimals, so 115 shows "115"
      // and 57.5 shows "57.5".
      double v = max * (4 - i) / 4.0;
      String lbl = v >= 100 ? String.format(Locale.US, "%.0f", v) : String.format(Locale.US, "%.1f", v);
      cv.drawText(lbl, pl - 5*d, y + 4*d, txt);
    }
    txt.setTextAlign(Paint.Align.CENTER);
    // Ticks every 2 s, or every 4 s past 12 s; 10 s gives 0, 2, 4, 6, 8, 10.
    for (int t = 0; t <= (int) totalSec; t += totalSec > 12 ? 4 : 2){
      float x = pl + (w - pl - pr) * t / (float) totalSec;
      cv.drawText(t + "s", x, h - 5*d, txt);
    }

    // تظليل نافذة النبضة
    if (hasBurst && burstSecs > 0){
      // Shading runs from the left edge to burstSecs, clamped to the full plot width.
      float x2 = pl + (float)Math.min(1, burstSecs / totalSec) * (w - pl - pr);
      zone.setColor(Color.argb(46, 255, 45, 85));
      cv.drawRect(pl, pt, x2, h - pb, zone);
    }

    // مسار المنحنى
    path.reset();
    for (int i = 0; i < samples.length; i++){
      // Points sit at bucket centres, (i+0.5)·bucketSec; bucket 0 of 0.5 s lands at 0.25 s.
      float x = pl + (float)(((i + 0.5) * bucketSec) / totalSec) * (w - pl - pr);
      float y = pt + (h - pt - pb) * (1 - (float)(samples[i] / max));
      if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
    }
    line.setStrokeWidth(2.6f*d); line.setColor(accent); line.setShadowLayer(6*d, 0, 0, accent);
    // Shadow is cleared so the fill and dashed lines drawn next get no glow.
    cv.drawPath(path, line); line.setShadowLayer(0, 0, 0, 0);

    // تعبئة تحت المنحنى (تدرّج خفيف)
    path.lineTo(pl + (float)(((samples.length - 0.5) * bucketSec) / totalSec) * (w - pl - pr), h - pb);
    path.lineTo(pl + (float)((0.5 * bucketSec) / totalSec) * (w - pl - pr), h - pb);
    path.close();
    // Fades from the accent at alpha 70 at the top to transparent at the baseline.
    fill.setShader(new LinearGradient(0, pt, 0, h - pb,
      Color.argb(70, Color.red(accent), Color.green(accent), Color.blue(accent)), Color.TRANSPARENT, Shader.TileMode.CLAMP));
    cv.drawPath(path, fill); fill.setShader(null);

    // خطّا الذروة والمستدامة
    dash.setStrokeWidth(1.6f*d);
    dash.setPathEffect(new DashPathEffect(new float[]{10*d, 6*d}, 0));
    // Drawn only for positive values; the peak label sits left and the sustained label right so
    // they do not overlap.
    if (peak > 0){
      float y = pt + (h - pt - pb) * (1 - (float)(peak / max));
      dash.setColor(Color.parseColor("#FF2D55"));
      cv.drawLine(pl, y, w - pr, y, dash);
      txt.setColor(Color.parseColor("#FF2D55")); txt.setTextAlign(Paint.Align.LEFT);
      cv.drawText(String.format(Locale.US, "%.1f", peak), pl + 4*d, y - 4*d, txt);
    }
    if (sustained > 0){
      float y = pt + (h - pt - pb) * (1 - (float)(sustained / max));
      dash.setColor(Color.parseColor("#22C55E"));
      cv.drawLine(pl, y, w - pr, y, dash);
      txt.setColor(Color.parseColor("#22C55E")); txt.setTextAlign(Paint.Align.RIGHT);
      cv.drawText(String.format(Locale.US, "%.1f", sustained), w - pr - 4*d, y - 4*d, txt);
    }
    // Restores the dash effect and label colour so the next onDraw starts with the default grey
    // labels.
    dash.setPathEffect(null);
    txt.setColor(Color.parseColor("#6B7C99"));
  }
}

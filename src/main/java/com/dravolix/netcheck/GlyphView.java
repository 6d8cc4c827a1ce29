package com.dravolix.netcheck;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/** رمز صغير مرسوم (سهم «‹» لفتح الفئة). */
public class GlyphView extends View {

    public enum G { CHEVRON }

    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private G glyph = G.CHEVRON;

    public GlyphView(Context c) {
        super(c);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);
    }

    public void setGlyph(G g, int color) { glyph = g; p.setColor(color); invalidate(); }

    @Override protected void onDraw(Canvas c) {
        float w = getWidth(), h = getHeight();
        p.setStrokeWidth(Math.max(2f, w / 8f));
        path.reset();
        if (glyph == G.CHEVRON) {
            path.moveTo(w * 0.62f, h * 0.2f);
            path.lineTo(w * 0.32f, h * 0.5f);
            path.lineTo(w * 0.62f, h * 0.8f);
        }
        c.drawPath(path, p);
    }
}

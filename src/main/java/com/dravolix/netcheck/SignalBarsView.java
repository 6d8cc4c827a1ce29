/*
 * Custom view that draws four rounded bars of rising height and colours the first level of them,
 * leaving the rest in a dim colour. set() stores the level and colour and redraws, and colorFor()
 * supplies the colour matching a level.
 */
package com.dravolix.netcheck;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/** أربعة أعمدة إشارة متصاعدة؛ المضاء منها بعدد المستوى (0..4). */
public class SignalBarsView extends View {
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The starting colour is the same one colorFor returns for level 0.
     */
    private int level = 0, color = Color.parseColor("#5B7F70");

    public SignalBarsView(Context c) { super(c); }

    /**
     * Level is not clamped: any value above 4 lights all four bars, and zero or a negative value
     * lights none.
     */
    public void set(int level, int color) { this.level = level; this.color = color; invalidate(); }

    /** لون المستوى: 4-3 جيد، 2 متوسط، 1 ضعيف، 0 بلا قياس. */
    public static int colorFor(int level) {
        // Levels above 4 get the same colour as level 3, and negative levels get the level-0
        // colour.
        return Color.parseColor(level >= 3 ? "#34D399" : level == 2 ? "#FBBF24" : level == 1 ? "#F87171" : "#5B7F70");
    }

    @Override protected void onDraw(Canvas c) {
        // The gap is a twelfth of the width and the four bars share the rest: at a width of 120,
        // the gap is 10 and bw is 22.5, so 4×22.5 + 3×10 fills the width exactly.
        float w = getWidth(), h = getHeight(), gap = w / 12f, bw = (w - 3 * gap) / 4f;
        for (int i = 0; i < 4; i++) {
            p.setColor(i < level ? color : Color.parseColor("#26344F"));
            // Bar i rises to (i+1)/4 of the height, giving quarter, half, three-quarter and full
            // bars, all standing on the bottom edge.
            float left = i * (bw + gap), top = h - h * (i + 1) / 4f;
            c.drawRoundRect(left, top, left + bw, h, bw / 3f, bw / 3f, p);
        }
    }
}

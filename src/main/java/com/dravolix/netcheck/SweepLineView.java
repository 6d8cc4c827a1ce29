/*
 * Paints a dark bar with a gradient highlight that slides from left to right in a loop while the
 * view is attached. The animator writes phase and invalidates, and onDraw reads phase to place the
 * beam.
 */
package com.dravolix.netcheck;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

public class SweepLineView extends View {
    private final Paint base = new Paint();
    private final Paint beam = new Paint();
    private float phase = 0f;
    private ValueAnimator anim;

    public SweepLineView(Context c) { super(c); init(); }
    public SweepLineView(Context c, AttributeSet a) { super(c, a); init(); }

    private void init() {
        base.setColor(Color.parseColor("#14243C"));
    }

    @Override
    protected void onDraw(Canvas cv) {
        float w = getWidth(), h = getHeight();
        cv.drawRect(0, 0, w, h, base);
        float bw = w * 0.45f;
        // x runs from -bw at phase 0 to w at phase 1, so the beam enters fully off the left edge
        // and leaves fully off the right. For example, w=400 gives bw=180, and phase 0.5 gives x =
        // -180 + 0.5 × 580 = 110.
        float x = -bw + phase * (w + bw);
        // The gradient is rebuilt every frame because its position moves. The transparent 0
        // entries at both ends fade the beam's edges.
        beam.setShader(new LinearGradient(x, 0, x + bw, 0,
            new int[]{0, Color.parseColor("#00F2FE"), Color.parseColor("#22E6A0"), 0},
            new float[]{0f, 0.45f, 0.7f, 1f}, Shader.TileMode.CLAMP));
        cv.drawRect(0, 0, w, h, beam);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A fresh animator is made on each attach and cancelled on detach, so it stops
        // invalidating a view that is off screen.
        anim = ValueAnimator.ofFloat(0f, 1f);
        anim.setDuration(2600);
        // One pass lasts 2600 ms and restarts without end, at constant speed.
        anim.setRepeatCount(ValueAnimator.INFINITE);
        anim.setInterpolator(new LinearInterpolator());
        anim.addUpdateListener(a -> { phase = (float) a.getAnimatedValue(); invalidate(); });
        anim.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (anim != null) anim.cancel();
        super.onDetachedFromWindow();
    }
}

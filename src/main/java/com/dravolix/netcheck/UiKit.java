/*
 * Adds press feedback to a view: a slight shrink on touch down and a restore on up or cancel, when
 * scaling is on, plus a key-tap haptic on every press. The one-argument overload turns scaling on.
 */
package com.dravolix.netcheck;

import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

public final class UiKit {
    private UiKit() {}

    public static void pressable(View v, boolean scale) {
        if (v == null) return;
        // Setting this listener replaces any touch listener the view already had.
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View view, MotionEvent e) {
                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        if (scale) view.animate().scaleX(0.97f).scaleY(0.97f).setDuration(90).start();
                        view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        if (scale) view.animate().scaleX(1f).scaleY(1f).setDuration(120).start();
                        break;
                }
                // Returning false leaves the event unconsumed, so the view's normal click handling
                // still runs.
                return false;
            }
        });
    }

    public static void pressable(View v) { pressable(v, true); }
}

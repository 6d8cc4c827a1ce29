/*
 * A ViewFlipper that tells one optional listener the shown child index after each
 * setDisplayedChild call.
 */
package com.dravolix.netcheck;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

/**
 * ViewFlipper يستدعي رد فعلٍ بعد تغيير الشريحة المعروضة.
 */
public class NotifyFlipper extends ViewFlipper {
    private OnChange cb;

    public NotifyFlipper(Context c) { super(c); }
    public NotifyFlipper(Context c, AttributeSet a) { super(c, a); }

    public interface OnChange {
        void onChange(int displayedIndex);
    }

    public void setOnChange(OnChange cb) { this.cb = cb; }

    @Override
    public void setDisplayedChild(int whichChild) {
        super.setDisplayedChild(whichChild);
        OnChange c = cb;
        // The listener receives getDisplayedChild, the index actually shown after super applied
        // the change, rather than the raw argument.
        if (c != null) c.onChange(getDisplayedChild());
    }
}

package com.dravolix.netcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void weeklyScreenReadsTheHealthLog() {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        View root = act.getLayoutInflater().inflate(R.layout.screen_weekly, null);
        HealthLog.Rec r = new HealthLog.Rec();
        r.ts = System.currentTimeMillis();
        r.state = HealthLog.ISP_DOWN;
        HealthLog.append(act, r);
        new WeeklyScreen(act, root, () -> {}).open();
        String status = ((TextView) root.findViewById(R.id.weeklyStatus)).getText().toString();
        assertEquals("متوقفة · 1 قياس محفوظ", status);
        assertTrue(((TextView) root.findViewById(R.id.weeklySummary)).getText().toString().contains("0%"));
    }
}

package com.dravolix.netcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** Each job of the home page, run as a user runs it, against the local bench (stubs/). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JobsTest {

    private MainActivity a;

    @Before
    public void start() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class);
        LoopbackWifi.connect(c.get());
        a = c.setup().get();
    }

    static void click(View root, String label) {
        View v = find(root, label);
        assertNotNull("no view «" + label + "»", v);
        v.performClick();
    }

    static View find(View v, String label) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(label)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), label);
                if (f != null) return f;
            }
        return null;
    }

    static String text(View v) {
        StringBuilder b = new StringBuilder();
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView) b.append(((TextView) v).getText().toString().replaceAll("[\u200E\u202A\u202C]", "")).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(text(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    private View page(int i) { return a.flipper.getChildAt(i); }

    @Test
    public void fullCheckReportsAndShares() throws Exception {
        HistoryStore.Entry none = HistoryStore.previous(a);
        assertNull(none);
        CheckResult earlier = new CheckResult();
        earlier.dateTime = "2026-12-01  20:00";
        earlier.healthScore = 40;
        earlier.downloadMbps = 3.0;
        earlier.transport = "wifi";
        HistoryStore.save(a, earlier);

        click(page(MainActivity.HOME), "الفحص الكامل");
        assertEquals(MainActivity.CHECK, a.flipper.getDisplayedChild());
        LoopbackWifi.await(() -> a.flipper.getDisplayedChild() == MainActivity.REPORT, 120_000);
        String report = text(a.reportBox);
        assertTrue(report, report.contains("HomeNet-5G"));
        assertTrue(report, report.contains("203.0.113.45"));
        assertTrue(report, report.contains("TP-Link"));
        assertTrue(report, report.contains("مقارنة بالفحص السابق (2026-12-01  20:00)"));
        assertTrue(report, report.contains("• التقييم: 40 ← " + a.lastResult.healthScore));
        assertEquals(2, HistoryStore.getAll(a).size());
        assertTrue(a.lastResult.downloadMbps > 5);
        assertEquals(Integer.valueOf(6), a.lastResult.localDevices);

        click(a.reportBox, "أرسل التقرير واتساب");
        Intent wa = shadowOf(a).getNextStartedActivity();
        assertTrue(wa.getDataString().startsWith("https://wa.me/9647000000000?text="));
        click(a.reportBox, "مشاركة التقرير نصًّا");
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(a.lastResult.refNumber));
        click(a.reportBox, "حفظ التقرير PDF");
        Intent[] create = {null};
        LoopbackWifi.await(() -> {
            Intent i = shadowOf(a).getNextStartedActivity();
            if (i != null && Intent.ACTION_CREATE_DOCUMENT.equals(i.getAction())) create[0] = i;
            return create[0] != null;
        }, 20_000);
        File out = new File("target/report.pdf");
        shadowOf(a).receiveResult(create[0], Activity.RESULT_OK, new Intent().setData(Uri.fromFile(out)));
        assertTrue(new String(Files.readAllBytes(out.toPath()), "ISO-8859-1").startsWith("%PDF"));
    }
}

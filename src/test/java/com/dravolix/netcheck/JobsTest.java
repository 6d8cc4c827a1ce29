/*
 * Robolectric tests that drive MainActivity the way a user would. Each test clicks a home-page
 * button by its visible label, then polls with LoopbackWifi.await until the page shows its
 * outcome. Finally it asserts on the text gathered from the visible view tree. The setup joins the
 * simulated loopback Wi-Fi before the activity is created, so every job measures against the local
 * bench. The find, click and text helpers walk the view hierarchy, so the assertions depend on
 * exact labels and on which views are visible.
 */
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
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Each job of the home page, run as a user runs it, against the local bench (stubs/). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JobsTest {

    private MainActivity a;

    @Before
    public void start() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class);
        // The connection is made on the uncreated activity before setup() runs its lifecycle, so
        // the activity already sees Wi-Fi when it starts.
        LoopbackWifi.connect(c.get());
        a = c.setup().get();
    }

    /**
     * Fails with the missing label in the message instead of a bare null-pointer error.
     */
    static void click(View root, String label) {
        View v = find(root, label);
        assertNotNull("no view «" + label + "»", v);
        v.performClick();
    }

    /**
     * Depth-first search in child order that returns the first view whose whole text equals the
     * label; a partial match does not count.
     */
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
        // A view that is invisible or gone adds nothing, and neither do its children.
        if (v.getVisibility() != View.VISIBLE) return "";
        // Strips left-to-right and directional embedding marks that wrap Arabic text, so that
        // contains() checks see plain text; each non-empty TextView adds one line, so a group
        // holding "A" and a hidden "B" gives "A\n".
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) b.append(((TextView) v).getText().toString().replaceAll("[\u200E\u202A\u202C]", "")).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(text(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    /**
     * Pages are children of the flipper, indexed by the MainActivity page constants.
     */
    private View page(int i) { return a.flipper.getChildAt(i); }

    @Test
    public void fullCheckReportsAndShares() throws Exception {
        // History must start empty; one saved earlier entry then makes the report include a
        // comparison, and after the check there are exactly two entries.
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
        // Polls until the flipper shows the report page, allowing up to 120 seconds for the whole
        // check.
        LoopbackWifi.await(() -> a.flipper.getDisplayedChild() == MainActivity.REPORT, 120_000);
        String report = text(a.reportBox);
        assertTrue(report, report.contains("HomeNet-5G"));
        assertTrue(report, report.contains("203.0.113.45"));
        assertTrue(report, report.contains("TP-Link"));
        assertTrue(report, report.contains("مقارنة بالفحص السابق (2026-12-01  20:00)"));
        // The earlier score of 40 is shown followed by the new score.
        assertTrue(report, report.contains("• التقييم: 40 ← " + a.lastResult.healthScore));
        assertEquals(2, HistoryStore.getAll(a).size());
        assertTrue(a.lastResult.downloadMbps > 5);
        assertEquals(Integer.valueOf(6), a.lastResult.localDevices);

        // Each button starts an activity, and getNextStartedActivity returns them in order, so the
        // share check reads the second one.
        click(a.reportBox, "أرسل التقرير واتساب");
        Intent wa = shadowOf(a).getNextStartedActivity();
        assertTrue(wa.getDataString().startsWith("https://wa.me/9647000000000?text="));
        click(a.reportBox, "مشاركة التقرير نصًّا");
        // The share intent is a chooser, and the real text intent sits inside it as EXTRA_INTENT.
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(a.lastResult.refNumber));
        click(a.reportBox, "حفظ التقرير PDF");
        // A one-element array lets the lambda store the intent it finds.
        Intent[] create = {null};
        // Keeps taking started activities until the create-document request appears, because PDF
        // export starts asynchronously.
        LoopbackWifi.await(() -> {
            Intent i = shadowOf(a).getNextStartedActivity();
            if (i != null && Intent.ACTION_CREATE_DOCUMENT.equals(i.getAction())) create[0] = i;
            return create[0] != null;
        }, 20_000);
        File out = new File("target/report.pdf");
        // Returning a file URI as the picker's result makes the activity write the PDF there;
        // reading it as ISO-8859-1 maps each byte to one character for the header check.
        shadowOf(a).receiveResult(create[0], Activity.RESULT_OK, new Intent().setData(Uri.fromFile(out)));
        assertTrue(new String(Files.readAllBytes(out.toPath()), "ISO-8859-1").startsWith("%PDF"));
        assertEquals("حُفظ التقرير.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void peakHoursFromTheHistory() throws Exception {
        JSONArray items = new JSONArray();
        // Six runs: 40 Mbps in the morning, 35 in the afternoon and 10 in the evening, so the
        // expected text names the morning as best and the evening hours 19–22 as the drop.
        String[][] h = {{"09:00", "40"}, {"09:30", "40"}, {"14:00", "35"}, {"14:10", "35"}, {"21:00", "10"}, {"21:30", "10"}};
        for (String[] e : h) items.put(new JSONObject().put("dateTime", "2026-12-10  " + e[0]).put("down", Double.parseDouble(e[1]))
                .put("transport", "wifi"));
        // Writes the history list straight into the store's preferences instead of going through
        // HistoryStore.save.
        a.getSharedPreferences("netcheck_history", 0).edit().putString("items", items.toString()).commit();
        click(page(MainActivity.HOME), "أوقات الذروة");
        assertEquals(MainActivity.PEAK, a.flipper.getDisplayedChild());
        String t = a.peakText.getText().toString().replaceAll("[\u202A\u202C]", "");
        assertEquals("سرعتك أحسن الصباح (40 Mbps)\nوتنزل وقت المساء (10 Mbps) — الساعات 19 – 22", t);
    }

    @Test
    public void speedTestRunsAndBackCancelsIt() throws Exception {
        click(page(MainActivity.HOME), "اختبار السرعة");
        click(page(MainActivity.SPEED), "ابدأ الاختبار");
        // Starting the test disables the button; pressing Back must return home and re-enable it,
        // and then a second run has to finish.
        assertTrue(!a.speedStart.isEnabled());
        a.onBackPressed();
        assertEquals(MainActivity.HOME, a.flipper.getDisplayedChild());
        assertTrue(a.speedStart.isEnabled());
        click(page(MainActivity.HOME), "اختبار السرعة");
        click(page(MainActivity.SPEED), "ابدأ الاختبار");
        LoopbackWifi.await(() -> a.speedText.getText().length() > 0, 90_000);
        String t = text(a.speedText);
        // (?s) lets the dot cross line breaks, so download and upload may sit on different lines.
        assertTrue(t, t.matches("(?s)التنزيل: [0-9.]+ Mbps.*الرفع: [0-9.]+ Mbps.*"));
    }

    @Test
    public void routerGuideOpensTheKnownVendorWithTheGateway() throws Exception {
        click(page(MainActivity.HOME), "دليل إعدادات الراوتر");
        LoopbackWifi.await(() -> text(a.guideBox).contains("الدخول لصفحة الراوتر"), 20_000);
        click(a.guideBox, "الدخول لصفحة الراوتر");
        String t = text(a.guideBox);
        // The guide must show the gateway address that the app read from the bench network.
        assertTrue(t, t.contains("العنوان الذي قرأه التطبيق من شبكتك: 127.0.1.1."));
        boolean mock = false;
        // |= keeps the flag true once any child is a MockUiView.
        for (int i = 0; i < a.guideBox.getChildCount(); i++) mock |= a.guideBox.getChildAt(i) instanceof MockUiView;
        assertTrue(mock);
        // Back from the login walkthrough returns to the guide's topic list and does not leave the
        // page.
        a.onBackPressed();
        assertTrue(text(a.guideBox).contains("تغيير قناة الواي فاي"));
    }

    @Test
    public void outageCheckFindsEverythingWorking() throws Exception {
        click(page(MainActivity.HOME), "هل الإنترنت مقطوع؟");
        // The retry button text appears only when the check has finished.
        LoopbackWifi.await(() -> text(a.outageBox).contains("أعد الفحص"), 20_000);
        String t = text(a.outageBox);
        assertTrue(t, t.contains("كل شيء يعمل ✔ الإنترنت غير مقطوع."));
        assertTrue(t, t.contains("DNS الشبكة: يعمل ✔"));
    }

    @Test
    public void devicesOnMyWifiAreNamed() throws Exception {
        click(page(MainActivity.HOME), "الأجهزة على شبكتي");
        LoopbackWifi.await(() -> text(a.devicesBox).contains("عدد الأجهزة"), 30_000);
        String t = text(a.devicesBox);
        assertTrue(t, t.contains("Living Room TV"));
        assertTrue(t, t.contains("OFFICE-PC"));
        assertTrue(t, t.contains("HP LaserJet M110"));
        // The phone's own entry is labelled, and the next line holds its address.
        assertTrue(t, t.contains("(هذا الهاتف)\n127.0.1.2"));
    }

    @Test
    public void deepTraceFindsTheProviderChain() throws Exception {
        click(page(MainActivity.HOME), "التتبّع العميق");
        View deep = page(MainActivity.DEEP);
        deep.findViewById(R.id.btnIntelStart).performClick();
        deep.findViewById(R.id.btnIntelStart).performClick();   // stopped at once and run again:
        deep.findViewById(R.id.btnIntelStart).performClick();   // the stopped scan's report stays out
        // Only after the third click is there a run to wait for, allowing up to 240 seconds.
        LoopbackWifi.await(() -> deep.findViewById(R.id.intelResults).getVisibility() == View.VISIBLE, 240_000);
        String t = text(deep.findViewById(R.id.intelCards));
        assertTrue(t, t.contains("الشبكة: AS64501"));
        assertTrue(t, t.contains("Arelion"));
        // On the bench, 8 of the 9 outbound ports connect, and port 25 is refused.
        assertTrue(t, t.contains("المنافذ الصادرة: مفتوح 8 من 9 — مقيَّد: SMTP:25(مرفوض)"));
    }

    @Test
    public void liveMonitorHandsItsMetricsToFix() throws Exception {
        click(page(MainActivity.HOME), "المراقبة الحيّة");
        View live = page(MainActivity.LIVE);
        live.findViewById(R.id.btnIntelStart).performClick();
        TextView stage = live.findViewById(R.id.intelStage);
        // Matches elapsed times from 00:06 to 00:59 and later minute values such as 01:xx, so the
        // monitor has run for at least six seconds before it is stopped.
        LoopbackWifi.await(() -> stage.getText().toString().matches("(?s)(00:(0[6-9]|[1-5]\\d)|\\d[1-9]:\\d\\d) ·.*"), 60_000);
        click(live, "يكفي");
        // The fix button shows only after monitoring stops; clicking it opens the fix page using
        // the live monitor's metrics as its baseline.
        LoopbackWifi.await(() -> live.findViewById(R.id.btnIntelFix).getVisibility() == View.VISIBLE, 60_000);
        live.findViewById(R.id.btnIntelFix).performClick();
        assertEquals(MainActivity.FIX, a.flipper.getDisplayedChild());
        assertTrue(text(page(MainActivity.FIX)).contains("(الأساس من المراقبة الحيّة الطويلة)"));
    }

    @Test
    public void fixItRunsTheQuickTest() throws Exception {
        click(page(MainActivity.HOME), "اصلح لي");
        View fix = page(MainActivity.FIX);
        click(fix, "ابدأ الفحص السريع (25 ثانية)");
        // The verdict becomes visible when the 25-second quick test ends.
        LoopbackWifi.await(() -> fix.findViewById(R.id.fixVerdict).getVisibility() == View.VISIBLE, 60_000);
        assertTrue(text(fix).contains("اكتمل القياس (25 ثانية)."));
        assertTrue(text(fix), text(fix).contains("كل شيء مستقر"));
    }

    @Test
    public void platformsAreCheckedAndTheAiAnswers() throws Exception {
        click(page(MainActivity.HOME), "فحص المنصات");
        View p = page(MainActivity.PLATFORMS);
        p.findViewById(R.id.btnPlatStart).performClick();
        TextView status = p.findViewById(R.id.platStatus);
        LoopbackWifi.await(() -> status.getText().toString().startsWith("اكتمل الفحص"), 60_000);
        // The bench lets six platforms through and blocks one.
        assertEquals("6", ((TextView) p.findViewById(R.id.platCntOk)).getText().toString());
        assertEquals("1", ((TextView) p.findViewById(R.id.platCntBad)).getText().toString());

        ViewGroup ai = p.findViewById(R.id.platAiHost);
        // The question field is the third child of the AI host's first child, so this depends on
        // that layout.
        EditText q = (EditText) ((ViewGroup) ai.getChildAt(0)).getChildAt(2);
        click(ai, "إرسال");
        // With an empty field, Send opens no consent dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());   // an empty question is not sent
        q.setText("ما المنصات المحجوبة؟");
        click(ai, "إرسال");
        AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
        // The question goes to the bench's AI server only after consent is accepted.
        consent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LoopbackWifi.await(() -> text(ai).contains("خادم تجريبي"), 20_000);
        assertTrue(text(ai).contains("Roblox (محجوبة على DNS)"));
    }

    @Test
    public void signalWalkSavesASpot() throws Exception {
        click(page(MainActivity.HOME), "جولة الإشارة في البيت");
        View w = page(MainActivity.WALK);
        // The bench reports -58 dBm, which must show before a spot is recorded.
        LoopbackWifi.await(() -> text(w).contains("-58 dBm"), 5_000);
        click(w, "سجّل هذا المكان (5 ثوانٍ)");
        LinearLayout list = w.findViewById(R.id.walkList);
        LoopbackWifi.await(() -> list.getChildCount() == 1, 20_000);
        // The new row gets the default spot name followed by the measured signal.
        assertTrue(text(list), text(list).contains("بجانب الراوتر\n-58 dBm"));
    }

    @Test
    public void weeklySwitchSchedulesTheHealthJob() throws Exception {
        click(page(MainActivity.HOME), "تقرير الأسبوع");
        View w = page(MainActivity.WEEKLY);
        // Turning on the switch must schedule the health job, and one completed measurement must
        // then show 100% availability.
        w.findViewById(R.id.weeklySwitch).performClick();
        assertTrue(HealthJobService.isEnabled(a));
        LoopbackWifi.await(() -> text(w).contains("تعمل (قياس كل ~30 دقيقة) · 1 قياس"), 20_000);
        assertTrue(text(w).contains("الإنترنت كان متاحًا في 100% من القياسات."));
    }
}

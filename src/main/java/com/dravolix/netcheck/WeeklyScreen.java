/*
 * Builds the weekly report screen from the stored health log. It wires the views, draws a per-hour
 * chart, writes a plain-language summary and an outage list, and prepares a text to share through
 * WhatsApp. compute works without any views: it drops no-Wi-Fi records, sorts the rest by time,
 * and derives counts, availability, hourly medians, down percentages, the worst and best hours,
 * and grouped outage episodes. refresh is the one path that re-reads the log, runs compute and
 * rewrites every view plus lastText; open, clearing, the switch and each manual measurement all
 * end in it.
 */
package com.dravolix.netcheck;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * تقرير الأسبوع: مخطّط لطيفة بسيط + ملاحظات بلغة عادية فوق سجلّ الفحص الخفيف،
 * مع مفتاح تشغيل/إيقاف الرصد الخفيف و«قياس الآن». يُبنى من سجلّ HealthLog فقط.
 */
final class WeeklyScreen {
    /** رقم واتساب مخصص لتلقي التقارير (يُمرَّر إلى wa.me كما هو). */
    private static final String WHATSAPP_INTL = "9640000000000";
    private final Activity act;
    /**
     * Main-thread handler that carries measurement results from the worker thread back to the
     * views.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final TextView status, summary, epTitle;
    private final Switch sw;
    private final Button now;
    private final LinearLayout chartHost, episodes;
    private final HourBarsView chart;
    /**
     * True only while refresh sets the switch itself, so the change listener ignores that call
     * instead of toggling the job and measuring again.
     */
    private boolean binding = false;
    /**
     * Report text from the latest refresh; whatsapp treats the initial empty value as nothing to
     * send.
     */
    private String lastText = "";
    /**
     * Largest gap, 75 minutes, allowed between two successive down records for them to count as
     * one outage episode.
     */
    private static final long EP_GAP_MS = 75 * 60_000L;

    WeeklyScreen(Activity act, View root, Runnable onBack) {
        this.act = act;
        status = root.findViewById(R.id.weeklyStatus);
        summary = root.findViewById(R.id.weeklySummary);
        epTitle = root.findViewById(R.id.weeklyEpTitle);
        sw = root.findViewById(R.id.weeklySwitch);
        chartHost = root.findViewById(R.id.weeklyChart);
        episodes = root.findViewById(R.id.weeklyEpisodes);
        now = root.findViewById(R.id.btnWeeklyNow);

        chart = new HourBarsView(act);
        chartHost.addView(chart, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        root.findViewById(R.id.btnWeeklyBack).setOnClickListener(v -> onBack.run());
        UiKit.pressable(root.findViewById(R.id.btnWeeklyBack)); UiKit.pressable(now);
        Button btnWa = root.findViewById(R.id.btnWeeklyWa);
        Button btnClear = root.findViewById(R.id.btnWeeklyClear);
        UiKit.pressable(btnWa); UiKit.pressable(btnClear);
        btnWa.setOnClickListener(v -> whatsapp());
        btnClear.setOnClickListener(v -> { HealthLog.clear(act); refresh(); });

        sw.setOnCheckedChangeListener((b, on) -> {
            // Only user toggles get past this guard; turning the job on also takes one silent
            // measurement right away so the report has data.
            if (binding) return;
            HealthJobService.setEnabled(act, on);
            if (on) measureNow(false);
            refresh();
        });
        now.setOnClickListener(v -> measureNow(true));
    }

    void open() { refresh(); }

    /**
     * The button stays disabled until the sample finishes, so repeated taps can't start parallel
     * samples; the switch passes toast=false to stay silent.
     */
    private void measureNow(boolean toast) {
        now.setEnabled(false); now.setText("جارٍ القياس…");
        new Thread(() -> {
            HealthLog.Rec r = HealthSampler.sample(act);
            HealthLog.append(act, r);
            ui.post(() -> {
                now.setEnabled(true); now.setText("قياس الآن وإضافته للسجل");
                // A no-Wi-Fi record is still appended, but compute drops such records, so it never
                // appears in the report.
                if (toast) Toast.makeText(act, r.state == HealthLog.NO_WIFI
                        ? "لست على واي فاي؛ لم يُسجَّل." : "أُضيف القياس للسجل.",
                        Toast.LENGTH_SHORT).show();
                refresh();
            });
        }, "health-now").start();
    }

    /** نتائج محسوبة من سجلّ الأسبوع (بلا أي عمل واجهة) — قابلة للاختبار. */
    static final class Stats {
        /**
         * n counts records kept after filtering; lat, downPct and cnt are indexed by hour 0–23;
         * worst and best stay -1 when no hour qualifies, and avgNet stays -1 when no record has a
         * latency.
         */
        int n, down, router, isp, dns, slow;
        double avail, avgNet = -1;
        double[] lat = new double[24], downPct = new double[24];
        int[] cnt = new int[24];
        int worst = -1, best = -1;
        final List<String> episodes = new ArrayList<>();
    }

    /** يحسب كل إحصاءات التقرير من قائمة سجلّات (نقيّة، بلا واجهة). */
    static Stats compute(List<HealthLog.Rec> all) {
        Stats s = new Stats();
        List<HealthLog.Rec> rows = new ArrayList<>();
        for (HealthLog.Rec r : all) if (r.state != HealthLog.NO_WIFI) rows.add(r);
        // Sorting by timestamp is required by the episode grouping below, which compares
        // neighbouring rows.
        Collections.sort(rows, (a, b) -> Long.compare(a.ts, b.ts));
        s.n = rows.size();
        // With no records every field keeps its default and the division in avail is never
        // reached.
        if (s.n == 0) return s;

        List<List<Double>> net = new ArrayList<>();
        for (int h = 0; h < 24; h++) net.add(new ArrayList<Double>());
        int[] downH = new int[24];
        Calendar cal = Calendar.getInstance();
        double sum = 0; int nn = 0;
        for (HealthLog.Rec r : rows) {
            // Hours come from Calendar.getInstance, so bucketing follows the device's default time
            // zone.
            cal.setTimeInMillis(r.ts); int h = cal.get(Calendar.HOUR_OF_DAY);
            s.cnt[h]++;
            if (r.down()) { s.down++; downH[h]++;
                // Every down state other than ROUTER_DOWN is counted as isp.
                if (r.state == HealthLog.ROUTER_DOWN) s.router++; else s.isp++; }
            if (r.state == HealthLog.DNS_BAD) s.dns++;
            if (r.state == HealthLog.SLOW) s.slow++;
            // A negative net means no latency was measured; such records are left out of both the
            // hourly median and the average.
            if (r.net >= 0) { net.get(h).add(r.net); sum += r.net; nn++; }
        }
        // Example: 10 records with 2 down gives (10 - 2) * 100 / 10 = 80.
        s.avail = (s.n - s.down) * 100.0 / s.n;
        s.avgNet = nn == 0 ? -1 : sum / nn;
        double worstScore = -1, bestNet = Double.MAX_VALUE;
        for (int h = 0; h < 24; h++) {
            List<Double> ns = net.get(h);
            s.lat[h] = NetMetrics.median(ns) < 0 ? 0 : NetMetrics.median(ns);
            s.downPct[h] = s.cnt[h] == 0 ? 0 : downH[h] * 100.0 / s.cnt[h];
            // Hours with fewer than two records can be neither worst nor best. The score weighs
            // each down percentage point like 10 ms: 50% down at 40 ms scores 540 and beats 0%
            // down at 300 ms; on equal scores the earlier hour wins because the comparison is
            // strict.
            if (s.cnt[h] >= 2) {
                double score = s.downPct[h] * 10 + s.lat[h];
                if (score > worstScore) { worstScore = score; s.worst = h; }
                // The best hour needs no outages and a positive median; the lowest median wins.
                if (s.downPct[h] == 0 && s.lat[h] > 0 && s.lat[h] < bestNet) {
                    bestNet = s.lat[h]; s.best = h; }
            }
        }

        // اجمع الانقطاعات لقطاعات متّصلة (فجوة ≤ EP_GAP_MS)
        SimpleDateFormat wf = new SimpleDateFormat("EEEE HH:mm", new Locale("ar"));
        // Each run starts at a down row and grows while the next row is also down and within
        // EP_GAP_MS of the previous one. Example: downs at 10:00, 10:30 and 12:00 give two
        // episodes, since the last gap is 90 minutes.
        for (int i = 0; i < rows.size(); ) {
            if (!rows.get(i).down()) { i++; continue; }
            int j = i, byRouter = 0, byLine = 0;
            while (j < rows.size() && rows.get(j).down()
                    && (j == i || rows.get(j).ts - rows.get(j - 1).ts <= EP_GAP_MS)) {
                if (rows.get(j).state == HealthLog.ROUTER_DOWN) byRouter++; else byLine++;
                j++;
            }
            int cntK = j - i;
            // Ties go to the router cause, e.g. one router record and one line record.
            String cause = byRouter >= byLine ? "الراوتر أو الواي فاي" : "الخط أو المزوّد";
            s.episodes.add(wf.format(new Date(rows.get(i).ts)) + " — " + cause
                    + " (" + cntK + (cntK == 1 ? " قياس" : " قياسات") + ")");
            // Jumping past the run puts each down row in exactly one episode.
            i = j;
        }
        return s;
    }

    private void refresh() {
        binding = true; boolean en = HealthJobService.isEnabled(act); sw.setChecked(en); binding = false;
        List<HealthLog.Rec> all = HealthLog.read(act, 7);
        Stats s = compute(all);
        chart.set(s.lat, s.downPct, s.cnt);

        StringBuilder out = new StringBuilder();
        status.setText(en ? "تعمل (قياس كل ~30 دقيقة) · " + s.n + " قياس هذا الأسبوع"
                          : "متوقفة · " + s.n + " قياس محفوظ");

        if (s.n == 0) {
            out.append(en
              ? "جارٍ جمع البيانات. أول قياس خلال دقائق، وتحتاج يومًا على الأقل ليظهر تقرير مفيد."
              : "فعّل المراقبة الخفيفة بالمفتاح أعلاه لأبدأ بتسجيل جودة إنترنتك. أو اضغط «قياس الآن» لتجربة.");
        } else {
            if (s.n < 8) out.append("البيانات قليلة (").append(s.n).append(" قياس)؛ اتركها يومًا أو أكثر للحصول على تقرير دقيق.\n\n");
            out.append("• الإنترنت كان متاحًا في ").append(Math.round(s.avail)).append("% من القياسات.\n");
            // The first count is episodes, while the router and line figures count records, so
            // they need not add up to it.
            if (s.down > 0) out.append("• رُصد ").append(s.episodes.size()).append(" انقطاع: ").append(s.router)
                    .append(" قياس من جهة الراوتر/الواي فاي، و").append(s.isp).append(" من جهة الخط/المزوّد.\n");
            else out.append("• لم يُرصد أي انقطاع.\n");
            // The worst hour is mentioned only if it had outages or a median above 120 ms.
            if (s.worst >= 0 && (s.downPct[s.worst] > 0 || s.lat[s.worst] > 120))
                out.append("• أسوأ وقت: حوالي الساعة ").append(s.worst).append(":00")
                    .append(s.downPct[s.worst] > 0 ? " (فيه انقطاع)" : " (الاستجابة أبطأ)").append(".\n");
            if (s.best >= 0)
                out.append("• أفضل وقت: حوالي الساعة ").append(s.best).append(":00 (استجابة ")
                    .append(Math.round(s.lat[s.best])).append("ms).\n");
            if (s.avgNet >= 0) out.append("• متوسط زمن الاستجابة: ").append(Math.round(s.avgNet)).append("ms.\n");
            if (s.dns > 0) out.append("• ").append(s.dns).append(" قياس فيه DNS معطّل.\n");
            if (s.slow > 0) out.append("• ").append(s.slow).append(" قياس بطيء.\n");
        }
        summary.setText(IntelScreen.isolate(out.toString().trim()));

        // الانقطاعات
        episodes.removeAllViews();
        epTitle.setVisibility(s.episodes.isEmpty() ? View.GONE : View.VISIBLE);
        // At most 8 episodes are listed, newest first, by walking the list from its end.
        int show = Math.min(8, s.episodes.size());
        for (int i = s.episodes.size() - 1; i >= s.episodes.size() - show; i--)
            episodes.addView(epRow(s.episodes.get(i)));

        // نص واتساب
        StringBuilder w = new StringBuilder();
        w.append("تقريري الأسبوعي — مكتب المهندس سامر يوسف\n\n");
        // The same summary text is reused here, before trimming.
        w.append(out).append("\n");
        // join takes the same 8 newest episodes but lists them oldest first.
        if (!s.episodes.isEmpty()) w.append("الانقطاعات:\n").append(join(s.episodes, 8));
        w.append("\n(سجل خفيف كل ~30 دقيقة من هاتف المشترك؛ الانقطاعات القصيرة قد لا تظهر)");
        lastText = w.toString();
    }

    /** آخر {@code max} عناصر من القائمة كنقاط في نص واحد. */
    private static String join(List<String> eps, int max) {
        StringBuilder sb = new StringBuilder();
        // Example: 10 items with max 8 gives from = 2, so items 2 to 9 are appended; a shorter
        // list is appended whole.
        int from = Math.max(0, eps.size() - max);
        for (int i = from; i < eps.size(); i++) sb.append("• ").append(eps.get(i)).append('\n');
        return sb.toString();
    }

    private View epRow(String text) {
        TextView tv = new TextView(act);
        tv.setText(IntelScreen.isolate("⚠ " + text));
        tv.setTextColor(act.getResources().getColor(R.color.text));
        tv.setTextSize(13);
        tv.setBackgroundResource(R.drawable.bg_card);
        // Converts 12 dp to pixels, e.g. 24 px at density 2.0.
        int p = (int)(12 * act.getResources().getDisplayMetrics().density);
        tv.setPadding(p, p, p, p);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = (int)(8 * act.getResources().getDisplayMetrics().density);
        tv.setLayoutParams(lp);
        return tv;
    }

    private void whatsapp() {
        if (lastText.isEmpty()) { return; }
        // Text over 3000 characters is cut and marked, then URL-encoded into the link's text
        // parameter.
        String t = lastText.length() > 3000 ? lastText.substring(0, 3000) + "\n…(مختصر)" : lastText;
        try {
            act.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://wa.me/" + WHATSAPP_INTL + "?text=" + Uri.encode(t))));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(act, "تعذّر فتح واتساب.", Toast.LENGTH_SHORT).show();
        }
    }
}

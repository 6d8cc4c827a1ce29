/*
 * Runs a repair walkthrough as a small state machine driven by a single action button. A baseline
 * measurement produces a verdict with numbered steps, and a later retest is laid out against that
 * baseline as before/after rows with a closing conclusion. Each measurement is a QuickTest whose
 * listener callbacks are posted to the main looper, so view and field updates happen on the UI
 * thread. The fields before, after, verdict and state are shared between the runs and the
 * renderers; showCompare reads before and verdict, which showVerdictFor has set earlier. cancel
 * stops a live test and drops queued posts, while reset also clears results and hides the result
 * views.
 */
package com.dravolix.netcheck;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

/**
 * "الإصلاح" walkthrough with a built-in baseline → retest comparison:
 * 1) run a quick baseline; 2) show the verdict and a numbered list of steps
 *    for that fault; 3) after the steps are tried, run a retest and show the
 *    measured values before vs after. The screen can also be opened with an
 *    existing measurement as the baseline.
 */
final class FixScreen {

    /**
     * International-format digits placed in the chat link path by whatsapp().
     */
    private static final String WHATSAPP_INTL = "9647000000000";

    /** Test hook: when set, the baseline is padded so it reads as a problem. */
    static boolean debugInflate;

    /**
     * The button label (refreshButton) and the branch taken on press (onAction) are both picked
     * from this value; cancel rolls RUNNING back to IDLE and RETEST_RUNNING back to VERDICT.
     */
    private enum FixState {
        IDLE,
        RUNNING,
        VERDICT,
        RETEST_RUNNING,
        COMPARED
    }

    /**
     * Continuation run on the UI thread with a non-null result, letting runBaseline and runRetest
     * share startTest while storing into different fields.
     */
    private interface Done {
        void ok(NetMetrics m);
    }

    private final Activity act;
    private final Handler ui = new Handler(Looper.getMainLooper());

    private final TextView sub, verdictTv, evidenceTv, stepsTitle;
    private final LinearLayout steps;
    private final ProgressBar bar;
    private final TextView stage;
    private final Button action;
    private final TextView compareTitle;
    private final LinearLayout compare;
    private final TextView conclusion;
    private final Button wa;

    /**
     * In-flight test or null; set by startTest and cleared by cancel or by the posted done
     * callback.
     */
    private QuickTest running;
    private FixState state = FixState.IDLE;
    private NetMetrics before;
    private NetMetrics after;
    private SimpleVerdict verdict;
    /**
     * True only when before was handed in through openWith; its sole effect is an extra note line
     * in the evidence text.
     */
    private boolean baselineFromLive;

    FixScreen(Activity act, View root, Runnable backToHome) {
        this.act = act;
        sub = root.findViewById(R.id.fixSub);
        verdictTv = root.findViewById(R.id.fixVerdict);
        evidenceTv = root.findViewById(R.id.fixEvidence);
        stepsTitle = root.findViewById(R.id.fixStepsTitle);
        steps = root.findViewById(R.id.fixSteps);
        bar = root.findViewById(R.id.fixProgress);
        stage = root.findViewById(R.id.fixStage);
        action = root.findViewById(R.id.btnFixAction);
        compareTitle = root.findViewById(R.id.fixCompareTitle);
        compare = root.findViewById(R.id.fixCompare);
        conclusion = root.findViewById(R.id.fixConclusion);
        wa = root.findViewById(R.id.btnFixWa);
        // Cancelling first means no queued progress or done callback can touch this screen after
        // going back.
        root.findViewById(R.id.btnFixBack).setOnClickListener(v -> { cancel(); backToHome.run(); });
        UiKit.pressable(root.findViewById(R.id.btnFixBack));
        UiKit.pressable(action, false);
        UiKit.pressable(wa);
        action.setOnClickListener(v -> onAction());
        wa.setOnClickListener(v -> whatsapp());
        reset();
    }

    /** Fresh start: give me a baseline run. */
    void openFresh() { cancel(); reset(); }

    /** Present the verdict for the supplied measurement as baseline. */
    void openWith(NetMetrics baseline) {
        // Cancel comes before reset so a test still running cannot later replace the supplied
        // baseline with its own result.
        cancel();
        reset();
        before = baseline;
        // Set after reset, because reset clears this flag.
        baselineFromLive = true;
        showVerdictFor(baseline);
    }

    void cancel() {
        if (running != null) { running.cancel(); running = null; }
        // Dropping every queued runnable also discards a done result that was already posted but
        // not yet run, so a cancelled test leaves no trace.
        ui.removeCallbacksAndMessages(null);
        // A cancelled first run has no baseline to fall back on, while a cancelled retest returns
        // to the verdict it started from.
        if (state == FixState.RUNNING) state = FixState.IDLE;
        if (state == FixState.RETEST_RUNNING) state = FixState.VERDICT;
        bar.setVisibility(View.GONE);
        refreshButton();
    }

    // ---- state plumbing ---------------------------------------------

    private void reset() {
        state = FixState.IDLE;
        before = null; after = null; verdict = null; baselineFromLive = false;
        verdictTv.setVisibility(View.GONE);
        evidenceTv.setVisibility(View.GONE);
        stepsTitle.setVisibility(View.GONE);
        steps.removeAllViews();
        compareTitle.setVisibility(View.GONE);
        compare.setVisibility(View.GONE);
        compare.removeAllViews();
        conclusion.setVisibility(View.GONE);
        wa.setVisibility(View.GONE);
        bar.setVisibility(View.GONE);
        stage.setText(" ");
        refreshButton();
    }

    private void refreshButton() {
        // The button is disabled while a run is busy, which is what keeps onAction from ever
        // seeing the RUNNING states through a press.
        boolean busy = state == FixState.RUNNING || state == FixState.RETEST_RUNNING;
        action.setEnabled(!busy);
        switch (state) {
            case IDLE:
                action.setText("ابدأ الفحص السريع (25 ثانية)");
                break;
            case RUNNING:
                action.setText("جارٍ الفحص…");
                break;
            case VERDICT:
                // With a problem verdict the next press means retest; otherwise it means a fresh
                // baseline, mirroring the branch in onAction.
                action.setText(verdict != null && verdict.problem
                        ? "جرّبت الخطوات — أعد الاختبار"
                        : "أعد الفحص");
                break;
            case RETEST_RUNNING:
                action.setText("جارٍ الاختبار…");
                break;
            case COMPARED:
                action.setText("أعد الاختبار مرة ثانية");
                break;
        }
    }

    private void onAction() {
        switch (state) {
            case IDLE:
                runBaseline();
                break;
            case VERDICT:
                // A no-problem verdict has no steps to try, so the button repeats the baseline
                // instead of comparing.
                if (verdict != null && verdict.problem) runRetest();
                else runBaseline();
                break;
            case COMPARED:
                runRetest();
                break;
            default:
                // RUNNING/RETEST_RUNNING swallowed by refreshButton's enabled gate
                break;
        }
    }

    // ---- runs --------------------------------------------------------

    private void runBaseline() {
        state = FixState.RUNNING;
        refreshButton();
        // A new baseline makes the old comparison meaningless, so it is hidden while the run
        // proceeds.
        compareTitle.setVisibility(View.GONE);
        compare.setVisibility(View.GONE);
        conclusion.setVisibility(View.GONE);
        startTest(m -> {
            // Padding is applied before the verdict is decided, so showVerdictFor judges the
            // padded numbers. Example: gwP95 20 becomes 170 and an unknown −1 becomes 150 (clamped
            // to 0 first); jitter 5 becomes 35; loss 0.5 is raised to 3.
            if (debugInflate) {
                m.gwP95 = Math.max(m.gwP95, 0.0) + 150.0;
                m.gwJit = Math.max(m.gwJit, 0.0) + 30.0;
                m.gwLoss = Math.max(m.gwLoss, 3.0);
            }
            before = m;
            baselineFromLive = false;
            showVerdictFor(m);
        });
    }

    private void runRetest() {
        state = FixState.RETEST_RUNNING;
        refreshButton();
        // before is left untouched, so every retest, including repeats from COMPARED, is measured
        // against the same baseline.
        startTest(m -> {
            after = m;
            showCompare();
        });
    }

    private void startTest(Done done) {
        bar.setVisibility(View.VISIBLE);
        bar.setProgress(0);
        running = new QuickTest(act, new QuickTest.Listener() {
            @Override public void progress(int pct, String text) {
                // Progress is posted rather than applied directly so the views are only touched on
                // the main thread, whatever thread QuickTest reports from.
                ui.post(() -> { bar.setProgress(pct); stage.setText(text); });
            }
            @Override public void done(NetMetrics m, String err) {
                ui.post(() -> {
                    running = null;
                    bar.setVisibility(View.GONE);
                    if (m == null) {
                        // On failure, a screen with no baseline returns to IDLE while one with a
                        // baseline keeps its verdict and retest button; a null error falls back to
                        // a generic message.
                        state = (before == null) ? FixState.IDLE : FixState.VERDICT;
                        stage.setText(err != null ? err : "تعذّر الفحص.");
                        refreshButton();
                        return;
                    }
                    stage.setText("اكتمل القياس (" + m.seconds + " ثانية).");
                    // Only a non-null measurement reaches the continuation.
                    done.ok(m);
                });
            }
        });
        running.start();
    }

    // ---- rendering: the big verdict + playbook -------------------------

    private void showVerdictFor(NetMetrics m) {
        // Every baseline, whether live or supplied, gets a freshly decided verdict that later
        // drives the steps, the primary metric and the share text.
        verdict = SimpleVerdict.decide(m);
        state = FixState.VERDICT;
        verdictTv.setVisibility(View.VISIBLE);
        verdictTv.setText(IntelScreen.isolate(verdict.title));
        verdictTv.setTextColor(act.getResources().getColor(
                verdict.problem ? R.color.warn : R.color.good));
        StringBuilder evid = new StringBuilder();
        for (String e : verdict.evidence) evid.append("• ").append(e).append('\n');
        for (String a : verdict.also) evid.append("◦ ").append(a).append('\n');
        // The note is appended after the bullets; trim below removes the trailing newline when
        // there is no note.
        if (baselineFromLive) evid.append("(الأساس من المراقبة الحيّة الطويلة)");
        // An empty evidence string hides the view rather than showing a blank card.
        evidenceTv.setVisibility(evid.length() > 0 ? View.VISIBLE : View.GONE);
        evidenceTv.setText(IntelScreen.isolate(evid.toString().trim()));

        steps.removeAllViews();
        // Numbering starts at 1 and follows the list order of verdict.steps.
        stepsTitle.setVisibility(verdict.steps.isEmpty() ? View.GONE : View.VISIBLE);
        int i = 1;
        for (String s : verdict.steps) {
            steps.addView(stepRow(i, s));
            i++;
        }

        compareTitle.setVisibility(View.GONE);
        compare.setVisibility(View.GONE);
        conclusion.setVisibility(View.GONE);
        // The share button appears as soon as a verdict exists, so the plan can be sent before any
        // retest.
        wa.setVisibility(View.VISIBLE); // لو حبيت تشارك الخطة

        refreshButton();
    }

    private View stepRow(int n, String text) {
        LinearLayout row = new LinearLayout(act);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setBackgroundResource(R.drawable.bg_card);
        // Density scaling example: 14 dp at density 2.0 gives 28 px; the int cast truncates
        // fractions.
        int p = (int) dp(14);
        row.setPadding(p, p, p, p);
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rp.topMargin = (int) dp(8);
        row.setLayoutParams(rp);

        TextView num = new TextView(act);
        num.setText(String.valueOf(n));
        num.setTextColor(act.getResources().getColor(R.color.brand));
        num.setTextSize(16f);
        num.setTypeface(null, Typeface.BOLD);
        LinearLayout.LayoutParams np = new LinearLayout.LayoutParams(
                (int) dp(24), ViewGroup.LayoutParams.WRAP_CONTENT);
        num.setLayoutParams(np);
        row.addView(num);

        TextView t = new TextView(act);
        t.setText(IntelScreen.isolate(text));
        t.setTextColor(act.getResources().getColor(R.color.text));
        t.setTextSize(14f);
        t.setLineSpacing(dp(3), 1f);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        tp.setMarginStart((int) dp(8));
        t.setLayoutParams(tp);
        row.addView(t);
        return row;
    }

    // ---- the measured result: before vs after ---------------------------

    private void showCompare() {
        state = FixState.COMPARED;
        compareTitle.setVisibility(View.VISIBLE);
        compare.setVisibility(View.VISIBLE);
        compare.removeAllViews();

        // Every lower-is-better row goes through addRow, which drops it when either side is
        // negative.
        addRow("تأخير الراوتر (أسوأ 5%)", before.gwP95, after.gwP95, false, "ms");
        addRow("تذبذب الراوتر", before.gwJit, after.gwJit, false, "ms");
        addRow("ضياع الحزم نحو الراوتر", before.gwLoss, after.gwLoss, false, "%");
        addRow("تأخير الإنترنت (أسوأ 5%)", before.netP95, after.netP95, false, "ms");
        addRow("ضياع الحزم نحو الإنترنت", before.netLoss, after.netLoss, false, "%");
        // An average of 0 is treated as no signal reading, so the row appears only when both runs
        // have one.
        if (before.rssiAvg != 0 && after.rssiAvg != 0)
            addRow("قوة الإشارة", before.rssiAvg, after.rssiAvg, true, "dBm");
        if (before.dnsMed >= 0 && after.dnsMed >= 0)
            addRow("زمن DNS", before.dnsMed, after.dnsMed, false, "ms");

        // verdict on the metric that matters for THIS fault
        int sign = mark(verdict.primaryValue(before), verdict.primaryValue(after),
                verdict.higherIsBetter(),
                verdict.code == SimpleVerdict.Code.WIFI_DROPS ? "%" : "ms");
        // The retest gets its own verdict; if it finds no problem, that wins regardless of the
        // primary sign.
        SimpleVerdict post = SimpleVerdict.decide(after);
        String summary;
        int col;
        if (!post.problem) {
            summary = "تحسّن ✔ الشبكة الآن مستقرة. الإصلاح نفع.";
            col = R.color.good;
        } else if (sign > 0) {
            summary = "تحسّن جزئيًا ✔ (" + verdict.primaryLabel() + ")، لكن لا زالت المشكلة. "
                    + "كمّل بالخطوات التالية.\n" + post.title;
            col = R.color.warn;
        } else if (sign < 0) {
            summary = "ما تحسّن، بل ساء ✖ (" + verdict.primaryLabel() + "). "
                    + "جرّب خطوة ثانية أو أرسل التقرير للمكتب.";
            col = R.color.bad;
        } else {
            summary = "ما تغيّر شيء ✖ (" + verdict.primaryLabel() + "). "
                    + "جرّب الخطوة التالية بالقائمة أو أرسل التقرير للمكتب.";
            col = R.color.bad;
        }
        conclusion.setVisibility(View.VISIBLE);
        conclusion.setText(IntelScreen.isolate(summary
                + "\n(القياس 25 ثانية؛ يتأثر بما يحدث بالبيت لحظتها)"));
        conclusion.setTextColor(act.getResources().getColor(col));
        wa.setVisibility(View.VISIBLE);
        refreshButton();
    }

    /**
     * Returns 1 for better, −1 for worse, 0 for unchanged or unknown. Higher-is-better needs a 4
     * dB move: −70 to −65 gives 1. Percentages need 1 point: 3.0 to 1.5 gives 1. Other values need
     * a 25% relative change: 200 to 140 is 0.3, giving 1, while 200 to 180 is 0.1, giving 0.
     */
    private static int mark(double before, double after, boolean higherIsBetter, String unit) {
        // Negative values mark an unknown reading only for lower-is-better metrics; signal
        // strength is negative by nature and is not filtered here.
        boolean unknown = !higherIsBetter && (before < 0 || after < 0);
        if (unknown) return 0;
        if (higherIsBetter) {
            double d = after - before; // dB
            return d >= 4 ? 1 : (d <= -4 ? -1 : 0);
        }
        if (unit.equals("%")) {
            double d = before - after; // pp lost
            return d >= 1 ? 1 : (d <= -1 ? -1 : 0);
        }
        // The divisor is at least 1 to avoid dividing by zero: before 0 and after 5 gives −5, so
        // the result is −1.
        double d = (before - after) / Math.max(before, 1); // lower is better
        return d >= 0.25 ? 1 : (d <= -0.25 ? -1 : 0);
    }

    /** compare row: "label: قبل X · بعد Y" with an improve/worse/same mark. */
    private void addRow(String label, double before, double after, boolean higherIsBetter, String unit) {
        // Rows with an unknown side are skipped entirely before any formatting.
        boolean unknown = !higherIsBetter && (before < 0 || after < 0);
        if (unknown) return;
        int sign = mark(before, after, higherIsBetter, unit);
        // dBm shows no decimals, percentages one decimal, and other units a rounded whole number;
        // Locale.US keeps ASCII digits and a dot separator.
        String b = unit.equals("dBm") ? String.format(Locale.US, "%.0f", before)
                 : unit.equals("%")  ? String.format(Locale.US, "%.1f", before)
                 : String.valueOf(Math.round(before));
        String a = unit.equals("dBm") ? String.format(Locale.US, "%.0f", after)
                 : unit.equals("%")  ? String.format(Locale.US, "%.1f", after)
                 : String.valueOf(Math.round(after));
        TextView t = new TextView(act);
        t.setText(IntelScreen.isolate(label + ":  قبل " + b + unit + "  ·  بعد " + a + unit
                + "   " + (sign > 0 ? "✔" : sign < 0 ? "✖" : "≈")));
        t.setTextSize(13f);
        t.setLineSpacing(dp(2), 1f);
        t.setTextColor(act.getResources().getColor(
                sign > 0 ? R.color.good : (sign < 0 ? R.color.bad : R.color.text_muted)));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = (int) dp(6);
        t.setLayoutParams(lp);
        compare.addView(t);
    }

    // ---- share (Arabic body, comparison + the playbook that was tried) -----

    private void whatsapp() {
        // Nothing can be shared until a verdict and its baseline exist.
        if (verdict == null || before == null) return;
        StringBuilder m = new StringBuilder();
        m.append("نتيجة «اصلح لي» — مكتب المهندس سامر خليل");
        m.append("\n\nالحكم: ").append(verdict.title).append('\n');
        for (String e : verdict.evidence) m.append("• ").append(e).append('\n');
        // Once a retest exists, the message reports the post-retest verdict and its evidence
        // instead of the suggested steps.
        if (after != null) {
            m.append("\nبعد تجربة الخطوات:\n");
            SimpleVerdict post = SimpleVerdict.decide(after);
            m.append(post.title).append('\n');
            for (String e : post.evidence) m.append("• ").append(e).append('\n');
        } else if (!verdict.steps.isEmpty()) {
            m.append("\nالخطوات المقترحة:\n");
            int i = 1;
            for (String s : verdict.steps) m.append(i++).append(". ").append(s).append('\n');
        }
        m.append("\n(قياس فعلي من هاتف المشترك)");
        String msg = m.toString();
        // The cap counts characters before URL encoding, so the encoded link ends up considerably
        // longer than 3000.
        if (msg.length() > 3000) msg = msg.substring(0, 3000) + "\n…(مختصر)";
        try {
            // Uri.encode percent-escapes the Arabic text, newlines and symbols so the whole
            // message travels in the text query parameter.
            act.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://wa.me/" + WHATSAPP_INTL + "?text=" + Uri.encode(msg))));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(act, "تعذّر فتح واتساب.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Converts dp to pixels using the current display density; callers truncate with an int cast.
     */
    private float dp(int v) { return v * act.getResources().getDisplayMetrics().density; }
}

package com.dravolix.netcheck;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayDeque;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shared "intel" screen: a terminal panel that streams the diagnosis live as
 * each check reports, a progress indicator, and result sections shown as
 * cards once the scan is done.
 */
final class IntelScreen {

    /** WhatsApp number (international form) where reports are sent. */
    private static final String WHATSAPP_INTL = "15555550123";

    /** Latin/numeric runs (English text, identifiers, numbers) that must keep
     *  left-to-right flow inside RTL Arabic sentences. */
    private static final Pattern LATIN = Pattern.compile(
            "[A-Za-z0-9][A-Za-z0-9 .,/&_()=%~@+*#-]*[A-Za-z0-9%]|[A-Za-z0-9]");

    /** Max characters kept in the live terminal before old lines are trimmed. */
    private static final int MAX_TERM_CHARS = 90_000;

    private final Activity act;
    private final ScanEngine.Factory factory;
    private final String title;
    private final String startLabel;

    private final TextView term, percent, stage;
    private final ScrollView scroll;
    private final ProgressBar bar;
    private final Button btnStart;
    private final View results;
    private final LinearLayout cards;
    private final Handler ui = new Handler(Looper.getMainLooper());

    private ScanEngine engine;
    private DeepTrace.Report report;
    private boolean running = false;
    private boolean doneArrived = false;
    private int scanId = 0;     // callbacks of a stopped or older scan are dropped

    /** Engine lines are queued and rendered a few per frame so heavy scans don't
     *  freeze the UI — the stream stays smooth no matter how fast checks finish. */
    private final ArrayDeque<Object[]> queue = new ArrayDeque<>();
    private boolean draining = false;

    /** Auto-follow the newest output; turned off once the user touches the
     *  terminal during a scan, and back on when a new scan starts. */
    private boolean follow = true;

    /** Live mode: keeps the screen on while running, stopping asks the engine
     *  to wrap up, and its NetMetrics report can be handed to a fix action. */
    private boolean live = false;
    private String stopLabel = "إيقاف الفحص";
    private Consumer<DeepTrace.Report> onFix;

    private View btnFix;

    IntelScreen(Activity act, View root, ScanEngine.Factory factory, Runnable back,
                String title, String subtitle, String note, String startLabel) {
        this.act = act;
        this.factory = factory;
        this.title = title;
        this.startLabel = startLabel;

        term     = root.findViewById(R.id.intelTerm);
        percent  = root.findViewById(R.id.intelPercent);
        stage    = root.findViewById(R.id.intelStage);
        scroll   = root.findViewById(R.id.intelScroll);
        bar      = root.findViewById(R.id.intelProgress);
        btnStart = root.findViewById(R.id.btnIntelStart);
        btnFix   = root.findViewById(R.id.btnIntelFix);
        results  = root.findViewById(R.id.intelResults);
        cards    = root.findViewById(R.id.intelCards);

        ((TextView) root.findViewById(R.id.intelTitle)).setText(title);
        ((TextView) root.findViewById(R.id.intelSub)).setText(subtitle);
        ((TextView) root.findViewById(R.id.intelNote)).setText(note);
        btnStart.setText(startLabel);

        root.findViewById(R.id.btnIntelBack).setOnClickListener(v -> back.run());
        UiKit.pressable(root.findViewById(R.id.btnIntelBack));

        // The layout listener keeps the newest output in view while a scan streams.
        term.setText("", TextView.BufferType.EDITABLE);
        term.append(span("netcheck@intel:~$ جاهز. اضغط «" + startLabel + "».\n",
                Color.parseColor("#4B8F76"), false));
        term.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            if (follow) scroll.scrollTo(0, Math.max(0, b - scroll.getHeight()));
        });

        btnStart.setOnClickListener(v -> { if (running) stopScan(); else startScan(); });
        root.findViewById(R.id.btnIntelRerun).setOnClickListener(v -> startScan());
        root.findViewById(R.id.btnIntelShare).setOnClickListener(v -> share());
        root.findViewById(R.id.btnIntelWhatsapp).setOnClickListener(v -> whatsapp());

        // Pull to read older lines — stop forcing the view back to the bottom
        // while the user is scrolling through the output.
        scroll.setOnTouchListener((v, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN
                    || event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                // Keep the parent scroller from stealing the gesture.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                if (running) follow = false;
            }
            return false;   // let the ScrollView handle the actual scrolling
        });

        UiKit.pressable(btnStart, false);
        UiKit.pressable(root.findViewById(R.id.btnIntelWhatsapp));
        UiKit.pressable(root.findViewById(R.id.btnIntelShare));
        UiKit.pressable(root.findViewById(R.id.btnIntelRerun));
    }

    /** Whether a scan is in progress. */
    boolean isRunning() { return running; }

    /** Turns this screen into the live console: keeps the screen on while
     *  running and can offer a fix action for the finished report. */
    IntelScreen asLive(String stopLabel, Consumer<DeepTrace.Report> onFix) {
        this.live = true;
        this.stopLabel = stopLabel;
        this.onFix = onFix;
        return this;
    }

    private void keepScreenOn(boolean on) {
        if (!live) return;
        if (on) act.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else    act.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /** Hard-stops any running scan without rendering results (back navigation). */
    void cancel() {
        if (engine != null) engine.cancel();
        running = false;
        queue.clear();
        draining = false;
        keepScreenOn(false);
        resetButton();
    }

    // ─── run ─────────────────────────────────────────────────────────────────
    void startScan() {
        if (running) return;
        running = true; follow = true; doneArrived = false; report = null;
        queue.clear();            // cancel any in-flight stream from a prior run
        results.setVisibility(View.GONE);
        if (btnFix != null) btnFix.setVisibility(View.GONE);
        cards.removeAllViews();
        term.setText("", TextView.BufferType.EDITABLE);   // fresh live stream
        bar.setProgress(0); percent.setText("[  0%]");
        stage.setText(live ? "المراقبة تعمل…" : "جارٍ الفحص…");
        btnStart.setText(stopLabel); btnStart.setEnabled(true);
        keepScreenOn(true);

        final int id = ++scanId;
        engine = factory.create(new DeepTrace.Listener() {
            public void line(int c, String m) { post(id, c, m); }
            public void progress(int p, String s) { post(id, -1, p + "|" + s); }
            public void done(DeepTrace.Report r) {
                ui.post(() -> { if (!running || id != scanId) return;
                    report = r; doneArrived = true;
                    if (!draining) finishIfReady(); });
            }
        });
        engine.start();
    }

    private void stopScan() {
        if (live) {
            // Ask first, summarise after: the engine wraps up and delivers the
            // real report through done().
            btnStart.setEnabled(false);
            stage.setText("جارٍ تحليل الجلسة…");
            term.append(span("\n^C  أوقفتَ المراقبة، جارٍ التحليل…\n", Color.parseColor("#FBBF24"), false));
            if (engine != null) engine.cancel();
            return;
        }
        if (engine != null) engine.cancel();
        running = false; queue.clear(); draining = false;
        term.append(span("\n^C  تم إيقاف الفحص بطلبك.\n", Color.parseColor("#FBBF24"), false));
        stage.setText("أُوقف الفحص");
        resetButton();
    }

    private void resetButton() {
        btnStart.setText(startLabel);
        btnStart.setEnabled(true);
    }

    private void setProgress(int pct, String label) {
        if (!running) return;   // ignore straggling ticks after cancel/done
        bar.setProgress(pct);
        percent.setText(String.format(Locale.US, "[%3d%%]", pct));
        stage.setText(label);
    }

    // ─── streaming terminal ──────────────────────────────────────────────────
    private void post(int id, int color, String msg) {
        ui.post(() -> {
            if (!running || id != scanId) return;
            queue.add(new Object[]{color, msg});
            if (!draining) { draining = true; ui.post(drain); }
        });
    }

    /** Renders the queue a few lines per frame — faster when it backs up. */
    private final Runnable drain = new Runnable() {
        public void run() {
            if (!running) { draining = false; return; }
            int n = queue.size() > 60 ? 8 : queue.size() > 20 ? 4 : queue.size() > 6 ? 2 : 1;
            for (int i = 0; i < n && !queue.isEmpty(); i++) {
                Object[] e = queue.poll();
                append((Integer) e[0], (String) e[1]);
            }
            trim();
            if (!queue.isEmpty()) ui.postDelayed(this, 22);
            else { draining = false; finishIfReady(); }
        }
    };

    private void append(int color, String msg) {
        if (color < 0) {                       // ← the engine's progress stream
            int sep = msg.indexOf('|');
            setProgress(Integer.parseInt(msg.substring(0, sep)), msg.substring(sep + 1));
            return;                            // (its messages aren't terminal lines)
        }
        int col; boolean bold = false;
        switch (color) {
            case DeepTrace.CMD:  col = Color.parseColor("#22D3EE"); break;   // section header
            case DeepTrace.OK:   col = Color.parseColor("#34D399"); break;   // OK
            case DeepTrace.INFO: col = Color.parseColor("#C9E8DC"); break;   // plain
            case DeepTrace.WARN: col = Color.parseColor("#FBBF24"); break;   // warn
            case DeepTrace.BAD:  col = Color.parseColor("#F87171"); break;   // fail
            case DeepTrace.DIM:  col = Color.parseColor("#5B7F70"); break;   // dim/skip
            case DeepTrace.HEAD: col = Color.parseColor("#19D3B0"); bold = true; break; // summary
            default: col = Color.parseColor("#C9E8DC");
        }
        String tag = color == DeepTrace.OK ? "[ OK ] " : color == DeepTrace.WARN ? "[WARN] "
                   : color == DeepTrace.BAD ? "[FAIL] " : "";
        term.append(span(tag + msg + "\n", col, bold));
    }

    /** Keeps the live buffer bounded so a long scan/monitor can't grow forever. */
    private void trim() {
        Editable e = (Editable) term.getText();
        if (e.length() > MAX_TERM_CHARS) {
            int cut = e.toString().indexOf('\n', e.length() - MAX_TERM_CHARS / 2);
            if (cut > 0) e.delete(0, cut + 1);
        }
    }

    private static CharSequence span(String s, int color, boolean bold) {
        SpannableString ss = new SpannableString(s);
        ss.setSpan(new ForegroundColorSpan(color), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (bold) ss.setSpan(new StyleSpan(Typeface.BOLD), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ss;
    }

    private void finishIfReady() {
        if (!doneArrived || !queue.isEmpty()) return;   // draining catches up first
        running = false;
        keepScreenOn(false);
        resetButton();
        stage.setText(live ? "اكتمل التحليل" : "اكتمل الفحص");
        bar.setProgress(100);
        percent.setText("[100%]");

        if (report == null) return;
        cards.removeAllViews();
        for (DeepTrace.Section s : report.sections) cards.addView(card(s));

        // The fix action is offered only in live mode when the report carries NetMetrics.
        // The report is captured per scan so its fix always analyses that scan.
        final DeepTrace.Report r = report;
        if (live && onFix != null && r.extra instanceof NetMetrics) {
            btnFix.setVisibility(View.VISIBLE);
            btnFix.setOnClickListener(v -> onFix.accept(r));
            UiKit.pressable(btnFix);
        } else if (btnFix != null) {
            btnFix.setVisibility(View.GONE);
        }
        AiPanel.attach(act, cards, title, () -> r.plainText());

        results.setVisibility(View.VISIBLE);
        View scrollView = (View) results.getParent().getParent();
        scrollView.post(() -> {
            if (scrollView instanceof ScrollView)
                ((ScrollView) scrollView).smoothScrollTo(
                        0, results.getTop() - (int) dp(10));
        });
    }

    private View card(DeepTrace.Section s) {
        LinearLayout box = new LinearLayout(act);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setBackgroundResource(R.drawable.bg_card);
        int p = (int) dp(16);
        box.setPadding(p, p, p, p);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = (int) dp(10);
        box.setLayoutParams(lp);

        TextView head = new TextView(act);
        head.setText(isolate(s.title));
        head.setTextColor(act.getResources().getColor(R.color.brand));
        head.setTextSize(15);
        head.setTypeface(null, Typeface.BOLD);
        box.addView(head);

        for (DeepTrace.Item it : s.items) {
            LinearLayout row = new LinearLayout(act);
            row.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            rp.topMargin = (int) dp(9);
            row.setLayoutParams(rp);

            TextView tag = new TextView(act);
            tag.setText(it.tag);
            tag.setTextSize(15);
            tag.setGravity(Gravity.CENTER_HORIZONTAL);
            tag.setTextColor(tagColor(it.tag));
            tag.setLayoutParams(new LinearLayout.LayoutParams((int) dp(24), LinearLayout.LayoutParams.WRAP_CONTENT));
            row.addView(tag);

            TextView text = new TextView(act);
            text.setText(isolate(it.text));
            text.setTextColor(act.getResources().getColor(R.color.text));
            text.setTextSize(13);
            text.setLineSpacing(dp(3), 1f);
            LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            tp.setMarginStart((int) dp(8));
            text.setLayoutParams(tp);
            row.addView(text);

            box.addView(row);
        }
        return box;
    }

    /**
     * Keeps mixed Arabic/English lines rendering correctly inside an
     * RTL-aligned view: wraps every Latin run in Unicode left-to-right
     * embedding marks (LRE … PDF) and lets the container's own RTL
     * alignment place the whole block.
     */
    static String isolate(String s) {
        Matcher m = LATIN.matcher(s);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(out, Matcher.quoteReplacement(
                    "\u202A" + m.group() + "\u202C"));   // LRE … PDF
        }
        m.appendTail(out);
        return out.toString();
    }

    private int tagColor(String tag) {
        switch (tag) {
            case "✖": return act.getResources().getColor(R.color.text_dim);
            case "✔": return act.getResources().getColor(R.color.good);
            case "◐": return act.getResources().getColor(R.color.warn);
            case "⚠": return act.getResources().getColor(R.color.bad);
            default:  return act.getResources().getColor(R.color.neon_blue);
        }
    }

    private float dp(int v) {
        return v * act.getResources().getDisplayMetrics().density;
    }

    // ─── actions ─────────────────────────────────────────────────────────────
    private String reportText() {
        return report == null ? "" : report.plainText();
    }

    private void share() {
        if (report == null) return;
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, title + " — مكتب سامر خليل");
        send.putExtra(Intent.EXTRA_TEXT, reportText());
        act.startActivity(Intent.createChooser(send, "مشاركة التقرير"));
    }

    private void whatsapp() {
        if (report == null) return;
        String t = reportText();
        if (t.length() > 3000) t = t.substring(0, 3000) + "\n…(مختصر)";
        try {
            act.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://wa.me/" + WHATSAPP_INTL + "?text="
                            + Uri.encode(t))));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(act, "تعذّر فتح واتساب.", Toast.LENGTH_SHORT).show();
        }
    }
}

/*
 * Runs a Wi-Fi survey screen: while active, a main-thread Handler loop ticks every 500 ms, reads
 * RSSI, link speed and BSSID, and refreshes the live readout. Pressing save opens a 5-second
 * window that collects valid samples. When it closes, finishSave averages them into a Spot, pings
 * the gateway on a background thread, then posts back to replace any same-named spot and redraw.
 * render rebuilds the spot cards and, once two or more exist, a verdict comparing them, which can
 * also be shared as a WhatsApp message. start must be called before anything is sampled, and stop
 * cancels every pending callback on the handler.
 */
package com.dravolix.netcheck;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Signal walk: the user stands at named spots around the home. Each saved spot
 * averages 5 seconds of live Wi-Fi RSSI / link-speed samples plus one ping to
 * the gateway, and a verdict compares the spots (strongest, weakest, weak and
 * fair spots, number of distinct access points seen during the walk).
 */
final class WalkScreen {

    /**
     * At 500 ms a full 5-second window gets about 10 ticks, which is what the three-sample minimum
     * in finishSave is measured against.
     */
    private static final int TICK_MS = 500;  // sampling interval
    private static final int SAVE_MS = 5000; // length of one spot's sampling window
    /**
     * Index 0 matters: it is the default selection, and verdictText checks whether it was
     * measured. paintChips relies on this array order to match chipViews.
     */
    private static final String[] PRESETS = {
            "بجانب الراوتر", "غرفة الجلوس", "المطبخ", "غرفة النوم",
            "غرفة نوم ثانية", "الحوش / الشرفة", "الطابق الثاني", "مكان آخر" };

    /**
     * One saved measurement. gwMs and gwLoss stay -1 when there is no gateway or the ping gives no
     * average, and spotCard and whatsapp then omit them.
     */
    private static final class Spot {
        String name;
        int rssi;         // average over the 5 s window
        int link;         // tx link speed, Mbps (-1 if unknown)
        String ap;        // BSSID at save time
        double gwMs = -1; // average ping to the gateway, -1 if not measured
        double gwLoss = -1;
    }

    private final Activity act;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final WifiManager wm;

    private final TextView rssiTv, qualTv, infoTv, verdictTv;
    private final ProgressBar bar;
    private final LinearLayout chips, list;
    private final Button save, wa, reset;

    /**
     * Holds at most one spot per name, because finishSave removes any earlier spot with the same
     * name before adding.
     */
    private final List<Spot> spots = new ArrayList<>();
    private final List<TextView> chipViews = new ArrayList<>();
    private String selected = PRESETS[0];
    /**
     * active gates the tick loop. saving is true from startSave until finishSave runs.
     */
    private boolean active = false, saving = false;
    private final List<int[]> window = new ArrayList<>(); // {rssi, link} samples in the current 5 s hold
    private long saveStart;
    private String curAp;
    /**
     * Only the reset button clears this, so stopping and restarting keeps counting the BSSIDs from
     * earlier.
     */
    private final Set<String> aps = new HashSet<>(); // distinct BSSIDs seen anywhere on the walk
    /**
     * INVALID_RSSI is the "no reading" sentinel checked by startSave and sample's display branch.
     */
    private int curRssi = WifiInfo.INVALID_RSSI, curLink = -1;

    /**
     * Each run samples first so the window gets the fresh value. It reschedules itself for as long
     * as active stays true.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (!active) return;
            sample();
            if (saving) {
                long left = SAVE_MS - (System.currentTimeMillis() - saveStart);
                // Invalid readings are skipped, so a window can close with fewer than 10 entries.
                if (curRssi != WifiInfo.INVALID_RSSI) window.add(new int[] { curRssi, curLink });
                if (left <= 0) {
                    finishSave();
                } else {
                    // Countdown example: left = 4200 gives 4200/1000 + 1 = 5, and left = 300 gives
                    // 1. It never shows 0, because left <= 0 finishes instead.
                    save.setText("ثبّت الهاتف… " + (left / 1000 + 1));
                }
            }
            ui.postDelayed(this, TICK_MS);
        }
    };

    /**
     * Only wires views and listeners; sampling waits for start(). The back button stops the loop
     * before handing control to onExit.
     */
    WalkScreen(Activity activity, View root, Runnable onExit) {
        act = activity;
        wm = (WifiManager) act.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        rssiTv = root.findViewById(R.id.walkRssi);
        qualTv = root.findViewById(R.id.walkQual);
        infoTv = root.findViewById(R.id.walkInfo);
        verdictTv = root.findViewById(R.id.walkVerdict);
        bar = root.findViewById(R.id.walkBar);
        chips = root.findViewById(R.id.walkChips);
        list = root.findViewById(R.id.walkList);
        save = root.findViewById(R.id.btnWalkSave);
        wa = root.findViewById(R.id.btnWalkWa);
        reset = root.findViewById(R.id.btnWalkReset);

        root.findViewById(R.id.btnWalkBack).setOnClickListener(v -> { stop(); onExit.run(); });
        UiKit.pressable(root.findViewById(R.id.btnWalkBack));
        UiKit.pressable(save, false);
        UiKit.pressable(wa);
        UiKit.pressable(reset);
        save.setOnClickListener(v -> startSave());
        wa.setOnClickListener(v -> whatsapp());
        // Reset clears the saved spots and the roaming set, but keeps the selected chip.
        reset.setOnClickListener(v -> { spots.clear(); aps.clear(); render(); });
        buildChips();
        render();
    }

    /**
     * The guard stops a second start from posting tick twice, which would double the sampling
     * rate.
     */
    void start() {
        if (active) return;
        active = true;
        // Read the transport and gateway once; the gateway is pinged for each saved spot.
        CheckResult g = new CheckResult();
        // Probe failures are swallowed. g then keeps its defaults, so gwIp can be null, and
        // finishSave will skip the ping.
        try {
            NetProbe.fillTransport(act, g);
            if ("wifi".equals(g.transport)) NetProbe.fillWifi(act, g, NetProbe.hasLocationPermission(act));
        } catch (Throwable ignored) {}
        gwIp = g.gatewayIp;
        // The tick is still posted, so sample's own "no reading" state takes over the display.
        if (!"wifi".equals(g.transport)) {
            qualTv.setText("اتصل بواي فاي البيت أولًا");
            infoTv.setText(" ");
        }
        ui.post(tick);
    }

    /**
     * Drops every pending runnable on this handler, not just the tick. It also restores the save
     * button in case stop arrives mid-window.
     */
    void stop() {
        active = false;
        saving = false;
        ui.removeCallbacksAndMessages(null);
        save.setEnabled(true);
        save.setText("سجّل هذا المكان (5 ثوانٍ)");
    }

    /**
     * Written once per start() and read by finishSave for the gateway ping.
     */
    private String gwIp;

    private void sample() {
        try {
            WifiInfo info = wm.getConnectionInfo();
            if (info == null) return;
            int r = info.getRssi();
            // A non-negative RSSI is treated as invalid too.
            curRssi = (r == WifiInfo.INVALID_RSSI || r >= 0) ? WifiInfo.INVALID_RSSI : r;
            // API 29+ reports the transmit link speed, and older releases the generic link speed.
            // Non-positive values become -1.
            int link = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? info.getTxLinkSpeedMbps() : info.getLinkSpeed();
            curLink = link > 0 ? link : -1;
            String bssid = info.getBSSID();
            // 02:00:00:00:00:00 is the fixed address Android returns when the real BSSID is
            // withheld. Lowercasing lets case variants collapse into one entry in aps.
            curAp = (bssid == null || bssid.equals("02:00:00:00:00:00")) ? null : bssid.toLowerCase(Locale.US);
            if (curAp != null) aps.add(curAp);
        } catch (Throwable ignored) {}

        // A null connection info returns before this point, leaving the views untouched. After an
        // exception the previous cur* values are shown again.
        if (curRssi == WifiInfo.INVALID_RSSI) {
            rssiTv.setText("—");
            qualTv.setText("لا قراءة (هل أنت على واي فاي؟)");
            bar.setProgress(0);
        } else {
            rssiTv.setText(curRssi + " dBm");
            qualTv.setText(NetProbe.describeSignal(curRssi));
            qualTv.setTextColor(act.getResources().getColor(colorFor(curRssi)));
            // Maps -90 dBm to 0 and -40 dBm to 100. For example, -60 gives 2 × 30 = 60, and -95
            // clamps to 0.
            bar.setProgress(Math.max(0, Math.min(100, 2 * (curRssi + 90))));
            infoTv.setText((curLink > 0 ? curLink + " Mbps" : "—")
                    + (curAp != null ? "  ·  AP …" + curAp.substring(Math.max(0, curAp.length() - 5)) : ""));
        }
    }

    /**
     * Needs a current valid reading. Presses during a window are ignored, and the button is
     * disabled anyway.
     */
    private void startSave() {
        if (curRssi == WifiInfo.INVALID_RSSI) {
            Toast.makeText(act, "لا توجد قراءة واي فاي الآن.", Toast.LENGTH_SHORT).show();
            return;
        }
        if (saving) return;
        saving = true;
        window.clear();
        saveStart = System.currentTimeMillis();
        save.setEnabled(false);
    }

    private void finishSave() {
        saving = false;
        // Nothing is saved and no message is shown; the button just resets.
        if (window.size() < 3) { // too few samples to average
            save.setEnabled(true);
            save.setText("سجّل هذا المكان (5 ثوانٍ)");
            return;
        }
        double sRssi = 0, sLink = 0;
        int nLink = 0;
        for (int[] s : window) {
            sRssi += s[0];
            // Samples with unknown link speed (-1) are left out of the link average but still
            // count toward RSSI. For example, RSSIs -60, -62 and -64 average to -62.
            if (s[1] > 0) { sLink += s[1]; nLink++; }
        }
        final Spot sp = new Spot();
        // The name comes from the chip selected when the window ends, not when it started.
        sp.name = selected;
        // Math.round rounds halves upward, so an average of -62.5 becomes -62.
        sp.rssi = (int) Math.round(sRssi / window.size());
        sp.link = nLink > 0 ? (int) Math.round(sLink / nLink) : -1;
        // The BSSID is the one from the last tick, not one tracked across the window.
        sp.ap = curAp;
        save.setText("جارٍ قياس الراوتر…");
        // Copied into a final local so the thread sees the value as it was at save time.
        final String gw = gwIp;
        new Thread(() -> {
            if (gw != null) {
                Ping.Result r = Ping.systemPing(gw, 5, 1, "0.2");
                // On failure or a missing average, sp keeps -1 for both fields. A missing loss
                // value is stored as 0.
                if (r.success && r.avgMs != null) {
                    sp.gwMs = r.avgMs;
                    sp.gwLoss = r.lossPct == null ? 0 : r.lossPct;
                }
            }
            ui.post(() -> {
                // A preset picked again REPLACES its row (re-stand there, same name)
                // rather than stacking duplicates a verdict can't tell apart.
                for (int i = spots.size() - 1; i >= 0; i--) if (spots.get(i).name.equals(sp.name)) spots.remove(i);
                // Appended at the end, so a re-measured preset moves to the bottom of the list.
                spots.add(sp);
                save.setEnabled(true);
                save.setText("سجّل هذا المكان (5 ثوانٍ)");
                render();
            });
        }, "walk-gw").start();
    }

    // ---- presets -----------------------------------------------------------

    private void buildChips() {
        // Called once from the constructor. Clearing first keeps chipViews index-aligned with
        // PRESETS.
        chips.removeAllViews();
        chipViews.clear();
        for (final String p : PRESETS) {
            TextView t = new TextView(act);
            t.setText(p);
            t.setTextSize(13);
            t.setTypeface(null, android.graphics.Typeface.BOLD);
            int ph = (int) dp(14), pv = (int) dp(9);
            t.setPadding(ph, pv, ph, pv);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMarginEnd((int) dp(8));
            t.setLayoutParams(lp);
            // Only changes the selection and highlight; nothing is measured here.
            t.setOnClickListener(v -> { selected = p; paintChips(); });
            chips.addView(t);
            chipViews.add(t);
        }
        paintChips();
    }

    private void paintChips() {
        for (int i = 0; i < chipViews.size(); i++) {
            TextView t = chipViews.get(i);
            // Relies on chipViews[i] having been built from PRESETS[i].
            boolean on = PRESETS[i].equals(selected);
            t.setBackgroundResource(on ? R.drawable.btn_cta : R.drawable.bg_tile);
            t.setTextColor(act.getResources().getColor(on ? R.color.on_neon : R.color.text));
        }
    }

    // ---- spots + verdict ---------------------------------------------------

    private void render() {
        list.removeAllViews();
        for (Spot sp : spots) list.addView(spotCard(sp));
        // Sharing and the full verdict need at least two spots, while reset only needs one. With
        // exactly one spot, a hint text is shown instead.
        wa.setVisibility(spots.size() >= 2 ? View.VISIBLE : View.GONE);
        reset.setVisibility(spots.isEmpty() ? View.GONE : View.VISIBLE);
        if (spots.size() >= 2) {
            verdictTv.setVisibility(View.VISIBLE);
            verdictTv.setText(IntelScreen.isolate(verdictText()));
        } else {
            verdictTv.setVisibility(spots.size() == 1 ? View.VISIBLE : View.GONE);
            if (spots.size() == 1) {
                verdictTv.setText("سجّل مكانًا ثانيًا على الأقل لأعطيك الحكم. ابدأ دائمًا بـ«بجانب الراوتر» لتعرف أعلى إشارة ممكنة.");
            }
        }
    }

    /**
     * The third line appears only when the link speed, gateway ping or loss is known.
     */
    private View spotCard(Spot sp) {
        LinearLayout card = new LinearLayout(act);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundResource(R.drawable.bg_card);
        int p = (int) dp(14);
        card.setPadding(p, p, p, p);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = (int) dp(8);
        card.setLayoutParams(lp);

        TextView name = new TextView(act);
        name.setText(sp.name);
        name.setTextColor(act.getResources().getColor(R.color.text));
        name.setTextSize(15);
        name.setTypeface(null, android.graphics.Typeface.BOLD);
        card.addView(name);

        TextView rs = new TextView(act);
        rs.setText(IntelScreen.isolate(sp.rssi + " dBm — " + NetProbe.describeSignal(sp.rssi)));
        rs.setTextColor(act.getResources().getColor(colorFor(sp.rssi)));
        rs.setTextSize(14);
        card.addView(rs);

        StringBuilder sb = new StringBuilder();
        if (sp.link > 0) sb.append("سرعة الربط ").append(sp.link).append(" Mbps");
        if (sp.gwMs >= 0) sb.append(sb.length() > 0 ? " · " : "").append("ping الراوتر ").append(Math.round(sp.gwMs)).append(" ms");
        // Loss shows only when above 0, printed without decimals, so 20.0 prints as 20.
        if (sp.gwLoss > 0) sb.append(" · ضياع ").append(String.format(Locale.US, "%.0f", sp.gwLoss)).append("%");
        if (sb.length() > 0) {
            TextView meta = new TextView(act);
            meta.setText(IntelScreen.isolate(sb.toString()));
            meta.setTextColor(act.getResources().getColor(R.color.text_muted));
            meta.setTextSize(12);
            card.addView(meta);
        }
        return card;
    }

    private String verdictText() {
        // Precondition: spots is non-empty. render and the share button only reach this path with
        // two or more spots. Ties keep the earlier spot, because the comparisons are strict.
        Spot best = spots.get(0), worst = spots.get(0);
        List<String> weak = new ArrayList<>(), fair = new ArrayList<>();
        boolean hasNearRouter = false;
        for (Spot sp : spots) {
            if (sp.rssi > best.rssi) best = sp;
            if (sp.rssi < worst.rssi) worst = sp;
            // Bands match colorFor: -73 and below is weak, -72 to -66 is fair, and -65 and above
            // is neither.
            if (sp.rssi <= -73) weak.add(sp.name);
            else if (sp.rssi <= -66) fair.add(sp.name);
            if (PRESETS[0].equals(sp.name)) hasNearRouter = true;
        }
        StringBuilder v = new StringBuilder();

        // 1) the spread: under 5 dB with no weak spot counts as an even signal.
        boolean flat = (best.rssi - worst.rssi) < 5 && weak.isEmpty();
        // Example: best -58 and worst -62 give a spread of 4 with no weak spot, so this branch
        // runs.
        if (flat) {
            v.append("إشارتك متقاربة في كل الأماكن (فرق ").append(best.rssi - worst.rssi)
             .append(" dB فقط).\n\n");
        } else {
            v.append("أقوى مكان: ").append(best.name).append(" (").append(best.rssi)
             .append(" dBm) · أضعف مكان: ").append(worst.name).append(" (").append(worst.rssi)
             .append(" dBm).\n\n");
        }

        // 2) the actual verdict.
        if (weak.isEmpty() && fair.isEmpty()) {
            v.append("✔ التغطية ممتازة بكل الأماكن التي قستها. لا تحتاج لتغيير شيء.");
        } else {
            if (!weak.isEmpty()) {
                v.append("⚠ الإشارة ضعيفة في: ").append(join(weak))
                 .append(". هنا غالبًا تتقطع المكالمات والفيديو ويبطأ الإنترنت.\n");
                // One weak spot gets a local remedy, while several weak spots point to the
                // router's placement.
                if (weak.size() == 1) {
                    v.append("الحل الأسهل: مقوّي إشارة أو نقطة وصول موصولة بكابل بين الراوتر وهذا المكان، أو إزالة عائق بينهما (جدار/باب).\n");
                } else {
                    // more than one weak spot: suggest moving the router instead
                    v.append("لأن أكثر من مكان ضعيف فالراوتر غالبًا في زاوية أو مكان منخفض: انقله لوسط البيت وأعلى مكان وأعد الجولة.\n");
                }
            }
            if (!fair.isEmpty()) {
                v.append("◐ متوسطة في: ").append(join(fair)).append(". تكفي للتصفح، وقد لا تكفي للألعاب والمكالمات.\n");
            }
        }
        // Looks for the first preset by name, so a measurement made under that chip counts.
        if (!hasNearRouter) {
            v.append("\nملاحظة: لم تقس «بجانب الراوتر»؛ قِس هناك لتعرف أعلى إشارة ممكنة وتقارن بها.");
        }
        // 3) roaming: number of distinct BSSIDs seen across the walk (count only, no names).
        if (aps.size() > 1) {
            v.append("\nمرّ هاتفك بـ").append(aps.size())
             .append(" نقاط وصول خلال الجولة (عدد النقاط، لا أسماؤها).");
        }
        // trim drops the trailing newlines the sections leave behind.
        return v.toString().trim();
    }

    private static String join(List<String> names) {
        StringBuilder sb = new StringBuilder();
        // Names are separated by an Arabic comma, with none before the first.
        for (int i = 0; i < names.size(); i++) sb.append(i > 0 ? "، " : "").append(names.get(i));
        return sb.toString();
    }

    /**
     * For example, -65 gives good, -70 gives warn, and -73 gives bad.
     */
    private int colorFor(int rssi) {
        if (rssi >= -65) return R.color.good;
        if (rssi >= -72) return R.color.warn;
        return R.color.bad;
    }

    // ---- whatsapp ----------------------------------------------------------

    private static final String WHATSAPP_INTL = "9647000000000";

    /**
     * Builds one bullet line per spot, then the verdict. It opens a wa.me link with the text
     * URL-encoded, and shows a toast when no app can handle the intent.
     */
    private void whatsapp() {
        StringBuilder sb = new StringBuilder("نتيجة «جولة الإشارة» — مكتب المهندس كريم ناصر\n\n");
        for (Spot sp : spots) {
            sb.append("• ").append(sp.name).append(": ").append(sp.rssi).append(" dBm (")
              .append(NetProbe.describeSignal(sp.rssi)).append(")")
              .append(sp.gwMs >= 0 ? " · ping الراوتر " + Math.round(sp.gwMs) + "ms" : "")
              .append('\n');
        }
        sb.append('\n').append(verdictText());
        String msg = sb.toString();
        // The cut happens before encoding, so the encoded text can still be longer than 3000
        // characters.
        if (msg.length() > 3000) msg = msg.substring(0, 3000) + "\n…(مختصر)"; // keep the wa.me URL short
        try {
            act.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://wa.me/" + WHATSAPP_INTL + "?text=" + Uri.encode(msg))));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(act, "تعذّر فتح واتساب.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Converts dp to pixels. For example, at density 2.0, dp(14) gives 28.
     */
    private float dp(int v) {
        return v * act.getResources().getDisplayMetrics().density;
    }
}

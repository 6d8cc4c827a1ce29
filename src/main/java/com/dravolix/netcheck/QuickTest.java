/*
 * Runs a fixed-length Wi-Fi quality test on its own thread: it first requires Wi-Fi and a known
 * gateway, then starts two external ping processes, one to the gateway and one to a public host,
 * whose reply times are parsed into shared lists. Meanwhile the main loop samples RSSI each second
 * and DNS lookup time three times, and at the end everything is reduced into one NetMetrics. The
 * Listener gets progress each second and then done with either metrics or error text; cancel
 * destroys the ping processes and makes run return without calling done.
 */
package com.dravolix.netcheck;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * الفحص السريع: 25 ثانية متواصلة — ping للراوتر (50 حزمة كل 0.5 ثانية) +
 * ping للإنترنت 1.1.1.1 (25 حزمة) + عينة RSSI كل ثانية + قياس زمن DNS المحلي والعام.
 * النتيجة NetMetrics.
 */
final class QuickTest {

    interface Listener {
        void progress(int percent, String label);
        void done(NetMetrics metrics, String error);
    }

    static final int SECONDS = 25;

    /**
     * Matches a ping reply line; group 2 is the round-trip time in milliseconds.
     */
    private static final Pattern REPLY = Pattern.compile("icmp_seq=(\\d+).*?time=([0-9.]+)");

    private final Context ctx;
    private final Listener listener;
    private volatile boolean cancelled = false;
    /**
     * Copy-on-write because ping threads add processes while cancel may iterate from another
     * thread.
     */
    private final List<Process> procs = new CopyOnWriteArrayList<>();

    QuickTest(Context ctx, Listener l) { this.ctx = ctx.getApplicationContext(); this.listener = l; }

    void cancel() {
        cancelled = true;
        for (Process p : procs) { try { p.destroy(); } catch (Throwable ig) { } }
    }

    void start() {
        Thread t = new Thread(this::run, "quick-test");
        t.setDaemon(true); t.start();
    }

    private void run() {
        try {
            CheckResult base = new CheckResult();
            NetProbe.fillTransport(ctx, base);
            if (!"wifi".equals(base.transport)) {
                listener.done(null, "\u0644\u0633\u062a \u0645\u062a\u0635\u0644\u064b\u0627 \u0628\u0648\u0627\u064a \u0641\u0627\u064a. \u0627\u062a\u0635\u0644 \u0628\u0634\u0628\u0643\u0629 \u0627\u0644\u0628\u064a\u062a \u062b\u0645 \u0623\u0639\u062f \u0627\u0644\u0645\u062d\u0627\u0648\u0644\u0629."); return;
            }
            NetProbe.fillWifi(ctx, base, NetProbe.hasLocationPermission(ctx));
            if (base.gatewayIp == null) { listener.done(null, "\u062a\u0639\u0630\u0651\u0631 \u0645\u0639\u0631\u0641\u0629 \u0639\u0646\u0648\u0627\u0646 \u0627\u0644\u0631\u0627\u0648\u062a\u0631."); return; }

            // Ping threads append to these lists while run reads them at the end, so they must
            // accept concurrent access.
            final List<Double> gwTimes = new CopyOnWriteArrayList<>();
            final List<Double> wanTimes = new CopyOnWriteArrayList<>();
            // 50 packets at 0.5 s and 25 at 1 s both span the 25-second loop.
            Thread gw = pingThread(base.gatewayIp, "0.5", 50, gwTimes);   // 50 خلال 25 ثانية
            Thread wan = pingThread(PublicHosts.CLOUDFLARE, "1", 25, wanTimes);
            gw.start(); wan.start();

            WifiManager wm = (WifiManager) ctx.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            List<Integer> rssis = new ArrayList<>();
            int weak = 0;
            List<Double> dnsLocalMs = new ArrayList<>();
            List<Double> dnsPubMs = new ArrayList<>();
            // Uses the active network's first DNS server, or the gateway address if none is known.
            String localDns = dnsServer(cm, base.gatewayIp);

            for (int i = 0; i < SECONDS; i++) {
                if (cancelled) return;
                // One-second steps pace the loop; an interrupt just shortens that step.
                try { Thread.sleep(1000); } catch (InterruptedException ig) { }
                try {
                    WifiInfo wi = wm.getConnectionInfo();
                    int rssi = WifiInfo.INVALID_RSSI;
                    try { if (wi != null) rssi = wi.getRssi(); } catch (Throwable ig) { }
                    // Invalid or non-negative readings are skipped; a reading at or below -70 dBm
                    // counts as weak.
                    if (rssi != WifiInfo.INVALID_RSSI && rssi < 0) {
                        rssis.add(rssi);
                        if (rssi <= -70) weak++;
                    }
                } catch (Throwable ignored) { }
                // i % 8 == 2 holds for i = 2, 10 and 18, giving three DNS samples; only successful
                // answers add a time.
                if (i % 8 == 2) { // ثلاث عينات DNS خلال الفحص
                    DnsRaw.Ans a1 = DnsRaw.query(localDns, "www.google.com", DnsRaw.A, 0, 1500);
                    DnsRaw.Ans a2 = DnsRaw.query(PublicHosts.CLOUDFLARE, "www.google.com", DnsRaw.A, 0, 1500);
                    if (a1.ok) dnsLocalMs.add((double) a1.ms);
                    if (a2.ok) dnsPubMs.add((double) a2.ms);
                }
                // Percent runs 4, 8, and so on up to 100 over the 25 steps.
                listener.progress((i + 1) * 100 / SECONDS,
                        "\u0642\u064a\u0627\u0633\u2026 " + (i + 1) + "/" + SECONDS + " \u062b\u0627\u0646\u064a\u0629");
            }
            if (cancelled) return;
            // Each ping thread gets at most 3 s more; a list is read as it stands even if its
            // thread has not finished.
            try { gw.join(3000); wan.join(3000); } catch (InterruptedException ig) { }

            // تجميع
            NetMetrics m = new NetMetrics();
            m.seconds = SECONDS;
            m.gwN = gwTimes.size();
            m.gwMed = NetMetrics.median(gwTimes);
            m.gwP95 = NetMetrics.pct(gwTimes, 95);
            m.gwJit = NetMetrics.jitter(gwTimes);
            // Loss is derived from the replies received against the 50 packets sent.
            m.gwLoss = NetMetrics.lossPct(gwTimes.size(), 50);

            m.netMed = NetMetrics.median(wanTimes);
            m.netP95 = NetMetrics.pct(wanTimes, 95);
            m.netJit = NetMetrics.jitter(wanTimes);
            m.netLoss = NetMetrics.lossPct(wanTimes.size(), 25);

            m.dnsMed = NetMetrics.median(dnsLocalMs);
            m.dnsPubMed = NetMetrics.median(dnsPubMs);

            if (!rssis.isEmpty()) {
                double sum = 0;
                for (int r : rssis) sum += r;
                m.rssiAvg = (int) Math.round(sum / rssis.size());
                // Integer percent: 7 weak samples out of 25 give 28.
                m.rssiWeakPct = weak * 100 / rssis.size();
            }
            // لا قيم زائفة عند ping لم يعمل
            if (gwTimes.isEmpty()) { m.gwLoss = -1; m.gwJit = -1; m.gwP95 = -1; m.gwMed = -1; }
            listener.done(m, null);
        } catch (Throwable e) {
            // Any failure in setup, sampling or aggregation reports one generic error instead of
            // metrics.
            listener.done(null, "\u062a\u0639\u0630\u0651\u0631 \u0625\u062c\u0631\u0627\u0621 \u0627\u0644\u0641\u062d\u0635 \u0627\u0644\u0633\u0631\u064a\u0639.");
        }
    }

    private Thread pingThread(final String host, final String interval, final int count,
                              final List<Double> out) {
        Thread t = new Thread(() -> {
            Process p = null;
            try {
                // -c sets the packet count, -i the seconds between packets and -W the seconds to
                // wait for each reply; stderr is merged into the parsed output.
                p = new ProcessBuilder("/system/bin/ping", "-c", String.valueOf(count),
                        "-i", interval, "-W", "2", host).redirectErrorStream(true).start();
                // Registered so cancel can destroy it, which ends the read loop below.
                procs.add(p);
                BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
                String line;
                while ((line = r.readLine()) != null) {
                    Matcher mt = REPLY.matcher(line);
                    // Lines without a reply time, such as the header and summary, are skipped.
                    if (mt.find()) out.add(Double.parseDouble(mt.group(2)));
                }
            } catch (Exception e) {
            } finally { if (p != null) p.destroy(); }
        }, "quick-ping-" + host);
        t.setDaemon(true);
        return t;
    }

    /**
     * Any failure reading the link properties falls back to the given address.
     */
    private static String dnsServer(ConnectivityManager cm, String fallback) {
        try {
            android.net.Network active = cm.getActiveNetwork();
            android.net.LinkProperties lp = active == null ? null : cm.getLinkProperties(active);
            if (lp != null && !lp.getDnsServers().isEmpty())
                return lp.getDnsServers().get(0).getHostAddress();
        } catch (Throwable ig) { }
        return fallback;
    }
}

/*
 * Runs a live Wi-Fi monitoring session of up to 120 minutes on a background thread. It streams log
 * lines and progress to a DeepTrace.Listener and hands it a DeepTrace.Report at the end. start()
 * launches run(), which first checks the gateway once: vendor, link, DHCP lease, DNS servers,
 * IPv6, MTU, open ports and devices. It then starts two ping subprocesses, whose reader threads
 * feed the gw and net Series, while a one-second loop samples Wi-Fi, traffic counters, DNS, the
 * router web page, BSS load and device counts. Those threads, the network callback and the loop
 * share volatile fields and copy-on-write lists. cancel() or the time cap ends the loop, and
 * finish() tears everything down and builds the report through analyse() and SimpleVerdict.
 */
package com.dravolix.netcheck;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.TrafficStats;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * مراقبة حيّة لشبكة الواي فاي لمدة تصل إلى ساعتين: بينغ مستمر إلى الراوتر وإلى 1.1.1.1،
 * DNS، صفحة الراوتر، الإشارة وسرعة الربط، عدد الأجهزة، ثم تقرير وحكم في النهاية.
 */
public class LiveMonitor implements ScanEngine {
    /**
     * Application context, so the monitor does not hold on to an activity for the whole session.
     */
    private final Context ctx;
    private final DeepTrace.Listener listener;
    /**
     * Set by cancel() or finish(); polled by the main loop, the ping reader threads and the
     * network callback, so it must be volatile.
     */
    private volatile boolean stopped = false;
    /**
     * Guards finish() so the report is built and delivered only once, even if an error path and
     * the normal path both reach it.
     */
    private volatile boolean finished = false;

    public LiveMonitor(Context c, DeepTrace.Listener l) { ctx = c.getApplicationContext(); listener = l; }

    private static final int CAP_MINUTES = 120;
    /**
     * Pulls the sequence number and round-trip time out of a ping reply line; the lazy gap lets
     * other text sit between the two fields.
     */
    private static final Pattern REPLY =
        Pattern.compile("icmp_seq=(\\d+).*?time=([0-9.]+)");

    /**
     * Daemon thread, so a running session does not keep the process alive on its own.
     */
    @Override public void start() { Thread t = new Thread(this::run, "live-monitor"); t.setDaemon(true); t.start(); }
    /**
     * Only raises the flag; the main loop notices it within about one second and then calls
     * finish(null) to produce the report.
     */
    @Override public void cancel() { stopped = true; }

    private void run() {
        // Catches Throwable so any failure still ends in finish() and the listener always receives
        // a report instead of waiting forever.
        try { runInner(); } catch (Throwable t) {
            line(DeepTrace.BAD, "خطأ غير متوقع أثناء المراقبة: " + t.getClass().getSimpleName());
            finish("توقّفت المراقبة بخطأ");
        }
    }

    private void runInner() {
        line(DeepTrace.HEAD, "NETCHECK LIVE-MONITOR  //  مكتب المهندس سامر يوسف");
        line(DeepTrace.DIM, "اترك عائلتك تستخدم الإنترنت كالمعتاد. كل سطر قراءة حقيقية من هاتفك. اضغط «يكفي» حين تنتهي.");
        line(DeepTrace.DIM, "الشاشة ستبقى مضاءة أثناء المراقبة كي لا يقطع النظام القياس.");
        prog(1, "تهيئة");

        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        WifiManager wm = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        CheckResult res = new CheckResult();
        NetProbe.fillTransport(ctx, res);
        // The whole session is about the home Wi-Fi network, so it stops with a short report when
        // the transport is anything else.
        if (!"wifi".equals(res.transport)) {
            line(DeepTrace.BAD, "لست متصلًا بواي فاي؛ هذه المراقبة تخص شبكة البيت.");
            finish("لست على واي فاي");
            return;
        }
        NetProbe.fillWifi(ctx, res, NetProbe.hasLocationPermission(ctx));
        gwIp = res.gatewayIp;
        // The gateway address drives every later probe (pings, ports, web page, DNS fallback), so
        // without it the session ends here.
        if (gwIp == null) { line(DeepTrace.BAD, "تعذّر معرفة عنوان الراوتر."); finish("تعذّر معرفة الراوتر"); return; }

        recon(cm, wm, res);
        // A cancel during the slow one-time checks skips the live phase entirely; finish(null)
        // then reports too few samples.
        if (stopped) { finish(null); return; }

        // Callbacks and pings start only after the one-time checks, so port scans and MTU probes
        // do not distort the live latency samples.
        registerCallbacks(cm);
        startPing(gwIp, "0.5", gw);       // كل نصف ثانية → دقّة عالية عند القفزات
        startPing(PublicHosts.CLOUDFLARE, "1", net);

        line(DeepTrace.HEAD, "── بدأت المراقبة الحيّة ──  (gw=" + gwIp + ")");
        // Baselines for the per-second throughput deltas; prevNano uses the monotonic clock so a
        // wall-clock change cannot distort the rate.
        long prevRx = TrafficStats.getTotalRxBytes(), prevTx = TrafficStats.getTotalTxBytes(), prevNano = System.nanoTime();
        int prevMinutes = 0;
        // All timers start at zero, so every periodic task fires on the first tick; the device
        // scan thread starts right after the initial scan in recon().
        long lastDevScan = 0, lastBss = 0, lastDns = 0, lastWeb = 0, lastStatus = 0;

        while (!stopped) {
            sleep(1000);
            long now = System.currentTimeMillis();
            // Seconds since t0, which is set when the object is built, not when start() is called.
            int elapsed = (int) ((now - t0) / 1000);
            // 120 × 60 = 7200 seconds; reaching it ends the loop normally with a full report.
            if (elapsed >= CAP_MINUTES * 60) { line(DeepTrace.WARN, "بلغت المراقبة السقف الأقصى (" + CAP_MINUTES + " دقيقة)."); break; }

            // عيّنة واي فاي كل ثانية (خفيفة).
            sampleWifi(wm);
            // سرعة فعلية تقريبية من عدّادات الحركة بين اللقطات.
            long rx = TrafficStats.getTotalRxBytes(), tx = TrafficStats.getTotalTxBytes(), nano = System.nanoTime();
            // dt is floored at 0.5 s so a short tick cannot inflate the rate. Example: 250,000
            // bytes received over 1.0 s gives 250000 × 8 / 1000 = 2000 kbps.
            double dt = Math.max(0.5, (nano - prevNano) / 1e9);
            // TrafficStats returns -1 when counters are unsupported, and a counter that went
            // backwards gives no valid delta; in both cases the previous rate is kept.
            if (prevRx != -1 && rx >= prevRx) curDownKbps = (rx - prevRx) * 8 / 1000.0 / dt;
            if (prevTx != -1 && tx >= prevTx) curUpKbps = (tx - prevTx) * 8 / 1000.0 / dt;
            prevRx = rx; prevTx = tx; prevNano = nano;

            // DNS مرّة/10 ثوان.
            if (now - lastDns >= 10000) { probeDns(cm); lastDns = now; }
            // ويب الراوتر مرّة/15 ثانية.
            if (now - lastWeb >= 15000) { probeWeb(); lastWeb = now; }
            // حمل نقطة الوصول (BSS Load) مرّة/10 ثوان.
            if (now - lastBss >= 10000) { readBssLoad(wm); lastBss = now; }
            // عدّ الأجهزة مرّة/دقيقة في خيط منفصل.
            if (now - lastDevScan >= 60000 && !scanningDevs) {
                // The flag is set before the thread starts and cleared in its finally block, so at
                // most one background scan runs at a time and a failed scan does not block later
                // ones.
                scanningDevs = true;
                Thread t = new Thread(() -> { try { scanDevices(); } finally { scanningDevs = false; } }, "live-devs");
                t.setDaemon(true); t.start(); lastDevScan = now;
            }
            // سطر حالة كل 3 ثوان.
            if (now - lastStatus >= 3000) { status(elapsed); lastStatus = now; }
            // تقفيل دقيقة جديدة لبيانات الارتباط.
            int curMinute = elapsed / 60;
            // Closes a minute bucket each time the elapsed minute index grows; these buckets feed
            // the latency and load correlation in analyse().
            if (curMinute > prevMinutes) { closeMinute(); prevMinutes = curMinute; }

            // Progress runs against the 2-hour cap and is held at 99 until finish() delivers the
            // report. Example: 3600 s gives 3600 × 100 / 7200 = 50.
            prog(Math.min(99, elapsed * 100 / (CAP_MINUTES * 60)),
                fmtTime(elapsed) + " · الراوتر " + fmt(gw.lastMs) + " · الإنترنت " + fmt(net.lastMs)
                + " · إشارة " + (curRssi > WifiInfo.INVALID_RSSI ? curRssi : "؟"));
        }
        // Reached after cancel() or the cap; a null reason means a full analysis when there are
        // enough gateway samples.
        finish(null);
    }

    /* ================= استطلاع أوّلي ================= */

    private void recon(ConnectivityManager cm, WifiManager wm, CheckResult res) {
        // One-time checks run before live measuring. Each finding is logged and, where useful,
        // stored in a note field that analyse() later copies into the deep router section.
        line(DeepTrace.HEAD, "── 1) فحص الراوتر والاتصال ──");
        line(DeepTrace.CMD, "$ identify gateway " + gwIp);
        // تحديد نوع الراوتر.
        GatewayId.fill(res);
        String vendor = GatewayId.describe(res);
        // Stored so the report's router section title can carry the identified vendor.
        vendorModel = vendor;
        line(vendor != null ? DeepTrace.OK : DeepTrace.DIM, "الراوتر: " + (vendor != null ? vendor : "غير معروف (صفحته لا تكشف نوعه بلا تسجيل دخول)"));

        line(DeepTrace.CMD, "$ wifi link");
        // نطاق الواي فاي وقناته ومعياره.
        if (res.freqMhz != null) line(DeepTrace.INFO, "النطاق " + res.band + " · القناة " + res.channel + " (" + res.freqMhz + " MHz)"
            + (res.wifiStandard != null ? " · " + res.wifiStandard : ""));
        // بيئة الواي فاي المحيطة.
        WifiEnv.fill(ctx, res);
        // Each environment finding from WifiEnv becomes its own log line.
        if (res.envFindings != null) for (String ef : res.envFindings) line(DeepTrace.INFO, ef);
        // مدة تأجير DHCP (إن نُشرت) — التأجير القصير يعني تجديداً متكرّراً يقطع اتصال بعض الأجهزة لحظياً.
        try {
            DhcpInfo dhcp = wm.getDhcpInfo();
            if (dhcp != null) {
                // A lease duration of zero or less is shown as unavailable rather than as a
                // number.
                dhcpNote = "مدة تأجير DHCP " + (dhcp.leaseDuration > 0 ? dhcp.leaseDuration + " ثانية" : "غير متاحة")
                    + " (الخادم " + ip(dhcp.serverAddress) + ")";
                line(DeepTrace.INFO, dhcpNote);
                // Warns only for known leases under 600 seconds (10 minutes).
                if (dhcp.leaseDuration > 0 && dhcp.leaseDuration < 600) line(DeepTrace.WARN,
                    "مدة التأجير قصيرة جدًا؛ تجديده المتكرّر قد يسبب تقطّعًا لحظيًا في بعض الأجهزة.");
            }
        } catch (Throwable ignored) {}
        // خوادم DNS للشبكة.
        try {
            Network an = cm.getActiveNetwork();
            LinkProperties lp = an == null ? null : cm.getLinkProperties(an);
            if (lp != null) {
                StringBuilder dns = new StringBuilder();
                // Joins every DNS server of the active network with an Arabic comma; an empty list
                // yields the unavailable text.
                for (InetAddress a : lp.getDnsServers()) dns.append(dns.length() > 0 ? " ، " : "").append(a.getHostAddress());
                dnsNote = "خوادم DNS: " + (dns.length() > 0 ? dns : "غير متاحة");
                line(DeepTrace.INFO, dnsNote);
                // IPv6: هل هناك عنوان عام؟
                boolean v6 = false;
                for (LinkAddress la : lp.getLinkAddresses()) {
                    InetAddress a = la.getAddress();
                    // Only a non-link-local, non-loopback IPv6 address counts as a public one;
                    // link-local addresses exist on most IPv6-capable links anyway.
                    if (a instanceof Inet6Address && !a.isLinkLocalAddress() && !a.isLoopbackAddress()) v6 = true;
                }
                v6Note = v6 ? "IPv6: مفعّل (عنوان عام)" : "IPv6: غير مفعّل على هذه الشبكة";
                line(DeepTrace.INFO, v6Note);
            }
        } catch (Throwable ignored) {}
        // أكبر حزمة تمرّ بلا تجزئة (MTU).
        probeMtu();
        line(DeepTrace.CMD, "$ probe gateway ports " + gwIp);
        // فحص المنافذ + التحقق الأمني.
        List<Integer> open = openPorts(gwIp);
        // An empty list means none of the probed ports accepted a connection within its timeout.
        if (open.isEmpty()) line(DeepTrace.OK, "لا منافذ إدارة مفتوحة على الراوتر من داخل الشبكة عدا ما يلزم.");
        // Telnet and FTP also add a security note, TR-069 adds an informational note, and Winbox
        // and any other port are only logged.
        for (int p : open) {
            String pn = portName(p);
            if (p == 23) { line(DeepTrace.BAD, "المنفذ 23 (Telnet) مفتوح: بروتوكول غير مشفّر وخطر أمني. عطّله من إعدادات الراوتر."); securityNotes.add("Telnet (23) مفتوح على الراوتر — خطر، يُنصح بتعطيله"); }
            else if (p == 21) { line(DeepTrace.WARN, "المنفذ 21 (FTP) مفتوح: غير مشفّر، عطّله إن لم تستعمله."); securityNotes.add("FTP (21) مفتوح على الراوتر — يُنصح بتعطيله إن لم يُستخدم"); }
            else if (p == 7547) { line(DeepTrace.INFO, "المنفذ 7547 (TR-069) مفتوح: إدارة عن بُعد من المزوّد؛ طبيعي في راوترات المزوّد، لكن لا يُفتح للإنترنت العام."); securityNotes.add("TR-069 (7547) مفتوح داخل الشبكة — طبيعي لراوتر المزوّد"); }
            else if (p == 8291) { line(DeepTrace.INFO, "المنفذ 8291 (Winbox) مفتوح: راوتر MikroTik."); }
            else line(DeepTrace.INFO, "المنفذ " + p + " (" + pn + ") مفتوح.");
        }
        // صفحة إدارة بلا تشفير؟
        if (open.contains(80) && !open.contains(443)) {
            // HTTP on port 80 with nothing on 443 means the admin page has no encrypted
            // alternative among the probed ports.
            line(DeepTrace.WARN, "صفحة الراوتر تعمل بلا تشفير (HTTP فقط): كلمة المرور تمرّ مكشوفة داخل الشبكة. غيّر كلمة مرور الإدارة الافتراضية.");
            securityNotes.add("صفحة الراوتر HTTP فقط بلا تشفير");
        }
        // The reassuring line appears only when no port or HTTP-only check added a security note.
        if (securityNotes.isEmpty()) securityOk.add("لم يظهر منفذ خطِر مفتوح على الراوتر");
        // عدّ أوّلي للأجهزة وقراءة أولى للواي فاي.
        scanDevices();
        // First Wi-Fi sample and BSS load read, so curBssid and the current RSSI are set before
        // live logging starts.
        sampleWifi(wm);
        readBssLoad(wm);
        line(DeepTrace.OK, "جاهز. تبدأ القراءات الحيّة الآن.");
    }

    /** أكبر حزمة ICMP تمرّ بلا تجزئة إلى 1.1.1.1 (1472 + 28 ترويسة = إطار 1500 كامل). */
    private void probeMtu() {
        // Any failure inside leaves the generic unavailable note instead of stopping the session.
        try {
            boolean big = pingDf(PublicHosts.CLOUDFLARE, 1472);
            // path is 1500 when the full-size probe passes, -1 when only the 1200-byte probe
            // passes (search needed), and 0 when both fail.
            int path = big ? 1500 : (pingDf(PublicHosts.CLOUDFLARE, 1200) ? -1 : 0);
            if (path == -1) { // الكبيرة سقطت والمتوسطة نجحت → ثمّة سقف بينهما
                // Binary search keeps lo as a payload size that passed and hi as one that failed.
                // For example, if 1464 passes and 1465 fails, it ends at lo = 1464 and the path is
                // 1492.
                int lo = 1200, hi = 1472;
                while (hi - lo > 1) { int mid = (lo + hi) / 2; if (pingDf(PublicHosts.CLOUDFLARE, mid)) lo = mid; else hi = mid; }
                path = lo + 28;
            }
            // Both probes failing cannot be told apart from blocked ICMP, so no size is claimed.
            if (path == 0) {
                mtuNote = "اختبار MTU: غير متاح على هذا الجهاز أو الشبكة تحجب ICMP";
                line(DeepTrace.DIM, mtuNote); return;
            }
            mtuNote = "أكبر حزمة تمرّ بلا تجزئة: " + path + " بايت";
            // 1492 and up is treated as normal, matching the common PPPoE frame size named in the
            // message.
            if (path >= 1500) line(DeepTrace.OK, mtuNote + " (طبيعي).");
            else if (path >= 1492) line(DeepTrace.INFO, mtuNote + " (نمط PPPoE الشائع، وهو طبيعي).");
            else line(DeepTrace.WARN, mtuNote + " — أقل من المعتاد؛ قد تتعثّر بعض المواقع أو التطبيقات الثقيلة.");
        } catch (Throwable t) { mtuNote = "اختبار MTU: غير متاح"; }
    }

    /**
     * Sends one ping with the don't-fragment flag at the given payload size. It returns true only
     * when the output reports one packet received, and false on any exception or non-reply.
     */
    private boolean pingDf(String host, int size) {
        Process p = null;
        try {
            p = new ProcessBuilder("/system/bin/ping", "-c", "1", "-W", "2", "-M", "do", "-s", String.valueOf(size), host)
                .redirectErrorStream(true).start();
            StringBuilder out = new StringBuilder();
            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                // Reads all output before waitFor() so the process cannot block on a full output
                // pipe.
                String ln; while ((ln = r.readLine()) != null) out.append(ln).append('\n');
            }
            p.waitFor();
            // Two wordings are checked because different ping builds print the received count
            // differently.
            return out.toString().contains("1 received") || out.toString().contains("1 packets received");
        } catch (Exception e) { return false; }
        finally { if (p != null) p.destroy(); }
    }

    private List<Integer> openPorts(String host) {
        // Ports probed: file transfer, remote shell, Telnet, DNS, web and alternate web ports,
        // PPTP, TR-069 and Winbox.
        final int[] PORTS = {21, 22, 23, 53, 80, 443, 1723, 7547, 8080, 8291, 8443};
        // Synchronized because every probe thread may add to it at the same time.
        List<Integer> open = Collections.synchronizedList(new ArrayList<>());
        List<Thread> pool = new ArrayList<>();
        for (int p : PORTS) {
            Thread th = new Thread(() -> {
                // 700 ms connect timeout per port; any failure, including timeout or refusal,
                // simply leaves the port out.
                try (Socket s = new Socket()) { s.connect(new InetSocketAddress(host, p), 700); open.add(p); }
                catch (Exception ignored) {}
            });
            th.start(); pool.add(th);
        }
        // Waits up to 1.2 s per thread; since all probes run in parallel, the total wait stays
        // near the slowest single probe.
        for (Thread t : pool) try { t.join(1200); } catch (InterruptedException ignored) {}
        // Sorted copy so log lines and report order do not depend on which thread finished first.
        ArrayList<Integer> sorted = new ArrayList<>(open); Collections.sort(sorted);
        return sorted;
    }

    /**
     * Label for the log line of an open port; unknown ports get a question mark.
     */
    private static String portName(int p) {
        switch (p) {
            case 21: return "FTP";
            case 22: return "SSH";
            case 23: return "Telnet";
            case 53: return "DNS";
            case 80: return "HTTP";
            case 443: return "HTTPS";
            case 1723: return "PPTP";
            case 7547: return "TR-069";
            case 8080: return "HTTP-بديل";
            case 8291: return "Winbox";
            case 8443: return "HTTPS-بديل";
            default: return "?";
        }
    }

    /* ================= القياس الحيّ ================= */

    private void startPing(String host, String interval, Series target) {
        // Runs one continuous ping subprocess per target and turns its output into samples and
        // losses for the given Series until stopped or the process ends.
        Thread t = new Thread(() -> {
            Process p = null;
            try {
                p = new ProcessBuilder("/system/bin/ping", "-i", interval, "-W", "2", host)
                    .redirectErrorStream(true).start();
                // Registered so finish() can destroy it, which also ends the blocking readLine
                // below.
                procs.add(p);
                BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
                String ln;
                int lastSeq = 0;
                while (!stopped && (ln = r.readLine()) != null) {
                    Matcher m = REPLY.matcher(ln);
                    if (m.find()) {
                        int seq = Integer.parseInt(m.group(1));
                        double ms = Double.parseDouble(m.group(2));
                        // Losses are inferred from gaps in the sequence numbers. For example, seq
                        // 7 after seq 4 counts 2 lost packets. lastSeq > 0 skips the gap check
                        // before the first reply.
                        if (lastSeq > 0 && seq > lastSeq + 1) target.lost(seq - lastSeq - 1, elapsed());
                        lastSeq = seq;
                        onReply(target, ms);
                    } else if (ln.contains("Unreachable") || ln.contains("unreachable")) {
                        // Each unreachable line counts as a single lost packet.
                        target.lost(1, elapsed());
                    }
                }
            } catch (Exception ignored) {} finally { if (p != null) p.destroy(); }
        }, "live-ping-" + host);
        t.setDaemon(true); t.start();
    }

    /**
     * The baseline median is taken before the new sample is added, so a spike does not raise its
     * own baseline.
     */
    private void onReply(Series s, double ms) {
        double baseline = s.median();
        s.add(ms);
        // قفزة/ذروة شاذة: أعلى من 4× الطبيعي وأعلى من حدّ مطلق منطقي.
        if (ms > SPIKE_MS && (baseline <= 0 || ms > baseline * 4)) {
            // Limits spike warnings to one every 2 seconds per series; spikes are still counted in
            // Series.add.
            if (s.shouldReport(elapsed())) {
                String msg = s.name + ": قفزة تأخير " + Math.round(ms) + "ms (الطبيعي ≈ " + Math.round(Math.max(1, baseline)) + "ms)";
                line(DeepTrace.WARN, msg); events.add(stamp() + " " + msg);
            }
        }
    }
    /**
     * Absolute spike floor in milliseconds, used by onReply, Series.add and the report text.
     */
    private static final int SPIKE_MS = 60;

    private void sampleWifi(WifiManager wm) {
        try {
            WifiInfo info = wm.getConnectionInfo();
            if (info != null) {
                int r = info.getRssi();
                // Only real negative dBm readings are kept; INVALID_RSSI and non-negative values
                // are dropped.
                if (r != WifiInfo.INVALID_RSSI && r < 0) { curRssi = r; rssi.add(r); }
                int tx = -1, rx = -1;
                // From Android Q there are separate transmit and receive link speeds; before that
                // the single link speed is recorded as transmit only.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    tx = info.getTxLinkSpeedMbps(); rx = info.getRxLinkSpeedMbps();
                } else tx = info.getLinkSpeed();
                if (tx > 0) { curTx = tx; txMbps.add(tx); }
                if (rx > 0) { curRx = rx; rxMbps.add(rx); }
                // تبدّل نقطة الوصول (roaming): تغيّر BSSID.
                String bssid = info.getBSSID();
                // Null and this one fixed BSSID value are skipped, so they neither trigger nor
                // reset roam detection.
                if (bssid != null && !bssid.equals("02:00:00:00:00:00")) {
                    // A roam is any change to a different BSSID after the first valid one,
                    // compared ignoring case.
                    if (curBssid != null && !curBssid.equalsIgnoreCase(bssid)) {
                        roams++;
                        String msg = "تبدّلت نقطة الوصول (roaming) — الإشارة الآن " + curRssi + " dBm";
                        line(DeepTrace.WARN, msg); events.add(stamp() + " " + msg);
                    }
                    curBssid = bssid;
                }
            }
        } catch (Throwable ignored) {}
    }

    private void readBssLoad(WifiManager wm) {
        // Information elements in ScanResult need Android R or later, and the current BSSID is
        // needed to pick out our own access point.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || curBssid == null) return;
        try {
            for (ScanResult sr : wm.getScanResults()) {
                if (!curBssid.equalsIgnoreCase(sr.BSSID)) continue;
                for (ScanResult.InformationElement ie : sr.getInformationElements()) {
                    // The BSS Load element holds a 2-byte little-endian station count, then a
                    // 1-byte channel utilization out of 255.
                    if (ie.getId() == ScanResult.InformationElement.EID_BSS_LOAD) {
                        ByteBuffer b = ie.getBytes().order(ByteOrder.LITTLE_ENDIAN);
                        if (b.remaining() >= 3) {
                            int stations = b.getShort() & 0xFFFF;
                            // Utilization is scaled to a percentage. Example: a byte of 153 gives
                            // round(153 × 100 / 255) = 60, which reaches the busy-channel warning
                            // threshold.
                            int util = Math.round((b.get() & 0xFF) * 100f / 255f);
                            // Logs only when either value changes, so the 10-second poll does not
                            // repeat identical lines.
                            if (util != curLoadPct || stations != curStations) {
                                curLoadPct = util; curStations = stations;
                                loadNote = "نقطة الوصول تعلن: " + stations + " جهاز متصل، وامتلاء القناة "
                                    + util + "%";
                                line(util < 60 ? DeepTrace.INFO : DeepTrace.WARN, loadNote + (util >= 60 ? " — قناة مزدحمة." : "."));
                            }
                        }
                        // Stops after the first matching BSS Load element.
                        return;
                    }
                }
                // Reached when our BSSID's scan entry has no BSS Load element; the note is set and
                // logged only once.
                if (loadNote == null) { loadNote = "نقطة الوصول لا تعلن حملها (BSS Load)"; line(DeepTrace.DIM, loadNote + "."); }
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Times an A-record lookup through the network's first DNS server (or the gateway when none is
     * listed) and through the public host, 1.5 s timeout each.
     */
    private void probeDns(ConnectivityManager cm) {
        try {
            Network an = cm.getActiveNetwork();
            LinkProperties lp = an == null ? null : cm.getLinkProperties(an);
            String dns = (lp != null && !lp.getDnsServers().isEmpty())
                ? lp.getDnsServers().get(0).getHostAddress() : gwIp;
            DnsRaw.Ans viaGw = DnsRaw.query(dns, "www.google.com", DnsRaw.A, 0, 1500);
            DnsRaw.Ans viaPub = DnsRaw.query(PublicHosts.CLOUDFLARE, "www.google.com", DnsRaw.A, 0, 1500);
            // Only successful answers enter the statistics; a failed network lookup becomes an
            // error line and an event instead.
            if (viaGw.ok) dnsGw.add((double) viaGw.ms);
            else { String m = "DNS الشبكة " + dns + " لم يردّ خلال 1.5 ثانية"; line(DeepTrace.BAD, m); events.add(stamp() + " " + m); }
            if (viaPub.ok) dnsPub.add((double) viaPub.ms);
            // Slow is over 300 ms on a successful answer; the public timing is shown for
            // comparison when available.
            if (viaGw.ok && viaGw.ms > 300) {
                String m = "DNS الشبكة بطيء " + viaGw.ms + "ms (مقابل " + (viaPub.ok ? viaPub.ms + "ms" : "؟") + " لـ1.1.1.1)";
                line(DeepTrace.WARN, m); events.add(stamp() + " " + m);
            }
        } catch (Throwable ignored) {}
    }

    private void probeWeb() {
        // A negative result means the page did not answer, and that round records nothing.
        double ms = GatewayId.webMs(gwIp);
        if (ms < 0) return;
        webMs.add(ms);
        // Over 600 ms is logged as a busy-router sign; the same threshold marks the 95th
        // percentile in the report.
        if (ms > 600) { String m = "صفحة الراوتر تتأخر " + Math.round(ms) + "ms (قد يكون الراوتر منشغلًا)"; line(DeepTrace.WARN, m); events.add(stamp() + " " + m); }
    }

    /** عدّ الأجهزة مع هامش تسامح: لا نُنزل العدّاد إلا إذا غاب الجهاز مرّتين متتاليتين. */
    private void scanDevices() {
        try {
            LanScan.Result lr = LanScan.scanDetailed(ctx, null);
            // A null count means the scan produced nothing usable, so all device state stays as it
            // was.
            if (lr.count == null) return;
            Set<String> now = new HashSet<>();
            // A device is keyed by IP, falling back to its key() when it has no IP.
            for (LanScan.Device d : lr.devices) now.add(d.ip != null ? d.ip : d.key());
            // The first successful scan only sets the baseline, so devices already present are not
            // reported as joins.
            if (!firstDevScan) {
                int count = knownDevices.size();
                // count starts at the previous total and goes up by one for each new identifier,
                // so each join line shows the running total.
                for (String id : now) if (!knownDevices.contains(id)) {
                    devJoins++; String m = "دخل جهاز إلى الشبكة (" + (++count) + " الآن)";
                    line(DeepTrace.INFO, m); events.add(stamp() + " " + m);
                }
                Set<String> kept = new HashSet<>(now);
                for (String id : knownDevices) {
                    if (now.contains(id)) { misses.remove(id); continue; }
                    // A known device missing for the first time is kept and its miss is counted.
                    // Missing again on the next scan makes c = 2, which counts as a leave.
                    // Reappearing clears the count.
                    int c = misses.containsKey(id) ? misses.get(id) + 1 : 1;
                    if (c >= 2) { // غاب مرّتين متتاليتين → يُحسب خروجاً
                        misses.remove(id); devLeaves++;
                        String m = "خرج جهاز من الشبكة (" + (--count) + " الآن)";
                        line(DeepTrace.INFO, m); events.add(stamp() + " " + m);
                    } else { misses.put(id, c); kept.add(id); }
                }
                now = kept;
            } else line(DeepTrace.INFO, "وُجد " + now.size() + " جهاز على الشبكة (حدّ أدنى تقديري).");
            firstDevScan = false;
            // Devices kept after a single miss stay in knownDevices and in curDevs, so the count
            // drops only after two consecutive misses.
            knownDevices = now; curDevs = now.size();
            // devMin starts at Integer.MAX_VALUE so the first recorded count becomes the minimum.
            devCounts.add(curDevs); devPeak = Math.max(devPeak, curDevs); devMin = Math.min(devMin, curDevs);
        } catch (Throwable ignored) {}
    }

    private void registerCallbacks(ConnectivityManager cm) {
        try {
            // wifiUp starts true, so an onAvailable for the already-connected network logs
            // nothing; only an available event after a loss is reported as a reconnect.
            netCb = new ConnectivityManager.NetworkCallback() {
                @Override public void onLost(Network n) {
                    if (stopped) return;
                    wifiUp = false; wifiDrops++;
                    line(DeepTrace.BAD, "انقطع الاتصال بالواي فاي");
                    events.add(stamp() + " انقطع الاتصال بالواي فاي");
                }
                @Override public void onAvailable(Network n) {
                    if (stopped) return;
                    if (!wifiUp) { wifiUp = true; line(DeepTrace.OK, "عاد الاتصال بالواي فاي"); events.add(stamp() + " عاد الاتصال بالواي فاي"); }
                }
            };
            // Listens only to Wi-Fi networks, so loss or return of other transports is ignored.
            cm.registerNetworkCallback(new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build(), netCb);
        } catch (Throwable ignored) {}
    }

    /* ================= الدقائق والحالة والختام ================= */

    private void closeMinute() {
        // Snapshot of one minute. minuteMean() drains each series' minute buffer, so every sample
        // lands in exactly one bucket; the device count and rates are the current values, not
        // minute averages.
        Minute m = new Minute();
        m.gwMs = gw.minuteMean();
        m.netMs = net.minuteMean();
        m.devs = curDevs;
        m.downKbps = curDownKbps; m.upKbps = curUpKbps;
        minutes.add(m);
    }

    /**
     * Compact status line every 3 seconds; gw jitter uses only the last 10 differences, so it
     * reflects recent behaviour.
     */
    private void status(int elapsed) {
        StringBuilder sb = new StringBuilder();
        sb.append("[").append(fmtTime(elapsed)).append("] ");
        sb.append("gw ").append(fmt(gw.lastMs)).append(" j").append(fmt1(gw.recentJitter()));
        sb.append(" | net ").append(fmt(net.lastMs));
        sb.append(" | wifi ").append(curRssi > WifiInfo.INVALID_RSSI ? curRssi + "dBm" : "?");
        sb.append(" ").append(curTx > 0 ? curTx : "?").append("/").append(curRx > 0 ? curRx : "?").append("Mbps ");
        if (curDevs >= 0) sb.append("| dev ").append(curDevs).append(" ");
        sb.append("| ↓").append(rate(curDownKbps)).append(" ↑").append(rate(curUpKbps));
        // The line turns into a warning when the last gateway reply took over 60 ms or the last
        // internet reply over 250 ms; a lost packet sets lastMs to -1, which does not warn.
        line(gw.lastMs > 60 || net.lastMs > 250 ? DeepTrace.WARN : DeepTrace.OK, sb.toString());
    }

    private void finish(String reason) {
        // Setting stopped here also ends the main loop and ping readers when finish() comes from
        // an error path.
        if (finished) return; finished = true; stopped = true;
        // Destroying the ping processes closes their output, so the reader threads leave their
        // blocking readLine.
        for (Process p : procs) try { p.destroy(); } catch (Throwable ignored) {}
        try {
            ConnectivityManager c = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (netCb != null) c.unregisterNetworkCallback(netCb);
        } catch (Throwable ignored) {}

        DeepTrace.Report report = new DeepTrace.Report();
        report.title = "تقرير المراقبة الحيّة للشبكة";
        report.when = new SimpleDateFormat("yyyy-MM-dd  HH:mm", Locale.US).format(new Date());
        int seconds = (int) ((System.currentTimeMillis() - t0) / 1000);

        // An explicit reason, or fewer than 5 gateway samples, gives a one-line result with no
        // analysis.
        if (reason != null || gw.sampleCount() < 5) {
            DeepTrace.Section s = new DeepTrace.Section("النتيجة");
            s.add("✖", reason != null ? reason : "الجلسة قصيرة جدًا لتحليل مفيد (أقل من 5 عيّنات). اتركها تعمل دقيقة على الأقل.");
            report.sections.add(s);
            listener.done(report);
            return;
        }

        line(DeepTrace.HEAD, "── تحليل الجلسة (" + fmtTime(seconds) + ") ──");
        analyse(report, seconds);
        listener.done(report);
    }

    /* ================= التحليل والحكم ================= */

    private void analyse(DeepTrace.Report report, int seconds) {
        // Builds the report sections in order, gathers advice in fixes, and then puts the verdict
        // section first at index 0.
        List<String> fixes = new ArrayList<>();
        // === الراوتر ===
        DeepTrace.Section gs = new DeepTrace.Section("الراوتر (البوّابة)" + (vendorModel != null ? " — " + vendorModel : ""));
        gs.add("ℹ", "زمن الاستجابة: متوسط " + fmt(gw.mean()) + " · وسيط " + fmt(gw.median())
            + " · 95% " + fmt(gw.pct(95)) + " · أعلى " + fmt(gw.max()) + " (" + gw.sampleCount() + " عيّنة)");
        // Gateway jitter under 8 ms gets a check mark; the text cites 5 ms as typical.
        gs.add(gw.jitter() < 8 ? "✔" : "◐", "التذبذب " + fmt1(gw.jitter()) + "ms" + (gw.jitter() < 8 ? " — مستقر." : " (الطبيعي أقل من 5)."));
        gs.add(gw.lossPct() < 1 ? "✔" : "⚠", "فقد الحزم نحو الراوتر " + fmt1(gw.lossPct()) + "% (" + gw.lostCount() + " حزمة).");
        gs.add(gw.spikes() == 0 ? "✔" : "◐", "قفزات التأخير: " + gw.spikes() + (gw.spikes() > 0 ? " (أعلى من " + SPIKE_MS + "ms)." : "."));
        if (!webMs.isEmpty()) gs.add(p95(webMs) > 600 ? "◐" : "✔", "استجابة صفحة الراوتر: وسيط " + fmt(median(webMs)) + " · 95% " + fmt(p95(webMs)) + " (مؤشر لانشغال الراوتر).");
        report.sections.add(gs);

        // === شريحة الإنترنت ===
        DeepTrace.Section ns = new DeepTrace.Section("الإنترنت وDNS");
        if (net.sampleCount() > 0) {
            ns.add("ℹ", "زمن الاستجابة إلى 1.1.1.1: متوسط " + fmt(net.mean()) + " · وسيط " + fmt(net.median())
                + " · 95% " + fmt(net.pct(95)) + " · أعلى " + fmt(net.max()));
            // Median internet latency minus median gateway latency estimates the time added beyond
            // the router.
            ns.add("ℹ", "الزمن المضاف بعد الراوتر (خط المزوّد والعبور) ≈ " + fmt(net.median() - gw.median()));
            ns.add(net.lossPct() < 1 ? "✔" : "⚠", "فقد الحزم نحو الإنترنت " + fmt1(net.lossPct()) + "% · تذبذب " + fmt1(net.jitter()) + "ms.");
            // Loss at 1% or more toward the internet with under 0.5% toward the router places the
            // problem after the router.
            if (net.lossPct() >= 1 && gw.lossPct() < 0.5) fixes.add("الفقد يظهر بعد الراوتر وليس قبله: المشكلة في خط المزوّد أو العبور، لا في الواي فاي.");
        }
        if (!dnsGw.isEmpty()) {
            ns.add(median(dnsGw) > 200 ? "◐" : "✔", "DNS الشبكة: وسيط " + fmt(median(dnsGw)) + " · أعلى " + fmt(Collections.max(dnsGw))
                + (dnsPub.isEmpty() ? "" : " (مقابل 1.1.1.1: " + fmt(median(dnsPub)) + ")"));
            // Advice needs the network DNS median to be over three times the public one and above
            // 100 ms, so small absolute gaps are ignored.
            if (!dnsPub.isEmpty() && median(dnsGw) > median(dnsPub) * 3 && median(dnsGw) > 100)
                fixes.add("DNS الراوتر أبطأ بوضوح من DNS عام؛ جرّب تغيير DNS الجهاز إلى 1.1.1.1 أو 8.8.8.8.");
        }
        report.sections.add(ns);

        // === الواي فاي ===
        DeepTrace.Section ws = new DeepTrace.Section("الواي فاي (من هاتفك)");
        if (!rssi.isEmpty()) {
            int min = Collections.min(rssi), max = Collections.max(rssi);
            double avg = 0; for (int r : rssi) avg += r; avg /= rssi.size();
            // -70 dBm or weaker counts as a weak sample.
            int weak = 0; for (int r : rssi) if (r <= -70) weak++;
            ws.add(avg > -67 ? "✔" : "◐", "قوة الإشارة: متوسط " + Math.round(avg) + " · أضعف " + min + " · أقوى " + max + " dBm"
                + (weak > 0 ? " — " + (weak * 100 / rssi.size()) + "% من الوقت أضعف من -70." : "."));
            // Integer percentage. Example: 7 weak samples out of 30 gives 23%, which is over 20
            // and adds the advice.
            if (weak * 100 / rssi.size() > 20) fixes.add("إشارة هاتفك ضعيفة جزءًا مهمًا من الوقت؛ قرّبه من الراوتر أو قلّل الجدران بينهما.");
        }
        if (!txMbps.isEmpty()) {
            ws.add("ℹ", "سرعة الربط الفعلية: إرسال " + Collections.min(txMbps) + "–" + Collections.max(txMbps) + " Mbps"
                + (rxMbps.isEmpty() ? "" : " · استقبال " + Collections.min(rxMbps) + "–" + Collections.max(rxMbps) + " Mbps")
                + " (تنخفض عند ضعف الإشارة أو كثرة الأخطاء في الهواء).");
            // Flags a link-speed drop only when the minimum is under a third of a maximum of at
            // least 100 Mbps. Example: 100 and 400 gives 300 < 400, which is flagged.
            if (Collections.min(txMbps) * 3 < Collections.max(txMbps) && Collections.max(txMbps) >= 100)
                ws.add("◐", "سرعة الربط هبطت إلى أقل من ثلث أعلى قيمة: علامة تداخل أو ضعف متقطّع.");
        }
        ws.add(wifiDrops == 0 ? "✔" : "⚠", "انقطاعات الواي فاي: " + wifiDrops + " · تبدّل نقطة الوصول: " + roams + ".");
        if (wifiDrops > 0) fixes.add("انقطع الواي فاي " + wifiDrops + " مرة أثناء الجلسة. راجع سجل الراوتر أو أعد تشغيل نقطة الوصول.");
        if (roams >= 3) fixes.add("الهاتف انتقل بين نقاط الوصول " + roams + " مرات؛ الانتقال الكثير يسبب تقطّعًا لحظيًا. فكّر بتثبيت قناة/قوة كل نقطة.");
        if (loadNote != null) ws.add("ℹ", loadNote + ".");
        report.sections.add(ws);

        // === الأجهزة والحمل ===
        DeepTrace.Section ds = new DeepTrace.Section("الأجهزة والحمل");
        double corrLoad = 0, corrDevs = 0;
        if (!devCounts.isEmpty()) ds.add("ℹ", "الأجهزة المكتشفة: " + devMin + " إلى " + devPeak + " (حدّ أدنى تقديري) · دخول " + devJoins + " · خروج " + devLeaves + ".");
        ds.add("ℹ", "الهاتف لا يرى استهلاك كل جهاز؛ لرقم كل جهاز راجع صفحة «العملاء» في الراوتر نفسه.");
        // Correlation needs at least 6 closed minutes; corr() also returns 0 unless 6 usable
        // minutes remain after filtering.
        if (minutes.size() >= 6) {
            // ارتباط: زمن الراوتر مع السرعة الكلية، مع عدد الأجهزة.
            corrLoad = corr(minutes, 0);
            corrDevs = corr(minutes, 1);
            // A coefficient of 0.5 or more between phone traffic and gateway latency is reported
            // as load-related delay.
            if (corrLoad >= 0.5) {
                ds.add("◐", "التأخير يرتفع حين يشتغل تنزيل/رفع على هاتفك (ارتباط " + fmt1(corrLoad) + "): مؤشر على Bufferbloat أو ازدحام الراوتر تحت الحمل. جرّب تفعيل SQM/QoS في الراوتر.");
                fixes.add("التأخير يزداد مع الحمل: الراوتر لا يدير الطوابير جيدًا تحت الاستخدام (Bufferbloat).");
            }
            if (corrDevs >= 0.5) ds.add("◐", "التأخير يزداد مع زيادة عدد الأجهزة (ارتباط " + fmt1(corrDevs) + ")؛ مؤشر لا إثبات.");
        } else ds.add("ℹ", "الجلسة أقصر من 6 دقائق؛ لا تكفي لربط التأخير بالحمل. اتركها 10 دقائق فأكثر.");
        report.sections.add(ds);

        // === فحص الراوتر العميق ===
        DeepTrace.Section gd = new DeepTrace.Section("فحص الراوتر العميق");
        if (dhcpNote != null) gd.add("ℹ", dhcpNote);
        if (dnsNote != null) gd.add("ℹ", dnsNote);
        if (v6Note != null) gd.add("ℹ", v6Note);
        if (mtuNote != null) gd.add("ℹ", mtuNote);
        for (String s2 : securityNotes) gd.add("◐", s2);
        for (String s2 : securityOk) gd.add("✔", s2);
        report.sections.add(gd);

        // === خط الأحداث ===
        if (!events.isEmpty()) {
            DeepTrace.Section es = new DeepTrace.Section("خط الأحداث");
            // Only the first 15 events are listed, followed by a count of the rest.
            int show = Math.min(events.size(), 15);
            for (int i = 0; i < show; i++) es.add("•", events.get(i));
            if (events.size() > show) es.add("ℹ", "… و" + (events.size() - show) + " حدثًا آخر.");
            report.sections.add(es);
        }

        // === البيانات + الحكم ===
        NetMetrics nm = new NetMetrics();
        nm.live = true; nm.seconds = seconds;
        // Raw numbers for SimpleVerdict and report.extra; internet fields are set only when
        // replies exist, so fields left unset keep their defaults.
        nm.gwN = gw.sampleCount(); nm.gwMed = gw.median(); nm.gwP95 = gw.pct(95); nm.gwJit = gw.jitter(); nm.gwLoss = gw.lossPct();
        if (net.sampleCount() > 0) { nm.netMed = net.median(); nm.netP95 = net.pct(95); nm.netJit = net.jitter(); nm.netLoss = net.lossPct(); }
        if (!dnsGw.isEmpty()) nm.dnsMed = median(dnsGw);
        if (!dnsPub.isEmpty()) nm.dnsPubMed = median(dnsPub);
        if (!webMs.isEmpty()) nm.webP95 = p95(webMs);
        if (!rssi.isEmpty()) { int w = 0; double s = 0; for (int r : rssi) { s += r; if (r <= -70) w++; } nm.rssiAvg = (int) Math.round(s / rssi.size()); nm.rssiWeakPct = w * 100 / rssi.size(); }
        nm.wifiDrops = wifiDrops; nm.roams = roams; nm.loadCorr = corrLoad;
        report.extra = nm;

        SimpleVerdict verdict = SimpleVerdict.decide(nm);
        DeepTrace.Section v = new DeepTrace.Section("الحكم");
        v.add(verdict.problem ? "◐" : "✔", verdict.title);
        for (String c : verdict.also) v.add("◐", c);
        int i = 1; for (String st : verdict.steps) v.add("ℹ", "خطوة " + (i++) + ": " + st);
        for (String f : fixes) v.add("◐", f);
        v.add("ℹ", "الأرقام قياس فعلي من هاتف واحد خلال " + fmtTime(seconds) + "؛ كرّر الجلسة بأوقات الذروة للتأكد.");
        // Inserted at index 0 so the verdict leads the report, while being built last because it
        // needs every metric.
        report.sections.add(0, v);
        line(verdict.problem ? DeepTrace.WARN : DeepTrace.OK, verdict.title);
    }

    /* ================= الإحصاء ================= */

    private static double corr(List<Minute> list, int mode) {
        // Pearson correlation between gateway latency and total traffic (mode 0) or device count
        // (mode 1) over the minute buckets.
        int ii = 0;
        double sx = 0, sy = 0, sxx = 0, syy = 0, sxy = 0;
        for (Minute mm : list) {
            // Minutes without gateway replies have a mean of 0 and are skipped; mode 1 also skips
            // minutes before any device count.
            if (mm.gwMs <= 0) continue;
            double x = mode == 0 ? mm.downKbps + mm.upKbps : mm.devs;
            double y = mm.gwMs;
            if (mode == 1 && mm.devs < 0) continue;
            ii++; sx += x; sy += y; sxx += x * x; syy += y * y; sxy += x * y;
        }
        // Fewer than 6 usable minutes gives 0 instead of an unstable coefficient.
        if (ii < 6) return 0;
        double num = ii * sxy - sx * sy;
        double den = Math.sqrt((ii * sxx - sx * sx) * (ii * syy - sy * sy));
        // A zero denominator means one variable never changed, and 0 is returned instead of
        // dividing.
        return den <= 0 ? 0 : num / den;
    }

    /**
     * Returns the element at index size / 2 of a sorted copy, so an even count gives the upper of
     * the two middle values; an empty list returns 0.
     */
    private static double median(List<Double> l) { List<Double> c = new ArrayList<>(l); Collections.sort(c); return c.isEmpty() ? 0 : c.get(c.size() / 2); }
    /**
     * Nearest-rank 95th percentile. Example: 20 values give index ceil(19) - 1 = 18, the 19th
     * smallest.
     */
    private static double p95(List<Double> l) { List<Double> c = new ArrayList<>(l); Collections.sort(c); if (c.isEmpty()) return 0; return c.get(Math.min(c.size() - 1, (int) Math.ceil(c.size() * 0.95) - 1)); }

    /**
     * Seconds since t0, read by the ping threads for loss timing and by the event stamps.
     */
    private int elapsed() { return (int) ((System.currentTimeMillis() - t0) / 1000); }
    private String stamp() { return "[" + fmtTime(elapsed()) + "]"; }
    /**
     * Minutes are not wrapped into hours, so 7200 s prints as 120:00.
     */
    private static String fmtTime(int s) { return String.format(Locale.US, "%02d:%02d", s / 60, s % 60); }
    /**
     * Negative values are the no-reply marker and print as a dash; under 10 ms shows one decimal.
     */
    private static String fmt(double ms) { if (ms < 0) return "—"; return ms < 10 ? String.format(Locale.US, "%.1fms", ms) : Math.round(ms) + "ms"; }
    private static String fmt1(double v) { return String.format(Locale.US, "%.1f", v); }
    /**
     * Example: 1500 kbps prints as 1.5Mb, and 800 prints as 800kb.
     */
    private static String rate(double kbps) { return kbps >= 1000 ? String.format(Locale.US, "%.1fMb", kbps / 1000) : Math.round(kbps) + "kb"; }
    /**
     * DhcpInfo packs an IPv4 address with its first octet in the lowest byte, so bytes are printed
     * from low to high.
     */
    private static String ip(int i) { return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF) + "." + ((i >> 24) & 0xFF); }

    /**
     * An interrupt only shortens one tick; the loop ends only through the stopped flag or the time
     * cap.
     */
    private static void sleep(long ms) { try { Thread.sleep(ms); } catch (InterruptedException ignored) {} }

    /**
     * Called from several threads, so the listener must accept lines from any thread.
     */
    private void line(int kind, String text) { listener.line(kind, text); }
    private void prog(int p, String label) { listener.progress(p, label); }

    /* ================= الحالة ================= */

    private final long t0 = System.currentTimeMillis();
    /**
     * Written by ping threads and iterated by finish(), hence copy-on-write.
     */
    private final List<Process> procs = new CopyOnWriteArrayList<>();
    /**
     * gw is fed every 0.5 s by the gateway ping and net every second by the public-host ping.
     */
    private final Series gw = new Series("الراوتر"), net = new Series("الإنترنت");
    /**
     * These lists are written by probe, reader and scan threads and read by analyse(), so
     * copy-on-write lets them be iterated without locking.
     */
    private final List<Double> dnsGw = new CopyOnWriteArrayList<>();
    private final List<Double> dnsPub = new CopyOnWriteArrayList<>();
    private final List<Double> webMs = new CopyOnWriteArrayList<>();
    private final List<Integer> rssi = new CopyOnWriteArrayList<>();
    private final List<Integer> txMbps = new CopyOnWriteArrayList<>();
    private final List<Integer> rxMbps = new CopyOnWriteArrayList<>();
    private final List<Integer> devCounts = new CopyOnWriteArrayList<>();
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final List<Minute> minutes = new CopyOnWriteArrayList<>();
    /**
     * True while a background device scan runs, so the main loop does not start another.
     */
    private volatile boolean scanningDevs = false;

    /**
     * Kept so finish() can unregister it; it stays null when registration failed.
     */
    private ConnectivityManager.NetworkCallback netCb;
    private String gwIp;
    private String vendorModel, loadNote, dnsNote, v6Note, mtuNote, dhcpNote;
    private final List<String> securityNotes = new ArrayList<>();
    private final List<String> securityOk = new ArrayList<>();
    /**
     * -1 and INVALID_RSSI mark no reading yet; status() and the progress label print a question
     * mark for them.
     */
    private volatile int curRssi = WifiInfo.INVALID_RSSI, curTx = -1, curRx = -1, curDevs = -1;
    private volatile int curLoadPct = -1, curStations = -1;
    private volatile int roams = 0, wifiDrops = 0;
    private volatile String curBssid;
    private volatile boolean wifiUp = true;
    private volatile double curDownKbps, curUpKbps;
    /**
     * Replaced as a whole after each scan. It holds devices present now plus those that have
     * missed just one scan.
     */
    private Set<String> knownDevices = new HashSet<>();
    /**
     * Consecutive-miss count per device identifier; an entry is removed when the device reappears
     * or is counted as left.
     */
    private final Map<String, Integer> misses = new HashMap<>();
    private boolean firstDevScan = true;
    private int devJoins = 0, devLeaves = 0, devPeak = 0, devMin = Integer.MAX_VALUE;

    /**
     * One closed minute. gwMs and netMs are 0 when that minute had no replies.
     */
    private static class Minute { double gwMs, netMs; int devs; double downKbps, upKbps; }

    /** سلسلة قياس: عيّنات + فقد + تقارير دورية. */
    private static class Series {
        /**
         * Prefix for spike warnings so the log shows which target jumped.
         */
        final String name;
        private final List<Double> values = new CopyOnWriteArrayList<>();
        /**
         * lost and spikes are updated only from this series' single reader thread, and are
         * volatile so the loop and analysis see current values.
         */
        private volatile int lost = 0, spikes = 0;
        /**
         * Most recent reply time, or -1 after a loss, so status lines show a dash until the next
         * reply.
         */
        volatile double lastMs = -1;
        /**
         * Starts far in the past so the first spike is always reported.
         */
        private volatile long lastReport = -100;
        /**
         * Samples since the last closed minute, emptied by minuteMean().
         */
        private final List<Double> minuteBuf = new CopyOnWriteArrayList<>();

        Series(String name) { this.name = name; }
        /**
         * Spike counting here uses the median after adding the sample, with a 1 ms floor on the
         * median, so it is slightly stricter than the warning test in onReply.
         */
        void add(double ms) {
            values.add(ms); minuteBuf.add(ms); lastMs = ms;
            double med = median();
            if (ms > SPIKE_MS && ms > Math.max(1, med) * 4) spikes++;
        }
        void lost(int n, long now) { lost += n; lastMs = -1; }
        /**
         * Allows a report when at least 2 seconds have passed since the last one, and records the
         * time only when it allows one.
         */
        boolean shouldReport(long nowSec) { if (nowSec - lastReport >= 2) { lastReport = nowSec; return true; } return false; }
        int sampleCount() { return values.size(); }
        int lostCount() { return lost; }
        int spikes() { return spikes; }
        /**
         * Loss percentage over replies plus lost packets. Example: 990 replies and 10 lost gives
         * 1.0%.
         */
        double lossPct() { int total = values.size() + lost; return total == 0 ? 0 : lost * 100.0 / total; }
        double mean() { if (values.isEmpty()) return 0; double s = 0; for (double v : values) s += v; return s / values.size(); }
        double median() { return pct(50); }
        double max() { if (values.isEmpty()) return 0; return Collections.max(values); }
        /**
         * Nearest-rank percentile on a sorted copy, with the index clamped to 0 and to size - 1.
         * Example: p = 50 with 5 values gives ceil(2.5) - 1 = 2, the middle value.
         */
        double pct(int p) { if (values.isEmpty()) return 0; List<Double> c = new ArrayList<>(values); Collections.sort(c); return c.get(Math.min(c.size() - 1, (int) Math.ceil(p / 100.0 * c.size()) - 1 < 0 ? 0 : (int) Math.ceil(p / 100.0 * c.size()) - 1)); }
        /**
         * Mean absolute difference between consecutive samples. Example: 2, 4, 3 gives (2 + 1) / 2
         * = 1.5.
         */
        double jitter() { if (values.size() < 2) return 0; double s = 0, prev = -1; boolean first = true; int n = 0; for (double v : values) { if (!first) { s += Math.abs(v - prev); n++; } first = false; prev = v; } return n == 0 ? 0 : s / n; }
        /**
         * Same measure over at most the last 10 differences, and needs 3 or more samples.
         */
        double recentJitter() { int size = values.size(); if (size < 3) return 0; double s = 0; int n = 0, start = Math.max(1, size - 10); for (int i = start; i < size; i++) { s += Math.abs(values.get(i) - values.get(i - 1)); n++; } return n == 0 ? 0 : s / n; }
        /**
         * Returns the mean and empties the buffer, so each call covers only the samples since the
         * previous call; it returns 0 when none arrived.
         */
        double minuteMean() { if (minuteBuf.isEmpty()) return 0; double s = 0; for (double v : minuteBuf) s += v; double m = s / minuteBuf.size(); minuteBuf.clear(); return m; }
    }
}

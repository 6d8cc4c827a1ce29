/*
 * Runs a network health check on one daemon thread and fills a CheckResult stage by stage:
 * connection type, Wi-Fi details, gateway and internet ping, DNS time, public IP info, speed test,
 * service and game probes, LAN device count, then scoring and a text summary. Each stage reports
 * through Listener.onProgress inside a fixed percent band, and onDone is called with the finished
 * result. The volatile cancelled flag, set by cancel() from another thread, makes the stages that
 * check it skip and mutes progress, but onDone is still called.
 */
package com.dravolix.netcheck;

import android.content.Context;
import android.os.Build;

import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Orchestrates the full health check on a background thread. */
public class CheckEngine {

    /**
     * Both callbacks run on the "net-check" worker thread, not on the thread that called start.
     */
    public interface Listener {
        void onProgress(int percent, String message);
        void onDone(CheckResult result);
    }

    /**
     * Placed before the Mbps number so the Latin digits and unit keep left-to-right order inside
     * the right-to-left progress text.
     */
    private static final String LRM = "\u200E";
    /**
     * One host serves both the ICMP ping and the TCP fallback on port 443.
     */
    private static final String INTERNET_HOST = PublicHosts.CLOUDFLARE;

    /**
     * The application context is kept so the worker thread does not hold on to the short-lived
     * context the caller passed in.
     */
    private final Context appCtx;
    /**
     * Passed to NetProbe.fillWifi and used to decide whether WifiEnv.fill runs.
     */
    private final boolean locationGranted;
    /**
     * Volatile so the write from cancel() on another thread is seen by the worker between stages.
     */
    private volatile boolean cancelled = false;

    public CheckEngine(Context ctx, boolean locationGranted) {
        this.appCtx = ctx.getApplicationContext();
        this.locationGranted = locationGranted;
    }

    /**
     * This does not interrupt a running stage. A ping or speed test already under way finishes
     * first, and the speed wait can last up to 45 seconds.
     */
    public void cancel() { cancelled = true; }

    /**
     * Returns at once. The daemon flag keeps the thread from holding the process alive.
     */
    public void start(final Listener listener) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() { runAll(listener); }
        }, "net-check");
        t.setDaemon(true);
        t.start();
    }

    private void runAll(Listener listener) {
        CheckResult r = new CheckResult();

        SimpleDateFormat dtf = new SimpleDateFormat("yyyy-MM-dd  HH:mm", Locale.US);
        Date now = new Date();
        r.dateTime = dtf.format(now);
        // Built from the same Date as dateTime, so two checks started within the same second get
        // the same reference.
        r.refNumber = "HM-" + new SimpleDateFormat("yyMMdd-HHmmss", Locale.US).format(now);
        r.deviceModel = Build.MANUFACTURER + " " + Build.MODEL;
        r.androidVersion = "Android " + Build.VERSION.RELEASE;

        // Transport : 2 → 5
        emit(listener, 2, "فحص نوع الاتصال…");
        NetProbe.fillTransport(appCtx, r);
        emit(listener, 5, "فحص نوع الاتصال…");

        // A transport of "none" ends the check early with only a summary. Scoring.compute is never
        // called on that path.
        boolean hasTransport = !r.transport.equals("none");
        if (!hasTransport) {
            r.note("لا يوجد اتصال بأي شبكة؛ تعذّر إجراء بقية الفحوص.");
            finalizeSummary(r);
            emit(listener, 100, "اكتمل");
            listener.onDone(r);
            return;
        }

        // Wi-Fi + env : 7 → 15
        emit(listener, 7, "قراءة معلومات الواي فاي…");
        if (r.transport.equals("wifi")) {
            NetProbe.fillWifi(appCtx, r, locationGranted);
            // The SSID note is added only when the permission was refused and no name could be
            // read.
            if (!r.locationGranted && r.ssid == null) {
                r.note("اسم شبكة الواي فاي غير متاح (لم تُمنح صلاحية الموقع).");
            }
            if (r.rssiDbm == null) {
                r.note("تعذّرت قراءة قوة إشارة الواي فاي على هذا الجهاز.");
            }
            if (locationGranted) WifiEnv.fill(appCtx, r);
        } else {
            r.note("لست متصلًا بواي فاي؛ فحوص إشارة الواي فاي لا تنطبق.");
        }
        emit(listener, 15, "قراءة معلومات الواي فاي…");

        // Gateway Ping : 17 → 25
        emit(listener, 17, "فحص الوصول إلى الراوتر…");
        if (r.gatewayIp != null) {
            // Short-interval ping first; retry with a plain ping if it produced no result at all.
            Ping.Result gp = Ping.systemPing(r.gatewayIp, 20, 1, "0.2");
            // Retries only when no loss figure came back at all. A measured 100% loss is a real
            // result and is not retried.
            if (!gp.success && gp.lossPct == null) gp = Ping.systemPing(r.gatewayIp, 5, 1);
            if (gp.success && gp.avgMs != null) {
                r.gatewayReachable = true;
                r.gatewayPingMs = gp.avgMs; r.gatewayJitterMs = gp.jitterMs; r.gatewayLossPct = gp.lossPct;
            } else if (gp.lossPct != null && gp.lossPct >= 100) {
                r.gatewayReachable = false;
                r.note("تعذّر الوصول إلى الراوتر عبر ping (قد يكون محجوبًا في بعض الشبكات).");
            } else {
                r.note("تعذّر قياس زمن استجابة الراوتر على هذا الجهاز.");
            }
        } else {
            r.note("عنوان الراوتر (البوابة) غير متاح؛ عادةً لأنك لست على واي فاي.");
        }
        // Runs whenever a gateway address exists, even if the ping failed.
        if (r.gatewayIp != null && !cancelled) {
            GatewayId.fill(r);
        }
        emit(listener, 25, "فحص الوصول إلى الراوتر…");

        // Internet Ping : 27 → 33
        emit(listener, 27, "فحص الوصول إلى الإنترنت…");
        r.internetHost = INTERNET_HOST;
        Ping.Result ip = Ping.systemPing(INTERNET_HOST, 10, 2);
        if (ip.success && ip.avgMs != null) {
            r.internetReachable = true;
            r.internetPingMs = ip.avgMs; r.internetJitterMs = ip.jitterMs; r.internetLossPct = ip.lossPct;
        } else {
            // Ping failed: fall back to a TCP "latency" measurement on 443.
            Ping.Result lat = Ping.tcpLatency(INTERNET_HOST, 443, 5, 2000);
            if (lat.success) {
                r.internetReachable = true;
                r.internetPingMs = lat.avgMs; r.internetJitterMs = lat.jitterMs; r.internetLossPct = lat.lossPct;
                r.note("قيم زمن الاستجابة قُدِّرت عبر اتصال TCP لأن ping غير متاح على هذا الجهاز.");
            } else {
                r.internetReachable = false;
                r.note("تعذّر الوصول إلى خادم فحص الإنترنت؛ تحقّق من اتصالك ثم أعد الفحص.");
            }
        }
        emit(listener, 33, "قياس زمن الاستجابة…");

        // DNS : 33 → 37
        try {
            long t0 = System.nanoTime();
            InetAddress.getByName("www.google.com");
            // The nanosecond difference divided by 1e6 gives milliseconds, for example 42,000,000
            // ns gives 42.0 ms.
            r.dnsMs = (System.nanoTime() - t0) / 1e6;
        } catch (Exception e) {
            r.note("تعذّر قياس زمن ترجمة DNS.");
        }
        emit(listener, 37, "قياس زمن ترجمة DNS…");

        // Public IP info : 37 → 38  (needs internet)
        if (!cancelled && (Boolean.TRUE.equals(r.internetReachable) || r.hasInternetCapability)) {
            IpInfo.Result info = IpInfo.fetch();
            if (info.ok()) {
                r.publicIp = info.ip; r.isp = info.isp; r.city = info.city; r.country = info.country;
            }
        }
        emit(listener, 38, "جلب معلومات الاتصال العام…");

        // Speed : 39 → 72
        if ((!Boolean.TRUE.equals(r.internetReachable) && !r.hasInternetCapability) || cancelled) {
            r.note("تخطّي قياس السرعة لعدم توفر وصول للإنترنت.");
            emit(listener, 72, "تخطّي قياس السرعة…");
        } else {
            r.speedServer = "Cloudflare / CacheFly (عدة اتصالات متزامنة)";
            // Single-element arrays let the anonymous listener write values, because captured
            // locals must be effectively final.
            final SpeedEngine.Result[] sbox = new SpeedEngine.Result[1];
            CountDownLatch latch = new CountDownLatch(1);
            final String[] phase = { "PING" };
            final long[] phaseStart = { System.nanoTime() };
            emit(listener, 39, "قياس سرعة التنزيل…");
            new SpeedEngine(new SpeedEngine.Listener() {
                @Override public void phase(String name) { phase[0] = name; phaseStart[0] = System.nanoTime(); }
                @Override public void sample(double mbps) {
                    double t = (System.nanoTime() - phaseStart[0]) / 1e9;
                    if (phase[0].equals("DOWNLOAD")) {
                        // Download progress covers 39 to 58 over 14 seconds. At 7 s, f is 0.5 and
                        // progress is 39 + 9 = 48.
                        double f = clamp01(t / 14.0);
                        emit(listener, 39 + (int) (f * 19), "قياس سرعة التنزيل…  " + LRM + Math.round(mbps) + " Mbps");
                    } else if (phase[0].equals("UPLOAD")) {
                        // Upload progress covers 60 to 72 over 10 seconds. At 5 s, progress is 60
                        // + 6 = 66.
                        double f = clamp01(t / 10.0);
                        emit(listener, 60 + (int) (f * 12), "قياس سرعة الرفع…  " + LRM + Math.round(mbps) + " Mbps");
                    }
                }
                @Override public void done(SpeedEngine.Result x) { sbox[0] = x; latch.countDown(); }
            }, r.transport.equals("cellular")).start();
            // If done has not fired within 45 seconds, or the wait is interrupted, sbox[0] is
            // still null and both speeds are noted as failed.
            try { latch.await(45, TimeUnit.SECONDS); } catch (InterruptedException ignored) {}
            SpeedEngine.Result sr = sbox[0];
            if (sr != null && sr.down != null) {
                // round1 keeps one decimal: 87.46 becomes 874.6, rounds to 875, and gives 87.5.
                r.downloadMbps = round1(sr.down); r.downloadPeak = round1(sr.downPeak); r.downloadMin = round1(sr.downMin);
            } else r.note("تعذّر قياس سرعة التنزيل.");
            // The series and burst fields are copied whenever a result exists, even when the
            // averages are null.
            if (sr != null) {
                r.downSustained = sr.downSustained; r.downBurstSecs = sr.downBurstSecs;
                r.downBurst = sr.downBurst; r.downSeries = sr.downSeries;
                r.upSustained = sr.upSustained; r.upBurstSecs = sr.upBurstSecs;
                r.upBurst = sr.upBurst; r.upSeries = sr.upSeries;
            }
            if (sr != null && sr.up != null) {
                r.uploadMbps = round1(sr.up); r.uploadPeak = round1(sr.upPeak); r.uploadMin = round1(sr.upMin);
            } else r.note("تعذّر قياس سرعة الرفع.");
            emit(listener, 72, "قياس سرعة الرفع…");
        }

        // Service probes : 74 → 82
        if (!cancelled) {
            emit(listener, 74, "فحص الوصول لتطبيقات التواصل…");
            r.services.addAll(ServiceProbe.probeAll(3000));
            int okCount = 0;
            for (CheckResult.ServiceResult s : r.services) if (Boolean.TRUE.equals(s.reachable)) okCount++;
            // The note needs at least one probed service with none reachable. An empty list adds
            // no note.
            if (!r.services.isEmpty() && okCount == 0) {
                r.note("تعذّر الوصول إلى خدمات التواصل المفحوصة.");
            }
            emit(listener, 82, "فحص الوصول لتطبيقات التواصل…");
        }

        // Game services latency : 83 → 89
        if (!cancelled) {
            emit(listener, 83, "فحص زمن خوادم الألعاب…");
            r.gameServices.addAll(ServiceProbe.probe(ServiceProbe.GAMES, 3000));
            emit(listener, 89, "فحص زمن خوادم الألعاب…");
        }

        // LAN scan : 90 → 97
        if (r.transport.equals("wifi") && !cancelled) {
            emit(listener, 90, "مسح الشبكة المحلية وعدّ الأجهزة…");
            LanScan.Result ls = LanScan.scan(appCtx, 350);
            r.localDevices = ls.count; r.localScanNote = ls.note;
            if (ls.count == null) r.note("تعذّر مسح الشبكة المحلية لعدّ الأجهزة.");
            emit(listener, 97, "مسح الشبكة المحلية…");
        } else if (!r.transport.equals("wifi")) {
            r.localScanNote = "عدّ الأجهزة المحلية يتطلب اتصال واي فاي.";
        }

        // Score + summary : 98 → 100
        emit(listener, 98, "إنشاء التقرير…");
        // Scoring runs before the summary is built.
        Scoring.compute(r);
        finalizeSummary(r);
        emit(listener, 100, "اكتمل");
        listener.onDone(r);
    }

    /**
     * Each sentence is added only when its data was filled earlier. Trim removes the trailing
     * space left by the last sentence.
     */
    private void finalizeSummary(CheckResult r) {
        StringBuilder s = new StringBuilder();
        if (r.transport.equals("none")) {
            r.summary = "لا يوجد اتصال بالشبكة؛ لم يكتمل الفحص.";
            return;
        }
        if (Boolean.TRUE.equals(r.internetReachable)) s.append("الاتصال بالإنترنت يعمل. ");
        else if (Boolean.FALSE.equals(r.internetReachable)) s.append("تعذّر الوصول إلى الإنترنت أثناء الفحص. ");
        if (r.transport.equals("cellular")) s.append("ملاحظة: الفحص جرى عبر بيانات الهاتف وليس واي فاي الخدمة. ");
        if (r.transport.equals("wifi") && r.signalBars != null) {
            // One bar or fewer counts as weak, two as medium, and three or more as good.
            if (r.signalBars <= 1) s.append("إشارة الواي فاي ضعيفة؛ قد تؤثر على الأداء. ");
            else if (r.signalBars == 2) s.append("إشارة الواي فاي متوسطة. ");
            else s.append("إشارة الواي فاي جيدة. ");
        }
        if (r.downloadMbps != null || r.uploadMbps != null) {
            s.append("تم قياس السرعة؛ قارنها بسرعة باقتك المسجّلة. ");
        }
        int svcOk = 0;
        for (CheckResult.ServiceResult sv : r.services) if (Boolean.TRUE.equals(sv.reachable)) svcOk++;
        if (!r.services.isEmpty()) s.append("خدمات التواصل: ").append(svcOk).append("/").append(r.services.size()).append(" متاحة. ");
        if (r.localDevices != null) s.append("أجهزة نشطة على شبكتك: ~").append(r.localDevices).append(". ");
        if (!r.incomplete.isEmpty()) s.append("توجد فحوص لم تكتمل أو غير متاحة (مفصّلة في التقرير).");
        r.summary = s.toString().trim();
    }

    /**
     * Once cancelled, no progress is sent, not even 100. runAll still calls onDone directly.
     */
    private void emit(Listener l, int p, String m) {
        if (cancelled) return;
        l.onProgress(p, m);
    }

    private static double round1(double v) { return Math.round(v * 10.0) / 10.0; }
    /**
     * Keeps the elapsed-time fraction within 0 to 1, so progress stays inside its band after the
     * expected time has passed.
     */
    private static double clamp01(double v) { return v < 0 ? 0 : (v > 1 ? 1 : v); }
}

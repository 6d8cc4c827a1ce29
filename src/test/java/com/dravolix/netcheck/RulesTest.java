/*
 * Runs unit tests for the app's rules and network helpers under Robolectric, so Android types,
 * preferences and files work. Each test builds its input by hand (CheckResult, NetMetrics, history
 * entries, health records), calls one static rule and asserts the exact code, number or text it
 * returns. The network cases rely on the addresses and records in the bench's data. The wifi() and
 * entry() helpers give a baseline that a test changes one field at a time, so each assertion shows
 * which single change moves the result.
 */
package com.dravolix.netcheck;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules, branches and error paths that the jobs rest on. Network cases use the local bench. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * Robolectric gives each test a fresh application, so stored files and preferences do not
     * carry from one test to the next. The first-scan and health-log checks depend on that.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void pingReadsRepliesAndLoss() {
        // Loopback always replies, so loss must be exactly 0, and average and jitter must not be
        // negative.
        Ping.Result p = Ping.systemPing("127.0.0.1", 3, 1, "0.2");
        assertTrue(p.success);
        assertEquals(0.0, p.lossPct, 0);
        assertTrue(p.avgMs >= 0 && p.jitterMs >= 0);
        // Port 9 is expected to be closed on loopback. With every attempt failing, loss is 100 and
        // avgMs stays null rather than 0.
        Ping.Result closed = Ping.tcpLatency("127.0.0.1", 9, 2, 300);
        assertFalse(closed.success);
        assertEquals(100.0, closed.lossPct, 0);
        assertNull(closed.avgMs);
    }

    @Test
    public void addressClassesAndHints() {
        assertTrue(DeepNet.isPrivate("10.0.0.1") && DeepNet.isPrivate("172.16.0.1") && DeepNet.isPrivate("192.168.1.1"));
        assertFalse(DeepNet.isPrivate("172.32.0.1") || DeepNet.isPrivate("8.8.8.8") || DeepNet.isPrivate("fe80::1"));
        assertTrue(DeepNet.isCgnat("100.64.0.1") && DeepNet.isCgnat("100.127.255.255"));
        assertFalse(DeepNet.isCgnat("100.63.0.1") || DeepNet.isCgnat("100.128.0.1"));
        // The code is found inside a longer label (fra02) and in either case (BGW). A name without
        // one, or null, gives null.
        assertEquals("FRA=فرانكفورت", DeepNet.airportHint("ae-1.r01.fra02.de.bb.gin.ntt.net"));
        assertEquals("BGW=بغداد", DeepNet.airportHint("cache-bgw1-BGW"));
        assertNull(DeepNet.airportHint("www.google.com"));
        assertNull(DeepNet.airportHint(null));
        assertNull(DeepNet.match(null, "(x)"));
        assertEquals("abc…", DeepNet.trunc("abcdef", 4));
    }

    @Test
    public void registryLookupsOverDoh() {
        // ipToAsn reads the bench's Cymru-style TXT answer over DoH, in the form asn | prefix | cc
        // | registry | date, and keeps the first three fields.
        assertArrayEquals(new String[]{"64501", "203.0.113.0/24", "IQ"}, DeepNet.ipToAsn("203.0.113.45"));
        assertArrayEquals(new String[]{"IQ", "HOMENET-AS - HomeNet Telecom, IQ"}, DeepNet.asInfo("64501"));
        assertEquals("AS64501 HOMENET-AS", DeepNet.asLabel("64501"));
        assertEquals("dsl-203-0-113-45.pool.homenet.example", DeepNet.rdns("203.0.113.45"));
        assertEquals("", DeepNet.rdns("203.0.113.46"));
        assertArrayEquals(new String[]{"؟", "AS99999"}, DeepNet.asInfo("99999"));
        assertNull(DeepNet.ipToAsn("2001:db8::1"));
        assertTrue(DeepNet.doh("nx.invalid", "A").isEmpty());
    }

    @Test
    public void rawDnsAnswersErrorsAndSilence() {
        DnsRaw.Ans a = DnsRaw.query("127.0.1.1", "www.google.com", DnsRaw.A, 0, 1500);
        assertTrue(a.ok);
        assertEquals(Arrays.asList("127.0.3.2"), a.data);
        assertEquals(0, a.rcode);
        // o-o.myaddr.l.google.com answers with the egress address of the resolver that was asked,
        // here 127.0.2.2.
        DnsRaw.Ans txt = DnsRaw.query("127.0.2.2", "o-o.myaddr.l.google.com", DnsRaw.TXT, 0, 1500);
        assertEquals(Arrays.asList("172.253.226.37"), txt.data);
        DnsRaw.Ans nx = DnsRaw.query("127.0.1.1", "nothing-here.example", DnsRaw.A, 0, 1500);
        // NXDOMAIN still counts as ok because a reply arrived. Only data is empty, and rcode
        // carries 3.
        assertTrue(nx.ok && nx.data.isEmpty());
        assertEquals(3, nx.rcode);
        assertFalse(DnsRaw.query("127.0.2.53", "example.com", DnsRaw.A, 0, 300).ok);
    }

    @Test
    public void gatewayIdentity() {
        CheckResult r = new CheckResult();
        assertNull(GatewayId.describe(r));
        r.gatewayIp = "127.0.1.1";
        GatewayId.fill(r);
        assertEquals("TP-Link Archer C6", GatewayId.describe(r));
        assertEquals("tplink", GuideData.idFor(GatewayId.describe(r)));
        r.routerModel = "AX1500";
        assertEquals("TP-Link — AX1500", GatewayId.describe(r));
        CheckResult silent = new CheckResult();
        silent.gatewayIp = "127.0.2.53";
        GatewayId.fill(silent);
        assertNull(silent.routerVendor);
        // A gateway that never answers leaves routerVendor null, and webMs reports -1.
        assertEquals(-1, GatewayId.webMs("127.0.2.53"), 0);
    }

    @Test
    public void lanScanNeedsTheWifiAddress() {
        // LoopbackWifi.connect is not called here, so the phone has no Wi-Fi address and the scan
        // returns a note instead of a count.
        LanScan.Result r = LanScan.scanDetailed(ctx, null);
        assertNull(r.count);
        assertEquals("تعذّر معرفة عنوان الهاتف على الواي فاي.", r.note);
    }

    @Test
    public void outageVerdictFollowsTheSamplerOrder() {
        // Each step sets one more flag, so the verdict moves through the checks in order: no
        // network, router silent, line down, network DNS broken while public DNS works, sites not
        // opening, then all working.
        OutageCheck.Result r = new OutageCheck.Result();
        assertTrue(MainActivity.outageVerdict(r).startsWith("لا يوجد اتصال بأي شبكة"));
        r.transport = "wifi";
        r.gwKnown = true;
        assertTrue(MainActivity.outageVerdict(r).startsWith("الراوتر لا يردّ"));
        r.gwOk = true;
        assertTrue(MainActivity.outageVerdict(r).contains("خط الإنترنت مقطوع"));
        r.net2 = true;
        r.dnsPub = true;
        assertTrue(MainActivity.outageVerdict(r).contains("DNS الشبكة معطّل (DNS العام يعمل)"));
        r.dnsSys = true;
        assertTrue(MainActivity.outageVerdict(r).contains("المواقع لا تفتح"));
        r.http = true;
        assertTrue(MainActivity.outageVerdict(r).startsWith("كل شيء يعمل"));
    }

    @Test
    public void comparisonSkipsWhatWasNotMeasured() {
        HistoryStore.Entry p = new HistoryStore.Entry();
        p.dateTime = "2026-12-01  20:00";
        p.score = 70;
        p.ping = 30.0;
        CheckResult r = new CheckResult();
        r.healthScore = 62;
        r.downloadMbps = 20.0;
        r.internetPingMs = 45.5;
        // Only values present in both scans appear, so download is skipped because the previous
        // entry lacks it. The score line shows 62 − 70 = -8, and U+200E keeps the numbers
        // left-to-right inside Arabic text.
        assertEquals("مقارنة بالفحص السابق (2026-12-01  20:00):\n• التقييم: 70 ← 62 (-8)\n• زمن الاستجابة: \u200E30 ← 45.5 ms",
                MainActivity.compare(p, r));
    }

    @Test
    public void healthJobTurnsOff() {
        HealthJobService.setEnabled(ctx, true);
        assertTrue(HealthJobService.isEnabled(ctx));
        HealthJobService.setEnabled(ctx, false);
        assertFalse(HealthJobService.isEnabled(ctx));
    }

    @Test
    public void diagnosisSidesWithTheWeakerLayer() {
        // From the healthy baseline, each change isolates one layer. Internet down with the router
        // up blames the service. Both down with a good signal is unsure. The same with -80 dBm
        // blames the Wi-Fi.
        CheckResult r = wifi();
        assertEquals(Diagnosis.Kind.OK, Diagnosis.diagnose(r).kind);
        r.internetReachable = false;
        assertEquals(Diagnosis.Kind.SERVICE, Diagnosis.diagnose(r).kind);
        r.gatewayReachable = false;
        assertEquals(Diagnosis.Kind.UNSURE, Diagnosis.diagnose(r).kind);
        r.rssiDbm = -80;
        assertEquals(Diagnosis.Kind.WIFI, Diagnosis.diagnose(r).kind);

        CheckResult slowLine = wifi();
        // 250 ms to the internet against 3 ms to the router puts the fault on the line with high
        // confidence. A 70 ms router makes both layers slow, hence MIXED.
        slowLine.internetPingMs = 250.0;
        Diagnosis.Result d = Diagnosis.diagnose(slowLine);
        assertEquals(Diagnosis.Kind.SERVICE, d.kind);
        assertEquals("عالية", d.confidence);
        slowLine.gatewayPingMs = 70.0;
        assertEquals(Diagnosis.Kind.MIXED, Diagnosis.diagnose(slowLine).kind);

        CheckResult cell = wifi();
        cell.transport = "cellular";
        assertEquals(Diagnosis.Kind.SKIPPED, Diagnosis.diagnose(cell).kind);
        assertTrue(Diagnosis.doctorTips(cell, null).isEmpty());
        cell.transport = "none";
        assertEquals(Diagnosis.Kind.OFFLINE, Diagnosis.diagnose(cell).kind);
    }

    @Test
    public void scoreWeighsEachMeasurement() {
        CheckResult r = wifi();
        Scoring.compute(r);
        assertEquals(Integer.valueOf(100), r.healthScore);
        assertEquals("ممتاز", r.grade);
        CheckResult slow = wifi();
        slow.downloadMbps = 25.0;   // half of full marks at weight 2 of 8.5
        slow.internetPingMs = 110.0; // half at weight 1.5
        Scoring.compute(slow);
        // Worked: the two halves lose (2 × 0.5 + 1.5 × 0.5) / 8.5 = 1.75 / 8.5 ≈ 20.6% of the
        // score. That leaves 79.4, reported as 79.
        assertEquals(Integer.valueOf(79), slow.healthScore);
        // The verdicts are read by position, so their order in the list is part of the rule.
        assertFalse(slow.verdicts.get(5).ok);    // games need < 80 ms
        assertTrue(slow.verdicts.get(4).ok);     // 4K needs 25 Mbps
        CheckResult none = new CheckResult();
        Scoring.compute(none);
        assertNull(none.healthScore);
    }

    @Test
    public void peakHoursNeedEnoughScans() {
        List<HistoryStore.Entry> few = new ArrayList<>();
        for (int h : new int[]{9, 14, 21, 21}) few.add(entry(h, 10));
        // Four scans are too few, and the fifth makes enough. At 9h the mean is 10.5 against 10
        // elsewhere, about 5% apart, which is under the 20% the sentence names.
        assertFalse(PeakHours.compute(few).enough);
        few.add(entry(9, 11));
        PeakHours.Data d = PeakHours.compute(few);
        assertTrue(d.enough);
        assertEquals("سرعتك ثابتة تقريبًا خلال اليوم (الفرق بين أحسن وأضعف وقت أقل من 20%)", d.sentence);
        HistoryStore.Entry cell = entry(9, 100);
        cell.transport = "cellular";
        few.add(cell);
        // The cellular scan is not counted, so scans stays 5 and its 100 cannot spoil the Wi-Fi
        // comparison.
        assertEquals(5, PeakHours.compute(few).scans);
    }

    @Test
    public void burstIsAnEarlyPeakAboveTheSettledRate() {
        double[] shaped = {40, 42, 41, 20, 20, 21, 20, 19, 20, 20, 21, 20};
        // The series peaks at 42 early, then settles near 20. analyze reports the peak, the
        // settled rate, 1.5 at index 2, and a burst flag of 1.
        double[] an = SpeedEngine.analyze(shaped);
        assertEquals(42, an[0], 0);
        assertEquals(20, an[1], 0);
        assertEquals(1, an[3], 0);
        assertEquals(1.5, an[2], 0);
        double[] flat = {20, 21, 20, 22, 21, 20, 21, 20, 21, 20};
        assertEquals(0, SpeedEngine.analyze(flat)[3], 0);
        assertNull(SpeedEngine.analyze(new double[]{1, 2, 3}));
    }

    @Test
    public void simpleVerdictPutsTheWorstProblemFirst() {
        NetMetrics m = new NetMetrics();
        m.gwMed = 3; m.gwP95 = 5; m.gwJit = 1; m.gwLoss = 0; m.netMed = 30; m.netP95 = 40;
        // Each change adds a worse problem that takes the top spot: slow line, router loss, weak
        // signal, then Wi-Fi drops. At -80 dBm the instability remains as the single line in also.
        assertEquals(SimpleVerdict.Code.STABLE, SimpleVerdict.decide(m).code);
        m.netMed = 200;
        assertEquals(SimpleVerdict.Code.ISP_LINE, SimpleVerdict.decide(m).code);
        m.gwLoss = 5;
        SimpleVerdict v = SimpleVerdict.decide(m);
        assertEquals(SimpleVerdict.Code.WIFI_UNSTABLE, v.code);
        m.rssiAvg = -80;
        v = SimpleVerdict.decide(m);
        assertEquals(SimpleVerdict.Code.WIFI_WEAK, v.code);
        assertEquals(Arrays.asList("فيه عدم استقرار بين الهاتف والراوتر."), v.also);
        m.wifiDrops = 2;
        assertEquals(SimpleVerdict.Code.WIFI_DROPS, SimpleVerdict.decide(m).code);
        NetMetrics none = new NetMetrics();
        assertFalse(SimpleVerdict.decide(none).problem);
    }

    @Test
    public void weeklyStatsGroupOutagesIntoEpisodes() {
        // Six samples are taken at minutes 0, 30, 60, 90, 300 and 330. The no-Wi-Fi sample is left
        // out of n, so n is 5, and 2 OK of 5 gives 40% availability. The two consecutive router
        // failures form one episode, and the ISP failure forms another.
        long t = 1_796_000_000_000L;
        List<HealthLog.Rec> recs = new ArrayList<>();
        int[][] states = {{0, HealthLog.OK}, {30, HealthLog.ROUTER_DOWN}, {60, HealthLog.ROUTER_DOWN},
                {90, HealthLog.OK}, {300, HealthLog.ISP_DOWN}, {330, HealthLog.NO_WIFI}};
        for (int[] s : states) {
            HealthLog.Rec r = new HealthLog.Rec();
            r.ts = t + s[0] * 60_000L;
            r.state = s[1];
            r.net = s[1] == HealthLog.OK ? 40 : -1;
            recs.add(r);
        }
        WeeklyScreen.Stats s = WeeklyScreen.compute(recs);
        assertEquals(5, s.n);
        assertEquals(3, s.down);
        assertEquals(2, s.router);
        assertEquals(40, s.avail, 0);
        assertEquals(2, s.episodes.size());
        assertTrue(s.episodes.get(0).endsWith("الراوتر أو الواي فاي (2 قياسات)"));
        assertTrue(s.episodes.get(1).endsWith("الخط أو المزوّد (1 قياس)"));
    }

    @Test
    public void healthLogKeepsTheWindow() throws Exception {
        HealthLog.Rec old = new HealthLog.Rec();
        // Nine days old, so it falls outside read(ctx, 7) but inside read(ctx, 14).
        old.ts = System.currentTimeMillis() - 9 * 86_400_000L;
        HealthLog.Rec now = new HealthLog.Rec();
        now.ts = System.currentTimeMillis();
        now.state = HealthLog.SLOW;
        now.gw = 120.5;
        now.rssi = -61;
        HealthLog.append(ctx, old);
        HealthLog.append(ctx, now);
        List<HealthLog.Rec> week = HealthLog.read(ctx, 7);
        assertEquals(1, week.size());
        assertEquals(HealthLog.SLOW, week.get(0).state);
        assertEquals(120.5, week.get(0).gw, 0);
        assertEquals(-61, week.get(0).rssi);
        assertEquals(2, HealthLog.read(ctx, 14).size());

        StringBuilder log = new StringBuilder("1700000000000,x,1.0,1.0,1.0,-60\n");   // one damaged line
        for (int i = 0; i < 250; i++) log.append(now.ts).append(",0,2.0,20.0,15.0,-55\n");
        try (FileWriter w = new FileWriter(new File(ctx.getFilesDir(), "health_log.csv"))) { w.write(log.toString()); }
        HealthLog.append(ctx, now);   // over 8000 bytes: the prune reads the file back
        // The 250 written lines plus the appended record give 251. The damaged line, which is also
        // far past the seven-day window, is not among them.
        assertEquals(251, HealthLog.read(ctx, 7).size());
    }

    @Test
    public void platformRanksAndBars() {
        PlatformCatalog.Item ok = new PlatformCatalog.Item(1, "a", "a.example", "a");
        ok.status = PlatformCatalog.OK;
        ok.ping = 90;
        // A 90 ms ping gives 3 bars. With ping unset (-1), the ms value of 400 decides and gives
        // 1.
        assertEquals(3, PlatformCatalog.bars(ok));
        ok.ping = -1;
        ok.ms = 400;
        assertEquals(1, PlatformCatalog.bars(ok));
        PlatformCatalog.Item blocked = new PlatformCatalog.Item(1, "b", "b.example", "b");
        blocked.status = PlatformCatalog.DNS_BLOCK;
        assertEquals(0, PlatformCatalog.bars(blocked));
        assertTrue(PlatformCatalog.fails(blocked.status));
        PlatformCatalog.Item none = new PlatformCatalog.Item(1, "c", "", "c");
        assertEquals(PlatformCatalog.NONE, none.status);
        assertTrue(PlatformCatalog.rank(ok) < PlatformCatalog.rank(blocked));
        assertTrue(PlatformCatalog.rank(blocked) < PlatformCatalog.rank(none));
    }

    @Test
    public void platformCheckStopsWithHostsStillQueued() throws Exception {
        PlatformCatalog c = new PlatformCatalog();
        for (int i = 0; i < 60; i++) c.items.add(new PlatformCatalog.Item(1, "p" + i, "p" + i + ".invalid", "p"));
        CountDownLatch first = new CountDownLatch(1), stopped = new CountDownLatch(1);
        PlatformCheck check = new PlatformCheck(c, new PlatformCheck.Listener() {
            public void onItems(List<PlatformCatalog.Item> items, int done, int total) {
                first.countDown();
                try { stopped.await(); } catch (InterruptedException e) { }   // 40 at work, the rest queued
            }
            public void onDone() { }
        });
        check.start();
        assertTrue(first.await(30, TimeUnit.SECONDS));
        Thread run = null;
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("plat-check")) run = t;
        // Cancel comes while the listener still blocks the worker. Once released, the thread must
        // end within 10 s without working through the hosts still queued.
        check.cancel();
        stopped.countDown();
        run.join(10_000);
        assertFalse(run.isAlive());
    }

    @Test
    public void uploadStoppedByTheClockStillMeasures() {
        // 50 000 000 bytes cannot pass the bench's paced upload sink within the 1500 limit, so the
        // clock ends the upload. The bytes sent so far must still give a rate above zero.
        Double up = SpeedTest.upload(50_000_000, 1500, null);
        assertTrue(String.valueOf(up), up != null && up > 0);
    }

    @Test
    public void fingerprintComparesWithTheLastScan() {
        java.util.Map<String, String> fp = new java.util.LinkedHashMap<>();
        fp.put("ip", "203.0.113.45");
        fp.put("asn", "AS64501");
        fp.put("nat", "مخروطي");
        assertTrue(NetFingerprint.compare(ctx, fp).items.get(0).text.startsWith("هذا أول فحص عميق"));
        NetFingerprint.save(ctx, fp);
        fp.put("nat", "متماثل");
        fp.put("ip", "203.0.113.46");
        // Against the saved print, the ASN matches while ip and nat differ. Item 0 reads as the
        // same provider with another address, item 1 carries the ⚠ tag, and item 3 counts 2
        // differences and 1 match.
        DeepTrace.Section s = NetFingerprint.compare(ctx, fp);
        assertTrue(s.items.get(0).text.endsWith("نفس المزوّد بعنوان مختلف."));
        assertEquals("⚠", s.items.get(1).tag);
        assertTrue(s.items.get(3).text.startsWith("الفروق: 2 · المتطابق: 1"));
    }

    @Test
    public void wifiBandsAndChannels() {
        // These follow standard Wi-Fi numbering: 2.4 GHz channels are (f − 2407) / 5, so 2437 is
        // 6, and 2484 is the special channel 14. 5 GHz uses (f − 5000) / 5, so 5180 is 36. 6 GHz
        // counts from 5950, so 5955 is 1, and 900 lies in no band.
        assertEquals(Integer.valueOf(6), NetProbe.channel(2437));
        assertEquals(Integer.valueOf(14), NetProbe.channel(2484));
        assertEquals(Integer.valueOf(36), NetProbe.channel(5180));
        assertEquals(Integer.valueOf(1), NetProbe.channel(5955));
        assertNull(NetProbe.channel(900));
        assertEquals("2.4 GHz", NetProbe.band(2412));
        assertEquals("6 GHz", NetProbe.band(6115));
        assertEquals(4, NetProbe.signalBars(-60));
        assertEquals(0, NetProbe.signalBars(-81));
    }

    /**
     * A healthy Wi-Fi baseline that scores 100 and diagnoses OK. Each test changes its own fresh
     * copy.
     */
    private static CheckResult wifi() {
        CheckResult r = new CheckResult();
        r.transport = "wifi";
        r.rssiDbm = -55;
        r.signalBars = 4;
        r.linkSpeedMbps = 433;
        r.gatewayReachable = true;
        r.gatewayPingMs = 3.0;
        r.internetReachable = true;
        r.internetPingMs = 20.0;
        r.internetJitterMs = 2.0;
        r.internetLossPct = 0.0;
        r.downloadMbps = 50.0;
        r.uploadMbps = 20.0;
        return r;
    }

    private static HistoryStore.Entry entry(int hour, double down) {
        HistoryStore.Entry e = new HistoryStore.Entry();
        e.dateTime = String.format("2026-12-10  %02d:00", hour);
        e.down = down;
        e.transport = "wifi";
        return e;
    }
}

package com.dravolix.netcheck;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.InetAddress;

/**
 * عيّنة صحة واحدة: ثلاث بروبات خفيفة متوازية (الراوتر، الإنترنت، DNS)
 * بمهلة قصيرة لكل منها، ثم تصنيف الحالة.
 */
final class HealthSampler {

    private HealthSampler() {}

    static HealthLog.Rec sample(Context context) {
        HealthLog.Rec rec = new HealthLog.Rec();
        rec.ts = System.currentTimeMillis();

        // نقل الشبكة أولاً: عند غياب واي فاي لا حاجة لأي بروب.
        CheckResult scratch = new CheckResult();
        NetProbe.fillTransport(context, scratch);
        if (!"wifi".equals(scratch.transport)) {
            rec.state = HealthLog.NO_WIFI;
            return rec; // rec.rssi يبقى 0 (لا قياس)، و-1 للأزمنة (لا قياس)
        }

        // تعبئة بيانات واي فاي (ومنها عنوان البوّابة).
        NetProbe.fillWifi(context, scratch, NetProbe.hasLocationPermission(context));
        try {
            WifiManager wm = (WifiManager) context.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wm.getConnectionInfo();
            if (info != null && info.getRssi() < 0 && info.getRssi() != WifiInfo.INVALID_RSSI) {
                rec.rssi = info.getRssi();
            }
        } catch (Throwable ignore) {}

        final String gatewayIp = scratch.gatewayIp;
        final boolean[] gwOk = {false}, netOk = {false}, dnsOk = {false};
        final double[] gwMs = {-1}, netMs = {-1}, dnsMs = {-1};

        // بروبات متوازية: الراوتر، الإنترنت عبر ping لعنوان خارجي، وDNS.
        Thread tRouter = new Thread(() -> {
            if (gatewayIp == null) return;
            Ping.Result r = Ping.systemPing(gatewayIp, 4, 1, "0.3");
            if (r.success && r.avgMs != null) { gwOk[0] = true; gwMs[0] = r.avgMs; }
        });
        Thread tIsp = new Thread(() -> {
            Ping.Result r = Ping.systemPing(PublicHosts.CLOUDFLARE, 4, 1, "0.3");
            if (!r.success || r.avgMs == null) {
                // بديل إن فشل المرجع الأوّل
                Ping.Result r2 = Ping.systemPing(PublicHosts.GOOGLE, 3, 1, "0.3");
                if (r2.success && r2.avgMs != null) { netOk[0] = true; netMs[0] = r2.avgMs; }
            } else {
                netOk[0] = true; netMs[0] = r.avgMs;
            }
        });
        Thread tDns = new Thread(() -> {
            String dnsServer = resolvedDnsServer(context, gatewayIp);
            if (dnsServer == null) return; // لا خادم DNS ولا بوّابة ⇒ لا بروب
            DnsRaw.Ans ans = DnsRaw.query(dnsServer, "www.google.com", DnsRaw.A, 0, 1500);
            if (ans.ok) { dnsOk[0] = true; dnsMs[0] = ans.ms; }
        });
        tRouter.setDaemon(true); tIsp.setDaemon(true); tDns.setDaemon(true);
        tRouter.start(); tIsp.start(); tDns.start();
        // كل join تحت مهلة منفردة؛ الشبكة الميتة لا تُعلّق العامل.
        for (Thread t : new Thread[]{tRouter, tIsp, tDns}) {
            try { t.join(6000L); } catch (InterruptedException ignored) {}
        }

        rec.gw = gwMs[0]; rec.net = netMs[0]; rec.dns = dnsMs[0];
        if (gatewayIp != null && !gwOk[0]) {
            rec.state = HealthLog.ROUTER_DOWN; // انقطاع عام ⇒ الراوتر أولاً
        } else if (!netOk[0]) {
            rec.state = HealthLog.ISP_DOWN;
        } else if (!dnsOk[0]) {
            rec.state = HealthLog.DNS_BAD;
        } else if (netMs[0] > 250 || gwMs[0] > 100) {
            rec.state = HealthLog.SLOW;
        } else {
            rec.state = HealthLog.OK;
        }
        return rec;
    }

    /** مخدّم DNS الفعلي الذي يستخدمه النظام حالياً (LinkProperties.getDnsServers().get(0));
     *  عند عدم الإمكان يُرجَع البديل المُمرَّر (البوّابة). */
    private static String resolvedDnsServer(Context context, String fallbackGateway) {
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network active = cm.getActiveNetwork();
            LinkProperties lp = (active == null) ? null : cm.getLinkProperties(active);
            if (lp != null && !lp.getDnsServers().isEmpty()) {
                return lp.getDnsServers().get(0).getHostAddress();
            }
        } catch (Throwable ignore) {}
        return fallbackGateway;
    }
}

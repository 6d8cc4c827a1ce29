package com.dravolix.netcheck;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;

/**
 * Runs a burst of parallel connectivity checks (gateway ping, public pings, DNS, HTTP) and
 * reports the gathered result via a callback on a worker thread.
 */
final class OutageCheck {
    interface Listener {
        void done(Result result);
    }

    /** Flags are true where the corresponding check succeeded. wifiConnected = the device is on Wi-Fi. */
    static final class Result {
        String transport = "none";          // transport reported by NetProbe, e.g. "wifi" or "none"
        String gatewayIp;                   // filled from the Wi-Fi probe when on Wi-Fi
        boolean gwKnown;                    // a test actually targeted the gateway
        boolean gwOk;                       // gateway answered within timeout
        double gwMs = -1, gwLoss = -1;
        boolean net1, net2;                 // public internet reachable by IP (two independent targets)
        double netMs = -1;
        boolean dnsSys, dnsPub;             // network's resolver works / direct query to 1.1.1.1 works
        double dnsMs = -1;
        boolean httpTried;
        boolean http;                       // generate_204 answered with 204 or 200
        long httpMs = -1;

        boolean wifiConnected() { return "wifi".equals(transport); }
        boolean internetOk() { return net1 || net2; }
    }

    private final Context ctx;
    private final Listener listener;

    OutageCheck(Context ctx, Listener listener) {
        this.ctx = ctx.getApplicationContext();
        this.listener = listener;
    }

    void start() {
        Thread t = new Thread(this::run, "outage-check");
        t.setDaemon(true);
        t.start();
    }

    private void run() {
        Result r = new Result();
        try {
            CheckResult cr = new CheckResult();
            NetProbe.fillTransport(ctx, cr);
            r.transport = cr.transport;
            if (r.wifiConnected()) {
                NetProbe.fillWifi(ctx, cr, NetProbe.hasLocationPermission(ctx));
                r.gatewayIp = cr.gatewayIp;
            }
            final String gw = r.gatewayIp;
            final String lanDns = dnsServer(gw);

            // Short per-reply wait ("0.3") keeps each ping inside the shared 6 s join budget below.
            Thread[] ts = {
                new Thread(() -> {
                    if (gw == null) return;
                    r.gwKnown = true;
                    Ping.Result p = Ping.systemPing(gw, 5, 1, "0.3");
                    if (p.success && p.avgMs != null) { r.gwOk = true; r.gwMs = p.avgMs; }
                    r.gwLoss = p.lossPct != null ? p.lossPct : (r.gwOk ? 0 : 100);
                }),
                new Thread(() -> {
                    Ping.Result p = Ping.systemPing(PublicHosts.CLOUDFLARE, 4, 1, "0.3");
                    if (p.success) { r.net1 = true; r.netMs = p.avgMs == null ? -1 : p.avgMs; }
                }),
                new Thread(() -> {
                    Ping.Result p = Ping.systemPing(PublicHosts.GOOGLE, 4, 1, "0.3");
                    if (p.success) { r.net2 = true;
                        if (r.netMs < 0 && p.avgMs != null) r.netMs = p.avgMs; }
                }),
                new Thread(() -> {
                    // Query the active network's resolver (or the gateway when none is known).
                    if (lanDns != null) {
                        DnsRaw.Ans a = DnsRaw.query(lanDns, "www.google.com", DnsRaw.A, 0, 1500);
                        if (a.ok) { r.dnsSys = true; r.dnsMs = a.ms; }
                    }
                    // Direct query to a public resolver, bypassing the network's own.
                    r.dnsPub = DnsRaw.query(PublicHosts.CLOUDFLARE, "www.google.com", DnsRaw.A, 0, 1500).ok;
                }),
                new Thread(() -> {
                    r.httpTried = true;
                    long t0 = System.nanoTime();
                    HttpURLConnection c = null;
                    try {
                        c = (HttpURLConnection) new URL("https://www.google.com/generate_204")
                                .openConnection();
                        c.setConnectTimeout(3000);
                        c.setReadTimeout(3000);
                        c.setInstanceFollowRedirects(false);
                        int code = c.getResponseCode();
                        r.http = code == 204 || code == 200;
                        r.httpMs = (System.nanoTime() - t0) / 1_000_000L;
                    } catch (Exception ignore) {
                    } finally {
                        if (c != null) c.disconnect();
                    }
                }),
            };
            for (Thread t : ts) t.setDaemon(true);
            for (Thread t : ts) t.start();
            // Wait up to 6 s per probe thread; unfinished probes leave their defaults.
            for (Thread t : ts) try { t.join(6000); } catch (InterruptedException ignore) {}
        } catch (Throwable ignore) {
            // Any failure still reports whatever diagnostics were gathered.
        }
        listener.done(r);
    }

    /** First DNS server of the active network, else the given gateway. */
    private String dnsServer(String gateway) {
        String server = gateway;
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network net = cm.getActiveNetwork();
            LinkProperties lp = net == null ? null : cm.getLinkProperties(net);
            if (lp != null && !lp.getDnsServers().isEmpty()) {
                server = lp.getDnsServers().get(0).getHostAddress();
            }
        } catch (Throwable ignore) {}
        return server;
    }
}

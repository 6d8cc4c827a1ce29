/*
 * Checks which hosts answer a TCP connect on port 443 from the current network, one probe per list
 * entry, run in parallel. probe fans the list out to a thread pool of at most 10 threads. It
 * collects one ServiceResult per entry in the same order as the list, with connect time in
 * milliseconds for hosts that answer. probeAll probes SERVICES, and GAMES or any other array can
 * be passed to probe directly.
 */
package com.dravolix.netcheck;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Probes specific Internet services (TCP connect to port 443). A service that cannot be
 * connected to is reported as unreachable, revealing what is actually reachable from
 * this network.
 */
public class ServiceProbe {

    /**
     * name is the label copied into results; host is what gets connected to on port 443.
     */
    public static class Svc {
        final String name, host;
        Svc(String name, String host) { this.name = name; this.host = host; }
    }

    /**
     * Array order is the order of the returned results.
     */
    public static final Svc[] SERVICES = new Svc[]{
            new Svc("يوتيوب", "www.youtube.com"),
            new Svc("تيك توك", "www.tiktok.com"),
            new Svc("واتساب", "web.whatsapp.com"),
            new Svc("فيسبوك", "www.facebook.com"),
            new Svc("انستغرام", "www.instagram.com"),
            new Svc("تيليغرام", "telegram.org"),
            new Svc("سناب شات", "www.snapchat.com"),
            new Svc("فايبر", "www.viber.com"),
            new Svc("إكس (تويتر)", "x.com"),
            new Svc("جوجل", "www.google.com"),
    };

    /** Gaming platforms / services — reveals which are reachable from this network. */
    public static final Svc[] GAMES = new Svc[]{
            new Svc("ببجي موبايل", "www.pubgmobile.com"),
            new Svc("فري فاير / قارينا", "www.garena.com"),
            new Svc("كول أوف ديوتي", "www.callofduty.com"),
            new Svc("فورتنايت", "www.epicgames.com"),
            new Svc("ستيم (ألعاب PC)", "store.steampowered.com"),
    };

    /** Probe every service in parallel with the given connect timeout. */
    public static List<CheckResult.ServiceResult> probeAll(final int timeoutMs) {
        return probe(SERVICES, timeoutMs);
    }

    /** Probe an arbitrary service list in parallel. */
    public static List<CheckResult.ServiceResult> probe(final Svc[] list, final int timeoutMs) {
        // An empty list gives a pool size of 0, which newFixedThreadPool rejects with
        // IllegalArgumentException, so the list must be non-empty.
        ExecutorService pool = Executors.newFixedThreadPool(Math.min(10, list.length));
        List<Future<CheckResult.ServiceResult>> futures = new ArrayList<>();
        for (final Svc s : list) {
            futures.add(pool.submit(new Callable<CheckResult.ServiceResult>() {
                @Override public CheckResult.ServiceResult call() { return probeOne(s, timeoutMs); }
            }));
        }
        List<CheckResult.ServiceResult> out = new ArrayList<>();
        for (int i = 0; i < futures.size(); i++) {
            // Futures are awaited one after another, each for up to timeoutMs + 2000 ms, so later
            // entries get extra time while earlier ones are waited on. Index i keeps each result
            // aligned with list[i].
            try { out.add(futures.get(i).get(timeoutMs + 2000L, TimeUnit.MILLISECONDS)); }
            catch (Exception e) {   // no answer in time ⇒ unreachable, as a failed connect
                CheckResult.ServiceResult r = new CheckResult.ServiceResult(list[i].name);
                r.reachable = false;
                out.add(r);
            }
        }
        // shutdownNow interrupts any probe still running so no pool thread is left behind after
        // returning.
        pool.shutdownNow();
        return out;
    }

    private static CheckResult.ServiceResult probeOne(Svc s, int timeoutMs) {
        CheckResult.ServiceResult r = new CheckResult.ServiceResult(s.name);
        // The clock starts before InetSocketAddress is built, which resolves the hostname, so ms
        // covers name lookup plus the TCP handshake.
        long t0 = System.nanoTime();
        try (Socket sock = new Socket()) {
            sock.connect(new InetSocketAddress(s.host, 443), timeoutMs);
            r.ms = (System.nanoTime() - t0) / 1e6;
            r.reachable = true;
        } catch (Exception e) {
            r.reachable = false;
        }
        return r;
    }
}

/*
 * Checks each distinct catalog host once on background threads and copies the result into every
 * item that shares the host. Per host it resolves DNS under a timeout, asks DeepNet.doh when that
 * fails to tell a missing name from local blocking, then times a TCP connect and TLS handshake on
 * port 443 and maps the exception type and message to a status. Each finished host group goes to
 * the Listener with a running item count, and onDone follows once all tasks end unless cancel was
 * called. Callbacks arrive on pool and background threads.
 */
package com.dravolix.netcheck;

import java.io.IOException;
import java.net.ConnectException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * فحص المنصات:
 *  - لكل نطاق: حلّ DNS (وعند فشله يُسأل DoH لتمييز الحجب) ثم handshake على 443؛
 *    مجموعة (pool) بعدد محدود من الخيوط.
 *  - ping ذكي: أفضل زمن TCP connect إلى 443 (ليس ICMP).
 *  - عناصر المنصة الواحدة تُعرض فور جهوزية نطاقها.
 */
final class PlatformCheck {

    /**
     * Both callbacks are invoked from pool worker threads or the check thread.
     */
    interface Listener {
        /** دفعة جاهزة: عناصر (نطاق) + تقدّم عام done/total. */
        void onItems(List<PlatformCatalog.Item> items, int done, int total);
        void onDone();
    }

    /**
     * Used both as the connect timeout and as the read timeout while the TLS handshake runs.
     */
    private static final int CONNECT_MS = 4000;
    /**
     * The longest wait for a lookup; a lookup still running afterwards is abandoned in dnsPool.
     */
    private static final int DNS_MS = 4000;
    /**
     * Threshold on connect plus handshake time, not on connect time alone.
     */
    private static final int SLOW_MS = 700;

    private final PlatformCatalog catalog;
    private final Listener listener;
    /**
     * At most 40 hosts are checked at once; DNS runs in its own unbounded pool because
     * getAllByName takes no timeout, so check waits on a Future instead.
     */
    private final ExecutorService pool = Executors.newFixedThreadPool(40);
    private final ExecutorService dnsPool = Executors.newCachedThreadPool();
    private volatile boolean cancelled = false;

    PlatformCheck(PlatformCatalog c, Listener l) { this.catalog = c; this.listener = l; }

    void cancel() {
        cancelled = true;
        // The cast holds because submit wraps every queued task in a FutureTask.
        for (Runnable r : pool.shutdownNow()) ((Future<?>) r).cancel(false);   // لم تبدأ: تُنهى كي لا ينتظرها run()
        dnsPool.shutdownNow();
    }

    void start() {
        Thread t = new Thread(this::run, "plat-check");
        t.setDaemon(true); t.start();
    }

    private void run() {
        // تجميع العناصر حسب النطاق الفريد
        Map<String, List<PlatformCatalog.Item>> byHost = new LinkedHashMap<>();
        // Counts items, not hosts, so progress matches what onItems delivers.
        int total = 0;
        for (PlatformCatalog.Item it : catalog.items) {
            if (it.host.isEmpty()) continue;
            List<PlatformCatalog.Item> g = byHost.get(it.host);
            if (g == null) { g = new ArrayList<>(); byHost.put(it.host, g); }
            g.add(it); total++;
        }
        AtomicInteger done = new AtomicInteger();
        List<Future<?>> futs = new ArrayList<>();
        final int totalF = total;
        for (final Map.Entry<String, List<PlatformCatalog.Item>> e : byHost.entrySet()) {
            futs.add(pool.submit(new Runnable() { @Override public void run() {
                // A task that starts after cancel does nothing and reports nothing.
                if (cancelled) return;
                Res r = check(e.getKey());
                for (PlatformCatalog.Item it : e.getValue()) {
                    it.ms = r.ms; it.ping = r.ping; it.status = r.status;
                }
                // Done moves by the group size: three items on one host add 3, so done reaches
                // total once every group reports.
                int d = done.addAndGet(e.getValue().size());
                if (!cancelled) listener.onItems(e.getValue(), d, totalF);
            }}));
        }
        // Waits for every task; cancellation and task exceptions are swallowed so the wait ends
        // after cancel.
        for (Future<?> f : futs) { try { f.get(); } catch (Exception ignored) { } }
        pool.shutdownNow(); dnsPool.shutdownNow();
        if (!cancelled) listener.onDone();
    }

    /** ping ذكي: أفضل زمن TCP connect إلى 443 من n محاولات، أو ‎-1 إن فشلت كلها. */
    private static int extraPing(InetAddress ip, int n) {
        // Tries n sequential TCP connects with a 2.5 s timeout each and keeps the fastest;
        // failures are skipped.
        int best = Integer.MAX_VALUE;
        for (int i = 0; i < n; i++) {
            long t0 = System.nanoTime();
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress(ip, 443), 2500);
                best = Math.min(best, (int) Math.round((System.nanoTime() - t0) / 1e6));
            } catch (IOException ignored) { }
        }
        return best == Integer.MAX_VALUE ? -1 : best;
    }

    /** زمن الاتصال مع مصافحة TLS كاملة بالمللي ثانية، أو ‎-1 عند الفشل. */
    private static int handshakeMs(InetAddress ip, String host) {
        long t0 = System.nanoTime();
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(ip, 443), CONNECT_MS);
            s.setSoTimeout(CONNECT_MS);
            // The last argument makes closing the SSL socket also close the plain socket; host is
            // passed for the TLS session.
            SSLSocket ss = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
                    .createSocket(s, host, 443, true);
            ss.startHandshake();
            int ms = (int) Math.round((System.nanoTime() - t0) / 1e6);
            ss.close();
            return ms;
        } catch (IOException e) { return -1;
        } finally { try { s.close(); } catch (IOException ignored) { } }
    }

    private static final class Res { int ping = -1, ms; int status; }

    /**
     * Result holds ping -1 and ms 0 until a branch sets them.
     */
    private Res check(final String host) {
        Res r = new Res();
        InetAddress ip = null;
        try {
            Future<InetAddress[]> f = dnsPool.submit(new Callable<InetAddress[]>() {
                @Override public InetAddress[] call() throws Exception {
                    return InetAddress.getAllByName(host);
                }});
            // A lookup that exceeds DNS_MS throws TimeoutException and lands in the same catch as
            // an unknown host.
            InetAddress[] all = f.get(DNS_MS, TimeUnit.MILLISECONDS);
            // Prefers the first IPv4 address and otherwise takes the first address of any family.
            for (InetAddress a : all) if (a instanceof Inet4Address) { ip = a; break; }
            if (ip == null && all.length > 0) ip = all[0];
        } catch (Exception e) {
            // A failure caused by cancel (dnsPool shut down) leaves the host PENDING instead of
            // reporting a DNS status.
            if (cancelled) { r.status = PlatformCatalog.PENDING; r.ms = -1; return r; }
            // An empty DoH answer is taken as the name not existing; any answer means the local
            // resolver failed for a name that does exist.
            r.status = DeepNet.doh(host, "A").isEmpty() ? PlatformCatalog.DNS_NX : PlatformCatalog.DNS_BLOCK;
            return r;
        }
        if (ip == null) { r.status = PlatformCatalog.DNS_NX; return r; }

        // t0 is taken before the connect, so ms covers connect plus handshake.
        long t0 = System.nanoTime();
        Socket plain = new Socket();
        try {
            plain.connect(new InetSocketAddress(ip, 443), CONNECT_MS);
            int connectMs = (int) Math.round((System.nanoTime() - t0) / 1e6);
            plain.setSoTimeout(CONNECT_MS);
            SSLSocket ss = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
                    .createSocket(plain, host, 443, true);
            ss.startHandshake();
            r.ms = (int) Math.round((System.nanoTime() - t0) / 1e6);
            // For example 450 ms gives OK and 900 ms gives SLOW.
            r.status = r.ms > SLOW_MS ? PlatformCatalog.SLOW : PlatformCatalog.OK;
            ss.close();

            // ping الذكي = الأدنى بين زمن الاتصال الأول ومحاولتي TCP إضافيتين
            int extra = extraPing(ip, 2);
            // For example a first connect of 90 ms and extra pings of 60 ms give a ping of 60; if
            // both extra connects fail the first connect time is used.
            r.ping = extra < 0 ? connectMs : Math.min(connectMs, extra);

            // عند البطء تُعاد المصافحة مرة ثانية ويؤخذ الزمن الأسرع
            if (r.status == PlatformCatalog.SLOW) {
                int hs = handshakeMs(ip, host);
                // A slow result is retried once and the faster time wins: 900 ms followed by 400
                // ms becomes OK at 400, while a retry of 800 keeps SLOW at 800.
                if (hs >= 0 && hs < r.ms) { r.ms = hs; r.status = hs <= SLOW_MS ? PlatformCatalog.OK : PlatformCatalog.SLOW; }
            }
        } catch (SocketTimeoutException ste) { r.status = PlatformCatalog.TIMEOUT;
        } catch (SSLHandshakeException she) {
            Throwable cause = she.getCause();
            String m = she.getMessage();
            // Treated as a certificate problem when the message mentions trust or the cause is a
            // CertificateException; other handshake failures become TLS_FAIL.
            boolean cert = (m != null && m.toLowerCase().contains("trust")) || cause instanceof CertificateException;
            r.status = cert ? PlatformCatalog.CERT : PlatformCatalog.TLS_FAIL;
            // الشهادة مختلفة لكن الخادم يستجيب: يُسجَّل الزمن ويُقاس الـ ping
            if (cert) { r.ms = (int) Math.round((System.nanoTime() - t0) / 1e6); r.ping = extraPing(ip, 3); }
        } catch (SSLException se) {
            String m = String.valueOf(se.getMessage()).toLowerCase();
            // Other SSL errors are classed by message text: a reset, a closed connection or EOF
            // count as RESET.
            r.status = (m.contains("reset") || m.contains("connection closed") || m.contains("eof"))
                    ? PlatformCatalog.RESET : PlatformCatalog.TLS_FAIL;
        } catch (ConnectException | NoRouteToHostException ce) {
            String m = String.valueOf(ce.getMessage()).toLowerCase();
            // A refused or unroutable connect counts as RESET unless its message reports a
            // timeout.
            r.status = m.contains("timed out") ? PlatformCatalog.TIMEOUT : PlatformCatalog.RESET;
        } catch (IOException ioe) {
            String m = String.valueOf(ioe.getMessage()).toLowerCase();
            r.status = m.contains("timed out") ? PlatformCatalog.TIMEOUT : PlatformCatalog.RESET;
        } finally { try { plain.close(); } catch (IOException ignored) { } }
        return r;
    }
}

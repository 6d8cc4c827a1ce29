package com.dravolix.netcheck;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Multi-stream throughput engine.
 *
 * Ping: TCP-connect timings to 1.1.1.1. Download: parallel HTTP streams from public endpoints.
 * Upload: parallel raw TLS sockets POSTing to Cloudflare's __up. The shared byte counter is sampled
 * every 150 ms for the live UI; the reported rate is taken over the window after the ramp-up.
 */
final class SpeedEngine {

    interface Listener {
        void phase(String phase);          // PING / DOWNLOAD / UPLOAD
        void sample(double mbps);          // live throughput
        void done(Result r);
    }

    static final class Result {
        Double down;                       // steady rate after the ramp-up
        Double downPeak;                   // fastest burst achieved
        Double downMin;                    // slowest sample
        Double up;
        Double upPeak;
        Double upMin;
        // derived from an interval series within each phase
        Double downSustained;              // settled rate (median of the last intervals)
        Double upSustained;
        Double downBurstSecs;              // seconds the fast burst lasted (0 when there was none)
        Double upBurstSecs;
        Boolean downBurst;                 // pipe honored a fast burst then steadied (traffic-shaping)
        Boolean upBurst;
        double[] downSeries;               // per-interval Mbps
        double[] upSeries;
        double pingMin = -1, pingAvg = -1, jitter = -1;
        String server = "Cloudflare";
    }

    private final Listener listener;
    private final boolean limited;
    private volatile boolean cancelled = false;
    SpeedEngine(Listener l, boolean limited){ this.listener = l; this.limited = limited; }
    void cancel(){ cancelled = true; }

    private static final String UP_URL = "https://speed.cloudflare.com/__up";
    private static final String[] DOWN_URLS = {
        "https://speed.cloudflare.com/__down?bytes=50000000",   // primary: 50 MB blob
        "https://cachefly.cachefly.net/100mb.test",             // fallback: CDN test file
    };

    void start(){
        Thread t = new Thread(this::run, "speed-engine"); t.setDaemon(true); t.start();
    }

    private void run(){
        Result r = new Result();
        try {
            listener.phase("PING"); ping(r); if (cancelled) return;
            listener.phase("DOWNLOAD"); measure(true, r); if (cancelled) return;
            listener.phase("UPLOAD"); measure(false, r); if (cancelled) return;
        } catch (Throwable ignored){}
        if (!cancelled) listener.done(r);
    }

    // ── ping: 12 TCP-connect timings to 1.1.1.1:443 ─────────
    private void ping(Result r){
        List<Double> rtts = new ArrayList<>();
        for (int i = 0; i < 12 && !cancelled; i++){
            long t0 = System.nanoTime();
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress(PublicHosts.CLOUDFLARE, 443), 2000);
                rtts.add((System.nanoTime()-t0) / 1e6);
            } catch (Exception e){ /* ignore */ }
            listener.sample(rtts.isEmpty()?0:rtts.get(rtts.size()-1));
        }
        if (rtts.size() < 3) return;
        double min = 1e9, sum = 0;
        for (double v: rtts){ min=Math.min(min,v); sum+=v; }
        double avg = sum/rtts.size();
        // jitter = avg of |Δ| between successive
        double j=0; for (int i=1;i<rtts.size();i++) j += Math.abs(rtts.get(i)-rtts.get(i-1));
        r.pingMin = min; r.pingAvg = avg; r.jitter = j / (rtts.size()-1);
    }

    // ── throughput: multiple streams, steady window starts after a 1.3s ramp ─────────────────────
    private void measure(boolean down, Result r){
        final int streams = down ? 8 : 6;
        long perStreamCap = limited ? (down?60_000_000L:15_000_000L) : (down?1_600_000_000L:250_000_000L);
        long hardCapMs    = limited ? 7000 : (down ? 14000 : 10000);

        // every worker adds its transferred bytes to the shared counter
        final AtomicLong bytes = new AtomicLong();
        final AtomicLong stop   = new AtomicLong(0);
        List<Thread> threads = new ArrayList<>();
        long tStart = System.nanoTime();
        for (int i=0;i<streams;i++){
            final int idx = i;
            Thread t = new Thread(() -> worker(down, bytes, stop, perStreamCap, idx), "speed-w");
            t.setDaemon(true); threads.add(t); t.start();
        }
        // UI sampler; keeps the per-interval checkpoints so the curve can be analyzed afterwards
        long lastT = tStart, lastB = 0, steadyB0 = -1, steadyB1 = 0, steadyT0 = 0, steadyT1 = 0;
        double peakSpeed = 0, minSpeed = Double.MAX_VALUE, smoothed = 0;
        List<long[]> ts = new ArrayList<>();      // (timeNanos, totalBytes) checkpoints for interval math
        List<Double> steadySamples = new ArrayList<>();  // intervals after ramp-up
        while (!cancelled){
            try { Thread.sleep(150); } catch (InterruptedException e){ break; }
            long now = System.nanoTime(), b = bytes.get();
            double inst = (b-lastB) *8.0 / Math.max(0.001, (now-lastT)/1e9) /1e6;   // Mbps over this 150ms window
            smoothed = smoothed==0 ? inst : smoothed*0.55 + inst*0.45;
            listener.sample(smoothed);
            double msSinceStart = (now-tStart)/1e6;
            ts.add(new long[]{now, b});
            if (msSinceStart > 1300){
                steadySamples.add(inst);
                if (steadyB0 < 0){ steadyT0=now; steadyB0=b; }
                steadyT1=now; steadyB1=b;
            }
            // rolling 1s rate for the peak / min detection
            if (msSinceStart > 1700){
                // oldest checkpoint within the last second
                for (long[] p : ts){
                    if (now - p[0] > 1_000_000_000L) continue;
                    double secs = (now - p[0])/1e9;
                    if (secs >= 0.8){
                        double inst2 = (b-p[1])*8.0 / secs /1e6;
                        peakSpeed = Math.max(peakSpeed, inst2); minSpeed = Math.min(minSpeed, inst2);
                    }
                    break;
                }
            }
            if (msSinceStart >= hardCapMs) break;
            if (b >= perStreamCap) break;
            if (msSinceStart > 3500 && b < 100_000 ) break;     // total fail
            lastT = now; lastB = b;
        }
        stop.set(1);
        for (Thread t: threads) t.interrupt();

        if (steadySamples.size() >= 3 && steadyB0 >= 0 && steadyT1 > steadyT0){
            // steady rate between the first and last checkpoints after the ramp
            Double mbps = (steadyB1-steadyB0)*8.0/((steadyT1-steadyT0)/1e9)/1e6;
            // per-time series (each interval's Mbps, from the checkpoint deltas)
            double[] ser = buildSeries(ts, tStart);
            // curve analysis → peak + settled rate + a burst flag
            double[] an = analyze(ser);
            // a sane peak even with few samples, never below the steady rate
            double baseline = Math.max(peakSpeed, mbps);
            double peak = an != null ? Math.max(baseline, an[0]) : baseline;
            double minV = minSpeed==Double.MAX_VALUE ? mbps : Math.min(minSpeed, mbps);
            if (down){ r.down=mbps; r.downPeak=peak; r.downMin=minV; r.downSeries=ser;
                       if (an!=null){ r.downSustained=an[1]; r.downBurstSecs=an[2]; r.downBurst=an[3]>0; } }
            else     { r.up  =mbps; r.upPeak   =peak; r.upMin   =minV; r.upSeries  =ser;
                       if (an!=null){ r.upSustained=an[1]; r.upBurstSecs=an[2]; r.upBurst=an[3]>0; } }
            listener.sample(mbps);
        }
    }

    /** Per-interval throughput series (0.5 s buckets, Mbps) built from the byte checkpoints. */
    private static double[] buildSeries(List<long[]> ts, long tStart){
        if (ts.size()<4) return new double[0];
        long endT = ts.get(ts.size()-1)[0];
        int buckets = (int)((endT - tStart)/500_000_000L);     // 0.5s buckets
        double[] out = new double[Math.max(0,buckets)];
        long lastB=0; int j=0;
        for (int b=0;b<buckets;b++){
            long t1=tStart+(b+1)*500_000_000L;
            long bAtEnd=lastB;
            while (j<ts.size() && ts.get(j)[0] <= t1){ bAtEnd=ts.get(j)[1]; j++; }
            double dB = bAtEnd-lastB;
            out[b] = dB*8.0 / 0.5 / 1e6;     // Mbps for this bucket
            lastB=bAtEnd;
        }
        return out;
    }

    /**
     * Curve analysis from a per-interval series → [peak, sustained, burstSecs, burstFlag].
     * burstFlag = 1 when the fast start ran well above the settled rate (traffic-shaping signature).
     */
    static double[] analyze(double[] s){
        if (s==null || s.length<10) return null;
        int peakIdx=0; double peak=0;
        for (int i=0;i<s.length;i++) if (s[i]>peak){ peak=s[i]; peakIdx=i; }
        // settled = median of the last 40% of intervals (robust to jitter)
        int from=(int)(s.length*0.6);
        double[] tail = Arrays.copyOfRange(s, from, s.length);
        Arrays.sort(tail);
        double sustained = tail[tail.length/2];
        // burst = the peak is much higher than settled AND it happened early
        boolean burst = peak >= sustained*1.3 && peak - sustained >= 3 && peakIdx < s.length*0.4;
        double burstSecs=0;
        if (burst){
            // walk back from the peak while intervals stay at or above 0.7×peak
            int end=peakIdx, start=peakIdx;
            while (start>0 && s[start-1] >= peak*0.7) start--;
            // walk forward until it drops to sustained + 35% of the gap to the peak
            int th=end; double steadyTh = sustained + (peak-sustained)*0.35;
            while (th<s.length && s[th] > steadyTh) th++;
            burstSecs = (th-start) * 0.5;
            burstSecs = Math.max(0.5, burstSecs);
        }
        return new double[]{peak, sustained, burstSecs, burst?1:0};
    }

    private void worker(boolean down, AtomicLong bytes, AtomicLong stop, long cap, int idx){
        byte[] buf = new byte[65536];
        int ei=0, fail=0;
        while (stop.get()==0 && !cancelled && bytes.get()<cap){
            HttpURLConnection c=null;
            try {
                if (down){
                    // download: rotate through the endpoints after failures
                    c = (HttpURLConnection) new URL(DOWN_URLS[ei % DOWN_URLS.length]).openConnection();
                    c.setConnectTimeout(5000); c.setReadTimeout(5000);
                    c.setRequestProperty("Cache-Control", "no-cache");
                    c.setRequestProperty("User-Agent", "NetCheck-DeepTrace/1.0");
                    if (c.getResponseCode()/100 != 2) throw new IOException("http "+c.getResponseCode());
                    try (InputStream in = c.getInputStream()){
                        int n; while (stop.get()==0 && !cancelled && (n=in.read(buf))!=-1){ bytes.addAndGet(n); }
                    }
                } else {
                    int left = (10+idx*4)*1024*1024;
                    // raw-socket TLS upload, no HttpURLConnection
                    Socket s = new Socket(); SSLSocket ss=null;
                    try {
                        s.setSendBufferSize(96*1024); s.setTcpNoDelay(true);
                        s.connect(new InetSocketAddress("speed.cloudflare.com", 443), 5000);
                        s.setSoTimeout(6000);
                        ss = (SSLSocket) ((SSLSocketFactory)
                              SSLSocketFactory.getDefault())
                              .createSocket(s, "speed.cloudflare.com", 443, true);
                        ss.startHandshake();
                        OutputStream os = ss.getOutputStream();
                        StringBuilder req = new StringBuilder();
                        req.append("POST /__up HTTP/1.1\r\n")
                           .append("Host: speed.cloudflare.com\r\n")
                           .append("Content-Type: application/octet-stream\r\n")
                           .append("Content-Length: ").append(left).append("\r\n")
                           .append("Connection: close\r\n\r\n");
                        os.write(req.toString().getBytes("US-ASCII"));
                        int sent=0; int chunk=65536;
                        while (sent<left && stop.get()==0 && !cancelled){
                            int n = Math.min(chunk, left-sent);
                            os.write(buf, 0, n);
                            sent+=n; bytes.addAndGet(n);
                        }
                        if (sent<left) return;
                        os.flush();
                        ss.getInputStream().read();    // wait for the server's response
                    } finally { try{ if (ss!=null) ss.close(); }catch(Exception e){} try{ s.close(); }catch(Exception e){} }
                }
                fail=0;
            } catch (Exception e){
                if (stop.get()!=0 || cancelled) return;
                ei++;
                if (++fail>4) return;   // give up after repeated failures
                try{Thread.sleep(200);}catch(InterruptedException e2){ return; }
            } finally { if (c!=null) c.disconnect(); }
        }
    }
}

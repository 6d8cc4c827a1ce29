/*
 * Measures latency in two ways: by running the system ping binary and parsing its reply and
 * packet-loss lines, or by timing TCP connects to a host and port. Both paths produce a list of
 * reply times in milliseconds plus a loss percentage, and both hand these to result(), which fills
 * a Result with success, average and jitter. Every failure is swallowed, so a dead host or a
 * missing binary gives an empty list, and the caller sees success false rather than an exception.
 */
package com.dravolix.netcheck;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * قياس زمن الاستجابة: أمر ping الخاص بالنظام (ردود icmp_seq + نسبة الفقد)،
 * أو زمن اتصال TCP كبديل حين لا يتوفر ping.
 */
final class Ping {

    /**
     * Value holder that the caller reads directly; avgMs and jitterMs are set only when at least
     * one reply arrived.
     */
    static final class Result {
        boolean success;        // ردّ واحد على الأقل
        Double avgMs, jitterMs; // null = لا ردود
        Double lossPct;         // null = لم يُخرج الأمر أي نتيجة
    }

    /**
     * Group 2 is the only group read; the lazy .*? takes the first time= after the sequence
     * number, so a reply line with icmp_seq=3 and time=12.4 yields 12.4.
     */
    private static final Pattern REPLY = Pattern.compile("icmp_seq=(\\d+).*?time=([0-9.]+)");
    /**
     * Matches the ping summary, so a line reporting 25.0% packet loss gives 25.0.
     */
    private static final Pattern LOSS = Pattern.compile("([0-9.]+)% packet loss");

    private Ping() {}

    static Result systemPing(String host, int count, int waitSec) {
        // Uses a one-second gap between probes.
        return systemPing(host, count, waitSec, "1");
    }

    /** ping -c count -i interval -W waitSec host */
    static Result systemPing(String host, int count, int waitSec, String interval) {
        List<Double> times = new ArrayList<>();
        Double loss = null;
        Process p = null;
        try {
            // Merging stderr into stdout lets the single reader below drain all output, and error
            // lines simply fail both patterns.
            p = new ProcessBuilder("/system/bin/ping", "-c", String.valueOf(count), "-i", interval,
                    "-W", String.valueOf(waitSec), host).redirectErrorStream(true).start();
            BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String ln;
            while ((ln = r.readLine()) != null) {
                Matcher m = REPLY.matcher(ln);
                // Only lines containing icmp_seq add a sample, so the rtt summary line is not
                // counted twice.
                if (m.find()) times.add(Double.parseDouble(m.group(2)));
                Matcher l = LOSS.matcher(ln);
                // If several lines match, the last one wins; loss stays null when no summary is
                // printed.
                if (l.find()) loss = Double.parseDouble(l.group(1));
            }
            // Reached only after the output is fully read; any exception leaves whatever samples
            // were already parsed.
            p.waitFor();
        } catch (Exception ignored) {
        } finally { if (p != null) p.destroy(); }
        return result(times, loss);
    }

    /** زمن اتصال TCP إلى host:port، count مرات. */
    static Result tcpLatency(String host, int port, int count, int timeoutMs) {
        List<Double> times = connectTimes(host, port, count, timeoutMs);
        // Loss comes from successes against attempts: 3 good connects out of 4 is passed to
        // NetMetrics.lossPct as (3, 4).
        return result(times, NetMetrics.lossPct(times.size(), count));
    }

    /** أزمنة الاتصالات الناجحة من count محاولات TCP إلى host:port. */
    static List<Double> connectTimes(String host, int port, int count, int timeoutMs) {
        List<Double> times = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // The clock starts before the InetSocketAddress is built, and that constructor
            // resolves a host name, so a name lookup is included in the measured time.
            long t0 = System.nanoTime();
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress(host, port), timeoutMs);
                // Nanoseconds to milliseconds: 12,500,000 ns becomes 12.5. A failed or timed-out
                // attempt adds nothing, so the list can be shorter than count.
                times.add((System.nanoTime() - t0) / 1e6);
            } catch (Exception ignored) {}
        }
        return times;
    }

    private static Result result(List<Double> times, Double loss) {
        Result r = new Result();
        r.lossPct = loss;
        // For times [10, 20, 30], success is true, avgMs is 20.0 and jitter comes from NetMetrics;
        // a single sample gets jitter 0.0 because no spread can be measured.
        r.success = !times.isEmpty();
        if (r.success) {
            double sum = 0;
            for (double t : times) sum += t;
            r.avgMs = sum / times.size();
            r.jitterMs = times.size() > 1 ? NetMetrics.jitter(times) : 0.0;
        }
        return r;
    }
}

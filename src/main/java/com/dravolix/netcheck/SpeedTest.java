/*
 * Measures download and upload throughput in megabits per second against fixed HTTPS speed-test
 * endpoints. Each run stops when the declared byte count is reached or the time budget ends,
 * whichever comes first. Both methods open one connection and move data in 32 KiB chunks. After
 * each chunk they report progress through the optional callback, and they disconnect in finally.
 * Any failure returns null instead of throwing, so callers read null as "no measurement".
 */
package com.dravolix.netcheck;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Speed test using Cloudflare's speed-test endpoints.
 * Download streams /__down, upload posts to /__up, each bounded by a
 * duration. Runs on the caller's thread — call off the main thread only.
 */
public class SpeedTest {

    public static final String SERVER = "Cloudflare (speed.cloudflare.com)";
    private static final String DOWN = "https://speed.cloudflare.com/__down?bytes=";
    private static final String UP = "https://speed.cloudflare.com/__up";

    public interface Progress { void onProgress(double fraction, double mbps); }

    /** Download up to declaredBytes for at most durationMs, measure Mbps. */
    public static Double download(int declaredBytes, int durationMs, Progress cb) {
        long got = 0;
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(DOWN + declaredBytes).openConnection();
            c.setConnectTimeout(8000);
            // The read timeout allows the whole duration plus 4 s of slack, so a slow but live
            // stream is ended by the deadline check rather than by the timeout.
            c.setReadTimeout(durationMs + 4000);
            c.setRequestProperty("Cache-Control", "no-cache");
            c.connect();
            // A non-2xx status gives null before any bytes are counted.
            if (c.getResponseCode() / 100 != 2) return null;
            byte[] buf = new byte[32768];
            long start = System.nanoTime();
            // The multiplication is done in long to avoid int overflow: 10000 ms times 1,000,000
            // does not fit in an int.
            long deadline = start + durationMs * 1_000_000L;
            try (InputStream in = c.getInputStream()) {
                int n;
                while ((n = in.read(buf)) != -1) {
                    got += n;
                    long now = System.nanoTime();
                    if (cb != null) {
                        // Progress is the larger of the byte fraction and the time fraction,
                        // capped at 1. For example, 5 MB of 25 MB after 6 s of a 10 s budget gives
                        // max(0.2, 0.6) = 0.6.
                        double p = Math.min(1.0, Math.max(
                                (double) got / declaredBytes,
                                (double) (now - start) / (durationMs * 1_000_000L)));
                        double sec = (now - start) / 1e9;
                        // Converts bytes to megabits per second: 10,000,000 bytes in 4 s is
                        // 80,000,000 bits / 4 s, which gives 20 Mbps.
                        double mbps = sec > 0 ? (got * 8.0 / sec) / 1e6 : 0;
                        cb.onProgress(p, mbps);
                    }
                    // The deadline is checked only after a read returns, so a run can overshoot
                    // durationMs by one blocking read.
                    if (now >= deadline) break;
                }
            }
            double sec = (System.nanoTime() - start) / 1e9;
            // Returns null when nothing arrived or no time elapsed, so there is no division by
            // zero.
            return (sec <= 0 || got <= 0) ? null : (got * 8.0 / sec) / 1e6;
        } catch (Exception e) {
            return null;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    /** Upload zero-filled bytes for at most durationMs, measure Mbps. */
    public static Double upload(int declaredBytes, int durationMs, Progress cb) {
        long sent = 0;
        byte[] chunk = new byte[32768];
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(UP).openConnection();
            c.setConnectTimeout(8000);
            c.setReadTimeout(durationMs + 4000);
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            // Fixed-length mode makes the request promise exactly declaredBytes. Stopping at the
            // deadline leaves the body incomplete, which the catch below handles.
            c.setFixedLengthStreamingMode(declaredBytes);
            c.setRequestProperty("Content-Type", "application/octet-stream");
            c.connect();
            long start = System.nanoTime();
            long deadline = start + durationMs * 1_000_000L;
            try (OutputStream out = c.getOutputStream()) {
                while (sent < declaredBytes) {
                    // The last chunk shrinks to the remainder. With declaredBytes 100000, there
                    // are three 32768-byte writes and then one of 1696.
                    int n = (int) Math.min(chunk.length, declaredBytes - sent);
                    out.write(chunk, 0, n);
                    sent += n;
                    long now = System.nanoTime();
                    if (cb != null) {
                        double p = Math.min(1.0, Math.max(
                                (double) sent / declaredBytes,
                                (double) (now - start) / (durationMs * 1_000_000L)));
                        double sec = (now - start) / 1e9;
                        double mbps = sec > 0 ? (sent * 8.0 / sec) / 1e6 : 0;
                        cb.onProgress(p, mbps);
                    }
                    if (now >= deadline) break;
                }
                out.flush();
            } catch (java.io.IOException e) {
                // The error is swallowed only when the body is incomplete and the deadline has
                // already passed. Every other write or close failure falls through to the outer
                // catch and gives null.
                if (sent >= declaredBytes || System.nanoTime() < deadline) throw e;
                // the duration cut the body short, so closing it fails: the bytes sent are the measure
            }
            double sec = (System.nanoTime() - start) / 1e9;
            int code = sent < declaredBytes ? 0 : c.getResponseCode();   // a cut-short body gets no answer
            if (code / 100 != 2 && code / 100 != 3 && sent <= 0) return null;
            return (sec <= 0 || sent <= 0) ? null : (sent * 8.0 / sec) / 1e6;
        } catch (Exception e) {
            return null;
        } finally {
            if (c != null) c.disconnect();
        }
    }
}

/*
 * Fetches a small JSON status document on a background thread and delivers the parsed Status, or
 * null, on the main thread. fetch starts a named thread that runs fetchBlocking. It then posts the
 * result through a Handler bound to the main looper, so the callback may touch views.
 */
package com.dravolix.netcheck;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Fetches the service status document as JSON.
 * A missing/unreachable/garbled response yields null.
 */
public class StatusService {

    public static final String STATUS_URL =
            "https://netcheck-status.example/api/status";

    public static class Status {
        /**
         * These defaults stay in place for any key the JSON lacks.
         */
        public String serviceStatus = "ok";
        public String headline = "";
        public String message = "";
        public String whatsapp = "";
        public boolean show = false;
    }

    public interface Callback { void onResult(Status s); }

    private static final Handler ui = new Handler(Looper.getMainLooper());

    public static void fetch(Callback cb) {
        // A blank URL answers null at once on the caller's thread, without starting a thread.
        if (STATUS_URL.trim().isEmpty()) { cb.onResult(null); return; }
        new Thread(() -> {
            Status s = fetchBlocking();
            ui.post(() -> cb.onResult(s));
        }, "status-fetch").start();
    }

    private static Status fetchBlocking() {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(STATUS_URL.trim()).openConnection();
            // Connect and read are each bounded to 4 s, so a stalled server ends in the catch with
            // null.
            c.setConnectTimeout(4000);
            c.setReadTimeout(4000);
            c.setRequestProperty("Accept", "application/json");
            if (c.getResponseCode() / 100 != 2) return null;

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            try (InputStream in = c.getInputStream()) {
                int n, total = 0;
                while ((n = in.read(buf)) != -1) {
                    bos.write(buf, 0, n);
                    total += n;
                    // Reading stops once past 64 KiB, so at most one extra 4 KiB buffer is kept. A
                    // cut-off document that fails to parse yields null through the catch.
                    if (total > 64 * 1024) break; // guard: never read huge payloads
                }
            }
            JSONObject o = new JSONObject(bos.toString("UTF-8"));

            Status s = new Status();
            // service_status defaults to "ok", so a document without it is shown only when
            // headline is non-empty. A message alone never sets show.
            s.serviceStatus = o.optString("service_status", "ok");
            s.headline = o.optString("headline", "").trim();
            s.message = o.optString("message", "").trim();
            s.whatsapp = o.optString("whatsapp", "").trim();
            // Show only if there is something meaningful to say.
            s.show = !s.serviceStatus.equals("ok") || !s.headline.isEmpty();
            return s;
        } catch (Exception e) {
            return null;
        } finally {
            if (c != null) c.disconnect();
        }
    }
}

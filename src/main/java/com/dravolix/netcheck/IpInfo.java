/*
 * Looks up the device's public IP, country, city and ISP over HTTPS. It asks ipwho.is first and
 * falls back to ipapi.co. Each provider method turns any failure into null, and getJson turns any
 * non-2xx reply or unreadable body into null, so fetch itself never returns null.
 */
package com.dravolix.netcheck;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * نستعلم عن IP العام للجهاز + المزوّد + الموقع التقريبي. نجرّب خدمتين
 * واحدة بعد الأخرى. الاستخدام خارج الخيط الرئيسي.
 */
public class IpInfo {

    public static class Result {
        public String ip;
        public String country;
        public String city;
        public String isp;

        /**
         * Only ip is checked, so country, city and isp may still be null when this is true.
         */
        public boolean ok() { return ip != null && !ip.isEmpty(); }
    }

    public static Result fetch() {
        Result r = tryIpwhois();
        if (r != null && r.ok()) return r;
        // The ipwho.is result is kept only if ok(). The fallback is returned even when its ip is
        // null, so callers must still check ok().
        r = tryIpapiCo();
        if (r != null) return r;
        // Both providers failed, so this returns an empty Result whose ok() is false.
        return new Result();
    }

    /** ipwho.is — HTTPS، رجوعه JSON مفتاح success يحدّد النجاح. */
    private static Result tryIpwhois() {
        try {
            JSONObject j = getJson("https://ipwho.is/");
            // ipwho.is signals failure in the body, so a 2xx reply with success false is still
            // rejected.
            if (j == null || !j.optBoolean("success", false)) return null;
            Result r = new Result();
            r.ip = j.optString("ip", null);
            r.city = emptyToNull(j.optString("city", ""));
            r.country = emptyToNull(j.optString("country", ""));
            JSONObject connection = j.optJSONObject("connection");
            if (connection != null) {
                String isp = emptyToNull(connection.optString("isp", ""));
                // An empty isp falls back to org.
                if (isp == null) isp = emptyToNull(connection.optString("org", ""));
                r.isp = isp;
            }
            return r;
        } catch (Exception e) { return null; }
    }

    /** ipapi.co — احتياطي، بصيغة مختلفة. */
    private static Result tryIpapiCo() {
        try {
            JSONObject j = getJson("https://ipapi.co/json/");
            if (j == null) return null;
            Result r = new Result();
            r.ip = emptyToNull(j.optString("ip", ""));
            r.city = emptyToNull(j.optString("city", ""));
            r.country = emptyToNull(j.optString("country_name", ""));
            r.isp = emptyToNull(j.optString("org", ""));
            return r;
        } catch (Exception e) { return null; }
    }

    private static JSONObject getJson(String urlStr) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(urlStr).openConnection();
            c.setConnectTimeout(4000);
            c.setReadTimeout(4000);
            c.setRequestProperty("Accept", "application/json");
            c.setRequestProperty("User-Agent", "NetCheck/1.0");
            // Integer division maps 200–299 to 2. Any other code, including redirects, yields
            // null.
            if (c.getResponseCode() / 100 != 2) return null;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int total = 0;
            try (InputStream in = c.getInputStream()) {
                int n;
                while ((n = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, n);
                    total += n;
                    // The check runs after the write, so up to 69,632 bytes can be kept. A cut-off
                    // body fails JSON parsing and yields null.
                    if (total > 65_536) break;
                }
            }
            return new JSONObject(bytes.toString("UTF-8"));
        } catch (Exception e) {
            return null;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    private static String emptyToNull(String s) {
        if (s == null) return null;
        s = s.trim();
        // The literal text "null" also counts as missing.
        if (s.isEmpty() || s.equals("null")) return null;
        return s;
    }
}

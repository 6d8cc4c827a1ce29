/*
 * Keeps a rolling history of up to 15 network fingerprints, each a string-to-string map, stored as
 * one JSON array under "list" in private preferences. It also reports how the current scan differs
 * from the newest stored one. load parses the array oldest first. save appends a timestamped copy
 * and trims the oldest entries. compare checks the KEYS table against the last entry. Because
 * compare treats the last stored entry as the previous scan, it must run before save stores the
 * current one, or it compares the scan with itself.
 */
package com.dravolix.netcheck;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * ذاكرة بصمة الشبكة: يحفظ آخر 15 فحصاً عميقاً ويقارن الفحص الحالي بآخرها.
 * على الجهاز فقط (SharedPreferences).
 */
final class NetFingerprint {

    /** مفاتيح الحقول المحفوظة + تسميتها العربية. */
    static final String[][] KEYS = {
            {"ip", "عنوانك العام"}, {"asn", "الشبكة (ASN)"}, {"holder", "الجهة المشغّلة"},
            {"parent", "الشركة الأم"}, {"cc", "البلد"},
            {"transit", "شبكة العبور إلى Google"}, {"hops", "عدد القفزات إلى Google"}, {"rtt", "زمن الوصول إلى Google"},
            {"nat", "نوع الـNAT"}, {"cgnat", "CGNAT"}, {"router", "الراوتر (UPnP)"}, {"mtu", "MTU"}, {"ipv6", "IPv6"}, {"rpki", "RPKI"},
            {"dns_who", "من يحلّ الـDNS"}, {"dns_intercept", "اعتراض DNS"}, {"dnssec", "تحقق DNSSEC"},
            {"nxdomain", "اختطاف NXDOMAIN"},
            {"cdn_local", "كاشات مدمجة بالمزوّد"}, {"steer", "منصات يوجّهها DNS محليًا"}, {"ports", "منافذ صادرة مقيَّدة"},
            {"http_inject", "حقن محتوى HTTP"}, {"tls", "اعتراض TLS"}, {"vpn", "VPN/Proxy"} };

    private NetFingerprint() {}

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("netcheck_fp", Context.MODE_PRIVATE);
    }

    /** يعيد القائمة من الأقدم للأحدث. */
    static List<Map<String, String>> load(Context ctx) {
        List<Map<String, String>> out = new ArrayList<>();
        try {
            // A missing key yields an empty array, so a fresh install loads an empty list.
            // Malformed JSON throws into the empty catch, which returns whatever entries were
            // parsed before the failure.
            JSONArray a = new JSONArray(prefs(ctx).getString("list", "[]"));
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                Map<String, String> m = new LinkedHashMap<>();
                Iterator<String> it = o.keys();
                while (it.hasNext()) {
                    String k = it.next();
                    // optString turns any stored value into text, so each loaded map holds only
                    // strings.
                    m.put(k, o.optString(k));
                }
                out.add(m);
            }
        } catch (Exception ignored) {}
        return out;
    }

    static void save(Context ctx, Map<String, String> fp) {
        try {
            List<Map<String, String>> list = load(ctx);
            // Copying fp keeps the caller's map free of the "_t" entry. "_t" records local time to
            // the minute with Latin digits and is shown later in compare's header line.
            Map<String, String> withTime = new LinkedHashMap<>(fp);
            withTime.put("_t", new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date()));
            // The trim after appending drops from the front, so a 16th save discards the oldest
            // entry and keeps the 15 newest.
            list.add(withTime);
            while (list.size() > 15) list.remove(0);
            JSONArray a = new JSONArray();
            for (Map<String, String> m : list) {
                JSONObject o = new JSONObject();
                for (Map.Entry<String, String> e : m.entrySet()) o.put(e.getKey(), e.getValue());
                a.put(o);
            }
            // The whole list is rewritten on each save. Any exception above is swallowed before
            // this line, which leaves the previously stored list unchanged.
            prefs(ctx).edit().putString("list", a.toString()).apply();
        } catch (Exception ignored) {}
    }

    /** يقارن الفحص الحالي بآخر بصمة محفوظة قبله. */
    static DeepTrace.Section compare(Context ctx, Map<String, String> cur) {
        List<Map<String, String>> list = load(ctx);
        DeepTrace.Section s = new DeepTrace.Section("المقارنة مع الفحص السابق (بصمة الشبكة)");
        // With no history there is nothing to compare, so the section holds only the first-scan
        // hint.
        if (list.isEmpty()) {
            s.add("ℹ", "هذا أول فحص عميق محفوظ على هذا الجهاز. اتصل بشبكة أخرى (واي فاي آخر أو بيانات الهاتف) وأعد الفحص لتظهر هنا مقارنة جانبية بين الشبكتين.");
            return s;
        }
        Map<String, String> prev = list.get(list.size() - 1);
        // مؤشر الشبكة العام: هل هي نفس البيئة؟
        boolean sameIp = same(prev.get("ip"), cur.get("ip"));
        boolean sameAsn = same(prev.get("asn"), cur.get("asn"));
        // Same IP wins over same ASN. same() needs a non-null first value, so a missing IP or ASN
        // in the old entry counts as different.
        String netVerdict = sameIp ? "نفس الشبكة ونفس العنوان"
                : sameAsn ? "نفس المزوّد بعنوان مختلف" : "شبكة مختلفة تمامًا";
        s.add("ℹ", "قورن الفحص الحالي بفحص " + prev.get("_t") + " — العلاقة: " + netVerdict + ".");
        int identical = 0, different = 0, incomparable = 0;
        List<String> matchedLabels = new ArrayList<>();
        for (String[] key : KEYS) {
            String p = prev.get(key[0]), c = cur.get(key[0]);
            // Keys absent from both scans are skipped silently. A key missing on one side becomes
            // the not-measured marker, so it falls into the incomparable branch.
            if (p == null && c == null) continue;
            if (p == null) p = "غير مقيس";
            if (c == null) c = "غير مقيس";
            if (unknown(p) || unknown(c)) {
                // أحد الفحصين لم يقس هذه الخاصية: لا تُحسب فرقاً ولا تطابقاً،
                // بل تُعرض كبيانات غير قابلة للمقارنة.
                if (unknown(p) && unknown(c)) continue;
                incomparable++;
                s.add("ℹ", key[1] + ":  " + p + "  ⇐  " + c
                        + "  (غير قابل للمقارنة: قياس ناقص في أحد الفحصين)");
                continue;
            }
            // Comparison is exact string equality, so two readings that differ by a single
            // character count as a difference.
            if (p.equals(c)) { identical++; matchedLabels.add(key[1]); }
            else { different++; s.add("⚠", key[1] + ":  " + p + "  ⇐  " + c); }
        }
        // The all-clear line appears whenever nothing differs, even when identical is 0 because
        // every key was skipped or incomparable.
        if (different == 0) {
            s.add("✔", "لا فرق في أي من " + identical + " مقياسًا بين الفحصين ⇒ الشبكة ثابتة.");
        } else {
            s.add("ℹ", "الفروق: " + different + " · المتطابق: " + identical
                    + (incomparable > 0 ? " · غير قابل للمقارنة: " + incomparable : "")
                    + (matchedLabels.isEmpty() ? "" : " (" + join(matchedLabels, "، ") + ")"));
        }
        // The multi-provider hint appears whenever the ASNs do not match, including when either
        // scan lacks an ASN.
        if (!sameAsn) {
            s.add("ℹ", "الاختلاف بين مزوّدين مختلفين هو ما يُبرز أثر المزوّد على: المسار والكاش وDNS والـNAT. "
                    + "كرّر على 3–4 مزوّدين لتظهر الأنماط.");
        }
        // The count covers stored entries only; it excludes the current scan unless save already
        // ran for it.
        s.add("ℹ", "البصمات المحفوظة على الجهاز: " + list.size() + " (آخر 15).");
        return s;
    }

    /** قيمة غير معروفة أو غير مقيسة. */
    private static boolean unknown(String v) {
        // Only these two exact labels count as unknown. Any other text is compared literally.
        return "غير معروف".equals(v) || "غير مقيس".equals(v);
    }

    private static boolean same(String a, String b) {
        return a != null && a.equals(b);
    }

    private static String join(List<String> list, String sep) {
        StringBuilder b = new StringBuilder();
        // The separator goes only between items, so one label prints alone and an empty list gives
        // an empty string.
        for (int i = 0; i < list.size(); i++) { if (i > 0) b.append(sep); b.append(list.get(i)); }
        return b.toString();
    }
}

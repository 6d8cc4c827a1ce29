/*
 * Keeps up to 60 check summaries as one JSON array string in private SharedPreferences, newest
 * first. save turns a CheckResult into a JSON object, puts it at index 0, and copies older items
 * after it until 60 are held. getAll parses the array back into Entry objects in the same order,
 * and previous returns the first one. Optional numbers are written only when non-null and read
 * back as null when their key is absent. Missing strings come back empty.
 */
package com.dravolix.netcheck;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** سجلّ بعيد المدى (حتى 60 تقريراً) لعرض التطوّر ومقارنة "الآن مقابل السابق". */
public class HistoryStore {

    private static final String PREF = "netcheck_history";
    private static final String KEY = "items";
    private static final int MAX = 60;

    public static void save(Context context, CheckResult r) {
        try {
            SharedPreferences sp = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
            // A missing key starts from an empty array. If the stored JSON is corrupt, parsing
            // throws and the whole save is silently dropped.
            JSONArray arr = new JSONArray(sp.getString(KEY, "[]"));

            JSONObject o = new JSONObject();
            o.put("dateTime", nz(r.dateTime));
            o.put("ref", nz(r.refNumber));
            if (r.healthScore != null) o.put("score", r.healthScore.intValue());
            o.put("grade", nz(r.grade));
            if (r.downloadMbps != null) o.put("down", r.downloadMbps.doubleValue());
            if (r.uploadMbps != null) o.put("up", r.uploadMbps.doubleValue());
            if (r.internetPingMs != null) o.put("ping", r.internetPingMs.doubleValue());
            o.put("transport", nz(r.transport));
            // ts records the moment of saving, which is separate from the check time held in
            // dateTime.
            o.put("ts", System.currentTimeMillis());

            // الجديد أولاً، والاحتفاظ بالأحدث فقط
            JSONArray out = new JSONArray();
            out.put(o);
            // The MAX limit counts the new item, so with 60 stored the result is 1 new item plus
            // 59 old ones, and the oldest is dropped.
            for (int i = 0; i < arr.length() && out.length() < MAX; i++) {
                out.put(arr.get(i));
            }
            sp.edit().putString(KEY, out.toString()).apply();
        } catch (Exception ignored) {}
    }

    public static List<Entry> getAll(Context context) {
        List<Entry> list = new ArrayList<>();
        try {
            SharedPreferences sp = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
            JSONArray arr = new JSONArray(sp.getString(KEY, "[]"));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                Entry e = new Entry();
                e.dateTime = o.optString("dateTime", "");
                e.ref = o.optString("ref", "");
                // has() keeps a missing score null instead of letting optInt return 0.
                e.score = o.has("score") ? o.optInt("score") : null;
                // A grade that was null when saved was stored as "" by nz, and it returns to null
                // here.
                e.grade = emptyNull(o.optString("grade", ""));
                e.down = o.has("down") ? o.optDouble("down") : null;
                e.up = o.has("up") ? o.optDouble("up") : null;
                e.ping = o.has("ping") ? o.optDouble("ping") : null;
                e.transport = o.optString("transport", "");
                e.ts = o.optLong("ts", 0);
                list.add(e);
            }
        } catch (Exception ignored) {}
        return list;
    }

    /** آخر فحص محفوظ، لإظهار فرق "الآن مقابل السابق". */
    public static Entry previous(Context context) {
        List<Entry> all = getAll(context); // الأحدث أولاً
        // Index 0 is the newest entry because save always prepends.
        return all.isEmpty() ? null : all.get(0);
    }

    private static String nz(String s) { return s == null ? "" : s; }

    private static String emptyNull(String s) {
        return (s == null || s.isEmpty()) ? null : s;
    }

    public static class Entry {
        public String dateTime;
        public String ref;
        public Integer score;
        public String grade;
        public Double down;
        public Double up;
        public Double ping;
        public String transport;
        public long ts;
    }
}

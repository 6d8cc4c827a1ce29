/*
 * Loads the platform catalog from a JSON asset into categories and one flat item list; each item
 * carries mutable check-result fields that PlatformCheck writes and the display helpers read. load
 * must run before anything uses the lists, and reset returns every item to its starting state
 * before a new run. Static helpers turn a status into a label, a signal-bar count, a sort rank and
 * pass, fail or unchecked groupings, while icon decodes each item's PNG lazily through one shared
 * cache.
 */
package com.dravolix.netcheck;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * كتالوج المنصات: يُحمَّل من assets/platforms.json.
 * كل عنصر: فئة + اسم + نطاق فحص + أيقونة + حالة/زمن الفحص.
 * العنصر بلا نطاق يبقى بحالة "بلا فحص" ولا يُفحص.
 */
final class PlatformCatalog {

    /**
     * A category; load fills its items with the items whose cat equals id.
     */
    static final class Cat {
        final int id; final String ar, en;
        final List<Item> items = new ArrayList<>();
        Cat(int id, String ar, String en) { this.id = id; this.ar = ar; this.en = en; }
    }

    static final class Item {
        /**
         * Only an optional fifth field in the item's JSON array sets reason; otherwise it stays
         * empty.
         */
        final int cat; final String name, host, icon; String reason = "";
        /**
         * Volatile because check worker threads write these while other threads read them; -1 in
         * ms or ping means not measured.
         */
        volatile int status = PENDING; volatile int ms = -1, ping = -1;
        Item(int cat, String name, String host, String icon) {
            this.cat = cat; this.name = name; this.host = host; this.icon = icon;
            // An empty host marks an item that is never checked, so it starts at NONE instead of
            // PENDING, the same rule reset applies.
            if (host.isEmpty()) status = NONE;
        }
    }

    // status
    static final int PENDING = 0, OK = 1, SLOW = 2, CERT = 3, DNS_BLOCK = 4,
            DNS_NX = 5, TIMEOUT = 6, RESET = 7, TLS_FAIL = 8, NONE = 9;

    final List<Cat> cats = new ArrayList<>();
    final List<Item> items = new ArrayList<>();

    /**
     * LruCache counts entries by default, so up to 300 bitmaps stay cached, keyed by icon name and
     * shared by all catalogs.
     */
    private static final LruCache<String, Bitmap> CACHE = new LruCache<>(300);

    /** يحمّل الأيقونة عند الحاجة فقط (تالف/غير مدعوم يُتخطّى). */
    static Bitmap icon(Context ctx, String icon) {
        Bitmap b = CACHE.get(icon);
        if (b != null) return b;
        // On a cache miss the PNG is read from icons/<name>.png; a null decode is not cached, so
        // the next call tries again, and a missing asset yields null.
        try (InputStream in = ctx.getAssets().open("icons/" + icon + ".png")) {
            b = BitmapFactory.decodeStream(in);
            if (b != null) CACHE.put(icon, b);
            return b;
        } catch (Exception e) { }
        return b;
    }

    static PlatformCatalog load(Context ctx) throws Exception {
        PlatformCatalog c = new PlatformCatalog();
        StringBuilder sb = new StringBuilder();
        try (InputStream in = ctx.getAssets().open("platforms.json")) {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            // Collects the whole asset as bytes before decoding as UTF-8, so a multibyte character
            // split across two 16 KB reads still decodes correctly.
            byte[] buf = new byte[16384]; int n;
            while ((n = in.read(buf)) != -1) bo.write(buf, 0, n);
            sb.append(bo.toString("UTF-8"));
        }
        JSONObject root = new JSONObject(sb.toString());
        // Categories are parsed before items so each item can find its category below.
        JSONArray jc = root.getJSONArray("cats");
        for (int i = 0; i < jc.length(); i++) {
            JSONObject o = jc.getJSONObject(i);
            c.cats.add(new Cat(o.getInt("id"), o.getString("ar"), o.getString("en")));
        }
        JSONArray ji = root.getJSONArray("items");
        for (int i = 0; i < ji.length(); i++) {
            // Each item is a positional array: category id, name, host, icon, then an optional
            // reason.
            JSONArray r = ji.getJSONArray(i);
            Item it = new Item(r.getInt(0), r.getString(1), r.getString(2), r.getString(3));
            if (r.length() > 4) it.reason = r.getString(4);
            c.items.add(it);
            // Attaches the item to the first category with a matching id; with no match it stays
            // only in the flat list.
            for (Cat cat : c.cats) if (cat.id == it.cat) { cat.items.add(it); break; }
        }
        return c;
    }

    void reset() {
        for (Item it : items) {
            // Reason is left as loaded; only the check results are cleared.
            it.status = it.host.isEmpty() ? NONE : PENDING;
            it.ms = -1; it.ping = -1;
        }
    }

    /**
     * Maps a status code to its fixed display text; PENDING and any unknown value fall through to
     * the default text.
     */
    static String label(int s) {
        switch (s) {
            case OK: return "\u062a\u0639\u0645\u0644";
            case SLOW: return "\u0628\u0637\u064a\u0626\u0629";
            case CERT: return "\u062a\u0639\u0645\u0644 (\u0634\u0647\u0627\u062f\u0629 \u0645\u062e\u062a\u0644\u0641\u0629)";
            case DNS_BLOCK: return "\u0645\u062d\u062c\u0648\u0628\u0629 \u0639\u0644\u0649 DNS";
            case DNS_NX: return "\u0627\u0644\u0627\u0633\u0645 \u063a\u064a\u0631 \u0645\u0648\u062c\u0648\u062f";
            case TIMEOUT: return "\u0644\u0627 \u062a\u0633\u062a\u062c\u064a\u0628";
            case RESET: return "\u0627\u0644\u0627\u062a\u0635\u0627\u0644 \u0645\u0642\u0637\u0648\u0639";
            case TLS_FAIL: return "\u0641\u0634\u0644 \u0627\u0644\u062a\u0634\u0641\u064a\u0631";
            case NONE: return "\u0628\u0644\u0627 \u0641\u062d\u0635";
            default: return "\u2026";
        }
    }

    /** 0..4 إشارة: تعمل=أسرع رتبة (تُقرأ ping الذكية إن توفّرت، وإلا زمن HTTPS). */
    static int bars(Item it) {
        // Only working (OK or CERT) or SLOW items get bars; every failed or unchecked status shows
        // 0.
        if (!works(it.status) && it.status != SLOW) return 0;
        // The TCP ping is preferred over the full handshake time: ping 120 gives 3 bars, while
        // ping -1 with ms 900 falls back to ms and gives 1.
        int v = it.ping >= 0 ? it.ping : it.ms;
        if (v < 0) return 0;
        if (v < 80) return 4; if (v < 160) return 3; if (v < 320) return 2; return 1;
    }

    /** ترتيب العرض: تعمل ← بطيئة ← معطّلة ← بلا فحص/الاسم غير موجود ← قيد الفحص. */
    static int rank(Item it) {
        // Lower ranks sort first; NONE reaches the default and shares rank 3 with DNS_NX, and
        // PENDING sorts last.
        switch (it.status) {
            case OK: case CERT: return 0;
            case SLOW: return 1;
            case DNS_BLOCK: case TLS_FAIL: case TIMEOUT: case RESET: return 2;
            case DNS_NX: return 3;
            case PENDING: return 4;
            default: return 3;
        }
    }

    /** الحالات التي تعني أن المنصة لا تعمل. */
    static boolean fails(int s) {
        return s == DNS_BLOCK || s == TIMEOUT || s == RESET || s == TLS_FAIL;
    }

    /**
     * Name-not-found and no-host items are grouped as neither working nor failing.
     */
    static boolean unchecked(int s) { return s == DNS_NX || s == NONE; }

    /**
     * A differing certificate still counts as working, since the server answered.
     */
    static boolean works(int s) { return s == OK || s == CERT; }
}

/*
 * Keeps a rolling on-device log of health samples as CSV lines in the app's files directory.
 * append writes one Rec per line and then calls prune. Once the file passes 8000 bytes, prune
 * rereads the last 14 days through read and rewrites the file with at most the newest 1200 lines.
 * read parses each line back into a Rec, skips short or malformed lines, and drops lines older
 * than the requested day window. The public methods are synchronized on the class, so appends,
 * reads, pruning and clear never interleave.
 */
package com.dravolix.netcheck;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * سجل مراقبة خلفي محلي.
 * ملف واحد بأسطر CSV، يُسترجع بحسب نافذة الأيام، مع تنظيف تلقائي.
 */
final class HealthLog {

    /**
     * State codes are stored in the second CSV column. HealthSampler picks one per sample, and
     * down() counts only the two outage codes.
     */
    static final int OK = 0, ROUTER_DOWN = 1, ISP_DOWN = 2, NO_WIFI = 3, DNS_BAD = 4, SLOW = 5;

    /** عينة واحدة: وقت، الحالة، زمن الراوتر، زمن الإنترنت، زمن DNS، إشارة واي فاي. */
    static final class Rec {
        long ts;
        int state;
        double gw = -1, net = -1, dns = -1;
        int rssi;

        boolean down() { return state == ROUTER_DOWN || state == ISP_DOWN; }
    }

    private static final int MAX_LINES = 1200;

    private HealthLog() {}

    private static File file(Context c) {
        return new File(c.getFilesDir(), "health_log.csv");
    }

    static synchronized void append(Context c, Rec r) {
        try (FileWriter w = new FileWriter(file(c), true)) {
            w.write(line(r));
        } catch (Exception ignored) {}
        prune(c);
    }

    private static String line(Rec r) {
        // Locale.US forces a dot decimal separator, so no value can add an extra comma that would
        // shift the six fields read back by split. For example, 12.34 is written as 12.3 and -1 as
        // -1.0.
        return String.format(Locale.US, "%d,%d,%.1f,%.1f,%.1f,%d\n",
                r.ts, r.state, r.gw, r.net, r.dns, r.rssi);
    }

    static synchronized List<Rec> read(Context c, int days) {
        List<Rec> out = new ArrayList<>();
        // The L suffix keeps the product in long arithmetic, so days = 7 puts the cutoff
        // 604,800,000 ms before now.
        long cutoff = System.currentTimeMillis() - days * 86400000L;
        File f = file(c);
        if (!f.exists()) return out;
        try (BufferedReader br = new BufferedReader(new FileReader(f))) {
            String ln;
            while ((ln = br.readLine()) != null) {
                String[] p = ln.split(",");
                if (p.length < 6) continue;
                Rec r = new Rec();
                try {
                    r.ts = Long.parseLong(p[0]);
                    r.state = Integer.parseInt(p[1]);
                    r.gw = Double.parseDouble(p[2]);
                    r.net = Double.parseDouble(p[3]);
                    r.dns = Double.parseDouble(p[4]);
                    r.rssi = Integer.parseInt(p[5]);
                } catch (NumberFormatException bad) { continue; }   // سطر تالف: يُتخطّى وحده
                if (r.ts >= cutoff) out.add(r);
            }
        } catch (Exception ignored) {}
        return out;
    }

    static synchronized void clear(Context c) {
        file(c).delete();
    }

    /** حفاظ على حدّ الأسطر: يُبقي آخر MAX_LINES فقط عند نموّ الملف. */
    private static void prune(Context c) {
        try {
            File f = file(c);
            if (f.length() < 8000) return; // ملف صغير، لا داعي
            // This nested synchronized call does not block, because Java monitors are reentrant.
            // The 14-day window also drops older lines when the file is rewritten.
            List<Rec> all = read(c, 14);
            // The file is rewritten only when the kept count is a multiple of 100 or exceeds
            // MAX_LINES, so most appends skip the rewrite.
            if (all.size() % 100 != 0 && all.size() <= MAX_LINES) return;
            int from = Math.max(0, all.size() - MAX_LINES);
            try (FileWriter w = new FileWriter(f, false)) {
                for (int i = from; i < all.size(); i++) w.write(line(all.get(i)));
            }
        } catch (Exception ignored) {}
    }
}

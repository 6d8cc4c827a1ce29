package com.dravolix.netcheck;

import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * أوقات الذروة — مُحلِّل لسجل السرعات.
 *
 * يجمع متوسط سرعة التنزيل (down) لكل ساعة من ساعات اليوم (٠–٢٣) عبر عينات سجل
 * {@link HistoryStore} من كل الأيام، ثم يصوغ جملة إرشادية عن أحسن وأضعف فترة.
 */
public final class PeakHours {

    /** حدٌّ أدنى لإجمالي عينات الواي فاي قبل عرض المخطط. */
    public static final int MIN_SCANS = 5;
    /** حدٌّ أدنى لعدد الساعات ذات العيّنات قبل إعلان الذروة. */
    public static final int MIN_HOURS = 3;

    /** نمط استخراج الساعة من حقل الوقت النصي (بديل عند غياب ts). */
    private static final Pattern HOUR = Pattern.compile("(\\d{1,2}):(\\d{2})");

    // فترات الجملة الإرشادية (أسماؤها)
    private static final String[] P_NAME = {"الصباح", "الظهر", "العصر", "المساء", "الليل"};
    private static final String[] P_DROP = {"بالصباح", "وقت الظهر", "وقت العصر",
            "وقت المساء", "بالليل"};
    private static final String[] P_RANGE = {"5 – 11", "12 – 15", "16 – 18", "19 – 22", "23 – 4"};

    /** نتيجة التحليل الجاهزة للعرض. */
    public static final class Data {
        public final double[] avg = new double[24];   // متوسط سرعة التنزيل لكل ساعة
        public final int[] count = new int[24];       // عدد العيّنات لكل ساعة
        public double max;                            // أعلى متوسط (مقياس المخطط)
        public int scans;                             // إجمالي عيّنات الواي فاي
        public int hoursCovered;                      // عدد الساعات ذات العيّنات
        public boolean enough;                        // تجاوز الحد الأدنى؟
        public String sentence;                       // الجملة الإرشادية
    }

    private PeakHours() {}

    public static Data compute(List<HistoryStore.Entry> all) {
        Data d = new Data();
        final double[] sum = new double[24];
        for (HistoryStore.Entry e : all) {
            // تُحتسب فحوص الواي فاي ذات سرعة تنزيل فقط
            if (e.down == null || !"wifi".equals(e.transport)) continue;
            int h = hourOf(e);
            if (h < 0) continue;
            sum[h] += e.down;
            d.count[h]++;
            d.scans++;
        }
        for (int i = 0; i < 24; i++) {
            if (d.count[i] > 0) {
                d.avg[i] = sum[i] / d.count[i];
                d.hoursCovered++;
                if (d.avg[i] > d.max) d.max = d.avg[i];
            }
        }
        d.enough = d.scans >= MIN_SCANS && d.hoursCovered >= MIN_HOURS;
        d.sentence = d.enough ? sentence(d) : "افحص بأوقات مختلفة لنرسم لك الذروة";
        return d;
    }

    /** ساعة الإدخال (٠–٢٣): ts المحلي ⟵ ثم fallback من الحقل النصي dateTime. -1 إن تعذّر. */
    static int hourOf(HistoryStore.Entry e) {
        if (e.ts > 0) {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(e.ts);
            return c.get(Calendar.HOUR_OF_DAY);
        }
        if (e.dateTime == null) return -1;
        Matcher m = HOUR.matcher(e.dateTime);
        if (!m.find()) return -1;
        int h = Integer.parseInt(m.group(1));
        return (h >= 0 && h < 24) ? h : -1;
    }

    private static String sentence(Data d) {
        final int P = 5;
        double[] psum = new double[P];
        int[] pcnt = new int[P];
        for (int h = 0; h < 24; h++) {
            if (d.count[h] == 0) continue;
            int p = periodOf(h);
            psum[p] += d.avg[h] * d.count[h];
            pcnt[p] += d.count[h];
        }
        int bestP = -1, worstP = -1;
        double best = -1, worst = Double.MAX_VALUE;
        int used = 0;
        for (int p = 0; p < P; p++) {
            if (pcnt[p] == 0) continue;
            used++;
            double m = psum[p] / pcnt[p];
            if (m > best) { best = m; bestP = p; }
            if (m < worst) { worst = m; worstP = p; }
        }
        if (used < 2) { // كل الفحوص تقريباً بفترة واحدة
            return "فحوصك كلها بنفس الفترة تقريبًا — افحص بأوقات مختلفة (صباحًا ومساءً) لنعرف متى تنزل السرعة";
        }
        if (worst >= 0.8 * best) { // الفرق بين الأفضل والأضعف أقل من 20%
            return "سرعتك ثابتة تقريبًا خلال اليوم (الفرق بين أحسن وأضعف وقت أقل من 20%)";
        }
        return "سرعتك أحسن " + P_NAME[bestP] + " (" + Diagnosis.ltr(whole(best) + " Mbps")
                + ")\nوتنزل " + P_DROP[worstP] + " (" + Diagnosis.ltr(whole(worst) + " Mbps")
                + ") — الساعات " + Diagnosis.ltr(P_RANGE[worstP]);
    }

    /** 0: صباح(٥–١١) 1: ظهر(١٢–١٥) 2: عصر(١٦–١٨) 3: مساء(١٩–٢٢) 4: ليل(٢٣–٤) */
    private static int periodOf(int h) {
        if (h >= 5 && h <= 11) return 0;
        if (h >= 12 && h <= 15) return 1;
        if (h >= 16 && h <= 18) return 2;
        if (h >= 19 && h <= 22) return 3;
        return 4;
    }

    private static String whole(double v) {
        return v >= 10 ? String.valueOf(Math.round(v)) : Diagnosis.fmt(v);
    }
}

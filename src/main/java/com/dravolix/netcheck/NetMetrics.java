package com.dravolix.netcheck;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * إحصاءات مقاييس الشبكة أثناء "المراقبة الحيّة".
 * كل الحقول الرقمية -1 = غير مقيس.
 */
final class NetMetrics implements Serializable {
    private static final long serialVersionUID = 1L;

    double gwMed = -1, gwP95 = -1, gwJit = -1, gwLoss = -1;     // تأخر الراوتر
    double netMed = -1, netP95 = -1, netJit = -1, netLoss = -1;  // تأخر الشبكة
    double dnsMed = -1;         // زمن حلّ الـ DNS
    double dnsPubMed = -1;      // زمن حلّ الـ DNS عبر خادم عام
    double webP95 = -1;         // P95 تحميل صفحات المواقع
    /** إشارة الواي فاي عبر الزمن: متوسط dBm + نسبة العينات الضعيفة. 0 = لا عينات. */
    int rssiAvg = 0, rssiWeakPct = 0;
    int wifiDrops = 0, roams = 0;   // انقطاعات واي فاي + حالات تجوال بين نقاط الوصول داخل الفترة
    int gwN = 0;
    int seconds = 0;                // مدة المراقبة الفعلية
    boolean live = false;           // هل أُجريت أصلاً
    double loadCorr = 0;            // ارتباط تأخر الراوتر بتحميل الصفحات

    static double median(List<Double> xs) { return pct(xs, 50); }

    /** النسبة المئوية بطريقة الأقرب-رتبة (ceil(p·n)). */
    static double pct(List<Double> xs, int p) {
        if (xs == null || xs.isEmpty()) return -1;
        List<Double> s = new ArrayList<>(xs);
        Collections.sort(s);
        int i = (int) Math.ceil((p / 100.0) * s.size()) - 1;
        return s.get(Math.max(0, Math.min(s.size() - 1, i)));
    }

    /** الرعشة = متوسط الفرق المطلق بين العيّنات المتتالية. */
    static double jitter(List<Double> xs) {
        if (xs == null || xs.size() < 2) return -1;
        double sum = 0;
        for (int k = 1; k < xs.size(); k++) sum += Math.abs(xs.get(k) - xs.get(k - 1));
        return sum / (xs.size() - 1);
    }

    static double lossPct(int ok, int total) {
        if (total <= 0) return -1;
        return Math.max(0, (total - ok) * 100.0 / total);
    }
}

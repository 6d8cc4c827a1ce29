/*
 * Runs one scoring pass over a filled CheckResult: compute first sets healthScore and grade, then
 * appends one verdict per application type, then appends advice lines. Advice must run after the
 * score, because its final "all good" line reads healthScore. r.services, r.verdicts, r.advice and
 * r.transport are used without null checks, so they must be non-null. Verdicts and advice are only
 * added, never cleared, so a second compute on the same result duplicates them.
 */
package com.dravolix.netcheck;

/**
 * Computes a Health Score (0-100) and an Arabic verdict for every application check
 * ("تصفح" / "مكالمات فيديو" / "ألعاب" ...).
 */
public class Scoring {

    /* ---------------- Health score ---------------- */

    public static void compute(CheckResult r) {
        computeScore(r);
        computeVerdicts(r);
        computeAdvice(r);
    }

    /**
     * Weighted average over only the metrics that are present, so a missing metric shrinks the
     * denominator instead of counting as zero. Example: with only download 25 Mbps (scaled to 50,
     * weight 2.0) and ping 110 ms (scaled to 50, weight 1.5), the score is (100 + 75) / 3.5 = 50.
     */
    private static void computeScore(CheckResult r) {
        double weightedSum = 0, totalWeight = 0;

        if (r.signalBars != null) { weightedSum += scaleBars(r.signalBars) * 1.5; totalWeight += 1.5; }
        if (r.downloadMbps != null) { weightedSum += scaleDown(r.downloadMbps) * 2.0; totalWeight += 2.0; }
        if (r.uploadMbps != null)   { weightedSum += scaleUp(r.uploadMbps) * 1.0; totalWeight += 1.0; }
        if (r.internetPingMs != null) { weightedSum += scaleLatency(r.internetPingMs) * 1.5; totalWeight += 1.5; }
        if (r.internetJitterMs != null) { weightedSum += scaleJitter(r.internetJitterMs) * 1.0; totalWeight += 1.0; }
        if (r.internetLossPct != null) { weightedSum += scaleLoss(r.internetLossPct) * 1.5; totalWeight += 1.5; }
        // Service reachability counts only when at least one service was probed, each weighted
        // 1.0.
        if (!r.services.isEmpty()) {
            double reach = servicesRatio(r);
            weightedSum += reach * 1.0; totalWeight += 1.0;
        }

        // With no metric at all, score and grade stay null rather than 0, and computeAdvice then
        // skips its closing "no problems" line.
        if (totalWeight == 0) { r.healthScore = null; r.grade = null; return; }
        int score = (int) Math.round(weightedSum / totalWeight);
        // scaleBars has no lower bound, so a negative bar count could pull the average below 0;
        // this final clamp keeps the score in 0..100.
        if (score < 0) score = 0; if (score > 100) score = 100;
        r.healthScore = score;
        r.grade = grade(score);
    }

    /**
     * Lower bound of each band is inclusive: 85 and up, 70 to 84, 55 to 69, 40 to 54, and below
     * 40.
     */
    public static String grade(int score) {
        if (score >= 85) return "ممتاز";
        if (score >= 70) return "جيد جدًا";
        if (score >= 55) return "جيد";
        if (score >= 40) return "مقبول";
        return "ضعيف";
    }

    /**
     * Each bar is worth 25 points, so 4 bars reach 100 and more bars are capped there.
     */
    private static double scaleBars(int bars) { return Math.min(100.0, bars * 25.0); }
    private static double scaleDown(double mbps) { return clamp(mbps / 50.0 * 100); }   // 50Mbps = full
    private static double scaleUp(double mbps) { return clamp(mbps / 20.0 * 100); }    // 20Mbps = full
    /**
     * Linear from 20 ms (100) to 200 ms (0): 110 ms gives 100 - 90 × 100/180 = 50.
     */
    private static double scaleLatency(double ms) { return clamp(100 - (ms - 20) * (100.0 / 180)); } // 20ms=100, 200ms=0
    private static double scaleJitter(double ms) { return clamp(100 - (ms - 2) * (100.0 / 48)); }  // 2ms=100, 50ms=0
    /**
     * Each percent of loss costs 20 points, so 2% gives 60.
     */
    private static double scaleLoss(double pct) { return clamp(100 - pct * 20); }            // 5% loss = 0
    private static double servicesRatio(CheckResult r) {
        // A service whose reachable is null counts as not reached but still stays in the
        // denominator.
        int ok = 0; for (CheckResult.ServiceResult s : r.services) if (Boolean.TRUE.equals(s.reachable)) ok++;
        return r.services.isEmpty() ? 0 : (ok * 100.0 / r.services.size());
    }
    private static double clamp(double v) { return v < 0 ? 0 : (v > 100 ? 100 : v); }

    /* ---------------- Application verdicts ("تصفح"...) ---------------- */

    public static final String V_BROWSE = "التصفّح ومواقع التواصل";
    public static final String V_VOICE = "مكالمات واتساب الصوتية";
    public static final String V_VIDEO_CALL = "مكالمات الفيديو";
    public static final String V_HD = "بث فيديو HD (1080p)";
    public static final String V_4K = "بث فيديو 4K";
    public static final String V_GAME = "الألعاب الأونلاين";

    /**
     * ge fails on a missing value while lt passes on one, so a missing speed blocks a verdict but
     * missing latency, jitter or loss does not. Example: download 2 Mbps with loss unknown still
     * passes browsing, while upload unknown fails voice calls.
     */
    private static void computeVerdicts(CheckResult r) {
        Double down = r.downloadMbps, up = r.uploadMbps, lat = r.internetPingMs,
                jit = r.internetJitterMs, loss = r.internetLossPct;

        r.verdicts.add(new CheckResult.Verdict(V_BROWSE,
                ge(down, 1.0) && lt(loss, 8)));
        r.verdicts.add(new CheckResult.Verdict(V_VOICE,
                ge(down, 0.5) && ge(up, 0.5) && lt(lat, 200) && lt(loss, 5)));
        r.verdicts.add(new CheckResult.Verdict(V_VIDEO_CALL,
                ge(down, 1.5) && ge(up, 1.5) && lt(lat, 150) && lt(loss, 3) && lt(jit, 40)));
        // HD and 4K are judged on download speed alone.
        r.verdicts.add(new CheckResult.Verdict(V_HD, ge(down, 5.0)));
        r.verdicts.add(new CheckResult.Verdict(V_4K, ge(down, 25.0)));
        r.verdicts.add(new CheckResult.Verdict(V_GAME,
                lt(lat, 80) && lt(jit, 25) && lt(loss, 2) && ge(down, 3.0)));
    }

    private static boolean ge(Double v, double th) { return v != null && v >= th; }
    private static boolean lt(Double v, double th) { return v == null || v < th; }

    /* ---------------- practical advice ---------------- */

    private static void computeAdvice(CheckResult r) {
        // transport is compared by calling equals on it, so it must be non-null.
        if (r.transport.equals("wifi") && r.signalBars != null && r.signalBars <= 1)
            r.advice.add("إشارة الواي فاي ضعيفة — اقترب من الراوتر أو قلّل الجدران والأجهزة بينك وبينه.");
        if (r.internetLossPct != null && r.internetLossPct >= 2)
            r.advice.add("يوجد فقدان حزم قد يسبب تقطّعًا — أعد تشغيل الراوتر، وإن استمر تواصل مع المكتب.");
        if (r.internetPingMs != null && r.internetPingMs > 120)
            r.advice.add("زمن الاستجابة مرتفع — قد يؤثر على الألعاب والمكالمات.");
        if (r.internetJitterMs != null && r.internetJitterMs > 40)
            r.advice.add("تذبذب عالٍ في الاتصال — علامة عدم استقرار.");
        // Flags low speed only when the signal is 3 bars or more, pointing at the service rather
        // than at coverage.
        if (r.downloadMbps != null && r.downloadMbps < 10 && r.signalBars != null && r.signalBars >= 3)
            r.advice.add("سرعتك منخفضة رغم أن الإشارة جيدة — غالبًا من الخدمة؛ تواصل مع المكتب.");
        int blocked = 0;
        // Only an explicit false counts as blocked; a null reachable is ignored here.
        for (CheckResult.ServiceResult s : r.services) if (Boolean.FALSE.equals(s.reachable)) blocked++;
        if (blocked > 0)
            r.advice.add("بعض خدمات التواصل غير متاحة الآن — قد تكون محجوبة أو بها عطل مؤقت.");
        // The positive message appears only when no other advice was added and the score is at
        // least 70.
        if (r.advice.isEmpty() && r.healthScore != null && r.healthScore >= 70)
            r.advice.add("اتصالك ممتاز! لا توجد مشاكل ظاهرة.");
    }
}

/*
 * Turns one set of measured network metrics into a verdict: decide computes independent true/false
 * findings from fixed thresholds, builds user-facing evidence lines, picks the first true finding
 * in a fixed priority order as the primary code with its title and ordered fix steps, then lists
 * the other true findings as secondary notes. Callers read the fields of the returned instance,
 * and primaryLabel, primaryValue and higherIsBetter all key off the code that decide set. Negative
 * latency medians and a zero RSSI average are treated as not measured throughout.
 */
package com.dravolix.netcheck;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** On-device analysis that maps measured network metrics to a primary problem,
 *  secondary problems and ordered fix steps. The highest-priority problem
 *  becomes the primary one; others are listed as secondary. */
final class SimpleVerdict {

    // ===== thresholds =====
    static final int    RSSI_WEAK  = -75;     // dBm weak (<= -75 or weak%>=30)
    /**
     * Loss limits are percentages, compared with >= against gateway and internet loss.
     */
    static final double LOSS_PCT   = 2.0;
    /**
     * Latency limits here and below are milliseconds, matching the ms suffix fmt adds; BAD values
     * feed the problem checks, MINOR values only the mild-jitter verdict.
     */
    static final double GW_P95_BAD = 80, GW_P95_MINOR = 30;
    static final double GW_JIT_BAD = 25, GW_JIT_MINOR = 8;
    static final double NET_P95_BAD = 250;
    /**
     * For example, a net median of 150 and a gateway median of 20 give 130 past the router, which
     * meets this limit.
     */
    static final double EXTRA_BAD  = 120;     // net median - gateway median = delay past the router
    static final double DNS_BAD    = 200;
    static final double WEB_BAD    = 600;

    /**
     * Declaration order is not priority order; priority comes only from the if-chain in decide.
     */
    enum Code { STABLE, MINOR, WIFI_DROPS, WIFI_WEAK, WIFI_UNSTABLE, ROUTER_BUSY, ISP_LINE, DNS_SLOW }

    /**
     * Defaults describe a stable result; decide overwrites code, title and problem in exactly one
     * branch.
     */
    Code code = Code.STABLE;
    String title = "";
    /**
     * Stays false for MINOR and STABLE, so mild jitter is reported without being flagged as a
     * fault.
     */
    boolean problem = false;
    final List<String> evidence = new ArrayList<>();
    final List<String> steps    = new ArrayList<>();   // ordered fix plan
    final List<String> also     = new ArrayList<>();   // secondary problems found

    static SimpleVerdict decide(NetMetrics v) {
        SimpleVerdict s = new SimpleVerdict();

        boolean drops   = v.wifiDrops > 0;
        // A zero average means there is no signal reading, so weak signal is judged only when a
        // reading exists; either a low average or 30% or more weak samples is enough.
        boolean rssiWeak= v.rssiAvg != 0 && (v.rssiAvg <= RSSI_WEAK || v.rssiWeakPct >= 30);
        boolean wifiUnstable = v.gwLoss >= LOSS_PCT || v.gwP95 >= GW_P95_BAD || v.gwJit >= GW_JIT_BAD;
        // Load correlation counts only in live mode, where 0.5 or more marks the router as slowing
        // under load.
        boolean busy    = v.webP95 >= WEB_BAD || (v.live && v.loadCorr >= 0.5);
        // The line past the router is blamed only when gateway loss is under 1%, and the
        // median-gap check is skipped if either median is negative.
        boolean ispLine = v.gwLoss < 1
                && (v.netLoss >= LOSS_PCT || v.netP95 >= NET_P95_BAD
                    || (v.netMed >= 0 && v.gwMed >= 0 && (v.netMed - v.gwMed) >= EXTRA_BAD));
        // Local DNS is slow only if it is at least 200 ms and more than three times a measured
        // public median: 250 against 60 gives a limit of 180, so slow; 250 against 100 gives 300,
        // so not slow.
        boolean dnsSlow = v.dnsMed >= DNS_BAD && v.dnsPubMed > 0 && v.dnsMed > v.dnsPubMed * 3;
        boolean minor   = v.gwJit >= GW_JIT_MINOR || v.gwP95 >= GW_P95_MINOR;

        // evidence lines shown to the user
        if (v.gwMed >= 0) s.evidence.add("ردّ الراوتر: وسيط " + fmt(v.gwMed) + " · أسوأ 5% " + fmt(v.gwP95)
                + " · تذبذب " + fmt(v.gwJit) + (v.gwLoss > 0 ? " · ضياع " + fmt1(v.gwLoss) + "%" : ""));
        // Each evidence line is added only when its metric was measured, and loss is appended only
        // when above zero.
        if (v.netMed >= 0) s.evidence.add("الإنترنت: وسيط " + fmt(v.netMed) + " · أسوأ 5% " + fmt(v.netP95)
                + (v.netLoss > 0 ? " · ضياع " + fmt1(v.netLoss) + "%" : ""));
        if (v.rssiAvg != 0) s.evidence.add("إشارة الواي فاي: " + v.rssiAvg + " dBm");

        // primary problem — highest priority wins
        if (drops) {
            // Drops rank first, so any dropout overrides every other finding, including weak
            // signal.
            s.code = Code.WIFI_DROPS; s.problem = true;
            s.title = "الواي فاي ينقطع عندك (انقطع " + v.wifiDrops + " مرة بهذا الفحص).";
            s.steps.add("اطفي الراوتر 30 ثانية ثم شغّله وانتظر دقيقتين حتى يستقر.");
            s.steps.add("بهاتفك: انسَ شبكة الواي فاي ثم اتصل بها من جديد.");
            s.steps.add("إذا تكرر الانقطاع بعد ذلك فالمشكلة بجهاز الراوتر أو نقطة الوصول: أرسل التقرير للمكتب.");
        } else if (rssiWeak) {
            s.code = Code.WIFI_WEAK; s.problem = true;
            s.title = "إشارة الواي فاي عندك ضعيفة (" + v.rssiAvg + " dBm)، والمشكلة من بُعدك عن الراوتر أو الجدران.";
            s.steps.add("قرّب من الراوتر وأعد الاختبار: إذا تحسّنت الأرقام فالمشكلة مكان وليس خط.");
            s.steps.add("ارفع الراوتر لمكان مفتوح ووسط البيت، وابعده عن الجدران الكونكريت والمايكروويف والمرايا.");
            s.steps.add("إذا كنت على 2.4GHz وإشارة 5GHz متوفرة عندك فجرّب الاتصال بها وأنت قريب.");
            s.steps.add("إذا الغرفة بعيدة دائمًا فاحتاج مقوّي إشارة أو نقطة وصول ثانية موصولة بكابل.");
        } else if (wifiUnstable) {
            s.code = Code.WIFI_UNSTABLE; s.problem = true;
            // The strong-signal remark is appended only when a reading exists and is above the
            // weak limit.
            s.title = "الواي فاي غير مستقر بين هاتفك والراوتر" + (v.rssiAvg != 0 && v.rssiAvg > RSSI_WEAK ? " رغم أن الإشارة قوية" : "") + ".";
            s.steps.add("اطفي الراوتر 30 ثانية ثم شغّله، وجرّب بعد دقيقتين.");
            s.steps.add("اترك أجهزة التحميل الثقيلة (تحديثات، أفلام) متوقفة لدقيقة وأعد الاختبار لتعرف إن كان الحمل هو السبب.");
            s.steps.add("من إعدادات الراوتر جرّب تغيير قناة الواي فاي (أو اجعلها تلقائي)، واستخدم عرض قناة أقل (40 أو 20 MHz) إن كان البيت مزدحمًا.");
            s.steps.add("إذا بقي الحال: أرسل التقرير للمكتب ليفحص نقطة الوصول.");
        } else if (busy) {
            s.code = Code.ROUTER_BUSY; s.problem = true;
            s.title = "الراوتر مضغوط ويتأخر بالردّ تحت الاستخدام.";
            s.steps.add("أعد تشغيل الراوتر (30 ثانية إطفاء).");
            s.steps.add("قلّل الأجهزة والتحميلات الثقيلة بنفس الوقت وانظر هل يتحسن.");
            s.steps.add("إذا الراوتر يدعم QoS أو SQM ففعّله.");
            s.steps.add("إذا استمر ذلك فربما يحتاج لراوتر أقوى؛ أرسل التقرير للمكتب.");
        } else if (ispLine) {
            // Reached only when no Wi-Fi or router finding was true, which is what lets this title
            // say both are fine.
            s.code = Code.ISP_LINE; s.problem = true;
            s.title = "الراوتر والواي فاي سليمان، والمشكلة بعد الراوتر (خط الإنترنت أو المزوّد).";
            s.steps.add("أعد تشغيل الراوتر مرة واحدة وجرّب بعد دقيقتين.");
            s.steps.add("إذا عندك كابل وصّل به جهازًا مباشرة وجرّب: إن بقيت المشكلة فهي من الخط.");
            s.steps.add("أرسل التقرير للمكتب؛ فيه دليل أن الواي فاي ليس السبب.");
        } else if (dnsSlow) {
            s.code = Code.DNS_SLOW; s.problem = true;
            s.title = "خادم DNS بالشبكة بطيء، وهذا يبطّئ فتح المواقع.";
            s.steps.add("غيّر DNS الهاتف (الإعدادات ← الواي فاي ← الشبكة ← متقدم) إلى 1.1.1.1 أو 8.8.8.8.");
            s.steps.add("أو غيّره في إعدادات الراوتر ليستفيد منه كل البيت.");
        } else if (minor) {
            // MINOR is the only non-STABLE code that leaves problem false.
            s.code = Code.MINOR; s.problem = false;
            s.title = "الشبكة تعمل بشكل جيد، وفيها تذبذب خفيف لا يؤثر على التصفح وقد يظهر بالألعاب والمكالمات.";
            s.steps.add("إذا لاحظت تقطعًا بالألعاب أو المكالمات فقرّب من الراوتر أو استخدم 5GHz.");
        } else if (v.gwMed < 0 && v.netMed < 0) {
            // Both medians negative means neither probe produced a result, so the title asks the
            // user to reconnect and retry instead of claiming stability.
            s.code = Code.STABLE; s.problem = false;
            s.title = "ما كدرنا نقيس الراوتر ولا الإنترنت؛ تأكد أنك متصل بالواي فاي وأعد المحاولة.";
        } else {
            s.code = Code.STABLE; s.problem = false;
            s.title = "كل شيء مستقر: ما ظهرت مشكلة بالواي فاي أو الراوتر أو الخط خلال هذا الفحص.";
        }

        // secondary problems
        if (s.code != Code.WIFI_WEAK && rssiWeak) s.also.add("إشارتك ضعيفة (" + v.rssiAvg + " dBm).");
        // Each note skips the finding already chosen as primary; instability is also suppressed
        // under WIFI_DROPS, while weak signal is still listed under drops.
        if (s.code != Code.WIFI_UNSTABLE && s.code != Code.WIFI_DROPS && wifiUnstable) s.also.add("فيه عدم استقرار بين الهاتف والراوتر.");
        if (s.code != Code.ISP_LINE && ispLine) s.also.add("وفيه تأخير بعد الراوتر (الخط).");
        if (s.code != Code.DNS_SLOW && dnsSlow) s.also.add("وDNS الشبكة بطيء؛ جرّب 1.1.1.1.");
        if (s.code != Code.ROUTER_BUSY && busy) s.also.add("والراوتر يتأخر تحت الحمل.");
        // Three or more roams are noted whatever the primary code is; roaming has no primary
        // branch of its own.
        if (v.roams >= 3) s.also.add("الهاتف انتقل بين نقاط الوصول " + v.roams + " مرات؛ الانتقال الكثير يسبب تقطعًا لحظيًا.");
        return s;
    }

    /** Label of the metric that best shows the primary problem. */
    String primaryLabel() {
        switch (code) {
            case WIFI_WEAK:   return "قوة الإشارة";
            case ISP_LINE:    return "تأخير الإنترنت (أسوأ 5%)";
            case DNS_SLOW:    return "زمن DNS";
            case WIFI_DROPS:  return "ضياع الحزم نحو الراوتر";
            default:          return "تأخير الراوتر (أسوأ 5%)"; // WIFI_UNSTABLE / ROUTER_BUSY / MINOR / STABLE
        }
    }

    /**
     * Returns the metric matching primaryLabel for the same code, so both switches must stay in
     * step; only WIFI_WEAK yields dBm, which is why higherIsBetter exists.
     */
    double primaryValue(NetMetrics v) {
        switch (code) {
            case WIFI_WEAK:  return v.rssiAvg;
            case ISP_LINE:   return v.netP95;
            case DNS_SLOW:   return v.dnsMed;
            case WIFI_DROPS: return v.gwLoss;
            default:         return v.gwP95;
        }
    }

    /** true when a HIGHER number is better (dBm). */
    boolean higherIsBetter() { return code == Code.WIFI_WEAK; }

    /**
     * Negative prints a dash; below 10 keeps one decimal (4.56 gives 4.6ms), otherwise rounds to
     * whole ms (123.6 gives 124ms); Locale.US keeps a dot as the decimal separator.
     */
    static String fmt(double ms) { return ms < 0 ? "—" : (ms < 10 ? String.format(Locale.US, "%.1fms", ms) : Math.round(ms) + "ms"); }
    /**
     * One decimal and no unit; callers append the percent sign.
     */
    static String fmt1(double p) { return String.format(Locale.US, "%.1f", p); }
}

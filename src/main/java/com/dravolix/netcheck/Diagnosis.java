package com.dravolix.netcheck;

import java.util.ArrayList;
import java.util.List;

/**
 * Decides whether the user's slow/unstable Internet is caused by the Wi-Fi
 * connection between the phone and the router, or by the ISP / online service.
 *
 * Pure Java (no Android dependencies); works with whatever measurements
 * happen to be available.
 */
public final class Diagnosis {

    // ---- Scoring cutoffs; rulesText() states them to the user. ----
    static final double GW_SLOW_MS = 30;        // الراوتر: أبطأ من الطبيعي
    static final double GW_VERY_SLOW_MS = 60;   // الراوتر: بطيء جداً (وزن مضاعف)
    static final double LOSS_PCT = 2;                 // فقدان حزم محسوس
    static final double JITTER_MS = 40;               // تذبذب عالٍ
    static final int LINK_LOW_MBPS = 30;        // سرعة ربط ضعيفة
    static final int RSSI_WEAK = -75;           // إشارة ضعيفة (وزن مضاعف)
    static final int RSSI_MID = -70;            // إشارة متوسطة
    static final double EXTRA_MS = 100;         // زمن إضافي واضح خارج الراوتر
    static final double EXTRA_HIGH_MS = 180;    // زمن إضافي مرتفع جداً
    static final double SLOW_DOWN_MBPS = 5;     // سرعة تحميل منخفضة

    /** Scope note attached to every result. */
    private static final String LIMIT_TEXT = "هذا تشخيص تقديري من قياسات هاتفك لحظة الفحص (إشارة الواي فاي، سرعة الربط، زمن الراوتر مقابل الإنترنت، الفقد والتذبذب). ما يفحص الراوتر من الداخل، ولا يعمل على بيانات الموبايل.";

    /** Left-to-right embedding start / end marks used by {@link #ltr}. */
    private static final String LRE = "\u202a";
    private static final String PDF = "\u202c";

    private Diagnosis() {}

    /** Outcome of {@link #diagnose}. */
    public static final class Result {
        public String body;
        /** Short confidence label: عالية / متوسطة / منخفضة. */
        public String confidence;
        public Kind kind;
        public String limit;
        public String title;
        public Tone tone;
        /** Technical evidence lines backing the verdict. */
        public final List<String> evidence = new ArrayList<>();
    }

    /** Which side the diagnosis points at. */
    public enum Kind {
        /** No network at all — can't diagnose. */
        OFFLINE,
        /** Not a Wi-Fi test (e.g. cellular data): no Wi-Fi-vs-service diagnosis
         *  was performed. */
        SKIPPED,
        /** The Wi-Fi link between phone and router is the likely cause. */
        WIFI,
        /** The ISP / online service is the likely cause. */
        SERVICE,
        /** Both Wi-Fi and service look weak. */
        MIXED,
        /** Everything looks fine. */
        OK,
        /** Couldn't reach the Internet but couldn't tell why. */
        UNSURE
    }

    /** Traffic-light colour of the verdict card and the headline sentence. */
    public enum Tone { GOOD, WARN, BAD, INFO }

    public static Result diagnose(CheckResult r) {
        Result res = new Result();
        res.limit = LIMIT_TEXT;
        if ("none".equals(r.transport)) {
            res.kind = Kind.OFFLINE;
            res.tone = Tone.BAD;
            res.title = "ما كو اتصال بأي شبكة";
            res.body = "الهاتف مو متصل بواي فاي ولا ببيانات، فما كدرنا نشخّص. اتصل بشبكة الواي فاي وأعد الفحص.";
            return res;
        }

        // The Wi-Fi (phone↔router) vs service (router→Internet) split only
        // makes sense on a Wi-Fi measurement; any other transport is skipped.
        if (!"wifi".equals(r.transport)) {
            res.kind = Kind.SKIPPED;
            res.tone = Tone.INFO;
            res.title = "التشخيص يحتاج واي فاي";
            res.body = "هذا الفحص جرى على بيانات الموبايل أو شبكة ثانية، وما نكدر نفرّق بين الواي فاي والخدمة. "
                    + "اتصل بواي فاي الخدمة وأعد الفحص.";
            res.evidence.add("نوع الاتصال وقت الفحص ما كان واي فاي — لذلك تُخطّي التشخيص.");
            return res;
        }

        // Missing measurements stay null and count as "unknown".
        Integer rssi = r.rssiDbm;
        Integer link = r.linkSpeedMbps;
        boolean gwOk = Boolean.TRUE.equals(r.gatewayReachable) && r.gatewayPingMs != null;
        Double gwPing = gwOk ? r.gatewayPingMs : null;
        Double netPing = r.internetPingMs;
        Double down = r.downloadMbps;

        // ---- No working Internet ----
        if (Boolean.FALSE.equals(r.internetReachable)) {
            if (gwOk) {
                res.kind = Kind.SERVICE;
                res.tone = Tone.BAD;
                res.title = "الواي فاي سليم، بس الإنترنت ما واصل";
                res.body = "الراوتر يردّ علينا بسرعة، لكن ما وصلنا للإنترنت. المشكلة من الخدمة أو من الراوتر نفسه، مو من الواي فاي."
                        + " أعد تشغيل الراوتر (افصله 30 ثانية)، وإذا ما انحلّت كلّم المكتب.";
                res.evidence.add("الراوتر يردّ خلال " + ltr(fmt(gwPing) + " ms") + ".");
                res.evidence.add("الوصول للإنترنت: ما وصل.");
                // High confidence unless the signal is known to be weak.
                boolean signalStrong = rssi == null || rssi > RSSI_WEAK;
                res.confidence = signalStrong ? "عالية" : "متوسطة";
                return res;
            }
            // A demonstrably weak signal points at the Wi-Fi side even though
            // the router doesn't answer ping.
            if (rssi != null && rssi <= RSSI_WEAK) {
                res.kind = Kind.WIFI;
                res.tone = Tone.BAD;
                res.title = "إشارة الواي فاي ضعيفة وما وصلنا للإنترنت";
                res.body = "إشارتك ضعيفة جدًا. قرّب من الراوتر وأعد الفحص قبل ما نحكم على الخدمة.";
                res.evidence.add("قوة الإشارة " + ltr(rssi + " dBm") + " (ضعيفة).");
                res.evidence.add("الوصول للإنترنت: ما وصل.");
                res.confidence = "متوسطة";
                return res;
            }
            // Router didn't answer ping and the signal gives no reason to blame
            // the Wi-Fi: "couldn't tell" is the answer.
            res.kind = Kind.UNSURE;
            res.tone = Tone.WARN;
            res.title = "الإنترنت ما وصل، وما كدرنا نحدد السبب";
            res.body = "ما وصلنا للإنترنت، وما كدرنا نقيس الراوتر (بعض الراوترات تحجب الـping). "
                    + "جرّب تقرّب من الراوتر وأعد الفحص، أو كلّم المكتب.";
            res.evidence.add("الوصول للإنترنت: ما وصل.");
            res.evidence.add("زمن الراوتر: غير متاح.");
            res.confidence = "منخفضة";
            return res;
        }

        // ---- Internet works: which side looks slow? ----
        // Wi-Fi is blamed only with a score of 2 or more; close scores on both
        // sides give MIXED.
        List<String> wifiEv = new ArrayList<>();
        List<String> svcEv = new ArrayList<>();
        List<String> okEv = new ArrayList<>();
        int wifiScore = 0;
        int svcScore = 0;

        // Wi-Fi layer (phone ↔ router)
        if (rssi != null) {
            if (rssi <= RSSI_WEAK) {
                wifiScore += 2; // weak enough to be decisive on its own
                wifiEv.add("قوة إشارتك " + ltr(rssi + " dBm") + " — ضعيفة.");
            } else if (rssi <= RSSI_MID) {
                wifiScore += 1;
                wifiEv.add("قوة إشارتك " + ltr(rssi + " dBm") + " — متوسطة إلى ضعيفة.");
            } else {
                okEv.add("إشارة الواي فاي جيدة (" + ltr(rssi + " dBm") + ").");
            }
        }
        if (link != null && link < LINK_LOW_MBPS) {
            wifiScore += 1;
            wifiEv.add("سرعة الربط بين هاتفك والراوتر واطئة: " + ltr(link + " Mbps") + ".");
        }
        if (gwOk) {
            if (gwPing >= GW_VERY_SLOW_MS) {
                wifiScore += 2;
                wifiEv.add("الراوتر يتأخر بالردّ " + ltr(fmt(gwPing) + " ms")
                        + " (الطبيعي أقل من 10).");
            } else if (gwPing >= GW_SLOW_MS) {
                wifiScore += 1;
                wifiEv.add("الراوتر يتأخر بالردّ " + ltr(fmt(gwPing) + " ms")
                        + " (الطبيعي أقل من 10).");
            } else {
                okEv.add("الراوتر يردّ بسرعة (" + ltr(fmt(gwPing) + " ms") + ").");
            }
        }
        if (r.gatewayJitterMs != null && r.gatewayJitterMs >= 8) {
            wifiScore += 1;
            wifiEv.add("ردّ الراوتر غير مستقر: تذبذب "
                    + ltr(fmt(r.gatewayJitterMs) + " ms") + " (الطبيعي أقل من 5).");
        }
        if (r.gatewayLossPct != null && r.gatewayLossPct >= LOSS_PCT) {
            wifiScore += 1;
            wifiEv.add("تضيع حزم بين هاتفك والراوتر: " + ltr(fmt(r.gatewayLossPct) + "%") + ".");
        }
        if (r.coChannelOthers != null && r.coChannelOthers >= 3) {
            wifiScore += 1;
            wifiEv.add("ازدحام: " + r.coChannelOthers + " شبكات جيران قوية على قناتك.");
        }
        if (r.hiddenCoChannel != null && r.hiddenCoChannel > 0) {
            wifiEv.add("توجد شبكة مخفية على قناتك نفسها (غالبًا mesh أو ضيوف) وتتقاسم معك وقت البث.");
        }
        boolean wifiBad = wifiScore > 0;

        // Service layer (router ↔ Internet)
        if (netPing != null) {
            if (gwOk) {
                double extra = netPing - gwPing;
                // Judge by how much slower the Internet is than the router,
                // not by the raw ping.
                if (extra >= EXTRA_HIGH_MS) {
                    svcScore += 2;
                    svcEv.add("بعد الراوتر يضيع " + ltr(fmt(extra) + " ms")
                            + " إضافية للوصول للإنترنت.");
                } else if (extra >= EXTRA_MS) {
                    svcScore += 1;
                    svcEv.add("بعد الراوتر يضيع " + ltr(fmt(extra) + " ms")
                            + " إضافية للوصول للإنترنت.");
                }
            } else if (netPing >= 150) {
                // Router unmeasurable (blocks ping): fall back to an absolute,
                // deliberately lenient threshold.
                svcScore += 1;
                svcEv.add("زمن الاستجابة للإنترنت مرتفع: " + ltr(fmt(netPing) + " ms")
                        + " (والراوتر لم يُقَس).");
            }
        }
        if (r.internetLossPct != null && r.internetLossPct >= LOSS_PCT) {
            String ev = "فقدان حزم " + ltr(fmt(r.internetLossPct) + "%") + ".";
            if (wifiBad) { wifiScore += 1; wifiEv.add(ev); }
            else { svcScore += (r.internetLossPct >= 5 ? 2 : 1); svcEv.add(ev); }
        }
        if (r.internetJitterMs != null && r.internetJitterMs >= JITTER_MS) {
            String ev = "تذبذب عالٍ بالاتصال: " + ltr(fmt(r.internetJitterMs) + " ms") + ".";
            if (wifiBad) { wifiScore += 1; wifiEv.add(ev); }
            else { svcScore += 1; svcEv.add(ev); }
        }
        // A slow download over a strong, fast Wi-Fi link counts against the service.
        if (down != null && down < SLOW_DOWN_MBPS && !wifiBad && link != null && link >= 100
                && (rssi == null || rssi > RSSI_MID)) {
            svcScore += 1;
            svcEv.add("سرعتك " + ltr(fmt(down) + " Mbps") + " رغم أن الواي فاي قوي وسريع (ربط "
                    + ltr(link + " Mbps") + ").");
        }

        // ---- completeness: caps the final confidence so a strong verdict can
        // never claim certainty with most inputs missing.
        int measured = 0;
        if (rssi != null) measured++;
        if (gwOk) measured++;
        if (netPing != null) measured++;
        if (down != null) measured++;
        int completeness = measured >= 4 ? 3 : (measured == 3 ? 2 : 1);

        Kind kind;
        Tone tone;
        int conviction; // 3 high / 2 medium / 1 low
        if (wifiScore >= 2 && svcScore == 0) {
            kind = Kind.WIFI; tone = Tone.BAD;
            conviction = wifiScore >= 3 ? 3 : 2;
        } else if (wifiScore >= 2 && wifiScore >= svcScore + 2) {
            kind = Kind.WIFI; tone = Tone.BAD; conviction = 2;
        } else if (wifiScore >= 2) {
            // Close to tied: don't skew the user in either direction.
            kind = Kind.MIXED; tone = Tone.WARN; conviction = 1;
        } else if (svcScore >= 1) {
            kind = Kind.SERVICE; tone = Tone.WARN;
            // High only with a clear margin and a measured router.
            conviction = svcScore - wifiScore >= 2 && gwOk ? 3 : 2;
        } else {
            kind = Kind.OK; tone = Tone.GOOD; conviction = 3;
        }
        res.kind = kind;
        res.tone = tone;

        int confRank = Math.min(completeness, conviction);
        res.confidence = confWord(confRank);

        switch (kind) {
            case WIFI: {
                res.title = rssi != null && rssi <= RSSI_MID
                        ? "مشكلتك من الواي فاي، قرّب من الراوتر"
                        : "مشكلتك من الواي فاي مو من الخدمة";
                res.body = "السرعة والتأخير عندك يتأثرون بالواي فاي نفسه (بين هاتفك والراوتر)."
                        + " قرّب من الراوتر وقلّل الجدران بينكم، وأعد الفحص.";
                res.evidence.addAll(wifiEv);
                break;
            }
            case SERVICE: {
                res.title = "الواي فاي سليم، والتأخير من الخدمة";
                res.body = "الاتصال بين هاتفك والراوتر زين، لكن التأخير أو الفقدان يصير بعد الراوتر"
                        + " (من خط الإنترنت). لا تتعب نفسك بالواي فاي — أرسل التقرير للمكتب.";
                res.evidence.addAll(svcEv);
                res.evidence.addAll(okEv);
                break;
            }
            case MIXED: {
                res.title = "فيه ضعف بالواي فاي وبالخدمة سوا";
                res.body = "ظهرت علامات ضعف على الواي فاي وعلى الخط بنفس الوقت."
                        + " قرّب من الراوتر وأعد الفحص؛ إذا بقيت المشكلة فهي من الخدمة.";
                res.evidence.addAll(wifiEv);
                res.evidence.addAll(svcEv);
                break;
            }
            default: { // OK
                res.title = "كل شيء سليم";
                // Nothing wrong, but with too much missing the verdict is weaker.
                res.body = completeness <= 1
                        ? "ما ظهر خلل بالقياسات المتوفرة، بس بعض القياسات ما انقاست فالحكم أقل ثقة."
                        : "الواي فاي والخدمة ما ظهر بيهم مشكلة بهذا الفحص.";
                res.evidence.addAll(okEv);
                if (netPing != null) {
                    res.evidence.add("زمن الاستجابة للإنترنت " + ltr(fmt(netPing) + " ms") + ".");
                }
                break;
            }
        }

        // Be honest about what was actually measured.
        if (completeness < 3) {
            res.evidence.add("قياسات ما توفرت: " + missing(rssi != null, gwOk,
                    netPing != null, down != null) + ".");
        }

        return res;
    }

    private static String confWord(int c) {
        if (c >= 3) return "عالية";
        if (c == 2) return "متوسطة";
        return "منخفضة";
    }

    private static String missing(boolean sig, boolean gw, boolean net, boolean spd) {
        StringBuilder sb = new StringBuilder();
        if (!sig) sb.append("قوة الإشارة");
        if (!gw) sb.append(sb.length() > 0 ? "، " : "").append("زمن الراوتر");
        if (!net) sb.append(sb.length() > 0 ? "، " : "").append("زمن الإنترنت");
        if (!spd) sb.append(sb.length() > 0 ? "، " : "").append("سرعة التنزيل");
        return sb.toString();
    }

    /** Plain-language summary of the scoring thresholds. */
    public static String rulesText() {
        return "نقارن بين نقاط ضعف الواي فاي ونقاط ضعف الخدمة من قياسات هذا الفحص فقط:\n"
                + "• ضعف الواي فاي: إشارة " + ltr(RSSI_WEAK + " dBm") + " أو أضعف (نقطتان) أو "
                + ltr(RSSI_MID + " dBm") + " (نقطة)، سرعة ربط أقل من " + ltr(LINK_LOW_MBPS + " Mbps") + "،"
                + " ردّ الراوتر ببطء (" + ltr(fmt(GW_SLOW_MS) + "+ ms") + ").\n"
                + "• ضعف الخدمة: زمن الإنترنت أعلى من زمن الراوتر بـ " + ltr(fmt(EXTRA_MS) + "+ ms")
                + "، أو فقدان حزم " + ltr(fmt(LOSS_PCT) + "%+") + " وتذبذب " + ltr(fmt(JITTER_MS) + "+ ms") + " والواي فاي سليم،"
                + " أو سرعة تحت " + ltr(fmt(SLOW_DOWN_MBPS) + " Mbps") + " مع واي فاي قوي.\n"
                + "• الثقة تنزل إذا نقصت قياسات (إشارة، راوتر، إنترنت، سرعة) أو تقاربت النقاط.";
    }

    // ------------------------------------------------------------------
    // Layperson UI model: understandable without knowing what ms / Mbps /
    // ping / dBm mean.
    // ------------------------------------------------------------------

    /** One colour-coded headline sentence for the layperson popup. */
    public static final class Sentence {
        public final String text;
        public final Tone tone;
        Sentence(String text, Tone tone) { this.text = text; this.tone = tone; }
    }

    public static final class Tip {
        /** Friendly short label, e.g. "قرّب من الراوتر". */
        public final String title;
        /** Friendly explanation for laypeople. */
        public final String body;
        /** Technical evidence for the detailed view. */
        public final String evidence;
        public Tip(String title, String body, String evidence) {
            this.title = title; this.body = body; this.evidence = evidence;
        }
    }

    /**
     * Headline sentence for the layperson popup: a quality label from the
     * health score plus what the connection can handle. Cellular is labelled
     * as such.
     */
    public static Sentence plainSentence(CheckResult r, Result d) {
        if ("none".equals(r.transport)) {
            return new Sentence("ما كو إنترنت هسه — تأكد من الراوتر وجرّب مرة ثانية.", Tone.BAD);
        }
        if (Boolean.FALSE.equals(r.internetReachable)) {
            String where = "wifi".equals(r.transport) ? "الواي فاي متصل بس الإنترنت ما واصل هسه."
                    : "الإنترنت ما واصل هسه.";
            return new Sentence(where, Tone.BAD);
        }
        // No score means no quality claim.
        if (r.healthScore == null) {
            return new Sentence("ما كدرنا نقيّم إنترنتك بهذا الفحص — أعد المحاولة.", Tone.WARN);
        }
        int s = r.healthScore;
        String label = s >= 85 ? "إنترنتك ممتاز"
                : (s >= 70 ? "إنترنتك زين كلش"
                : (s >= 55 ? "إنترنتك زين"
                        : (s >= 40 ? "إنترنتك مقبول" : "إنترنتك ضعيف هسه")));
        Tone tone = s >= 70 ? Tone.GOOD : (s >= 40 ? Tone.WARN : Tone.BAD);
        StringBuilder b = new StringBuilder(label);

        // Capability strip, e.g. "تكدر تلعب وتشوف يوتيوب 4K".
        String cap = capability(r);
        if (!cap.isEmpty()) b.append("، ").append(cap);

        if ("cellular".equals(r.transport)) {
            b.insert(0, "على بيانات الموبايل: ");
        } else if (d != null) {
            if (d.kind == Kind.WIFI) {
                b.append(" — بس الواي فاي ضعيف، قرّب من الراوتر");
            } else if (d.kind == Kind.SERVICE && s < 70) {
                b.append(" — والواي فاي سليم، التأخير من الخدمة");
            }
        }
        char last = b.charAt(b.length() - 1);
        b.append(last == '.' ? "" : ".");
        return new Sentence(b.toString(), tone);
    }

    /** Human strip of what the measured connection can support, from the
     *  highest passed capability verdict. */
    private static String capability(CheckResult r) {
        boolean yt4k = verdict(r, Scoring.V_4K) && r.downloadMbps != null;
        boolean ytHd = verdict(r, Scoring.V_HD) && r.downloadMbps != null;
        boolean game = verdict(r, Scoring.V_GAME) && r.internetPingMs != null && r.downloadMbps != null;
        boolean call = verdict(r, Scoring.V_VIDEO_CALL) && r.downloadMbps != null && r.uploadMbps != null;
        boolean web = verdict(r, Scoring.V_BROWSE) && r.downloadMbps != null;

        if (yt4k && game) return "تكدر تلعب وتشوف يوتيوب " + ltr("4K");
        if (yt4k) return "تكدر تشوف فيديو " + ltr("4K");
        if (ytHd && game) return "تكدر تلعب وتشوف فيديو " + ltr("HD");
        if (ytHd) return "يكفي للفيديو " + ltr("HD") + " والمكالمات";
        if (call) return "يكفي للمكالمات والتصفح";
        if (web) return "يكفي للتصفح والواتساب بس";
        return "حتى التصفح ممكن يتقطع";
    }

    /** Whether the verdict with the given label passed; false if absent. */
    private static boolean verdict(CheckResult r, String label) {
        for (CheckResult.Verdict v : r.verdicts) {
            if (v.label.equals(label)) {
                return v.ok;
            }
        }
        return false;
    }

    /**
     * Practical tips for the user. Each tip carries a friendly {@link Tip#body}
     * plus the raw {@link Tip#evidence} for the detailed view. Only given for
     * Wi-Fi tests.
     */
    public static List<Tip> doctorTips(CheckResult r, Result d) {
        List<Tip> tips = new ArrayList<>();
        if (!"wifi".equals(r.transport)) return tips; // home-router advice is wrong off Wi-Fi

        Integer rssi = r.rssiDbm;
        boolean gwOk = Boolean.TRUE.equals(r.gatewayReachable) && r.gatewayPingMs != null;
        boolean weak = rssi != null && rssi <= RSSI_MID;
        boolean noInternet = Boolean.FALSE.equals(r.internetReachable);

        // Router responds but the Internet doesn't: the only tip is a restart.
        if (noInternet && gwOk) {
            tips.add(new Tip("أعد تشغيل الراوتر",
                    "افصل الراوتر من الكهرباء 30 ثانية ثم شغّله وانتظر دقيقتين. إذا بقى الإنترنت مقطوع فالمشكلة من الخط — كلّم المكتب.",
                    "الراوتر يردّ (" + ltr(fmt(r.gatewayPingMs) + " ms") + ") لكن الإنترنت ما وصل."));
            return tips;
        }

        // Weak signal: stand closer / remove obstructions.
        if (weak) {
            tips.add(new Tip("قرّب من الراوتر",
                    "الجدران والأبواب تضعف الإشارة. جرّب تفحص وأنت بنفس الغرفة مع الراوتر؛ وإذا تحسنت النتيجة فالراوتر يحتاج موقع أوسط أو مقوّي إشارة.",
                    "قوة إشارتك " + ltr(rssi + " dBm") + " (الجيدة أقوى من " + ltr(RSSI_MID + " dBm") + ")."));
        }

        // Slow (but reachable) router ⇒ reboot.
        if (gwOk && r.gatewayPingMs >= GW_SLOW_MS) {
            tips.add(new Tip("أعد تشغيل الراوتر",
                    "الراوتر يتأخر حتى يردّ عليك، وهذا يصير لما يكون مشغول أو شغّال من أيام. أعد تشغيله وجرّب مرة ثانية.",
                    "ردّ الراوتر " + ltr(fmt(r.gatewayPingMs) + " ms") + " (الطبيعي أقل من 10)."));
        }

        // Packet loss worth mentioning.
        if (r.internetLossPct != null && r.internetLossPct >= LOSS_PCT && !weak) {
            tips.add(new Tip("أعد تشغيل الراوتر، وإذا استمر كلّم المكتب",
                    "فيه حزم تضيع بالطريق وهذا يسبب تقطّع بالمكالمات والألعاب. إذا استمر بعد إعادة التشغيل فالسبب غالبًا بالخط.",
                    "فقدان حزم " + ltr(fmt(r.internetLossPct) + "%") + "."));
        }

        // Slow DNS.
        if (r.dnsMs != null && r.dnsMs >= 300) {
            tips.add(new Tip("أعد تشغيل الراوتر",
                    "فتح المواقع يتأخر لأن ترجمة الأسماء بطيئة. إعادة تشغيل الراوتر تحلها بالغالب.",
                    "زمن ترجمة الأسماء (DNS) " + ltr(fmt(r.dnsMs) + " ms") + "."));
        }

        // Many devices on the network, only when something is actually slow.
        boolean somethingSlow = (r.downloadMbps != null && r.downloadMbps < 10)
                || (r.internetPingMs != null && r.internetPingMs > 80)
                || (r.internetJitterMs != null && r.internetJitterMs > JITTER_MS);
        if (r.localDevices != null && r.localDevices >= 12 && somethingSlow) {
            tips.add(new Tip("قلّل الأجهزة المتصلة",
                    "كل جهاز متصل ياخذ جزء من الواي فاي والخط. افصل الأجهزة اللي ما تستعملها (خصوصًا اللي تحمّل تحديثات أو فيديو). العدد تقديري.",
                    "حوالي " + ltr(String.valueOf(r.localDevices)) + " جهاز نشط على شبكتك."));
        }

        // 2.4 GHz is the crowded, slower band: suggest 5 GHz.
        boolean is24 = r.band != null && r.band.startsWith("2.4");
        if (is24 && !weak && rssi != null
                && ((r.downloadMbps != null && r.downloadMbps < 20)
                    || (r.internetJitterMs != null && r.internetJitterMs >= JITTER_MS))) {
            String bandEvidence = "أنت على " + ltr("2.4 GHz")
                    + (r.linkSpeedMbps != null ? " بسرعة ربط " + ltr(r.linkSpeedMbps + " Mbps") : "")
                    + " والسرعة " + (r.downloadMbps != null ? ltr(fmt(r.downloadMbps) + " Mbps") : "غير متاحة") + ".";
            tips.add(new Tip("جرّب شبكة 5GHz إن وُجدت",
                    "نطاق 2.4GHz مزدحم وأبطأ. إذا راوترك يبث شبكة 5GHz (غالبًا بنفس الاسم مع 5G) اتصل بها وأنت قريب من الراوتر وأعد الفحص.",
                    bandEvidence));
        }

        // Strong 2.4 GHz signal but a jittery or slow-answering connection ⇒
        // try another Wi-Fi channel.
        if (is24 && rssi != null && rssi > -65
                && ((gwOk && r.gatewayPingMs >= 15)
                    || (r.internetJitterMs != null && r.internetJitterMs >= JITTER_MS))) {
            String channelEvidence = "إشارة قوية (" + ltr(rssi + " dBm") + ") على "
                    + ltr("2.4 GHz") + " مع "
                    + ((r.internetJitterMs != null && r.internetJitterMs >= JITTER_MS)
                        ? ("تذبذب " + ltr(fmt(r.internetJitterMs) + " ms"))
                        : ("بطء ردّ الراوتر " + ltr(fmt(r.gatewayPingMs) + " ms")))
                    + ".";
            tips.add(new Tip("جرّب تغيير قناة الراوتر",
                    "الإشارة قوية لكن الاتصال متذبذب، وهذا يصير أحيانًا من تداخل شبكات الجيران على نفس القناة. من إعدادات الراوتر جرّب قناة 1 أو 6 أو 11. هذا استنتاج من النمط وليس قياسًا مباشرًا للتداخل.",
                    channelEvidence));
        }

        // Measured speed close to a slow link rate ⇒ the Wi-Fi link is the cap.
        if (r.linkSpeedMbps != null && r.linkSpeedMbps < 100
                && r.downloadMbps != null && r.downloadMbps >= r.linkSpeedMbps * 0.45) {
            tips.add(new Tip("الواي فاي هو سقف سرعتك",
                    "سرعتك قريبة من أقصى ما يوصله الواي فاي بين هاتفك والراوتر. إذا باقتك أسرع من هذا فالواي فاي يحدّها — جرّب 5GHz أو قرّب من الراوتر.",
                    "سرعة الربط " + ltr(r.linkSpeedMbps + " Mbps") + " والسرعة المقيسة " + ltr(fmt(r.downloadMbps) + " Mbps") + "."));
        }

        // Service verdict with working Internet: the Wi-Fi is fine, the call
        // belongs with the office. Evidence is the verdict's first line.
        if (d != null && d.kind == Kind.SERVICE && !noInternet) {
            String svcDetail = d.evidence.isEmpty() ? "نتيجة التشخيص" : d.evidence.get(0);
            tips.add(new Tip("المشكلة مو من البيت — كلّم المكتب",
                    "الواي فاي عندك سليم والتأخير يصير بعد الراوتر. اضغط الزر تحت لإرسال التقرير للمكتب.",
                    svcDetail));
        }
        return dedupe(tips);
    }

    /** De-duplicate tips by title, merging their evidence. */
    private static List<Tip> dedupe(List<Tip> tips) {
        List<Tip> out = new ArrayList<>();
        for (Tip t : tips) {
            Tip existing = null;
            for (Tip e : out) {
                if (e.title.equals(t.title)) { existing = e; break; }
            }
            if (existing == null) out.add(t);
            else {
                out.set(out.indexOf(existing), new Tip(existing.title, existing.body,
                        existing.evidence + "\n" + t.evidence));
            }
        }
        return out;
    }

    /** Wrap Latin content in a left-to-right embedding so ms/Mbps/dBm stay LTR
     *  while Arabic text stays RTL. */
    public static String ltr(String s) {
        return LRE + s + PDF;
    }

    static String fmt(double v) {
        if (v == Math.floor(v)) return String.valueOf((long) v);
        return String.valueOf(Math.round(v * 10.0) / 10.0);
    }
}

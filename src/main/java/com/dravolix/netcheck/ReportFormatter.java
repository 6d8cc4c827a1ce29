/*
 * Turns a CheckResult into Arabic text: a metadata block, one string per report card (games,
 * Wi-Fi, internet, services, LAN, public IP, score, verdicts, advice, summary), and one combined
 * WhatsApp message. All methods are static and none of them assigns to the result's fields, so the
 * cards can be built in any order. A missing value prints the shared NA placeholder. Numbers go
 * through mbps, ms and trim so that whole values print without decimals. whatsappText restates
 * most card content in a shorter form, adds the diagnosis from Diagnosis, and ends with a contact
 * footer.
 */
package com.dravolix.netcheck;

/**
 * يحوّل نتيجة الفحص إلى نص عربي جاهز للواتساب والعرض، مع مقاطع كل بطاقة بذاتها.
 */
public class ReportFormatter {

    /**
     * Office name that opens and closes the WhatsApp text.
     */
    public static final String OFFICE  = "مكتب المهندس سامر خليل";
    /**
     * Contact number printed in the WhatsApp footer.
     */
    public static final String WHATSAPP_LOCAL = "07000000000";
    /**
     * Placeholder that every card prints in place of a missing value.
     */
    private static final String NA = "غير متاح";

    /** ميتاداتا الفحص (الرقم المرجعي + التاريخ + الجهاز). */
    public static String meta(CheckResult r) {
        StringBuilder s = new StringBuilder("الرقم المرجعي: ").append(r.refNumber)
                .append("\nالتاريخ والوقت: ").append(r.dateTime);
        // The Android version is shown only when the device model is present, and it is added to
        // the same line after a dash.
        if (r.deviceModel != null) {
            s.append("\nالجهاز: ").append(r.deviceModel);
            if (r.androidVersion != null) s.append(" — ").append(r.androidVersion);
        }
        return s.toString();
    }

    /** زمن خوادم الألعاب (تقديري). */
    public static String gamesCard(CheckResult r) {
        StringBuilder s = new StringBuilder("🎮 زمن خوادم الألعاب (تقديري)\n");
        // An empty list returns the title followed by NA, with no footnote.
        if (r.gameServices.isEmpty()) return s.append(NA).toString();
        for (CheckResult.ServiceResult g : r.gameServices) {
            s.append("• ").append(g.name).append(": ");
            // Boolean.TRUE.equals treats a null reachable the same as false, so an unknown result
            // prints as not connected and is never unboxed. The latency in parentheses is added
            // only when ms is known, for example "(42 ms)".
            if (Boolean.TRUE.equals(g.reachable))
                s.append("متصل ✓").append(g.ms != null ? " (" + trim(g.ms) + " ms)" : "");
            else s.append("غير متصل ✗");
            s.append('\n');
        }
        s.append("‏(زمن الوصول لموقع اللعبة — مؤشّر تقريبي وليس زمن اللعب الفعلي داخلها)");
        return s.toString();
    }

    /** ① الواي فاي. */
    public static String wifiCard(CheckResult r) {
        StringBuilder s = new StringBuilder("① فحص الواي فاي\n")
            .append("نوع الاتصال: ").append(transportText(r.transport)).append('\n');
        // Any transport other than "wifi" skips every signal line and prints a single explanatory
        // sentence instead.
        if (r.transport.equals("wifi")) {
            // A missing SSID prints NA, plus a hint about the location permission when
            // locationGranted is false. Band and frequency combine as follows: both present gives
            // "5 GHz (5180 MHz)", only the frequency gives "5180 MHz", and neither gives NA.
            s.append("اسم الشبكة: ").append(r.ssid != null ? r.ssid : NA + (r.locationGranted ? "" : " (يتطلب صلاحية الموقع)")).append('\n')
             .append("قوة الإشارة: ").append(r.rssiDbm != null ? r.rssiDbm + " dBm — " + r.signalDesc : NA).append('\n')
             .append("النطاق/التردد: ").append(r.band != null ? r.band + (r.freqMhz!=null ? " ("+r.freqMhz+" MHz)" : "") : (r.freqMhz!=null ? r.freqMhz+" MHz" : NA)).append('\n');
            if (r.channel != null) s.append("القناة: ").append(r.channel).append('\n');
            if (r.wifiStandard != null) s.append("معيار الواي فاي: ").append(r.wifiStandard).append('\n');
            s.append("سرعة ربط الهاتف بالراوتر: ").append(r.linkSpeedMbps != null ? r.linkSpeedMbps + " Mbps" : NA).append('\n');
            // The router line is omitted when GatewayId.describe returns null.
            String rid = GatewayId.describe(r);
            if (rid != null) s.append("الراوتر: ").append(rid).append('\n');
            // Jitter and loss are appended only inside this branch, so they never appear without a
            // gateway ping value.
            if (r.gatewayPingMs != null) {
                s.append("ردّ الراوتر: ").append(trim(r.gatewayPingMs)).append(" ms");
                if (r.gatewayJitterMs != null) s.append(" · تذبذب ").append(trim(r.gatewayJitterMs)).append(" ms");
                if (r.gatewayLossPct != null) s.append(" · فقد ").append(trim(r.gatewayLossPct)).append("%");
                s.append('\n');
            }
            // envFindings is null-checked here, and the heading is printed only when there is at
            // least one finding.
            if (r.envFindings != null && !r.envFindings.isEmpty()) {
                s.append("ما حول شبكتك:\n");
                for (String f : r.envFindings) s.append("• ").append(f).append('\n');
            }
            s.append("‏(هذه سرعة الاتصال بالراوتر، وليست سرعة الإنترنت الفعلية)");
        } else {
            s.append("‏الجهاز غير متصل بواي فاي، لذا لا تنطبق قياسات إشارة الواي فاي.");
        }
        return s.toString();
    }

    /** ② الإنترنت. */
    public static String internetCard(CheckResult r) {
        StringBuilder s = new StringBuilder("② فحص الإنترنت\n")
            .append("الوصول إلى الإنترنت: ")
            .append(r.internetReachable == null ? NA : (r.internetReachable ? "يعمل ✓" : "تعذّر ✗")).append('\n')
            .append("سرعة التنزيل: ").append(mbps(r.downloadMbps)).append('\n')
            .append("سرعة الرفع: ").append(mbps(r.uploadMbps)).append('\n')
            .append(peakMin(r))
            .append("زمن الاستجابة: ").append(ms(r.internetPingMs)).append('\n')
            .append("التذبذب (Jitter): ").append(ms(r.internetJitterMs)).append('\n')
            .append("فقدان الحزم: ").append(r.internetLossPct != null ? trim(r.internetLossPct) + "%" : NA).append('\n')
            .append("زمن ترجمة DNS: ").append(ms(r.dnsMs)).append('\n')
            .append("خادم الفحص: ").append(r.speedServer != null ? r.speedServer : NA);
        return s.toString();
    }

    /** ③ وصول تطبيقات التواصل. */
    public static String servicesCard(CheckResult r) {
        StringBuilder s = new StringBuilder("③ وصول تطبيقات التواصل\n");
        // An empty service list prints a "test not run" note instead of NA.
        if (r.services.isEmpty()) return s.append("لم يُجرَ الفحص.").toString();
        for (CheckResult.ServiceResult sv : r.services) {
            s.append("• ").append(sv.name).append(": ");
            if (Boolean.TRUE.equals(sv.reachable))
                s.append("متصل ✓").append(sv.ms != null ? " (" + trim(sv.ms) + " ms)" : "");
            else s.append("غير متصل ✗");
            s.append('\n');
        }
        s.append("‏(قياس الوصول وزمن الاستجابة للخدمة، وليس سرعة التنزيل منها)");
        return s.toString();
    }

    /** ④ الشبكة المحلية. */
    public static String lanCard(CheckResult r) {
        StringBuilder s = new StringBuilder("④ الشبكة المحلية والراوتر\n")
            .append("عنوان الراوتر (البوابة): ").append(r.gatewayIp != null ? r.gatewayIp : NA).append('\n')
            .append("الوصول إلى الراوتر: ").append(r.gatewayReachable == null ? NA : (r.gatewayReachable ? "يعمل ✓" : "محجوب/لا رد")).append('\n')
            .append("زمن استجابة الراوتر: ").append(ms(r.gatewayPingMs)).append('\n')
            .append("الأجهزة النشطة على شبكتك: ").append(r.localDevices != null ? "~" + r.localDevices + " جهاز" : NA).append('\n');
        // The scan note is appended last and has no trailing newline.
        if (r.localScanNote != null) s.append("‏").append(r.localScanNote);
        return s.toString();
    }

    // ===== التقييم العام =====
    public static String scoreText(CheckResult r) {
        // With score 85 and grade "B" the result is "85/100 — B". A null grade leaves only
        // "85/100".
        if (r.healthScore == null) return NA;
        return r.healthScore + "/100" + (r.grade != null ? " — " + r.grade : "");
    }

    // ===== ماذا تدعم خدمتك الآن؟ =====
    public static String verdictsCard(CheckResult r) {
        StringBuilder s = new StringBuilder("ماذا تدعم خدمتك الآن؟\n");
        if (r.verdicts.isEmpty()) return s.append(NA).toString();
        for (CheckResult.Verdict v : r.verdicts)
            s.append(v.ok ? "✓ " : "✗ ").append(v.label).append('\n');
        s.append("‏(تقدير بناءً على القياس الحالي)");
        return s.toString();
    }

    // ===== تشخيص ونصائح =====
    public static String adviceCard(CheckResult r) {
        StringBuilder s = new StringBuilder("تشخيص ونصائح\n");
        if (r.advice.isEmpty()) return s.append("لا توجد ملاحظات.").toString();
        for (String a : r.advice) s.append("• ").append(a).append('\n');
        // trim removes the newline after the last bullet, because this card ends without a
        // footnote.
        return s.toString().trim();
    }

    public static String ipCard(CheckResult r) {
        StringBuilder s = new StringBuilder("معلومات اتصالك العام\n")
            .append("عنوان IP العام: ").append(r.publicIp != null ? r.publicIp : NA).append('\n')
            .append("المزوّد: ").append(r.isp != null ? r.isp : NA).append('\n')
            .append("الموقع التقريبي: ").append(r.city != null && r.country != null ? (r.city + "، " + r.country)
                    : (r.country != null ? r.country : (r.city != null ? r.city : NA)));
        return s.toString();
    }

    public static String summaryCard(CheckResult r) {
        StringBuilder s = new StringBuilder("الخلاصة\n");
        // An empty summary falls back to a fixed "check completed" sentence. The incomplete list
        // is set off by a blank line.
        s.append(r.summary.isEmpty() ? "اكتمل الفحص." : r.summary);
        if (!r.incomplete.isEmpty()) {
            s.append("\n\nفحوص لم تكتمل أو غير متاحة:");
            for (String x : r.incomplete) s.append("\n• ").append(x);
        }
        return s.toString();
    }

    /** نص جاهز للمشاركة واتساب. */
    public static String whatsappText(CheckResult r) {
        StringBuilder s = new StringBuilder()
            .append(OFFICE).append('\n')
            .append("تقرير فحص الإنترنت").append('\n')
            .append("الرقم المرجعي: ").append(r.refNumber).append('\n')
            .append("التاريخ: ").append(r.dateTime).append('\n')
            .append("التقييم العام: ").append(scoreText(r)).append('\n')
            .append("الخلاصة: "); // ===== التشخيص =====
        // The diagnosis is computed once and reused for both the plain sentence and the diagnosis
        // line.
        Diagnosis.Result diag = Diagnosis.diagnose(r);
        s.append(Diagnosis.plainSentence(r, diag).text).append('\n');
        // The diagnosis title line is left out for the SKIPPED and OFFLINE kinds. Confidence is
        // added in parentheses only when it is non-null.
        if (diag.kind != Diagnosis.Kind.SKIPPED && diag.kind != Diagnosis.Kind.OFFLINE) {
            s.append("التشخيص: ").append(diag.title);
            if (diag.confidence != null) s.append(" (ثقة ").append(diag.confidence).append(")");
            s.append('\n');
        }
            s.append("—————————————\n")
            .append("نوع الاتصال: ").append(transportText(r.transport)).append('\n');
        // On Wi-Fi, only the fields that are known get a line. Unlike wifiCard, a missing field
        // prints nothing rather than NA.
        if (r.transport.equals("wifi")) {
            if (r.ssid != null) s.append("الشبكة: ").append(r.ssid).append('\n');
            if (r.rssiDbm != null) s.append("الإشارة: ").append(r.rssiDbm).append(" dBm (").append(r.signalDesc).append(")\n");
            if (r.band != null) s.append("النطاق: ").append(r.band).append('\n');
            if (r.linkSpeedMbps != null) s.append("ربط الهاتف بالراوتر: ").append(r.linkSpeedMbps).append(" Mbps\n");
        }
        s.append("التنزيل: ").append(mbps(r.downloadMbps)).append('\n')
            .append("الرفع: ").append(mbps(r.uploadMbps)).append('\n')
            .append(peakMin(r)).append("زمن الاستجابة: ").append(ms(r.internetPingMs)).append('\n')
            .append("التذبذب: ").append(ms(r.internetJitterMs)).append('\n')
            .append("فقدان الحزم: ").append(r.internetLossPct != null ? trim(r.internetLossPct) + "%" : NA).append('\n')
            .append("زمن DNS: ").append(ms(r.dnsMs)).append('\n')
            .append("الراوتر (البوابة): ").append(r.gatewayIp != null ? r.gatewayIp : NA);
            // The gateway ping is appended on the same line as the gateway IP, before the newline.
            if (r.gatewayPingMs != null) s.append(" — ").append(ms(r.gatewayPingMs));
            s.append('\n')
            .append("أجهزة نشطة على الشبكة: ").append(r.localDevices != null ? "~" + r.localDevices : NA).append('\n');
        if (!r.services.isEmpty()) {
            // The reachable services are counted and the rest are joined with an Arabic comma.
            // With three services and one unreachable, the line reads "2/3" followed by that
            // service's name in parentheses.
            int ok = 0; StringBuilder bad = new StringBuilder();
            for (CheckResult.ServiceResult sv : r.services) {
                if (Boolean.TRUE.equals(sv.reachable)) ok++;
                else bad.append(bad.length() > 0 ? "، " : "").append(sv.name);
            }
            s.append("تطبيقات التواصل: ").append(ok).append("/").append(r.services.size()).append(" متاحة");
            if (bad.length() > 0) s.append(" (متعذّر: ").append(bad).append(")");
            s.append('\n');
        }
        if (r.publicIp != null) s.append("IP العام: ").append(r.publicIp).append(r.isp != null ? " — " + r.isp : "").append('\n');
        if (!r.verdicts.isEmpty()) {
            StringBuilder ok = new StringBuilder();
            // Only the labels of passing verdicts are listed. If none pass, the word for "limited"
            // is printed instead of an empty list.
            for (CheckResult.Verdict v : r.verdicts) if (v.ok) ok.append(ok.length() > 0 ? "، " : "").append(v.label);
            s.append("يدعم: ").append(ok.length() > 0 ? ok : "محدود").append('\n');
        }
        s.append("—————————————\n")
            .append("الخلاصة: ").append(r.summary.isEmpty() ? "اكتمل الفحص." : r.summary);
        if (!r.advice.isEmpty()) {
            s.append("\nنصائح:");
            for (String a : r.advice) s.append("\n• ").append(a);
        }
        if (!r.incomplete.isEmpty()) {
            s.append("\nفحوص غير مكتملة/غير متاحة:");
            for (String x : r.incomplete) s.append("\n• ").append(x);
        }
        // The footer is printed last, after the advice and incomplete sections, and it carries the
        // office name and the WhatsApp number.
        s.append("\n—————————————")
         .append('\n').append(OFFICE).append(" — لخدمات الإنترنت")
         .append('\n').append("واتساب: ").append(WHATSAPP_LOCAL)
         .append('\n').append("تطوير وبرمجة: م. سامر خليل");
        return s.toString();
    }

    private static String transportText(String t) {
        // Maps the transport code to an Arabic label. Any code other than the three listed prints
        // as "other network".
        switch (t) {
            case "cellular": return "بيانات الهاتف";
            case "none": return "لا يوجد اتصال";
            case "wifi": return "واي فاي";
            default: return "شبكة أخرى";
        }
    }
    private static String peakMin(CheckResult r) {
        StringBuilder s = new StringBuilder();
        // Each pair prints only when both its peak and its minimum are present. Otherwise the
        // method returns an empty string.
        if (r.downloadPeak != null && r.downloadMin != null)
            s.append("التنزيل — أعلى ما وصل: ").append(mbps(r.downloadPeak)).append(" · أقل ما وصل: ").append(mbps(r.downloadMin)).append('\n');
        if (r.uploadPeak != null && r.uploadMin != null)
            s.append("الرفع — أعلى ما وصل: ").append(mbps(r.uploadPeak)).append(" · أقل ما وصل: ").append(mbps(r.uploadMin)).append('\n');
        return s.toString();
    }
    /**
     * The null check happens here, before unboxing into trim.
     */
    private static String mbps(Double v) { return v != null ? trim(v) + " Mbps" : NA; }
    private static String ms(Double v)   { return v != null ? trim(v) + " ms"   : NA; }
    private static String trim(double v) {
        // A whole value prints without decimals, so 42.0 becomes "42". Any other value is rounded
        // to one decimal place, so 12.345 becomes "12.3". A value that rounds up to a whole
        // number, such as 12.96, prints as "13.0".
        return v == Math.floor(v) ? String.valueOf((long) v) : String.valueOf(Math.round(v * 10) / 10.0);
    }
}

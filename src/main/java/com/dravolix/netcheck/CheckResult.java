package com.dravolix.netcheck;

import java.util.ArrayList;
import java.util.List;

/**
 * نتيجة الفحص الكامل: يملؤها CheckEngine وNetProbe وWifiEnv وGatewayId وScoring،
 * ويقرؤها التقرير والتشخيص. null = غير مقيس.
 */
public class CheckResult {

    /** وصول خدمة واحدة (تطبيق تواصل أو لعبة). */
    public static class ServiceResult {
        public final String name;
        public Boolean reachable;
        public Double ms;
        public ServiceResult(String name) { this.name = name; }
    }

    /** حكم تطبيق واحد ("تصفح"، "ألعاب" ...). */
    public static class Verdict {
        public final String label;
        public final boolean ok;
        public Verdict(String label, boolean ok) { this.label = label; this.ok = ok; }
    }

    // ميتاداتا
    public String dateTime, refNumber, deviceModel, androidVersion;

    // نوع الاتصال: wifi / cellular / other / none
    public String transport = "none";
    public boolean hasInternetCapability;

    // الواي فاي
    public boolean locationGranted, wifiConnected;
    public String ssid, signalDesc, band, wifiStandard;
    public Integer rssiDbm, signalBars, linkSpeedMbps, freqMhz, channel;
    public Integer apCount, hiddenCoChannel, coChannelOthers, channelWidthMhz;
    public List<String> envFindings;

    // الراوتر
    public String gatewayIp, routerVendor, routerModel;
    public Boolean gatewayReachable;
    public Double gatewayPingMs, gatewayJitterMs, gatewayLossPct;

    // الإنترنت
    public String internetHost;
    public Boolean internetReachable;
    public Double internetPingMs, internetJitterMs, internetLossPct, dnsMs;
    public String publicIp, isp, city, country;

    // السرعة
    public String speedServer;
    public Double downloadMbps, downloadPeak, downloadMin, uploadMbps, uploadPeak, uploadMin;
    public Double downSustained, upSustained, downBurstSecs, upBurstSecs;
    public Boolean downBurst, upBurst;
    public double[] downSeries, upSeries;

    // الخدمات والشبكة المحلية
    public final List<ServiceResult> services = new ArrayList<>();
    public final List<ServiceResult> gameServices = new ArrayList<>();
    public Integer localDevices;
    public String localScanNote;

    // التقييم
    public Integer healthScore;
    public String grade;
    public final List<Verdict> verdicts = new ArrayList<>();
    public final List<String> advice = new ArrayList<>();
    public String summary = "";
    /** ما تعذّر فحصه. */
    public final List<String> incomplete = new ArrayList<>();

    /** يسجّل فحصًا لم يكتمل أو غير متاح. */
    public void note(String s) { if (!incomplete.contains(s)) incomplete.add(s); }
}

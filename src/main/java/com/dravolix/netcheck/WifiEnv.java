package com.dravolix.netcheck;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.List;

/**
 * قراءة بيئة Wi‑Fi المحيطة (نتائج المسح) وتحليل التداخل على قناة الشبكة المتصلة.
 * تتطلب صلاحية الموقع وأن تكون خدمة الموقع مفعّلة؛
 * وإلا تُضاف ملاحظة فقط فلا يتأثر التشخيص الأساسي.
 */
public class WifiEnv {

    /** أي شبكة أقوى من هذا الحد تُعد "جارية" على القناة الصحيحة (تداخل محتمل). */
    private static final int NEIGHBOR_MIN_DBM = -75;

    public static void fill(Context ctx, CheckResult r) {
        if (!r.wifiConnected || r.freqMhz == null) return; // لسنا على Wi‑Fi

        WifiInfo info;
        List<ScanResult> results;
        try {
            Context app = ctx.getApplicationContext();
            WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
            if (wm == null) return;

            info = wm.getConnectionInfo();
            results = wm.getScanResults();
        } catch (Exception e) {
            r.note("تعذّرت قراءة الشبكات المحيطة (تتطلب صلاحية الموقع وتشغيل خدمة الموقع).");
            return;
        }
        if (results == null || results.isEmpty()) {
            r.note("لا توجد نتائج مسح محفوظة للشبكات المحيطة حاليًا.");
            return;
        }

        int chFreq = r.freqMhz;
        boolean band24 = chFreq < 3000;
        String connectedBssid = (info != null) ? info.getBSSID() : null;

        int samenet = 0;   // نقاط وصول بنفس اسم شبكتك
        int cochHidden = 0;   // شبكات مخفية على قناتك (غالبًا mesh/extender من نفس الجهاز)
        int coch = 0;      // شبكات جيران باسم مختلف على نفس القناة
        int nets24 = 0, nets5 = 0;
        int bestOwn5 = -127;
        Integer width = null;

        for (ScanResult s : results) {
            boolean isConnected = connectedBssid != null
                    && connectedBssid.equalsIgnoreCase(s.BSSID);
            if (isConnected) width = widthMhz(s.channelWidth);

            // الشبكات التي تشترك بنفس الاسم مع شبكتك (تعداد تجوال / mesh).
            boolean sameSsid = r.ssid != null && !ssidOf(s).isEmpty()
                    && ssidOf(s).equals(r.ssid);
            if (sameSsid) {
                samenet++;
                if (s.frequency < 3000) nets24++;
                else { nets5++; bestOwn5 = Math.max(bestOwn5, s.level); }
            }

            if (isConnected || sameSsid) continue;

            // "نفس القناة" في نطاق 2.4 = فرق تردّد أقل من 25 MHz (تداخل فعلي)؛ وإلا نفس التردّد بالضبط.
            boolean onChannel = band24 ? Math.abs(s.frequency - chFreq) < 25
                    : s.frequency == chFreq;
            if (onChannel && s.level >= NEIGHBOR_MIN_DBM) {
                String name = ssidOf(s);
                if (name.isEmpty()) cochHidden++; else coch++;
            }
        }

        r.apCount = samenet;
        r.hiddenCoChannel = cochHidden;
        r.coChannelOthers = coch;
        r.channelWidthMhz = width;

        List<String> f = new ArrayList<>();
        if (r.channel != null) {
            f.add("قناتك " + r.channel
                    + (width != null ? " بعرض " + width + " MHz" : "") + ".");
        }
        if (samenet > 1) {
            f.add("يوجد " + samenet + " نقاط وصول بنفس اسم شبكتك ("
                    + nets24 + " على 2.4GHz، " + nets5 + " على 5GHz).");
        }
        // الشبكات المخفية على نفس قناتك غالبًا "mesh backhaul" بين نقاط الوصول
        // تابعة لك؛ تتقاسم المحطة معك وقت البث وقد ترفع التذبذب.
        if (cochHidden > 0) {
            f.add("توجد " + cochHidden + " شبكة مخفية على قناتك نفسها. غالبًا وصلة mesh أو شبكة ضيوف من الجهاز نفسه؛ تتقاسم معك وقت البث وقد ترفع التذبذب.");
        }
        if (coch > 0) {
            f.add("توجد " + coch + " شبكة جيران بإشارة أقوى من -75 dBm على قناتك"
                    + (band24 ? " أو المتداخلة معها" : "") + ".");
        } else {
            f.add("لا توجد شبكات جيران قوية على قناتك (الازدحام الخارجي ليس سببًا).");
        }
        // اقتراح الانتقال إلى 5GHz إن كانت شبكتك متاحة عليه بإشارة -70 dBm أو أقوى.
        if (band24 && bestOwn5 >= -70) {
            f.add("شبكتك متاحة أيضًا على 5GHz بإشارة " + bestOwn5
                    + " dBm؛ الاتصال بها أسرع وأقل ازدحامًا.");
        }
        r.envFindings = f;
    }

    private static String ssidOf(ScanResult s) {
        String ssid = null;
        try { ssid = s.SSID; } catch (Exception ignored) {}
        return ssid == null ? "" : ssid.replace("\"", "").trim();
    }

    private static Integer widthMhz(int cw) {
        switch (cw) {
            case ScanResult.CHANNEL_WIDTH_20MHZ: return 20;
            case ScanResult.CHANNEL_WIDTH_40MHZ: return 40;
            case ScanResult.CHANNEL_WIDTH_80MHZ: return 80;
            case ScanResult.CHANNEL_WIDTH_160MHZ: return 160;
            case ScanResult.CHANNEL_WIDTH_80MHZ_PLUS_MHZ: return 160;
            default: return null;
        }
    }
}

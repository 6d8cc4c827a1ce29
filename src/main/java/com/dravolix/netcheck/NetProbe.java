/*
 * Reads the active network's transport and internet capability into a CheckResult the caller
 * supplies. It also reads the current Wi-Fi connection's signal, link speed, frequency, standard,
 * SSID and gateway. Small pure helpers map a frequency to a band and channel, and an RSSI to a
 * label and a 0–4 bar count. The gateway comes from legacy DHCP info first, falling back to the
 * active network's default route. Apart from transport and locationGranted, fields are written
 * only when a usable value is found, so the caller's defaults otherwise remain.
 */
package com.dravolix.netcheck;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.RouteInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

public class NetProbe {

    /** يملأ معلومات نوع الاتصال لكائن النتيجة. */
    public static void fillTransport(Context context, CheckResult r) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service, network or capability set reports "none" and leaves
        // hasInternetCapability untouched.
        if (cm == null) { r.transport = "none"; return; }
        Network net = cm.getActiveNetwork();
        if (net == null) { r.transport = "none"; return; }
        NetworkCapabilities caps = cm.getNetworkCapabilities(net);
        if (caps == null) { r.transport = "none"; return; }

        r.hasInternetCapability = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // Wi-Fi is tested before cellular, so a network advertising both transports is labelled
        // wifi.
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) r.transport = "wifi";
        else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) r.transport = "cellular";
        else r.transport = "other";
    }

    /**
     * يملأ تفاصيل الواي فاي. الاسم (SSID) لا يُعاد إلا إذا حُصل على إذن الموقع
     * ({@code locationGranted}) — متطلّب من أندرويد.
     */
    @SuppressWarnings("deprecation")
    public static void fillWifi(Context context, CheckResult r, boolean locationGranted) {
        r.locationGranted = locationGranted;
        WifiManager wm = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        if (wm == null) return;
        WifiInfo wi = wm.getConnectionInfo();
        if (wi == null) return;

        int rssi = wi.getRssi();
        // Invalid or non-negative readings leave the signal fields and wifiConnected unset. For
        // example, -65 passes and yields the third label tier and 3 bars.
        if (rssi != WifiInfo.INVALID_RSSI && rssi < 0) {
            r.rssiDbm = rssi;
            r.signalDesc = describeSignal(rssi);
            r.signalBars = signalBars(rssi);
            r.wifiConnected = true;
        }
        int speed = wi.getLinkSpeed(); // Mbps أو -1
        if (speed > 0) r.linkSpeedMbps = speed;

        // التردد + النطاق + القناة + معيار 802.11
        int freq = wi.getFrequency(); // MHz أو -1
        // getFrequency returns -1 when unknown, so band and channel stay unset in that case.
        if (freq > 0) {
            r.freqMhz = freq;
            r.band = band(freq);
            r.channel = channel(freq);
        }
        // getWifiStandard exists only from API 30, so older devices keep the default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            r.wifiStandard = wifiStandard(wi.getWifiStandard());
        }

        // SSID يأتي بين علامتي تنصيص أو كقيمة مجهولة — طبّعه وتجاهل القيم المجهولة.
        String ssidRaw = wi.getSSID();
        if (ssidRaw != null) {
            // Quotes are stripped first, then the placeholder values Android returns without
            // location permission are rejected, leaving r.ssid unset.
            String s = ssidRaw.replace("\"", "").trim();
            if (!s.isEmpty()
                    && !s.equalsIgnoreCase("<unknown ssid>")
                    && !s.equals("0x")) {
                r.ssid = s;
            }
        }

        r.gatewayIp = gatewayViaDhcp(wm);
        // The link-properties fallback runs only when DHCP info gives no gateway.
        if (r.gatewayIp == null) r.gatewayIp = gatewayViaLinkProps(context);
    }

    @SuppressWarnings("deprecation")
    private static String gatewayViaDhcp(WifiManager wm) {
        try {
            DhcpInfo d = wm.getDhcpInfo();
            if (d == null || d.gateway == 0) return null;
            int ip = d.gateway;
            // DhcpInfo packs the IPv4 address with the first octet in the lowest byte, so
            // 0x0101A8C0 prints as 192.168.1.1.
            return (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >> 24) & 0xff);
        } catch (Exception e) {
            return null;
        }
    }

    private static String gatewayViaLinkProps(Context context) {
        try {
            ConnectivityManager cm =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return null;
            Network net = cm.getActiveNetwork();
            if (net == null) return null;
            LinkProperties lp = cm.getLinkProperties(net);
            if (lp == null) return null;
            for (RouteInfo ri : lp.getRoutes()) {
                if (ri.isDefaultRoute() && ri.getGateway() != null) {
                    String s = ri.getGateway().getHostAddress();
                    if (s != null && !s.startsWith("::") && !s.equals("0.0.0.0")) return s;
                }
            }
        } catch (Exception e) {
            // تجاهل
        }
        return null;
    }

    /** هل منحت صلاحية الموقع (مطلوبة لقراءة اسم SSID). */
    public static boolean hasLocationPermission(Context context) {
        // Only the fine location permission is checked; coarse location alone returns false.
        return context.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                == android.content.pm.PackageManager.PERMISSION_GRANTED;
    }

    // ===== نطاق/قناة من التردد =====
    /** رقم القناة من التردد؛ null إن غير معروف. */
    static Integer channel(int freqMhz) {
        // Worked values: 2437 gives (2437-2407)/5 = 6, 5180 gives 36, and 5975 gives 5. 2484 is
        // outside the 2412–2472 formula, hence the special case.
        if (freqMhz == 2484) return 14;                       // الحالة الشاذة
        if (freqMhz >= 2412 && freqMhz <= 2472) return (freqMhz - 2407) / 5;
        if (freqMhz >= 5000 && freqMhz < 5900) return (freqMhz - 5000) / 5;
        if (freqMhz >= 5955 && freqMhz <= 7115) return (freqMhz - 5950) / 5; // Wi-Fi 6E
        return null;
    }

    /** معيار الواي فاي من ثابت getWifiStandard (API 30)؛ null إن غير معروف. */
    static String wifiStandard(int std) {
        // The constants come from ScanResult; any value not listed, including unknown, maps to
        // null.
        switch (std) {
            case ScanResult.WIFI_STANDARD_LEGACY: return "a/b/g (قديم)";
            case ScanResult.WIFI_STANDARD_11N: return "Wi-Fi 4 (n)";
            case ScanResult.WIFI_STANDARD_11AC: return "Wi-Fi 5 (ac)";
            case ScanResult.WIFI_STANDARD_11AX: return "Wi-Fi 6 (ax)";
            case ScanResult.WIFI_STANDARD_11AD: return "Wi-Fi 60GHz (ad)";
            case ScanResult.WIFI_STANDARD_11BE: return "Wi-Fi 7 (be)";
            default: return null;
        }
    }

    static String band(int freqMhz) {
        // Upper bounds are exclusive except for 6 GHz, so 5925 through 7125 MHz inclusive is
        // reported as 6 GHz.
        if (freqMhz >= 2400 && freqMhz < 2500) return "2.4 GHz";
        if (freqMhz >= 4900 && freqMhz < 5900) return "5 GHz";
        if (freqMhz >= 5925 && freqMhz <= 7125) return "6 GHz";
        return null;
    }

    static String describeSignal(int rssi) {
        // Thresholds are inclusive and checked strongest first. For example, -60 is the second
        // tier and -81 falls to the last.
        if (rssi >= -50) return "ممتازة";
        if (rssi >= -60) return "جيدة جدًا";
        if (rssi >= -67) return "جيدة";
        if (rssi >= -72) return "متوسطة";
        if (rssi >= -80) return "ضعيفة";
        return "ضعيفة جدًا";
    }

    static int signalBars(int rssi) {
        // Bars reuse the label thresholds above -60 merged into 4, so -50 and -60 both give 4
        // bars, and anything below -80 gives 0.
        if (rssi >= -60) return 4;
        if (rssi >= -67) return 3;
        if (rssi >= -72) return 2;
        if (rssi >= -80) return 1;
        return 0;
    }
}

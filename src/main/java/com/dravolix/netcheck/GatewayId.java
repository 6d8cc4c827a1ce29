package com.dravolix.netcheck;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * تحديد نوع الراوتر من صفحة إدارته على عنوان البوابة (العنوان، ترويسة Server،
 * ونص الصفحة)، وقياس زمن تحميل تلك الصفحة.
 */
final class GatewayId {

    /** {كلمة تظهر في الصفحة، اسم العلامة} */
    private static final String[][] BRANDS = {
            {"reyee", "Ruijie Reyee"}, {"ruijie", "Ruijie Reyee"}, {"tp-link", "TP-Link"}, {"tplink", "TP-Link"},
            {"tenda", "Tenda"}, {"cudy", "Cudy"}, {"huawei", "Huawei"}, {"zte", "ZTE"}, {"mikrotik", "MikroTik"},
            {"routeros", "MikroTik"}, {"d-link", "D-Link"}, {"netgear", "Netgear"}, {"asus", "ASUS"},
            {"linksys", "Linksys"}, {"xiaomi", "Xiaomi"}, {"mercusys", "Mercusys"}, {"nokia", "Nokia"},
            {"fiberhome", "FiberHome"}, {"ubiquiti", "Ubiquiti"}, {"openwrt", "OpenWrt"}};

    private static final Pattern TITLE = Pattern.compile("(?is)<title[^>]*>(.*?)</title>");

    private GatewayId() {}

    /** يملأ routerVendor/routerModel من صفحة الراوتر، إن عرّفت نفسها. */
    static void fill(CheckResult r) {
        if (r.gatewayIp == null) return;
        String[] page = fetch(r.gatewayIp);
        if (page == null) return;
        String all = (page[0] + " " + page[1] + " " + page[2]).toLowerCase(Locale.US);
        for (String[] b : BRANDS) {
            if (all.contains(b[0])) { r.routerVendor = b[1]; break; }
        }
        Matcher m = TITLE.matcher(page[2]);
        String title = m.find() ? m.group(1).replaceAll("\\s+", " ").trim() : "";
        if (r.routerVendor != null && !title.isEmpty()) r.routerModel = DeepNet.trunc(title, 40);
    }

    /** وصف الراوتر للعرض، أو null إن لم يُعرف. */
    static String describe(CheckResult r) {
        if (r.routerVendor == null) return null;
        if (r.routerModel == null) return r.routerVendor;
        boolean named = r.routerModel.toLowerCase(Locale.US).contains(r.routerVendor.toLowerCase(Locale.US));
        return named ? r.routerModel : r.routerVendor + " — " + r.routerModel;
    }

    /** زمن تحميل صفحة الراوتر بالمللي ثانية، أو ‎-1 عند الفشل. */
    static double webMs(String ip) {
        long t0 = System.nanoTime();
        return fetch(ip) == null ? -1 : (System.nanoTime() - t0) / 1e6;
    }

    /** {Server، WWW-Authenticate، أول 16KB من الصفحة} أو null. */
    private static String[] fetch(String ip) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL("http://" + ip + "/").openConnection();
            c.setConnectTimeout(2000);
            c.setReadTimeout(3000);
            c.setRequestProperty("User-Agent", "NetCheck/1.0");
            int code = c.getResponseCode();
            InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            if (in != null) {
                byte[] b = new byte[4096];
                int n;
                while (bo.size() < 16384 && (n = in.read(b)) != -1) bo.write(b, 0, n);
                in.close();
            }
            String server = c.getHeaderField("Server"), auth = c.getHeaderField("WWW-Authenticate");
            return new String[]{server == null ? "" : server, auth == null ? "" : auth, bo.toString("UTF-8")};
        } catch (Exception e) {
            return null;
        } finally { if (c != null) c.disconnect(); }
    }
}

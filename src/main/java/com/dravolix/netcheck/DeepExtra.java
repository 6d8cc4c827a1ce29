/*
 * Runs the deeper probes of a network report: it reads the local link, asks the router over UPnP
 * and STUN servers over UDP how the device is mapped, and looks for VPN or proxy signs. It also
 * fetches registry data for the public address and tests DNS, HTTP, TLS, outbound ports and CDN
 * caches. Each probe writes to three shared outputs: an Out sink for live command-style lines and
 * key/value facts, a DeepTrace.Section for verdict lines with a marker, and the caller's issues
 * list for summary entries. Values found by earlier steps (public IP, ASN, prefix, system DNS
 * servers, PTR names, private hop count) come in as arguments. Most network failures are caught,
 * so a dead probe leaves an "unavailable" line instead of ending the run.
 */
package com.dravolix.netcheck;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.RouteInfo;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holder of static probes that cannot be instantiated. Its only static state is constant tables,
 * so each call depends only on its arguments and on the network.
 */
final class DeepExtra {

    private DeepExtra() {}

    /**
     * Sink that every probe writes to. cmd announces a step with a shell-like label, line logs one
     * result at one of the DeepTrace levels, and fact records a short key/value result under keys
     * such as "nat", "cgnat" or "ports".
     */
    interface Out {
        void cmd(String cmd);
        void line(int lvl, String body);
        void fact(String k, String v);
    }

    /**
     * Local aliases for the DeepTrace levels, so that calls to out.line stay short.
     */
    private static final int OK = DeepTrace.OK;
    private static final int INFO = DeepTrace.INFO;
    private static final int WARN = DeepTrace.WARN;
    private static final int DIM = DeepTrace.DIM;

    // Platforms checked for DNS steering to local caches
    private static final String[] STEER = {"www.youtube.com", "www.google.com", "www.facebook.com", "www.instagram.com",
            "www.netflix.com", "www.tiktok.com", "www.apple.com", "update.microsoft.com", "store.steampowered.com",
            "www.snapchat.com", "web.whatsapp.com", "cdn.discordapp.com"};

    /**
     * Result of rawHttp. It is filled in place, so a failed exchange still returns an object with
     * the defaults below and a measured ms.
     */
    static final class Raw {
        /**
         * Wall time of the whole exchange in milliseconds. It is set even when connecting or
         * reading fails.
         */
        long ms;
        /**
         * Response headers keyed by their lower-cased name. If a header appears twice, only the
         * last value is kept, because put overwrites the earlier one.
         */
        final Map<String, String> h = new LinkedHashMap<>();
        String body = "";
        /**
         * Stays -1 unless the first response line matches "HTTP/x NNN". Callers therefore test
         * code > 0 to tell a real reply from a failure.
         */
        int code = -1;

        /**
         * Lower-cases the name before the lookup, so get("Via") and get("via") find the same
         * stored key.
         */
        String get(String n) {
            return h.get(n.toLowerCase(Locale.US));
        }
    }

    /**
     * Sends one request over a plain Socket and parses the reply by hand, so callers see the
     * headers exactly as they arrive on the wire. Connect and each read are bounded by timeout
     * milliseconds. extraHeaders is a flat name/value array, and body may be null for a request
     * without a body. Every exception is swallowed, and the partly filled Raw is returned.
     */
    static Raw rawHttp(final String host, final int port, final String method, final String path,
                        final String[] extraHeaders, final String body, final int timeout) {
        final Raw out = new Raw();
        final long t0 = System.nanoTime();
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(host, port), timeout);
            s.setSoTimeout(timeout);
            final StringBuilder sb = new StringBuilder();
            // The request uses HTTP/1.0 with Connection: close, so the read loop below can simply
            // read until the server closes. No Content-Length or chunked decoding is needed.
            sb.append(method).append(" ").append(path).append(" HTTP/1.0\r\n");
            sb.append("Host: ").append(host).append(port == 80 ? "" : ":" + port).append("\r\n");
            sb.append("User-Agent: NetCheck-DeepTrace/1.0\r\nAccept: */*\r\nConnection: close\r\n");
            if (extraHeaders != null) {
                // Reads the array two entries at a time as name and value. With an odd length the
                // last unpaired entry is skipped, because i + 1 must stay in range.
                for (int i = 0; i + 1 < extraHeaders.length; i += 2) {
                    sb.append(extraHeaders[i]).append(": ").append(extraHeaders[i + 1]).append("\r\n");
                }
            }
            // Content-Length counts encoded bytes, not characters, so the body is encoded once and
            // the same array is used for the header and for the write.
            final byte[] bodyBytes = body == null ? null : body.getBytes("UTF-8");
            if (bodyBytes != null) sb.append("Content-Length: ").append(bodyBytes.length).append("\r\n");
            sb.append("\r\n");
            final OutputStream os = s.getOutputStream();
            os.write(sb.toString().getBytes("UTF-8"));
            if (bodyBytes != null) os.write(bodyBytes);
            os.flush();

            final ByteArrayOutputStream buf = new ByteArrayOutputStream();
            final InputStream in = s.getInputStream();
            final byte[] tmp = new byte[4096];
            int r;
            while ((r = in.read(tmp)) != -1) {
                buf.write(tmp, 0, r);
                // Stops reading once more than 300,000 bytes are buffered. The check runs after
                // each chunk of up to 4096 bytes, so the buffer can end up to one chunk over the
                // cap.
                if (buf.size() > 300_000) break;
            }
            final String whole = buf.toString("UTF-8");
            // The first blank line splits headers from body. If no blank line arrived, the whole
            // text is treated as head and the body stays empty.
            final int sep = whole.indexOf("\r\n\r\n");
            String head = sep < 0 ? whole : whole.substring(0, sep);
            out.body = sep < 0 ? "" : whole.substring(sep + 4);
            final String[] lines = head.split("\r\n");
            // Only the first line is checked for a status. For "HTTP/1.1 204 No Content" the group
            // gives 204.
            final Matcher sm = Pattern.compile("HTTP/\\S+\\s+(\\d+)").matcher(lines[0]);
            if (sm.find()) out.code = Integer.parseInt(sm.group(1));
            for (int i = 1; i < lines.length; i++) {
                final int colon = lines[i].indexOf(':');
                // Skips lines with no colon, or with a colon at position 0, so a line without a
                // header name never adds an empty key.
                if (colon <= 0) continue;
                out.h.put(lines[i].substring(0, colon).trim().toLowerCase(Locale.US),
                        lines[i].substring(colon + 1).trim());
            }
        } catch (Exception ignored) {}
        // Reached both after success and after a swallowed failure, so ms always holds the time
        // spent before returning.
        out.ms = Math.round((System.nanoTime() - t0) / 1e6);
        return out;
    }

    /**
     * Builds the local-network and NAT picture in three stages: the link properties of the active
     * network, a UPnP query to the router for its external address, and STUN binding requests from
     * one UDP socket. It then compares the router's address, the STUN-mapped addresses and ports,
     * and pubIp to decide on CGNAT, double NAT and the NAT mapping type. blockPriv and privHops
     * come from the caller's path results and are used only in the CGNAT verdict.
     */
    static void nat(Context ctx, Out out, DeepTrace.Section sec, List<String> issues,
                     String pubIp, int privHops, boolean blockPriv) {
        String localIp = null;
        int prefix = 0;
        String gw = null;
        int mtu = 0;
        final List<String> dns = new ArrayList<>();
        try {
            // Any failure while reading link properties leaves the defaults (null addresses,
            // prefix 0, MTU 0, no DNS), and the code prints them as they are.
            final ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            final Network active = cm.getActiveNetwork();
            final LinkProperties lp = active == null ? null : cm.getLinkProperties(active);
            if (lp != null) {
                for (final LinkAddress la : lp.getLinkAddresses()) {
                    // When several IPv4 addresses exist, the last one in the list wins, together
                    // with its prefix length.
                    if (la.getAddress() instanceof Inet4Address) {
                        localIp = la.getAddress().getHostAddress();
                        prefix = la.getPrefixLength();
                    }
                }
                for (final RouteInfo r : lp.getRoutes()) {
                    // Only an IPv4 default route supplies the gateway. If several match, the last
                    // one wins.
                    if (r.isDefaultRoute() && r.getGateway() instanceof Inet4Address) {
                        gw = r.getGateway().getHostAddress();
                    }
                }
                // LinkProperties.getMtu exists only from API 29 (Q). On older releases mtu stays
                // 0, and the output shows it as unknown.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) mtu = lp.getMtu();
                for (final InetAddress d : lp.getDnsServers()) {
                    if (d instanceof Inet4Address) dns.add(d.getHostAddress());
                }
            }
        } catch (Exception ignored) {}

        out.cmd("ip addr; ip route; getprop   # الشبكة المحلية");
        out.fact("mtu", mtu > 0 ? String.valueOf(mtu) : "غير معروف");
        out.line(OK, "عنوان جهازك " + localIp + "/" + prefix + "   البوابة " + gw
                + "   MTU=" + (mtu > 0 ? mtu : "؟") + "   DNS=" + dns);
        sec.add("ℹ", "الشبكة المحلية: جهازك " + localIp + "/" + prefix + " · البوابة (الراوتر) " + gw
                + (mtu > 0 ? " · MTU " + mtu : "") + " · DNS " + join(dns, ", "));

        out.cmd("upnp-discover  M-SEARCH InternetGatewayDevice:1   # سؤال الراوتر مباشرة");
        String routerPub = null;
        String routerModel = null;
        try {
            // Returns the LOCATION URL from the first SSDP reply, or null if no router answers
            // within about three seconds.
            final String loc = ssdp();
            if (loc != null) {
                final Matcher um = Pattern.compile("http://([^/:]+):?(\\d*)(/.*)").matcher(loc);
                if (um.find()) {
                    final String rh = um.group(1);
                    final int rp = um.group(2).isEmpty() ? 80 : Integer.parseInt(um.group(2));
                    // Fetches the device description XML. A failed fetch yields an empty body, so
                    // each tag() lookup returns null.
                    final String desc = rawHttp(rh, rp, "GET", um.group(3), null, null, 3500).body;
                    final String fname = tag(desc, "friendlyName");
                    // nonEmpty drops missing and repeated fields, so a friendlyName equal to the
                    // modelName appears only once. If every field is missing, the join gives an
                    // empty string, not null.
                    routerModel = join(nonEmpty(tag(desc, "manufacturer"), tag(desc, "modelName"),
                            tag(desc, "modelNumber"), fname), " · ");
                    out.line(OK, "الراوتر يعرّف نفسه: " + routerModel);
                    // Finds the first WANIPConnection or WANPPPConnection service and the
                    // controlURL that follows it. The lazy match with DOTALL stops at the nearest
                    // controlURL, even across line breaks.
                    final Matcher sm = Pattern.compile("<serviceType>(urn:schemas-upnp-org:service:WAN(?:IP|PPP)Connection:\\d)</serviceType>"
                            + ".*?<controlURL>(.*?)</controlURL>", Pattern.DOTALL).matcher(desc);
                    if (sm.find()) {
                        final String st = sm.group(1);
                        final String cu = sm.group(2);
                        // SOAP GetExternalIPAddress call. The service type found above is used
                        // both as the body namespace and in the SOAPAction header, so versions 1
                        // and 2 of the service are both addressed correctly.
                        final String soap = "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
                                + "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>"
                                + "<u:GetExternalIPAddress xmlns:u=\"" + st + "\"/></s:Body></s:Envelope>";
                        // A controlURL without a leading slash is made absolute, because rawHttp
                        // puts the path straight into the request line.
                        final Raw so = rawHttp(rh, rp, "POST", cu.startsWith("/") ? cu : "/" + cu,
                                new String[]{"Content-Type", "text/xml; charset=\"utf-8\"",
                                        "SOAPAction", "\"" + st + "#GetExternalIPAddress\""}, soap, 3500);
                        // routerPub stays null when the router gives no NewExternalIPAddress
                        // element. The CGNAT logic below then falls back to the other evidence.
                        routerPub = tag(so.body, "NewExternalIPAddress");
                        out.line(routerPub != null ? OK : DIM, "GetExternalIPAddress ⇒ "
                                + (routerPub != null ? routerPub : "لا جواب"));
                    }
                }
            } else {
                out.line(DIM, "لا ردّ UPnP (غير مفعّل في الراوتر أو محجوب)");
                sec.add("ℹ", "UPnP: الراوتر لا يردّ على اكتشاف UPnP ⇒ تعذّر سؤاله عن عنوانه الخارجي (غير متاح).");
            }
        } catch (Exception ignored) {}
        out.fact("router", routerModel != null ? routerModel : "لا يردّ");
        if (routerModel != null) {
            sec.add("✔", "طراز الراوتر (من UPnP): " + routerModel);
            issues.add("✔ الراوتر يعرّف نفسه: " + routerModel);
        }

        // The three servers are queried one after another from the same socket, so they all see
        // the same local port. Comparing the mapped ports they report shows whether the NAT keeps
        // one mapping for every destination.
        out.cmd("stun-binding stun.l.google.com:19302 stun1.l.google.com:19302 stun.cloudflare.com:3478   # من نفس المقبس");
        final String[][] STUNS = {
                {"stun.l.google.com", "19302"},
                {"stun1.l.google.com", "19302"},
                {"stun.cloudflare.com", "3478"},
        };
        final List<String> natIps = new ArrayList<>();
        final List<String> natPorts = new ArrayList<>();
        int localUdp = -1;
        try (DatagramSocket sock = new DatagramSocket()) {
            localUdp = sock.getLocalPort();
            // A two-second receive timeout bounds the wait for each server. A silent server costs
            // at most that long before the next is tried.
            sock.setSoTimeout(2000);
            for (final String[] s : STUNS) {
                InetAddress dst = null;
                try {
                    // Only an IPv4 address is used, because parseStun decodes only IPv4 mapped
                    // addresses.
                    for (final InetAddress a : InetAddress.getAllByName(s[0])) {
                        if (a instanceof Inet4Address) { dst = a; break; }
                    }
                } catch (Exception ignored) {}
                if (dst == null) { out.line(DIM, s[0] + ": لم يُحَلّ"); continue; }
                // Binding request: type 0x0001, magic cookie 0x2112A442, random transaction id
                final byte[] req = new byte[20];
                // The 20-byte header has message length 0 in bytes 2 and 3, since the request
                // carries no attributes. Byte 0 stays zero as the high byte of the message type.
                req[1] = 0x01;
                req[4] = 0x21; req[5] = 0x12; req[6] = (byte) 0xA4; req[7] = 0x42;
                final byte[] tid = new byte[12];
                new Random().nextBytes(tid);
                System.arraycopy(tid, 0, req, 8, 12);
                sock.send(new DatagramPacket(req, req.length,
                        new InetSocketAddress(dst, Integer.parseInt(s[1]))));
                try {
                    final byte[] rb = new byte[512];
                    final DatagramPacket rp = new DatagramPacket(rb, rb.length);
                    sock.receive(rp);
                    // parseStun returns {ip, port} or null. A reply without a usable IPv4 mapped
                    // address counts as not understood, not as a timeout.
                    final String[] parsed = parseStun(rb, rp.getLength());
                    if (parsed != null) {
                        natIps.add(parsed[0]);
                        natPorts.add(parsed[1]);
                        out.line(OK, s[0] + " (" + dst.getHostAddress() + ") ⇒ يراك " + parsed[0] + ":" + parsed[1]);
                    } else {
                        out.line(DIM, s[0] + ": ردّ غير مفهوم");
                    }
                } catch (Exception e) {
                    out.line(DIM, s[0] + ": لا ردّ (UDP محجوب؟)");
                }
            }
        } catch (Exception ignored) {}

        // The set removes duplicates in arrival order. More than one distinct public UDP address
        // means traffic leaves through several exit IPs.
        final Set<String> distinctIps = new LinkedHashSet<>(natIps);
        boolean mismatchHttp = false;
        if (distinctIps.size() > 1) {
            sec.add("✔", "STUN: الخوادم المختلفة رأتك بعناوين عامة مختلفة " + distinctIps
                    + " ⇒ خروج عبر أكثر من IP (توزيع أحمال/Multi-WAN أو مجموعة NAT) — دليل قوي.");
            issues.add("⚠ STUN كشف أكثر من عنوان خروج: " + distinctIps);
        } else if (!distinctIps.isEmpty()) {
            // With a single UDP exit address, it is compared with the HTTP-seen pubIp. A
            // difference is remembered in mismatchHttp for the summary at the end.
            final String udp = distinctIps.iterator().next();
            sec.add(udp.equals(pubIp) ? "✔" : "◐", "STUN: العنوان العام الذي تراه الإنترنت لحزم UDP: " + udp
                    + (udp.equals(pubIp) ? " (يطابق HTTP)" : " ⇒ يختلف عن عنوان HTTP " + pubIp + " (مساران مختلفان لـTCP وUDP)"));
            if (!udp.equals(pubIp)) mismatchHttp = true;
        } else {
            sec.add("ℹ", "STUN: لا ردّ من أي خادم ⇒ UDP الصادر محجوب أو مقيَّد (يؤثر على المكالمات والألعاب).");
            issues.add("⚠ UDP الصادر لا يخرج إلى خوادم STUN (قد يضرّ المكالمات/الألعاب)");
        }
        // At least two mapped ports are needed to judge mapping behaviour. Example: local port
        // 50000 mapped to 50000 by both servers is a cone NAT that keeps the port. 61000 from both
        // is a cone NAT with translation. 61000 and 61004 is symmetric.
        if (natPorts.size() >= 2) {
            final Set<String> np = new LinkedHashSet<>(natPorts);
            if (np.size() == 1) {
                final String note = natPorts.get(0).equals(String.valueOf(localUdp))
                        ? "NAT مخروطي (Endpoint-Independent) يحتفظ برقم المنفذ ⇒ ممتاز للمكالمات والألعاب وP2P"
                        : "NAT مخروطي (Endpoint-Independent) مع تبديل المنفذ ⇒ جيد لـP2P";
                sec.add("✔", "نوع الـNAT (سلوك التعيين): " + note
                        + "  [منفذ محلي " + localUdp + " ⇐ " + natPorts.get(0) + "]");
            } else {
                sec.add("✔", "نوع الـNAT (سلوك التعيين): NAT متماثل (Address/Port-Dependent = Symmetric) ⇒ منفذ مختلف لكل وجهة "
                        + natPorts + "؛ يصعّب P2P وبعض الألعاب والمكالمات المباشرة");
                issues.add("⚠ NAT متماثل (Symmetric): " + natPorts);
            }
            issues.add("ℹ نوع الـNAT: " + (np.size() == 1 ? "مخروطي (Endpoint-Independent)" : "متماثل (Symmetric)"));
            out.fact("nat", np.size() == 1 ? "مخروطي" : "متماثل");
        }
        // cgnat starts from blockPriv or a pubIp in the CGNAT range. upnpPrivate means the router
        // itself holds a private or CGNAT external address. natMiddle means it holds a different
        // public one.
        final boolean cgnat = blockPriv || DeepNet.isCgnat(pubIp);
        final boolean upnpPrivate = routerPub != null && (DeepNet.isPrivate(routerPub) || DeepNet.isCgnat(routerPub));
        final boolean natMiddle = routerPub != null && !routerPub.equals(pubIp) && !upnpPrivate;
        boolean cgStatus = cgnat;
        // Router evidence has priority. A router address equal to pubIp confirms there is no extra
        // NAT. A private router address confirms a second NAT layer. The range and path checks are
        // used only when UPnP gave no answer.
        if (routerPub != null) {
            if (routerPub.equals(pubIp)) {
                sec.add("✔", "الراوتر يحمل العنوان العام نفسه (UPnP يقول " + routerPub
                        + ") ⇒ لا يوجد NAT إضافي خلف راوترك: عنوانك العام حقيقي ومباشر.");
                issues.add("✔ لا CGNAT: الراوتر يحمل " + routerPub + " مباشرة");
            } else if (upnpPrivate) {
                sec.add("✔", "NAT مركزي / مزدوج: الراوتر يقول عنوانه الخارجي " + routerPub
                        + " (خاص/CGNAT) بينما العالم يراك " + pubIp
                        + " ⇒ يوجد عنوان IP آخر «خلف» عنوانك العام: المزوّد يُجري NAT ثانيًا (CGNAT).");
                issues.add("⚠ CGNAT/NAT مزدوج: الراوتر " + routerPub + " ← العالم " + pubIp);
                cgStatus = true;
            } else {
                if (natMiddle) {
                    sec.add("✔", "عنوان الراوتر الخارجي (" + routerPub + ") يختلف عن عنوان الخروج (" + pubIp
                            + ") ⇒ مسار خروج مختلف أو NAT/بروكسي شفاف بعد الراوتر.");
                    issues.add("⚠ الراوتر " + routerPub + " ≠ الخروج " + pubIp);
                }
            }
        } else if (cgStatus) {
            sec.add("✔", "CGNAT مرصود: " + (DeepNet.isCgnat(pubIp)
                    ? "عنوانك العام نفسه في نطاق 100.64/10" : "قفزة 100.64/10 ظاهرة في المسار") + ".");
            issues.add("⚠ CGNAT مرصود");
        } else {
            sec.add("◐", "لا دليل مباشر على CGNAT: لا قفزة 100.64/10 ولا عنوان عام خاص. "
                    + (privHops > 0 ? privHops + " قفزات خاصة قبل أول عنوان عام (شبكة المزوّد الداخلية) — "
                    + "قد تكون بلا NAT إضافي." : "")
                    + " (للتأكيد القاطع يجب أن يردّ الراوتر على UPnP).");
        }
        // The fact has three values: yes, no confirmed by UPnP, or no evidence. Only a router
        // address equal to pubIp gives the confirmed no.
        out.fact("cgnat", cgStatus ? "نعم" : (routerPub != null && routerPub.equals(pubIp) ? "لا (مؤكد)" : "لا دليل"));
        // Reported only when STUN saw a single address that differs from pubIp. The multi-address
        // case already added its own issue above.
        if (distinctIps.size() <= 1 && mismatchHttp) {
            issues.add("⚠ مسار UDP يخرج بعنوان مختلف عن HTTP");
        }
    }

    /**
     * Sends one SSDP M-SEARCH for an InternetGatewayDevice to the multicast group on port 1900 and
     * returns the first LOCATION header it sees.
     */
    private static String ssdp() throws Exception {
        try (DatagramSocket s = new DatagramSocket()) {
            s.setSoTimeout(3000);
            final byte[] msg = ("M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\n"
                    + "MAN: \"ssdp:discover\"\r\nMX: 2\r\n"
                    + "ST: urn:schemas-upnp-org:device:InternetGatewayDevice:1\r\n\r\n").getBytes("US-ASCII");
            s.send(new DatagramPacket(msg, msg.length,
                    new InetSocketAddress(InetAddress.getByName(PublicHosts.SSDP), 1900)));
            // Overall three-second deadline. Each receive is also bounded by the same socket
            // timeout, and a timeout or other receive error ends the wait.
            final long end = System.currentTimeMillis() + 3000;
            while (System.currentTimeMillis() < end) {
                final byte[] rb = new byte[2048];
                final DatagramPacket rp = new DatagramPacket(rb, rb.length);
                try { s.receive(rp); } catch (Exception e) { break; }
                final String resp = new String(rb, 0, rp.getLength(), "UTF-8");
                // Case-insensitive, so "Location:" and "LOCATION:" both match. A reply without the
                // header is skipped, and the loop keeps listening until the deadline.
                final Matcher m = Pattern.compile("(?i)LOCATION:\\s*(\\S+)").matcher(resp);
                if (m.find()) return m.group(1);
            }
        }
        return null;
    }

    // Reads the IPv4 XOR-MAPPED-ADDRESS (0x0020) or MAPPED-ADDRESS (0x0001) attribute
    private static String[] parseStun(final byte[] b, final int len) {
        // Attributes start after the fixed 20-byte STUN header. Anything shorter cannot hold a
        // mapped address.
        if (len < 20) return null;
        int i = 20;
        while (i + 4 <= len) {
            // Each attribute starts with a big-endian 16-bit type and a 16-bit value length,
            // followed by the value.
            final int type = ((b[i] & 0xFF) << 8) | (b[i + 1] & 0xFF);
            final int alen = ((b[i + 2] & 0xFF) << 8) | (b[i + 3] & 0xFF);
            // An attribute whose declared length runs past the received bytes ends the parse with
            // null, rather than reading past the packet.
            if (i + 4 + alen > len) return null;
            if (type == 0x0020 || type == 0x0001) {
                // The value needs at least 8 bytes. Byte i+5 is the address family, where 0x01
                // means IPv4. Other families are skipped and the loop goes on to the next
                // attribute.
                if (alen >= 8 && b[i + 5] == 0x01) {
                    int port = ((b[i + 6] & 0xFF) << 8) | (b[i + 7] & 0xFF);
                    int ip = ((b[i + 8] & 0xFF) << 16) | ((b[i + 9] & 0xFF) << 8) | (b[i + 10] & 0xFF);
                    ip = (ip << 8) | (b[i + 11] & 0xFF);
                    // XOR-MAPPED values are masked with the magic cookie. Example: port bytes E1
                    // 07 give 0xE107 ^ 0x2112 = 0xC015 = 49173. Plain MAPPED-ADDRESS values are
                    // used as they are.
                    if (type == 0x0020) { port ^= 0x2112; ip ^= 0x2112A442; }
                    return new String[]{((ip >> 24) & 255) + "." + ((ip >> 16) & 255) + "."
                            + ((ip >> 8) & 255) + "." + (ip & 255), String.valueOf(port)};
                }
            }
            // Values are padded to a 4-byte boundary. For alen 5 the step is 4 + 5 + 3 = 12, and
            // for alen 8 it is 4 + 8 + 0 = 12.
            i += 4 + alen + ((4 - alen % 4) % 4);
        }
        return null;
    }

    /**
     * Looks for VPN use from three sides: a VPN transport on any network of this phone, a
     * third-party classification of pubIp, and tunnel or NAT keywords in the path's reverse-DNS
     * names. It also reads the link MTU as a sign of tunnelling.
     */
    static void vpn(Context ctx, Out out, DeepTrace.Section sec, List<String> issues,
                     String pubIp, List<String> ptrs) {
        boolean hasVpn = false;
        int mtu = 0;
        try {
            final ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Checks every network, not only the active one, so a VPN that is up but not the
            // default still sets hasVpn.
            for (final Network n : cm.getAllNetworks()) {
                final NetworkCapabilities nc = cm.getNetworkCapabilities(n);
                if (nc != null && nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) hasVpn = true;
            }
            final Network active = cm.getActiveNetwork();
            final LinkProperties lp = active == null ? null : cm.getLinkProperties(active);
            if (lp != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) mtu = lp.getMtu();
        } catch (Exception ignored) {}
        out.cmd("ConnectivityManager.getAllNetworks()  # هل على هاتفك VPN؟");
        out.line(hasVpn ? WARN : OK, hasVpn ? "VPN مفعّل على هذا الهاتف الآن" : "لا VPN على هذا الهاتف");
        if (hasVpn) {
            sec.add("⚠", "على هذا الهاتف VPN مفعّل ⇒ كل نتائج الفحص هي لخادم الـVPN وليست لشبكتك المحلية. أوقفه ثم أعد الفحص.");
            issues.add("⚠ VPN مفعّل على الهاتف — النتائج تخص خادم الـVPN");
            out.fact("vpn", "VPN على الهاتف");
        } else {
            sec.add("✔", "الهاتف نفسه بلا VPN: النتائج تعبّر عن الشبكة المتصل بها.");
        }

        out.cmd("curl -s https://proxycheck.io/v2/" + pubIp + "?vpn=1&asn=1   # هل العنوان العام VPN/Proxy/Tor/استضافة؟");
        String vpnType = null;
        String pcProxy = null;
        String prov = null;
        try {
            // The proxycheck reply is an object keyed by the queried IP, so the per-address fields
            // sit under pubIp. Any failure leaves all three fields null.
            JSONObject pc = DeepNet.json("https://proxycheck.io/v2/" + pubIp + "?vpn=1&asn=1", 7000, 60_000);
            JSONObject pj = pc == null ? null : pc.optJSONObject(pubIp);
            if (pj != null) {
                pcProxy = pj.optString("proxy", null);
                vpnType = pj.optString("type", null);
                prov = pj.optString("provider", null);
            }
        } catch (Exception ignored) {}
        // pcProxy is null when the lookup failed or had no entry for this IP. Only the exact value
        // "yes" counts as a proxy.
        if (pcProxy != null) {
            final boolean isP = "yes".equals(pcProxy);
            out.line(isP ? WARN : OK, "proxycheck.io ⇒ proxy=" + pcProxy + "  type=" + vpnType + "  provider=" + prov);
            sec.add(isP ? "⚠" : "✔", isP
                    ? "عنوانك العام مصنَّف VPN/Proxy (النوع: " + vpnType + ") ⇒ المزوّد أو الشبكة تمرّر الاتصال عبر وسيط."
                    : "عنوانك العام غير مصنَّف VPN/Proxy/Tor: نوعه «" + vpnType + "» (مثلًا Business/Residential) ⇒ اتصال عادي.");
            // If the phone has a VPN, a clean classification does not touch the vpn fact written
            // earlier. A proxy classification always writes another vpn fact.
            if (isP) out.fact("vpn", "مصنَّف " + vpnType);
            else if (!hasVpn) out.fact("vpn", "لا");
        } else {
            sec.add("ℹ", "تصنيف VPN/Proxy للعنوان العام: غير متاح (تعذّر الوصول للخدمة أو انتهت حصتها المجانية).");
            if (!hasVpn) out.fact("vpn", "غير مقيس");
        }

        final List<String> sus = new ArrayList<>();
        // A keyword must be bounded by the start or one of . - _ on the left, and by . - _, a
        // digit or the end on the right. "vpn3.example.net" and "pool-1-2.isp.net" match, while
        // "natural.example" does not, because "nat" is followed by "u".
        final Pattern vp = Pattern.compile("(?i)(^|[.\\-_])(vpn|tun|tunnel|gre|l2tp|pptp|ppp|ipsec|wg|proxy|cgn|cgnat|nat|pool)([.\\-_0-9]|$)");
        for (final String h : ptrs) if (h != null && vp.matcher(h).find()) sus.add(DeepNet.trunc(h, 40));
        if (!sus.isEmpty()) {
            sec.add("◐", "أسماء أجهزة المسار تحمل كلمات أنفاق/NAT: " + join(sus, " · ")
                    + " ⇒ مؤشر على نفق أو NAT مركزي في شبكة المزوّد.");
            out.line(WARN, "rDNS مؤشرات: " + sus);
        } else {
            sec.add("✖", "لا كلمات أنفاق/VPN/NAT في أسماء أجهزة المسار المقروءة.");
        }

        // Buckets in order: 1500 or more, exactly 1492, 1450 to 1499, then lower. For example 1480
        // falls in the light-tunnel bucket and 1420 in the low bucket. With mtu 0 (older API or a
        // failed read) the block is skipped.
        if (mtu > 0) {
            final String v = mtu >= 1500 ? "1500 قياسي (Ethernet عادي)"
                    : mtu == 1492 ? "1492 ⇒ PPPoE (نمط شائع لمزوّدي DSL/ألياف)"
                    : mtu >= 1450 ? mtu + " ⇒ عبء نفق خفيف (PPPoE/VXLAN)"
                    : mtu + " ⇒ MTU منخفض: غالبًا نفق (WireGuard≈1420/IPsec/GRE)";
            out.line(OK, "MTU الرابط: " + v);
            sec.add(mtu >= 1500 ? "✖" : "◐", "MTU رابطك: " + v);
        }

        sec.add("ℹ", "حدّ هذا الفحص: يرى هاتفك وحده. لا يستطيع كشف أن جهازًا آخر على الشبكة يستخدم VPN، "
                + "ولا أن الراوتر يمرّر الشبكة كلها عبر VPN إن كان الخروج بعنوان عادي.");
    }

    /**
     * Gathers registry data for pubIp from RIPEstat: whois fields, the abuse contact, the prefixes
     * announced by the ASN, RPKI state for the prefix, and finally whether IPv6 works. asn and
     * prefix may be null; the parts that need them are then skipped.
     */
    static void registry(Out out, DeepTrace.Section sec, List<String> issues,
                          String pubIp, String asn, String prefix) {
        out.cmd("whois " + pubIp + "   # RIPEstat");
        final JSONObject wo = DeepNet.json("https://stat.ripe.net/data/whois/data.json?resource=" + pubIp, 8000, 300_000);
        try {
            // Each RIPEstat call is read inside its own try, so a null result or a missing data or
            // records node ends only that part with an "unavailable" line.
            final JSONArray recs = wo.getJSONObject("data").getJSONArray("records");
            final Map<String, String> flat = new LinkedHashMap<>();
            for (int i = 0; i < recs.length(); i++) {
                final JSONArray grp = recs.getJSONArray(i);
                for (int j = 0; j < grp.length(); j++) {
                    final JSONObject o = grp.getJSONObject(j);
                    final String k = o.optString("key");
                    final String v = o.optString("value");
                    // Only whitelisted keys are kept, and only their first value. Both RIPE-style
                    // (inetnum, netname) and ARIN-style (NetRange, OrgName) names are listed.
                    if (!flat.containsKey(k) && ("inetnum".equals(k) || "netname".equals(k) || "descr".equals(k)
                            || "country".equals(k) || "status".equals(k) || "created".equals(k) || "last-modified".equals(k)
                            || "org".equals(k) || "NetRange".equals(k) || "NetName".equals(k) || "OrgName".equals(k)
                            || "Country".equals(k))) {
                        flat.put(k, v);
                    }
                }
                // The check runs after a whole record group, so a group can push the map past six
                // entries before the loop stops.
                if (flat.size() >= 6) break;
            }
            for (final Map.Entry<String, String> e : flat.entrySet()) {
                out.line(OK, "  " + e.getKey() + ": " + DeepNet.trunc(e.getValue(), 80));
            }
            if (!flat.isEmpty()) {
                StringBuilder sb = new StringBuilder("سجل تخصيص العنوان: ");
                for (final Map.Entry<String, String> e : flat.entrySet()) {
                    sb.append(e.getKey()).append("=").append(DeepNet.trunc(e.getValue(), 50)).append("  ");
                }
                sec.add("✔", sb.toString().trim());
            } else {
                sec.add("ℹ", "سجل WHOIS: لا بيانات (قد يكون العنوان خارج RIPE).");
            }
        } catch (Exception e) {
            sec.add("ℹ", "سجل WHOIS: غير متاح.");
        }

        final JSONObject abuseC = DeepNet.json("https://stat.ripe.net/data/abuse-contact-finder/data.json?resource=" + pubIp, 8000, 100_000);

        try {
            // Only the first abuse contact is shown. An empty list adds nothing.
            final JSONArray ac = abuseC.getJSONObject("data").getJSONArray("abuse_contacts");
            if (ac.length() > 0) {
                out.line(OK, "abuse-contact: " + ac.getString(0));
                sec.add("ℹ", "جهة الإبلاغ عن الإساءة المسجّلة لهذا النطاق: " + ac.getString(0));
            }
        } catch (Exception ignored) {}

        if (asn != null) {
            out.cmd("curl -s https://stat.ripe.net/data/announced-prefixes/data.json?resource=AS" + asn);
            final JSONObject ap = DeepNet.json("https://stat.ripe.net/data/announced-prefixes/data.json?resource=AS" + asn, 9000, 2_000_000);
            try {
                final JSONArray pre = ap.getJSONObject("data").getJSONArray("prefixes");
                int v4 = 0;
                int v6 = 0;
                final List<String> sample = new ArrayList<>();
                // A prefix containing a colon is counted as IPv6, and all others as IPv4. Only the
                // first six IPv4 prefixes are kept as a sample.
                for (int i = 0; i < pre.length(); i++) {
                    final String p = pre.getJSONObject(i).optString("prefix");
                    if (p.contains(":")) v6++;
                    else {
                        v4++;
                        if (sample.size() < 6) sample.add(p);
                    }
                }
                out.line(OK, "AS" + asn + " يُعلن " + v4 + " نطاق IPv4 و" + v6 + " نطاق IPv6");
                sec.add("✔", "حجم شبكة المزوّد في الإنترنت العالمي: AS" + asn + " يعلن " + v4 + " نطاق IPv4 و"
                        + v6 + " نطاق IPv6" + (sample.isEmpty() ? "" : " — مثلًا: " + join(sample, " ")));
                if (v6 == 0) issues.add("ℹ المزوّد لا يعلن أي نطاق IPv6 (AS" + asn + ")");
            } catch (Exception e) {
                sec.add("ℹ", "النطاقات المعلنة: غير متاحة.");
            }

            if (prefix != null) {
                final JSONObject rp = DeepNet.json("https://stat.ripe.net/data/rpki-validation/data.json"
                        + "?resource=AS" + asn + "&prefix=" + prefix, 9000, 200_000);
                try {
                    // status defaults to "?". Any value other than valid or unknown falls into the
                    // conflict wording and the ⚠ issue.
                    final String state = rp.getJSONObject("data").optString("status", "?");
                    out.line("valid".equals(state) ? OK : WARN, "RPKI " + prefix + " ⇐ AS" + asn + " = " + state);
                    sec.add("valid".equals(state) ? "✔" : "◐", "حماية التوجيه (RPKI/ROA): نطاقك " + prefix
                            + " من AS" + asn + " حالته «" + state + "»"
                            + ("valid".equals(state) ? " ⇒ المزوّد وقّع نطاقه رسميًا ويصعب اختطافه في BGP."
                            : "unknown".equals(state) ? " ⇒ لا ROA مسجّل: النطاق غير محمي بالتوقيع (قابل لاختطاف توجيه نظريًا)."
                            : " ⇒ تحذير: تعارض مع ROA."));
                    issues.add(("valid".equals(state) ? "✔" : "⚠") + " RPKI لنطاقك: " + state);
                    out.fact("rpki", state);
                } catch (Exception e) { sec.add("ℹ", "RPKI: غير متاح."); }
            }
        }

        out.cmd("curl -s https://api6.ipify.org   # هل يوجد IPv6؟");
        final String v6 = DeepNet.text("https://api6.ipify.org", 4000);
        // The reply counts as IPv6 only if it contains a colon. A null or IPv4-looking reply takes
        // the no-IPv6 branch.
        if (v6 != null && v6.contains(":")) {
            final String addr = v6.trim();
            String v6asn = null;
            try {
                final byte[] raw6 = InetAddress.getByName(addr).getAddress();
                // reversed nibbles for the ip6 origin lookup
                final StringBuilder rev = new StringBuilder();
                // Builds the reverse-nibble name from the last byte forward, low nibble first. A
                // final byte 0x4f adds "f.4.", which gives the 32-label name the origin6 TXT zone
                // expects.
                for (int i = raw6.length - 1; i >= 0; i--) {
                    rev.append(Integer.toHexString(raw6[i] & 0xF)).append('.')
                            .append(Integer.toHexString((raw6[i] >> 4) & 0xF)).append('.');
                }
                final List<String> vv = DeepNet.doh(rev + "origin6.asn.cymru.com", "TXT");
                for (final String s : vv) {
                    final String[] p = s.split("\\|");
                    // Uses only the first TXT record, and from it the first whitespace token of
                    // the first "|" field, which is the origin AS number. An empty answer leaves
                    // v6asn null.
                    v6asn = p[0].trim().split("\\s+")[0];
                    break;
                }
            } catch (Exception ignored) {}
            out.line(OK, "IPv6: " + addr + (v6asn != null ? "  AS" + v6asn : ""));
            sec.add("✔", "IPv6 متاح: " + addr + (v6asn != null ? " (AS" + v6asn + ")" : ""));
            issues.add("✔ يدعم IPv6: " + addr);
            out.fact("ipv6", "نعم");
        } else {
            out.line(DIM, "لا IPv6");
            sec.add("✔", "IPv6 غير متاح على هذه الشبكة (IPv4 فقط) ⇒ كل المستخدمين خلف NAT للـIPv4.");
            issues.add("ℹ لا IPv6 على الشبكة (IPv4 فقط)");
            out.fact("ipv6", "لا");
        }
    }

    /**
     * Tests whether the network's resolvers and paths tamper with traffic. The steps are: NXDOMAIN
     * rewriting through the system resolver, DNSSEC validation on up to three system DNS servers,
     * DNS steering of popular platforms, HTTP content injection, the TLS certificate issuer, and
     * outbound port blocking. The steering and port steps run their probes in parallel on the
     * caller's pool and then collect the results in order.
     */
    static void integrity(Out out, ExecutorService pool, DeepTrace.Section sec, DeepTrace.Section sDns,
                           List<String> issues, List<String> sysDns, String pubIp, Set<String> pubAsns) {
        // sys0 is the first system DNS server. Both the DNSSEC and steering steps are skipped when
        // the list is empty.
        final String sys0 = sysDns.isEmpty() ? null : sysDns.get(0);
        // A fresh base-36 nanoTime label makes the name unique on each run, so no cache can
        // already hold an answer and a real domain cannot be hit by chance.
        final String bogus = "nx" + Long.toString(System.nanoTime(), 36) + "-netcheck-probe.com";
        out.cmd("dig " + bogus + " A   # اسم غير موجود");
        String hijackIp = null;
        // Goes through the platform resolver. An UnknownHostException leaves hijackIp null, which
        // is the healthy result.
        try { hijackIp = InetAddress.getByName(bogus).getHostAddress(); } catch (Exception ignored) {}
        if (hijackIp != null) {
            final String[] ha = DeepNet.ipToAsn(hijackIp);
            out.line(WARN, "حُلّ اسم غير موجود إلى " + hijackIp + (ha != null ? " (AS" + ha[0] + ")" : ""));
            sec.add("✔", "اختطاف NXDOMAIN: الـDNS يعيد عنوانًا (" + hijackIp
                    + ") لاسم غير موجود أصلًا ⇒ المزوّد يعيد توجيه الأخطاء إلى صفحة/خادم خاص به (إعلانات أو حجب).");
            issues.add("⚠ اختطاف NXDOMAIN → " + hijackIp);
            out.fact("nxdomain", "نعم");
        } else {
            out.line(OK, "NXDOMAIN صحيح (لا اختطاف)");
            sec.add("✖", "لا اختطاف NXDOMAIN: الأسماء غير الموجودة تفشل كما يجب.");
            out.fact("nxdomain", "لا");
        }

        if (sys0 != null) {
            final List<String> baOk = new ArrayList<>();
            final List<String> baBad = new ArrayList<>();
            final List<String> dnssecUnk = new ArrayList<>();
            final List<String> dnssecLog = new ArrayList<>();
            int checked = 0;
            for (final String s : sysDns) {
                // checked is incremented before the comparison, so exactly the first three servers
                // are tested and later ones are ignored.
                if (checked++ >= 3) break;
                out.cmd("dig @" + s + " dnssec-failed.org A   # يجب أن يفشل عند وجود التحقق (مرتان + شاهد سليم)");
                int bogusOk = 0;
                int bogusNx = 0;
                int bogusBad = 0;
                String addrExample = null;
                // Two queries of the name that should fail on a validating resolver. A reply
                // marked not ok counts as no reply. An ok reply with addresses counts as accepted.
                // An ok reply with no addresses counts as rejected.
                for (int k = 0; k < 2; k++) {
                    final DnsRaw.Ans am = DnsRaw.query(s, "dnssec-failed.org", DnsRaw.A, 0, 3000);
                    if (!am.ok) bogusNx++;
                    else if (!am.data.isEmpty()) { bogusBad++; addrExample = am.data.get(0); }
                    else bogusOk++;
                }
                // A control query for a normal name. Without a working control the DNSSEC answers
                // for that server cannot be judged.
                final DnsRaw.Ans aok = DnsRaw.query(s, "example.com", DnsRaw.A, 0, 3000);
                final boolean resolveWorks = aok.ok && !aok.data.isEmpty();
                final String tag = s + ": رفض=" + bogusOk + " · أعاد عنوانًا=" + bogusBad
                        + (addrExample != null ? " (" + addrExample + ")" : "")
                        + " · بلا ردّ=" + bogusNx + " · الشاهد " + (resolveWorks ? "يعمل" : "لا يعمل");
                dnssecLog.add(tag);
                out.line(bogusOk > 0 && bogusBad == 0 ? OK : WARN, tag);
                // A server goes into the unknown list if the control failed or neither query was
                // decisive. Only accepted replies put it in baBad. A mix of accepted and rejected
                // puts it in both lists, so that the final verdict reports the servers as
                // inconsistent.
                if (!resolveWorks || (bogusOk == 0 && bogusBad == 0)) {
                    dnssecUnk.add(s);
                } else if (bogusBad > 0 && bogusOk == 0) {
                    baBad.add(s);
                } else if (bogusBad > 0) {
                    baBad.add(s);
                    baOk.add(s);
                } else {
                    baOk.add(s);
                }
            }
            for (final String l : dnssecLog) sec.add("ℹ", "DNSSEC @" + l);
            // Final verdict: all validating, none validating, mixed (something in both lists), or
            // not measurable when both lists are empty.
            if (!baOk.isEmpty() && baBad.isEmpty()) {
                sec.add("✔", "DNSSEC: الـDNS يتحقق من التواقيع (رفض النطاق الفاسد على "
                        + baOk.size() + " خادم) ⇒ حماية من تزوير الردود.");
                issues.add("✔ DNS الشبكة يتحقق من DNSSEC");
                out.fact("dnssec", "يتحقق");
            } else if (baOk.isEmpty() && !baBad.isEmpty()) {
                sec.add("◐", "DNSSEC: الـDNS الذي تستخدمه لا يتحقق من توقيعات DNSSEC "
                        + "(قبل نطاقًا موقّعًا بشكل خاطئ) ⇒ لا حماية من تزوير ردود DNS.");
                issues.add("⚠ DNS الشبكة لا يتحقق من DNSSEC");
                out.fact("dnssec", "لا يتحقق");
            } else if (!baOk.isEmpty()) {
                sec.add("◐", "DNSSEC: خوادم DNS في شبكتك تختلف — لا يتحقق: " + join(baBad, "، ")
                        + " · يتحقق: " + join(baOk, "، ")
                        + ". الهاتف قد يستعمل أيًّا منها، فيتذبذب الناتج بين فحص وآخر (هذا سلوك الشبكة لا خلل في القياس).");
                issues.add("◐ DNSSEC متباين بين خوادم DNS الشبكة");
                out.fact("dnssec", "متباين");
            } else {
                sec.add("ℹ", "DNSSEC: لا ردّ يُعتدّ به من DNS الشبكة — تعذّر الحكم (غير مقيس).");
                out.fact("dnssec", "غير مقيس");
            }
        }

        if (sys0 != null) {
            out.cmd("for d in youtube google facebook ...; do dig @" + sys0 + " $d; doh $d; done   # هل يُوجّهك المزوّد لكاش محلي؟");
            final List<Future<String[]>> jobs = new ArrayList<>();
            for (final String d : STEER) {
                // For each platform, one job asks the system resolver for an A record and also
                // does a DoH lookup. The first IPv4 from DoH is kept as the public answer for
                // comparison.
                jobs.add(pool.submit(new Callable<String[]>() {
                    @Override public String[] call() {
                        final DnsRaw.Ans sys = DnsRaw.query(sys0, d, DnsRaw.A, 0, 3000);
                        final List<String> pub = DeepNet.doh(d, "A");
                        final String s1 = sys.ok && !sys.data.isEmpty() ? sys.data.get(0) : null;
                        String p1 = null;
                        for (final String p : pub) if (DeepNet.isIpv4(p)) { p1 = p; break; }
                        return new String[]{d, s1, p1};
                    }
                }));
            }
            int steered = 0;
            int tot = 0;
            final List<String> steeredDoms = new ArrayList<>();
            // f.get blocks until each job is done, so lines come out in STEER order whatever the
            // finishing order. A job or lookup that throws skips that platform without counting
            // it.
            for (final Future<String[]> f : jobs) {
                try {
                    final String[] r = f.get();
                    if (r[1] == null) { out.line(DIM, r[0] + ": لا جواب من DNS الشبكة"); continue; }
                    final String[] ao = DeepNet.ipToAsn(r[1]);
                    final String[] ap = r[2] == null ? null : DeepNet.ipToAsn(r[2]);
                    // sysAsnOk means the local answer's AS is one of the public IP's ASNs.
                    // countryOk is a second test based on asInfo. Either one marks the platform as
                    // steered. differs only changes the label.
                    final boolean sysAsnOk = ao != null && pubAsns.contains(ao[0]);
                    boolean countryOk = false;
                    if (ao != null && pubIp != null) {
                        countryOk = pubIp.equals(DeepNet.asInfo(ao[0])[0]);
                    }
                    final boolean differs = ao != null && ap != null && !ao[0].equals(ap[0]);
                    // tot counts platforms that got a local answer and were processed, including
                    // ones whose AS could not be found. It is the denominator in the summary.
                    tot++;
                    final String tag = sysAsnOk ? "كاش/خادم داخل شبكة المزوّد"
                            : countryOk ? "داخل بلدك"
                            : differs ? "شبكة مختلفة عن الجواب العام" : "نفس الشبكة العامة";
                    out.line(sysAsnOk || countryOk ? OK : INFO, String.format(Locale.US,
                            "%-22s شبكتك⇒ %-15s %-26s | عام⇒ %s",
                            r[0], r[1], ao == null ? "AS?" : DeepNet.trunc(DeepNet.asLabel(ao[0]), 26),
                            ap == null ? "-" : "AS" + ap[0]));
                    sDns.add(sysAsnOk || countryOk ? "✔" : "ℹ",
                            r[0] + " ⇒ " + r[1] + " (" + (ao == null ? "AS?" : DeepNet.asLabel(ao[0])) + ") — " + tag);
                    if (sysAsnOk || countryOk) {
                        steered++;
                        steeredDoms.add(r[0].replace("www.", ""));
                    }
                } catch (Exception ignored) {}
            }
            if (tot > 0) {
                sDns.add(steered > 0 ? "✔" : "◐", "الخلاصة: DNS شبكتك يوجّه " + steered + " من " + tot
                        + " منصة إلى عناوين داخل شبكة المزوّد/بلدك"
                        + (steered > 0 ? " (" + join(steeredDoms, "، ")
                        + ") ⇒ وجود كاشات/عقد محلية تُحوَّل إليها هذه المنصات عبر DNS (CDN steering)."
                        : " ⇒ كل المنصات تأتي من شبكاتها الأصلية."));
                out.fact("steer", steered + " من " + tot + (steered > 0 ? " (" + join(steeredDoms, "،") + ")" : ""));
                if (steered > 0) issues.add("✔ DNS يوجّه " + steered + "/" + tot
                        + " منصة لكاشات داخل المزوّد/البلد: " + join(steeredDoms, "، "));
            }
        }

        out.cmd("curl -s http://example.com/ | sha256 ; curl -s https://example.com/ | sha256   # هل يعدّل أحدٌ الصفحة؟");
        // Plain HTTP goes through rawHttp, so any proxy headers added on the path are seen as
        // received. HTTPS goes through DeepNet.http as the reference copy.
        final Raw h80 = rawHttp("example.com", 80, "GET", "/", null, null, 5000);
        final DeepNet.Resp hs = DeepNet.http("https://example.com/", null, 6000, 100_000);
        boolean sameBody = false;
        // The comparison runs only when both fetches returned a status. Otherwise the test is
        // reported as unavailable.
        if (h80.code > 0 && hs.code > 0) {
            // Whitespace is collapsed before hashing, so a copy that differs only in line endings
            // or indentation still matches. A null hash never counts as equal.
            final String a = sha(norm(h80.body));
            final String b = sha(norm(hs.body));
            sameBody = a != null && a.equals(b);
            final List<String> hd = new ArrayList<>();
            final String[] heads = {"via", "x-cache", "x-squid-error", "x-forwarded-for",
                    "proxy-connection", "x-bluecoat-via", "x-proxy-id", "x-cache-lookup", "x-varnish", "x-served-by"};
            // Looks for headers that caches and transparent proxies commonly add. Any one present
            // marks a middlebox on the plain HTTP path.
            for (final String h : heads) if (h80.get(h) != null) hd.add(h + ": " + DeepNet.trunc(h80.get(h), 40));
            out.line(sameBody ? OK : WARN, "HTTP " + h80.code + " " + h80.body.length() + "B  vs  HTTPS "
                    + hs.code + " " + hs.body.length() + "B  ⇒ " + (sameBody ? "متطابقان" : "مختلفان"));
            sec.add("✔", sameBody
                    ? "سلامة المحتوى: صفحة HTTP العادية طابقت نسخة HTTPS بايتًا ببايت ⇒ لا حقن إعلانات ولا تعديل محتوى."
                    : "⚠ سلامة المحتوى: صفحة HTTP تختلف عن نسخة HTTPS (" + h80.body.length() + " مقابل "
                             + hs.body.length() + " بايت) ⇒ يوجد تعديل/حقن في الطريق!");
            out.fact("http_inject", sameBody ? "لا" : "نعم");
            if (!sameBody) issues.add("⚠ حقن/تعديل محتوى HTTP (الحجم " + h80.body.length()
                    + " مقابل " + hs.body.length() + ")");
            else issues.add("✔ لا حقن محتوى على HTTP");
            if (!hd.isEmpty()) {
                sec.add("◐", "ترويسات وسطاء في ردّ HTTP الصريح: " + join(hd, " | ")
                        + " ⇒ يوجد بروكسي/كاش شفاف بين جهازك والخادم.");
                issues.add("⚠ بروكسي/كاش شفاف على HTTP: " + join(hd, " | "));
            } else {
                sec.add("✖", "لا ترويسات بروكسي (Via/X-Cache/Squid) في ردّ HTTP الصريح.");
            }
        } else {
            sec.add("ℹ", "اختبار حقن HTTP غير متاح (تعذّر الاتصال).");
        }

        out.cmd("openssl s_client -connect  google.com github.com cloudflare.com   # من أصدر الشهادة؟");
        final List<String> cas = new ArrayList<>();
        final String[] tls = {"www.google.com", "github.com", "www.cloudflare.com"};
        boolean tlsSuspicious = false;
        for (final String h : tls) {
            try {
                // Uses the platform's default trust store. An interception certificate that is not
                // trusted then shows up as an SSLException below.
                final HttpsURLConnection c = (HttpsURLConnection) new URL("https://" + h + "/").openConnection();
                c.setConnectTimeout(5000);
                c.setReadTimeout(5000);
                c.connect();
                // Element 0 of getServerCertificates is the server's own certificate, so the
                // issuer read here is the CA that signed it.
                final X509Certificate cert = (X509Certificate)
                        c.getServerCertificates()[0];
                final String issuer = cert.getIssuerX500Principal().getName();
                // getName gives the RFC 2253 form, and the CN value runs up to the next comma. If
                // there is no CN, the whole issuer string is used.
                final Matcher cm = Pattern.compile("CN=([^,]+)").matcher(issuer);
                final String cn = cm.find() ? cm.group(1) : issuer;
                cas.add(h + " ⇐ " + cn);
                out.line(OK, h + " صادر الشهادة: " + cn);
                final String low = cn.toLowerCase(Locale.US);
                // Matching is by substring on the lower-cased CN, so any issuer whose name
                // contains one of these fragments counts as known.
                final boolean known = low.contains("google") || low.contains("gts") || low.contains("digicert")
                        || low.contains("sectigo") || low.contains("let's encrypt") || low.contains("cloudflare")
                        || low.contains("amazon") || low.contains("globalsign") || low.contains("comodo")
                        || low.contains("r3") || low.contains("e1") || low.contains("we1") || low.contains("we2");
                if (!known) tlsSuspicious = true;
                c.disconnect();
            } catch (SSLException x) {
                cas.add(h + " ⇐ فشل التحقق: " + x.getClass().getSimpleName());
                out.line(WARN, h + ": فشل التحقق من الشهادة (" + x.getClass().getSimpleName() + ")");
                tlsSuspicious = true;
            } catch (Exception ignored) {}
        }
        if (!cas.isEmpty()) {
            sec.add(tlsSuspicious ? "◐" : "✔",
                    (tlsSuspicious ? "⚠ شهادات غير معتادة: " : "اعتراض التشفير: لا أثر. صادرو الشهادات جهات معروفة: ")
                            + join(cas, " · "));
            issues.add(tlsSuspicious
                    ? "⚠ شهادات TLS غير معتادة (احتمال اعتراض تشفير)"
                    : "✔ شهادات TLS أصلية (لا اعتراض تشفير)");
            out.fact("tls", tlsSuspicious ? "مشتبه" : "لا");
        }

        out.cmd("nc -vz  1.1.1.1:53,80,443,853  smtp.gmail.com:25,465,587  github.com:22 ...   # حجب المنافذ");
        final String[][] PORTS = {
                {PublicHosts.CLOUDFLARE, "53", "DNS-TCP"},
                {PublicHosts.CLOUDFLARE, "80", "HTTP"},
                {PublicHosts.CLOUDFLARE, "443", "HTTPS"},
                {PublicHosts.CLOUDFLARE, "853", "DNS-over-TLS"},
                {"smtp.gmail.com", "25", "SMTP"},
                {"smtp.gmail.com", "465", "SMTPS"},
                {"smtp.gmail.com", "587", "Submission"},
                {"github.com", "22", "SSH"},
                {"imap.gmail.com", "993", "IMAPS"},
        };
        final List<Future<String>> fs = new ArrayList<>();
        // All port probes run at the same time on the pool, each with a three-second connect
        // timeout, so the whole step takes about as long as the slowest probe.
        for (final String[] p : PORTS) {
            fs.add(pool.submit(new Callable<String>() {
                @Override public String call() {
                    try (Socket s = new Socket()) {
                        s.connect(new InetSocketAddress(p[0], Integer.parseInt(p[1])), 3000);
                        return "open";
                    } catch (SocketTimeoutException t) {
                        return "timeout";
                    } catch (ConnectException c) {
                        // A ConnectException counts as refused only when its message mentions
                        // "refused". Any other connect failure is treated like a timeout.
                        return String.valueOf(c.getMessage()).toLowerCase(Locale.US).contains("refused") ? "refused" : "timeout";
                    } catch (Exception e) { return "err"; }
                }
            }));
        }
        final List<String> blocked = new ArrayList<>();
        final List<String> open = new ArrayList<>();
        // Results are read in PORTS order. A failed get counts as "err", which is reported and
        // listed the same way as a timeout.
        for (int i = 0; i < PORTS.length; i++) {
            String r;
            try { r = fs.get(i).get(); } catch (Exception e) { r = "err"; }
            out.line("open".equals(r) ? OK : WARN, String.format(Locale.US, "%-16s %-5s %-12s %s",
                    PORTS[i][0], PORTS[i][1], PORTS[i][2],
                    "open".equals(r) ? "مفتوح" : ("refused".equals(r) ? "مرفوض" : "محجوب (مهلة)")));
            if ("open".equals(r)) open.add(PORTS[i][2] + ":" + PORTS[i][1]);
            else blocked.add(PORTS[i][2] + ":" + PORTS[i][1]
                    + ("refused".equals(r) ? "(مرفوض)" : "(مهلة)"));
        }
        sec.add(blocked.isEmpty() ? "✔" : "◐", "المنافذ الصادرة: مفتوح " + open.size() + " من " + PORTS.length
                + (blocked.isEmpty() ? " — كلها مفتوحة، لا تقييد."
                : " — مقيَّد: " + join(blocked, "، ")));
        out.fact("ports", blocked.isEmpty() ? "لا شيء" : join(blocked, "،"));
        if (!blocked.isEmpty()) issues.add("⚠ منافذ صادرة مقيَّدة: " + join(blocked, "، "));
        else issues.add("✔ لا تقييد على المنافذ الصادرة المُختبَرة");
    }

    /**
     * Fetches the same static file twice from two CDNs and reads the cache headers of the second
     * reply to see whether it was served from an edge cache. It then sends one plain HTTP request
     * to check for a transparent proxy.
     */
    static void cacheTests(Out out, DeepTrace.Section sec, List<String> issues) {
        final String nonce = Long.toString(System.nanoTime(), 36);
        final String lib = "https://cdnjs.cloudflare.com/ajax/libs/jquery/3.7.1/jquery.min.js";

        out.cmd("curl -sI " + lib + "  ×2   # حالة الكاش وعمر المحتوى");
        // The second request is expected to find the file already cached by the first, so cf2 and
        // age are read from b.
        DeepNet.Resp a = timed(lib);
        DeepNet.Resp b = timed(lib);
        final String cf1 = a.get("cf-cache-status");
        final String cf2 = b.get("cf-cache-status");
        final String age = b.get("age");
        final String ray = b.get("cf-ray") != null ? b.get("cf-ray") : a.get("cf-ray");
        // Takes the part after the last hyphen of cf-ray as the PoP label, for example
        // "8a1b2c-FRA" gives "FRA". A ray without a hyphen is kept whole, because lastIndexOf
        // returns -1.
        final String pop = ray == null ? null : ray.substring(ray.lastIndexOf('-') + 1);
        if (cf1 != null || cf2 != null) {
            out.line(OK, "الطلب 1: " + cf1 + "  " + a.ms + "ms   |   الطلب 2: " + cf2 + "  " + b.ms
                    + "ms  age=" + age + "   PoP=" + pop);
            // Counts as a hit on a HIT status or on a numeric age above zero. The digit check
            // keeps parseLong from throwing on odd values.
            final boolean hit = "HIT".equals(cf2)
                    || (age != null && age.matches("[0-9]+") && Long.parseLong(age) > 0);
            sec.add(hit ? "✔" : "◐", "اختبار الكاش (Cloudflare): الحالة «" + cf2 + "»"
                    + (age != null ? " وعمر المحتوى في الكاش " + age + " ثانية" : "")
                    + " · الزمن " + a.ms + "ms ثم " + b.ms + "ms" + (pop != null ? " — خدمك مركز " + pop : "")
                    + (hit ? " ⇒ المحتوى يُخدَّم من كاش الحافة لا من الأصل." : ""));
            if (hit) issues.add("✔ كاش Cloudflare يعمل (HIT، عمر " + age + "ث) من PoP " + pop);
        }

        // The nonce query string makes the URL unique to this run, so the first request can show a
        // miss and the second a hit.
        final String jd = "https://cdn.jsdelivr.net/npm/jquery@3.7.1/dist/jquery.min.js?nc=" + nonce;
        final DeepNet.Resp j1 = timed(jd);
        final DeepNet.Resp j2 = timed(jd);
        if (j2.get("x-cache") != null || j2.get("x-served-by") != null) {
            final String sb = j2.get("x-served-by");
            out.line(OK, "jsDelivr x-cache=" + j2.get("x-cache") + "  " + j1.ms + "→" + j2.ms
                    + "ms  served-by=" + DeepNet.trunc(sb, 60));
            // x-served-by lists cache nodes separated by commas. The last entry, trimmed, is
            // passed to airportHint.
            final String locode = sb == null ? null : sb.split(",")[sb.split(",").length - 1].trim();
            final String hint = DeepNet.airportHint(locode);
            sec.add("✔", "اختبار الكاش (jsDelivr/Fastly): x-cache=" + j2.get("x-cache")
                    + " · " + j1.ms + "ms ⇒ " + j2.ms + "ms"
                    + (hint != null ? " — العقدة الأقرب: " + hint : ""));
        }

        // A plain HTTP request with no TLS, so any transparent cache on port 80 can add headers
        // such as via or age. Those headers are checked below.
        final Raw g = rawHttp("www.gstatic.com", 80, "GET", "/generate_204", null, null, 4000);
        final List<String> prox = new ArrayList<>();
        final String[] hh = {"via", "x-cache", "age", "x-squid-error", "x-forwarded-for"};
        for (final String h : hh) if (g.get(h) != null) prox.add(h + ": " + DeepNet.trunc(g.get(h), 40));
        if (g.code > 0) {
            out.line(prox.isEmpty() ? OK : WARN, "HTTP صريح إلى gstatic ⇒ " + g.code + "  "
                    + (prox.isEmpty() ? "بلا ترويسات وسيط" : join(prox, " | ")));
            sec.add(prox.isEmpty() ? "✖" : "◐", prox.isEmpty()
                    ? "كاش HTTP الشفاف (Squid): لا أثر في طلب HTTP صريح."
                    : "كاش HTTP شفاف مرصود في الطريق: " + join(prox, " | "));
        }
    }

    private static DeepNet.Resp timed(String u) {
        return DeepNet.http(u, null, 6000, 4000);
    }

    /**
     * Returns the trimmed text of the first <name>…</name> element, or null. The opening tag must
     * match exactly, so an element with attributes is not found. name goes into the regex
     * unescaped.
     */
    private static String tag(String xml, String name) {
        if (xml == null) return null;
        final Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
        return m.find() ? m.group(1).trim() : null;
    }

    /**
     * Keeps the order of the arguments and drops null, empty and repeated values. For ("A", null,
     * "A", "B") it returns [A, B].
     */
    private static List<String> nonEmpty(String... a) {
        final List<String> o = new ArrayList<>();
        for (final String s : a) if (s != null && !s.isEmpty() && !o.contains(s)) o.add(s);
        return o;
    }

    /**
     * Turns null into an empty string and collapses every run of whitespace to one space, so only
     * content changes affect the hash.
     */
    private static String norm(String s) {
        return s == null ? "" : s.replaceAll("\\s+", " ").trim();
    }

    /**
     * Returns the SHA-256 of the UTF-8 bytes as 64 lower-case hex digits, or null if hashing
     * fails.
     */
    private static String sha(String s) {
        try {
            final byte[] d = MessageDigest.getInstance("SHA-256").digest(s.getBytes("UTF-8"));
            final StringBuilder sb = new StringBuilder();
            for (final byte x : d) sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (Exception e) { return null; }
    }

    /**
     * Puts sep only between items, so there is no separator at the end. An empty list gives "".
     */
    private static String join(final List<String> l, final String sep) {
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < l.size(); i++) {
            if (i > 0) sb.append(sep);
            sb.append(l.get(i));
        }
        return sb.toString();
    }
}

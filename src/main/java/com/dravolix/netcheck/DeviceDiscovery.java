/*
 * Collects human-readable details about hosts on the local network and merges them per IP address
 * into one shared map. Two multicast passes (SSDP and mDNS) listen for replies from the whole
 * network while each non-self device gets its own NetBIOS and HTTP probes; all of them run at once
 * on a thread pool. Every writer gets its record through the same get-or-create helper and locks
 * that record while writing. Most writers fill a field only when it is still empty, but Chromecast
 * names and mDNS `fn` TXT values replace any name already stored, so the final name can depend on
 * which probe finishes last.
 */
package com.dravolix.netcheck;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Asks each device for identifying details, with no root needed:
 *  - UDP: mDNS (Bonjour/Avahi) for service types (AirPlay, Cast, HomeKit, IPP…)
 *  - UDP: SSDP / UPnP to read a device description (friendly name, brand, model)
 *  - UDP: NetBIOS node-status for a Windows computer's name
 *  - TCP: an HTTP probe (title + Server) and Chromecast "eureka_info" name
 * Results are merged per-IP into a map.
 */
public class DeviceDiscovery {

    /**
     * Plain mutable record shared by the probe threads and written only while holding its own
     * monitor; a null field means no probe found that detail.
     */
    public static class Info {
        public String name;     // best human name found
        public String brand;    // manufacturer
        public String model;    // model name / description
        public String server;   // HTTP Server header
        public String webTitle; // page <title>
        public String hint;     // inferred device type (Chromecast, Printer…)
        public String icon;     // emoji to show in the row
    }

    /**
     * Each entry becomes one PTR question in a single mDNS query; the question count is written as
     * one byte, so the list must stay below 256 entries.
     */
    private static final String[] MDNS_TYPES = {
        "_googlecast._tcp.local", "_airplay._tcp.local", "_raop._tcp.local",
        "_companion-link._tcp.local", "_device-info._tcp.local", "_hap._tcp.local",
        "_ipp._tcp.local", "_printer._tcp.local", "_smb._tcp.local",
        "_workstation._tcp.local", "_spotify-connect._tcp.local",
        "_androidtvremote2._tcp.local", "_http._tcp.local"
    };

    /** Runs all probes in parallel and fills a map: ip -> Info. */
    public static Map<String, Info> discover(final List<LanScan.Device> devices) {
        // A concurrent map, because the SSDP, mDNS and per-host tasks insert IPs from different
        // threads at the same time.
        final Map<String, Info> result = new ConcurrentHashMap<>();
        // The two multicast passes plus one task per device share 24 threads, so on networks with
        // more than 22 other devices the extra host probes wait in the queue.
        ExecutorService pool = Executors.newFixedThreadPool(24);
        List<Future<?>> futures = new ArrayList<>();

        // Global multicast passes discover services across the whole network
        futures.add(pool.submit(new Runnable() { public void run() {
            // Any failure, including an Error, is swallowed so that one broken probe never stops
            // the others or the result.
            try { ssdp(result); } catch (Throwable t) { }
        }}));
        futures.add(pool.submit(new Runnable() { public void run() {
            try { mdns(result); } catch (Throwable t) { }
        }}));

        // Per-host probes (name resolution + ports)
        for (final LanScan.Device d : devices) {
            // The scanning machine itself is not probed.
            if (d.self) continue;
            futures.add(pool.submit(new Runnable() { public void run() {
                try { perHost(d, result); } catch (Throwable t) { }
            }}));
        }
        // Each get waits up to 9 seconds from the moment it is called, so slow tasks are simply
        // abandoned and whatever they wrote before that still counts.
        for (Future<?> f : futures) {
            try { f.get(9, TimeUnit.SECONDS); } catch (Exception ignored) { }
        }
        // Tries to stop tasks that are still running; the map is returned as it stands, possibly
        // only partly filled.
        pool.shutdownNow();
        return result;
    }

    /**
     * If two threads miss at once, both build an Info but putIfAbsent keeps only the first, and
     * the loser adopts that stored instance so every writer locks the same object.
     */
    private static Info info(Map<String, Info> m, String ip) {
        Info i = m.get(ip);
        if (i == null) {
            i = new Info();
            Info p = m.putIfAbsent(ip, i);
            if (p != null) i = p;
        }
        return i;
    }

    // ----------------------------------------------------------------------
    // Per-host probes (NetBIOS + HTTP/eureka)
    // ----------------------------------------------------------------------
    private static void perHost(LanScan.Device d, Map<String, Info> result) {
        // Created before any probe answers, so every non-self device gets an entry even if nothing
        // replies.
        Info inf = info(result, d.ip);
        // Windows computer name via NetBIOS node-status
        String nb = netbios(d.ip);
        // NetBIOS fills the name only when no other probe has set one yet.
        synchronized (inf) { if (nb != null && inf.name == null) inf.name = nb; }

        // Chromecast etc. name via the eureka_info HTTP endpoint
        if (d.ports.contains(8009)) {
            String en = eurekaName(d.ip);
            // A Chromecast name replaces whatever name was stored earlier.
            synchronized (inf) { if (en != null) inf.name = en; }
        }

        // HTTP probe for web admin devices
        int port = d.ports.contains(80) ? 80 : (d.ports.contains(8080) ? 8080 : 0);
        if (port != 0) httpInfo(d.ip, port, inf);
    }

    /**
     * ISO-8859-1 maps every byte to exactly one char, so a 15-byte NetBIOS name always becomes 15
     * characters with no decoding errors.
     */
    private static final java.nio.charset.Charset ISO = StandardCharsets.ISO_8859_1;

    /** NetBIOS node-status (NBSTAT) over UDP 137 → computer name, if unicast works. */
    private static String netbios(String ip) {
        try (DatagramSocket s = new DatagramSocket()) {
            // If no reply comes within 700 ms, receive throws, the catch below swallows it and the
            // method returns null.
            s.setSoTimeout(700);
            byte[] q = new byte[50];
            // standard NBSTAT question: "*\0" name encoded, type NBSTAT
            q[0] = 0x4E; q[1] = 0x42; q[5] = 0x01;                 // TxID, QDCOUNT=1
            // Bytes 12 to 49 hold the question: length byte, 32 name bytes at 13..44, a zero
            // terminator left at 45, then type at 46-47 and class at 48-49, giving the 50-byte
            // packet.
            q[12] = 0x20;                                          // name length
            byte[] enc = "CKAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA".getBytes(StandardCharsets.US_ASCII); // "*\0" half-encoded
            System.arraycopy(enc, 0, q, 13, 32);
            q[47] = 0x21; q[49] = 0x01;                            // NBSTAT, IN
            s.send(new DatagramPacket(q, q.length, InetAddress.getByName(ip), 137));
            byte[] buf = new byte[1024];
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            // Only the first reply datagram is read.
            s.receive(p);
            int len = p.getLength();
            // The fixed offsets assume a 12-byte header, the same 34-byte name, then type, class,
            // TTL and length fields, which add up to 56 bytes before the name count.
            if (len < 58) return null;
            // name count at offset 56, then 18-byte name entries from 57
            int count = buf[56] & 0xFF;
            for (int k = 0; k < count; k++) {
                // Entry k starts at 57 + 18k; for k = 1 that is 75, with the name at 75..89, the
                // suffix byte at 90 and the flags at 91-92.
                int o = 57 + k * 18;
                if (o + 18 > len) break;
                String nm = new String(buf, o, 15, ISO).trim();
                int suffix = buf[o + 15] & 0xFF;
                int flags  = ((buf[o + 16] & 0xFF) << 8) | (buf[o + 17] & 0xFF);
                // The top flag bit marks a group name; only a unique name with suffix 0x00 is
                // accepted.
                boolean grp = (flags & 0x8000) != 0;
                if (suffix == 0x00 && !grp && !nm.isEmpty()) return nm; // unique workstation name
            }
        } catch (Exception ignored) { }
        return null;
    }

    /** Chromecast: GET :8008/setup/eureka_info → device name. */
    private static String eurekaName(String ip) {
        // Short connect and read timeouts; a non-2xx status or any error gives null.
        String body = httpGet("http://" + ip + ":8008/setup/eureka_info?params=name", 1200, 1500);
        if (body == null) return null;
        // crude JSON "name": "..." extraction
        Matcher mm = Pattern.compile("\"name\"\\s*:\\s*\"([^\"]+)\"").matcher(body);
        return mm.find() ? mm.group(1) : null;
    }

    private static void httpInfo(String ip, int port, Info inf) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL("http://" + ip + ":" + port + "/").openConnection();
            c.setConnectTimeout(1200);
            c.setReadTimeout(1500);
            c.setRequestProperty("User-Agent", "NetCheck/1.0");
            int code = c.getResponseCode();
            String server = c.getHeaderField("Server");
            // Pages with status 400 or above are read from the error stream, so an error page
            // title still counts; a null stream makes readSome return null.
            java.io.InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
            String body = readSome(in, 6000);
            String title = null;
            if (body != null) {
                // Case-insensitive, dot matches newlines, and the lazy match takes the first title
                // only.
                Matcher m = Pattern.compile("(?is)<title[^>]*>(.*?)</title>").matcher(body);
                if (m.find()) title = clean(m.group(1));
            }
            // Only non-empty values are stored, and they overwrite values from an earlier probe.
            synchronized (inf) {
                if (title != null && !title.isEmpty()) inf.webTitle = title;
                if (server != null && !server.isEmpty()) inf.server = server;
            }
        } catch (Exception ignored) { } finally { if (c != null) c.disconnect(); }
    }

    // ----------------------------------------------------------------------
    // HTTP helper (one GET → body)
    // ----------------------------------------------------------------------
    private static String httpGet(String url, int conn, int read) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(conn);
            c.setReadTimeout(read);
            c.setRequestProperty("User-Agent", "NetCheck/1.0");
            // Integer division groups statuses by hundreds, so 204 passes while 301 or 404 returns
            // null.
            if (c.getResponseCode() / 100 != 2) return null;
            return readSome(c.getInputStream(), 16000);
        } catch (Exception e) { return null; } finally { if (c != null) c.disconnect(); }
    }

    private static String readSome(java.io.InputStream in, int max) {
        if (in == null) return null;
        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            byte[] b = new byte[2048];
            int n, total = 0;
            while ((n = in.read(b)) != -1) {
                os.write(b, 0, n);
                total += n;
                // The check runs after each chunk, so the result can exceed max by up to 2047
                // bytes; with max 6000 the reads stop at 6144.
                if (total >= max) break;
            }
            in.close();
            // The bytes are decoded as UTF-8 whatever charset the server declared.
            return os.toString("UTF-8");
        } catch (Exception e) { return null; }
    }

    private static String clean(String s) {
        if (s == null) return null;
        // Collapses every whitespace run to one space, e.g. "  My\n  Router " becomes "My Router".
        return s.replaceAll("\\s+", " ").trim();
    }

    // ----------------------------------------------------------------------
    // SSDP / UPnP
    // ----------------------------------------------------------------------
    private static void ssdp(Map<String, Info> result) throws Exception {
        Map<String, String> locations = new HashMap<>(); // ip -> description URL
        try (DatagramSocket s = new DatagramSocket()) {
            // The short timeout only paces the loop below; each timeout is caught and listening
            // continues until the deadline.
            s.setSoTimeout(400);
            String msg =
                "M-SEARCH * HTTP/1.1\r\n" +
                "HOST: 239.255.255.250:1900\r\n" +
                "MAN: \"ssdp:discover\"\r\n" +
                "MX: 2\r\n" +
                "ST: ssdp:all\r\n\r\n";
            byte[] out = msg.getBytes(StandardCharsets.US_ASCII);
            InetAddress group = InetAddress.getByName(PublicHosts.SSDP);
            s.send(new DatagramPacket(out, out.length, group, 1900));
            // The search is sent twice, so a single lost datagram does not hide every device.
            s.send(new DatagramPacket(out, out.length, group, 1900));
            long deadline = System.currentTimeMillis() + 3200;
            byte[] buf = new byte[2048];
            // Multiline and case-insensitive, so a LOCATION header is found on any line of the
            // reply whatever its capitalisation.
            Pattern loc = Pattern.compile("(?im)^location:\\s*(\\S+)");
            while (System.currentTimeMillis() < deadline) {
                try {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    s.receive(p);
                    String r = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
                    Matcher m = loc.matcher(r);
                    String ip = p.getAddress().getHostAddress();
                    // Only the first description URL seen from each IP is kept; later replies from
                    // the same host are ignored.
                    if (m.find() && !locations.containsKey(ip)) locations.put(ip, m.group(1));
                } catch (SocketTimeoutException e) { /* keep listening until the deadline */ }
            }
        }
        // fetch each device's description XML (at most 30)
        int n = 0;
        for (Map.Entry<String, String> e : locations.entrySet()) {
            // At most 30 descriptions are fetched, and because a HashMap has no defined order,
            // which 30 is not fixed.
            if (n++ >= 30) break;
            String xml = httpGet(e.getValue(), 1200, 1500);
            if (xml == null) continue;
            String fn = tag(xml, "friendlyName");
            String mf = tag(xml, "manufacturer");
            String md = tag(xml, "modelName");
            // An entry is created only for hosts whose description was fetched.
            Info i = info(result, e.getKey());
            synchronized (i) {
                // SSDP values fill only fields still empty.
                if (fn != null && i.name == null) i.name = fn;
                if (mf != null && i.brand == null) i.brand = mf;
                if (md != null && i.model == null) i.model = md;
            }
        }
    }

    private static String tag(String xml, String name) {
        // Lazy and case-insensitive, so the first matching element wins, e.g. <modelName> Box 4
        // </modelName> gives "Box 4".
        Matcher m = Pattern.compile("(?is)<" + name + ">(.*?)</" + name + ">").matcher(xml);
        if (!m.find()) return null;
        String v = clean(m.group(1));
        // Blank elements count as missing.
        return (v == null || v.isEmpty()) ? null : v;
    }

    // ----------------------------------------------------------------------
    // mDNS (Bonjour) — minimal multicast DNS-SD
    // ----------------------------------------------------------------------
    private static void mdns(Map<String, Info> result) throws Exception {
        try (DatagramSocket s = new DatagramSocket()) {
            s.setSoTimeout(400);
            byte[] q = dnsQuery(MDNS_TYPES);
            InetAddress group = InetAddress.getByName(PublicHosts.MDNS);
            // Sent twice for the same reason as the SSDP search.
            s.send(new DatagramPacket(q, q.length, group, 5353));
            s.send(new DatagramPacket(q, q.length, group, 5353));
            long deadline = System.currentTimeMillis() + 3200;
            byte[] buf = new byte[4096];
            while (System.currentTimeMillis() < deadline) {
                try {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    s.receive(p);
                    // The buffer is reused, which works because each packet is parsed fully before
                    // the next receive.
                    parseMdns(buf, p.getLength(), p.getAddress().getHostAddress(), result);
                } catch (Exception e) { /* timeout → keep going */ }
            }
        }
    }

    private static byte[] dnsQuery(String[] types) throws Exception {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // Zero id and zero flags make a standard query.
        os.write(0); os.write(0);                 // transaction id
        os.write(0); os.write(0);                 // flags
        // Only the low byte of the count is written, because ByteArrayOutputStream.write(int)
        // keeps 8 bits.
        os.write(0); os.write(types.length);      // qdcount
        os.write(0); os.write(0);                 // ancount
        os.write(0); os.write(0);                 // nscount
        os.write(0); os.write(0);                 // arcount
        for (String t : types) {
            // Names are written uncompressed, e.g. "_hap._tcp.local" becomes 4 _hap 4 _tcp 5 local
            // 0.
            for (String part : t.split("\\.")) {
                byte[] b = part.getBytes(StandardCharsets.UTF_8);
                os.write(b.length);
                os.write(b, 0, b.length);
            }
            os.write(0);
            os.write(0); os.write(0x0C);          // QTYPE PTR
            os.write(0); os.write(0x01);          // QCLASS IN
        }
        return os.toByteArray();
    }

    private static int u16(byte[] b, int o) {
        // Big-endian 16-bit read, e.g. bytes 0x01 0x02 give 258.
        return ((b[o] & 0xFF) << 8) | (b[o + 1] & 0xFF);
    }

    /** Reads a (possibly compressed) DNS name. Returns [name, nextOffset]. */
    private static Object[] readName(byte[] b, int start, int len) {
        StringBuilder sb = new StringBuilder();
        // end records where the name ends in the original stream, which is not where the pointer
        // jumps lead.
        int i = start, end = -1;
        // The guard caps the steps at 64 labels or jumps, so a pointer chain cannot loop forever.
        for (int guard = 0; guard < 64 && i < len; guard++) {
            int l = b[i] & 0xFF;
            // Without an earlier pointer, the name ends just after its zero byte, e.g. 5 local 0
            // starting at 12 gives end 19.
            if (l == 0) { if (end < 0) end = i + 1; break; }
            if ((l & 0xC0) == 0xC0) {
                // After the first pointer the name ends two bytes on, e.g. C0 0C at 40 gives end
                // 42 and reading jumps to offset 12.
                if (end < 0) end = i + 2;
                int ptr = ((l & 0x3F) << 8) | (b[i + 1] & 0xFF);
                i = ptr;
                continue;
            }
            i++;
            if (i + l > len) break;
            if (sb.length() > 0) sb.append('.');
            sb.append(new String(b, i, l, StandardCharsets.UTF_8));
            i += l;
        }
        // A name cut off by the packet length ends wherever reading stopped.
        if (end < 0) end = i;
        return new Object[] { sb.toString(), end };
    }

    private static void parseMdns(byte[] b, int len, String ip, Map<String, Info> result) {
        if (len < 12) return;
        // Header counts sit at offsets 4, 6, 8 and 10.
        int qd = u16(b, 4), an = u16(b, 6), ns = u16(b, 8), ar = u16(b, 10);
        int off = 12;
        for (int i = 0; i < qd; i++) {
            // Each question is skipped as its name plus 4 bytes of type and class.
            off = ((Integer) readName(b, off, len)[1]) + 4;
        }
        Info inf = info(result, ip);
        // Answer, authority and additional records are scanned as one list.
        int total = an + ns + ar;
        for (int i = 0; i < total && off + 10 <= len; i++) {
            Object[] nr = readName(b, off, len);
            String rname = (String) nr[0];
            int p = (Integer) nr[1];
            // need type(2) class(2) ttl(4) rdlen(2)
            if (p + 10 > len) return;
            int type = u16(b, p);
            // rdlen sits after type, class and TTL, 8 bytes past the name.
            int rdlen = u16(b, p + 8);
            int rdata = p + 10;
            if (rdata + rdlen > len) return;
            // The offset advances past rdata before any parsing, so every record type, handled or
            // not, is skipped the same way.
            off = rdata + rdlen;
            if (type == 12) { // PTR → a service type or instance
                Object[] pr = readName(b, rdata, len);
                String ptr = (String) pr[0];
                // "Living Room._googlecast._tcp.local" → instance name
                int dot = ptr.indexOf("._");
                // When "._" is absent or at the very start, the whole PTR target is used.
                String instance = dot > 0 ? ptr.substring(0, dot) : ptr;
                synchronized (inf) {
                    if (goodLabel(instance) && inf.name == null) inf.name = instance;
                    // also tag by the service we see
                    String svc = rname.isEmpty() ? ptr : rname;
                    applyService(inf, svc);
                }
            } else if (type == 16) { // TXT → key=value (fn=friendly, md=model)
                Map<String, String> tx = txt(b, rdata, rdlen);
                synchronized (inf) {
                    // A non-empty fn value replaces any existing name.
                    if (tx.get("fn") != null && !tx.get("fn").isEmpty()) inf.name = tx.get("fn");
                    // md is preferred over model.
                    String md = tx.get("md"); if (md == null) md = tx.get("model");
                    if (md != null && !md.isEmpty() && inf.model == null) inf.model = md;
                }
            }
        }
    }

    private static boolean goodLabel(String s) {
        // Rejects runs of 12 or more hex digits, colons or dashes, e.g. a MAC address like
        // AA:BB:CC:DD:EE:FF.
        return s != null && !s.isEmpty() && !s.matches("[0-9a-fA-F:\\-]{12,}");
    }

    private static Map<String, String> txt(byte[] b, int rdata, int rdlen) {
        Map<String, String> m = new HashMap<>();
        int i = rdata, end = rdata + rdlen;
        while (i < end) {
            int l = b[i] & 0xFF; i++;
            // A zero-length string or one running past rdata ends the scan.
            if (l == 0 || i + l > end) break;
            String kv = new String(b, i, l, StandardCharsets.UTF_8);
            int eq = kv.indexOf('=');
            // Strings without '=' or starting with it are skipped; keys are lowercased, and a
            // repeated key keeps its last value, e.g. 7 "fn=Hall" gives fn → Hall.
            if (eq > 0) m.put(kv.substring(0, eq).toLowerCase(), kv.substring(eq + 1));
            i += l;
        }
        return m;
    }

    private static void applyService(Info inf, String svc) {
        String s = svc.toLowerCase();
        // Printer, Cast and Android TV services always overwrite the hint and icon, while the
        // later branches fill them only when no hint exists yet, so a printer seen after AirPlay
        // still shows as a printer.
        if (s.contains("_ipp.") || s.contains("_printer.")) {
            inf.hint = "طابعة"; inf.icon = "\uD83D\uDDA8\uFE0F";
        } else if (s.contains("_googlecast.")) {
            inf.hint = "Chromecast / تلفاز ذكي"; inf.icon = "📺";
        } else if (s.contains("_androidtvremote2.")) {
            inf.hint = "تلفاز أندرويد"; inf.icon = "📺";
        } else if (s.contains("_airplay.") || s.contains("_raop.")) {
            if (inf.hint == null) { inf.hint = "جهاز آبل / تلفاز (AirPlay)"; inf.icon = "📺"; }
        } else if (s.contains("_hap.")) {
            if (inf.hint == null) { inf.hint = "جهاز منزل ذكي"; inf.icon = "🏠"; }
        } else if (s.contains("_spotify-connect.")) {
            if (inf.hint == null) { inf.hint = "مكبّر صوت ذكي"; inf.icon = "🔊"; }
        } else if (s.contains("_companion-link.") || s.contains("_device-info.")) {
            if (inf.hint == null) { inf.hint = "جهاز آبل"; inf.icon = "📱"; }
        } else if (s.contains("_smb.") || s.contains("_workstation.")) {
            if (inf.hint == null) { inf.hint = "كمبيوتر / NAS"; inf.icon = "💻"; }
        }
    }
}

// stubs/Bench.java — the local bench: small working stand-ins, on loopback addresses only, for the
// outside servers that the app talks to. It is the project's own code, written from the app's callers,
// and it answers only the endpoints and fields that the app reads, computing each answer from the
// request and from stubs/data.json, stubs/hosts and stubs/status.json:
//  - the public-IP echoes (Cloudflare's trace, ipify, icanhazip, ipwho.is, ipapi.co);
//  - the speed servers (Cloudflare's __down/__up, the CacheFly file) at a bounded rate;
//  - DNS on UDP 53 and over HTTPS (A, TXT in Team Cymru's formats, PTR);
//  - RIPEstat, PeeringDB, proxycheck, fast.com, generate_204, example.com, the CDN hosts' headers, STUN;
//  - TLS on 443 for every host in stubs/hosts, and the other open ports of the data file;
//  - the router on the gateway (web page, UPnP description and SOAP) and devices on the loopback Wi-Fi
//    (SSDP, mDNS, NetBIOS name, a Chromecast's eureka_info);
//  - the office status server and a plain AI stand-in (no model: it answers from the question and context).
// Run by stubs/bench.sh: java -cp <android-all jar, for org.json> stubs/Bench.java <stubs dir> <keystore> <password>

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class Bench {

    static JSONObject data;
    static String status;
    static final Map<String, String> hosts = new LinkedHashMap<>();   // name -> address
    static final Map<String, Long> firstSeen = new ConcurrentHashMap<>();  // cache state of the CDN stand-ins
    static final AtomicInteger rays = new AtomicInteger(0x5a1c0);

    public static void main(String[] a) throws Exception {
        Path dir = Path.of(a[0]);
        data = new JSONObject(Files.readString(dir.resolve("data.json")));
        status = Files.readString(dir.resolve("status.json"));
        Set<String> internet = new LinkedHashSet<>();
        for (String line : Files.readAllLines(dir.resolve("hosts"))) {
            String[] t = line.replaceAll("#.*", "").trim().split("\\s+");
            for (int i = 1; i < t.length; i++) { hosts.put(t[i], t[0]); internet.add(t[0]); }
        }
        SSLContext tls = SSLContext.getInstance("TLS");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(a[1])) { ks.load(in, a[2].toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, a[2].toCharArray());
        tls.init(kmf.getKeyManagers(), null, null);

        for (String ip : internet) {
            HttpsServer s = HttpsServer.create(new InetSocketAddress(ip, 443), 64);
            s.setHttpsConfigurator(new HttpsConfigurator(tls));
            serve(s, Bench::web);
            serve(HttpServer.create(new InetSocketAddress(ip, 80), 64), Bench::web);
        }
        JSONObject router = data.getJSONObject("router");
        serve(HttpServer.create(new InetSocketAddress(router.getString("ip"), 80), 16), Bench::router);
        for (String ip : data.getJSONObject("resolvers").keySet()) udp(ip, 53, Bench::dns);
        JSONObject open = data.getJSONObject("open_ports");
        for (String ip : open.keySet()) for (int i = 0; i < open.getJSONArray(ip).length(); i++) listen(ip, open.getJSONArray(ip).getInt(i));
        udp(hosts.get("stun.l.google.com"), 19302, Bench::stun);
        udp(hosts.get("stun.cloudflare.com"), 3478, Bench::stun);
        udp("127.0.1.250", 1900, Bench::ssdp);
        udp("127.0.1.251", 5353, Bench::mdns);
        JSONArray devs = data.getJSONArray("devices");
        for (int i = 0; i < devs.length(); i++) {
            JSONObject d = devs.getJSONObject(i);
            String ip = d.getString("ip");
            JSONArray ports = d.getJSONArray("ports");
            for (int k = 0; k < ports.length(); k++) {
                int p = ports.getInt(k);
                if (p == 8008 || p == 631) serve(HttpServer.create(new InetSocketAddress(ip, p), 16), Bench::device);
                else listen(ip, p);
            }
            if (d.has("netbios")) udp(ip, 137, Bench::netbios);
        }
        System.out.println("bench ready");
    }

    // ─── plumbing ───────────────────────────────────────────────────────────

    interface Handler { void handle(HttpExchange x) throws Exception; }
    interface Udp { byte[] answer(DatagramPacket p, String local) throws Exception; }

    static void serve(HttpServer s, Handler h) throws Exception {
        s.createContext("/", x -> {
            try { h.handle(x); } catch (Exception e) {
                try { send(x, 500, "text/plain", String.valueOf(e)); } catch (Exception ignored) {}
            } finally { x.close(); }
        });
        s.setExecutor(Executors.newCachedThreadPool());
        s.start();
    }

    static void udp(String ip, int port, Udp u) throws Exception {
        DatagramSocket s = new DatagramSocket(new InetSocketAddress(ip, port));
        Thread t = new Thread(() -> {
            byte[] buf = new byte[4096];
            while (true) {
                try {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    s.receive(p);
                    byte[] r = u.answer(p, ip);
                    if (r != null) s.send(new DatagramPacket(r, r.length, p.getSocketAddress()));
                } catch (Exception ignored) {}
            }
        }, "udp-" + ip + ":" + port);
        t.setDaemon(false);
        t.start();
    }

    /** A TCP port that is open and only accepts (a device's SMB, Cast or printer port). */
    static void listen(String ip, int port) throws Exception {
        ServerSocket ss = new ServerSocket();
        ss.bind(new InetSocketAddress(ip, port));
        new Thread(() -> {
            while (true) try { ss.accept().close(); } catch (Exception ignored) {}
        }, "tcp-" + ip + ":" + port).start();
    }

    static void send(HttpExchange x, int code, String type, String body) throws Exception {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, code == 204 || b.length == 0 ? -1 : b.length);
        if (b.length > 0 && code != 204) x.getResponseBody().write(b);
    }

    static Map<String, String> query(HttpExchange x) throws Exception {
        Map<String, String> q = new HashMap<>();
        String raw = x.getRequestURI().getRawQuery();
        if (raw != null) for (String kv : raw.split("&")) {
            int e = kv.indexOf('=');
            if (e > 0) q.put(kv.substring(0, e), URLDecoder.decode(kv.substring(e + 1), "UTF-8"));
        }
        return q;
    }

    static String body(HttpExchange x) throws Exception {
        return new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    // ─── the internet's web servers ─────────────────────────────────────────

    static void web(HttpExchange x) throws Exception {
        String host = String.valueOf(x.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "").toLowerCase(Locale.US);
        String path = x.getRequestURI().getPath();
        String local = x.getLocalAddress().getAddress().getHostAddress();
        Map<String, String> q = query(x);
        String ip = data.getString("public_ip");
        cdnHeaders(x, local, host + x.getRequestURI());
        if (path.endsWith("/generate_204")) { send(x, 204, "text/plain", ""); return; }
        switch (host) {
            case "www.cloudflare.com":
                if (path.equals("/cdn-cgi/trace")) {
                    // Cloudflare's trace reports the caller's own address and more lines, such as
                    // uag, http and tls. This one gives only fl, h, ip, ts, visit_scheme, colo and
                    // loc, and ip is the data file's fixed address.
                    send(x, 200, "text/plain", "fl=bench\nh=" + host + "\nip=" + ip + "\nts=" + System.currentTimeMillis() / 1000
                            + "\nvisit_scheme=https\ncolo=" + data.getString("colo") + "\nloc=" + data.getString("country_code") + "\n");
                    return;
                }
                break;
            // ipify and icanhazip answer with the address the request came from. Here both give
            // the data file's fixed public_ip, whoever asks.
            case "api.ipify.org": send(x, 200, "text/plain", ip); return;
            case "ipv4.icanhazip.com": send(x, 200, "text/plain", ip + "\n"); return;
            case "ipwho.is": {
                JSONObject as = asOf(ip);
                // ipwho.is returns many more fields, such as region, coordinates and timezone.
                // This answer holds only ip, success, city, country, and the connection's isp and
                // org.
                send(x, 200, "application/json", new JSONObject().put("ip", ip).put("success", true)
                        .put("city", data.getString("city")).put("country", data.getString("country"))
                        .put("connection", new JSONObject().put("isp", shortName(as)).put("org", as.optString("name"))).toString());
                return;
            }
            case "ipapi.co":
                send(x, 200, "application/json", new JSONObject().put("ip", ip).put("city", data.getString("city"))
                        .put("country_name", data.getString("country")).put("org", shortName(asOf(ip))).toString());
                return;
            case "speed.cloudflare.com":
                if (path.equals("/__down")) { stream(x, Long.parseLong(q.getOrDefault("bytes", "0"))); return; }
                if (path.equals("/__up")) { sink(x); return; }
                break;
            case "cachefly.cachefly.net":
                if (path.equals("/100mb.test")) { stream(x, 100_000_000L); return; }
                break;
            case "cloudflare-dns.com":
                if (path.equals("/dns-query")) { doh(x, q); return; }
                break;
            case "stat.ripe.net": ripe(x, path, q); return;
            case "www.peeringdb.com": peeringdb(x, path, q); return;
            case "proxycheck.io": {
                String who = path.replaceFirst("^/v2/", "");
                send(x, 200, "application/json", new JSONObject().put("status", "ok").put(who, new JSONObject()
                        .put("proxy", "no").put("type", data.getString("ip_type")).put("provider", shortName(asOf(who)))).toString());
                return;
            }
            case "fast.com":
                if (path.equals("/")) { send(x, 200, "text/html", "<html><script src=\"/app-" + fastApp() + ".js\"></script></html>"); return; }
                if (path.equals("/app-" + fastApp() + ".js")) { send(x, 200, "application/javascript", "var c={token:\"" + fastToken() + "\",urlCount:5};"); return; }
                break;
            case "api.fast.com":
                if (!fastToken().equals(q.get("token"))) { send(x, 403, "application/json", "{}"); return; }
                JSONArray t = new JSONArray();
                JSONArray oca = data.getJSONArray("oca");
                int n = Math.min(oca.length(), Integer.parseInt(q.getOrDefault("urlCount", "5")));
                for (int i = 0; i < n; i++) {
                    JSONArray o = oca.getJSONArray(i);
                    t.put(new JSONObject().put("url", o.getString(0) + "?c=" + q.get("token"))
                            .put("location", new JSONObject().put("city", o.getString(1)).put("country", o.getString(2))));
                }
                send(x, 200, "application/json", new JSONObject().put("targets", t).toString());
                return;
            case "redirector.googlevideo.com":
                send(x, 200, "text/plain", ip + " => " + data.getString("report_mapping_node") + " : router: " + x.getRemoteAddress().getAddress().getHostAddress()
                        + " Debug Info: bench\n");
                return;
            case "netcheck-status.example":
                if (path.equals("/api/status")) { send(x, 200, "application/json", status); return; }
                break;
            case "ai-proxy.example": ai(x); return;
            default:
        }
        String page = "<!doctype html><html><head><title>" + host + "</title></head><body><h1>" + host
                + "</h1><p>Served from the local bench.</p></body></html>";
        send(x, 200, "text/html", page);
    }

    /** Headers that a CDN node of this address would add; caches remember the first request of a URL. */
    static void cdnHeaders(HttpExchange x, String local, String url) throws Exception {
        JSONObject c = data.getJSONObject("cdn").optJSONObject(local);
        if (c == null) return;
        boolean hit = firstSeen.putIfAbsent(url, System.currentTimeMillis()) != null;
        long age = (System.currentTimeMillis() - firstSeen.get(url)) / 1000;
        var h = x.getResponseHeaders();
        h.set("Server", c.getString("server"));
        h.set("Alt-Svc", "h3=\":443\"; ma=86400");
        String pragma = String.valueOf(x.getRequestHeaders().getFirst("Pragma"));
        if (c.has("akamai_node") && pragma.contains("akamai-x-cache-on"))
            h.set("X-Cache", (hit ? "TCP_HIT" : "TCP_MISS") + " from " + c.getString("akamai_node") + " (AkamaiGHost/22.1.4)");
        if (c.has("cf_pop")) { h.set("X-Amz-Cf-Pop", c.getString("cf_pop")); h.set("X-Cache", hit ? "Hit from cloudfront" : "Miss from cloudfront"); }
        if (c.has("served_by")) { h.set("X-Served-By", c.getString("served_by")); h.set("X-Cache", hit ? "HIT, HIT" : "MISS, MISS"); }
        if ("cloudflare".equals(c.getString("server"))) {
            h.set("CF-Cache-Status", hit ? "HIT" : "MISS");
            h.set("CF-Ray", Integer.toHexString(rays.incrementAndGet()) + "-" + data.getString("colo"));
            if (hit) h.set("Age", String.valueOf(Math.max(1, age)));
        }
    }

    /** Streams the requested bytes at the data file's per-stream rate (faster during the first burst seconds). */
    static void stream(HttpExchange x, long bytes) throws Exception {
        x.getResponseHeaders().set("Content-Type", "application/octet-stream");
        x.sendResponseHeaders(200, bytes);
        byte[] chunk = new byte[16384];
        long sent = 0, t0 = System.nanoTime();
        try (OutputStream out = x.getResponseBody()) {
            while (sent < bytes) {
                int n = (int) Math.min(chunk.length, bytes - sent);
                out.write(chunk, 0, n);
                sent += n;
                pace(sent, t0, "down_mbps_per_stream");
            }
        } catch (Exception closedByClient) { /* the engine stops reading when its window ends */ }
    }

    /** Reads an upload at the data file's per-stream rate, then answers with its size. */
    static void sink(HttpExchange x) throws Exception {
        byte[] buf = new byte[16384];
        long got = 0, t0 = System.nanoTime();
        InputStream in = x.getRequestBody();
        int n;
        while ((n = in.read(buf)) != -1) { got += n; pace(got, t0, "up_mbps_per_stream"); }
        send(x, 200, "text/plain", String.valueOf(got));
    }

    static void pace(long bytes, long t0, String rateKey) throws Exception {
        double secs = (System.nanoTime() - t0) / 1e9, burst = data.getDouble("burst_secs");
        double mbps = data.getDouble(rateKey) * (secs < burst ? data.getDouble("burst_factor") : 1);
        // bytes allowed so far: the burst part plus the steady part
        double steady = data.getDouble(rateKey) * 1e6 / 8;
        double allowed = secs < burst ? mbps * 1e6 / 8 * secs : steady * data.getDouble("burst_factor") * burst + steady * (secs - burst);
        if (bytes > allowed) Thread.sleep((long) Math.ceil((bytes - allowed) / (mbps * 1e6 / 8) * 1000));
    }

    static String fastApp() throws Exception { return Integer.toHexString(Math.abs(data.getString("public_ip").hashCode())); }
    static String fastToken() throws Exception { return Long.toString(Math.abs((fastApp() + data.getString("colo")).hashCode()), 36).toUpperCase(Locale.US); }

    // ─── registries: RIPEstat and PeeringDB ────────────────────────────────

    static void ripe(HttpExchange x, String path, Map<String, String> q) throws Exception {
        String res = q.getOrDefault("resource", "");
        String asn = res.replaceFirst("^AS", "");
        JSONObject as = data.getJSONObject("as").optJSONObject(asn);
        JSONObject d = new JSONObject();
        switch (path.replaceAll("^/data/|/data\\.json$", "")) {
            case "as-overview":
                if (as == null) { send(x, 404, "application/json", "{}"); return; }
                d.put("holder", shortName(as) + " (" + res + ")");
                break;
            case "asn-neighbours": {
                JSONArray nb = new JSONArray();
                JSONArray up = as == null ? new JSONArray() : as.getJSONArray("up");
                for (int i = 0; i < up.length(); i++)
                    nb.put(new JSONObject().put("asn", up.getJSONArray(i).getInt(0)).put("type", "left").put("power", up.getJSONArray(i).getInt(1)));
                d.put("neighbours", nb);
                break;
            }
            case "geoloc": {
                JSONObject o = origin(res);
                d.put("located_resources", new JSONArray().put(new JSONObject().put("locations", new JSONArray().put(new JSONObject()
                        .put("country", o == null ? "?" : o.getString("cc")).put("city", o != null && o.getString("cc").equals(data.getString("country_code")) ? data.getString("city") : "")))));
                break;
            }
            case "whois": {
                JSONObject w = data.getJSONObject("whois");
                JSONArray grp = new JSONArray();
                for (String k : new String[]{"inetnum", "netname", "descr", "status"}) grp.put(new JSONObject().put("key", k).put("value", w.getString(k)));
                // The country is always the data file's country_code, whatever resource was asked
                // for.
                grp.put(new JSONObject().put("key", "country").put("value", data.getString("country_code")));
                d.put("records", new JSONArray().put(grp));
                break;
            }
            case "abuse-contact-finder": d.put("abuse_contacts", new JSONArray().put(data.getJSONObject("whois").getString("abuse"))); break;
            case "announced-prefixes": {
                JSONArray pre = new JSONArray();
                JSONArray og = data.getJSONArray("origins");
                for (int i = 0; i < og.length(); i++)
                    if (og.getJSONArray(i).getString(1).equals(asn) && !og.getJSONArray(i).getString(0).startsWith("127."))
                        pre.put(new JSONObject().put("prefix", og.getJSONArray(i).getString(0)));
                d.put("prefixes", pre);
                break;
            }
            case "rpki-validation": d.put("status", data.getJSONObject("rpki").optString(asn, "unknown")).put("prefix", q.get("prefix")); break;
            default: send(x, 404, "application/json", "{}"); return;
        }
        // RIPEstat's envelope also carries top-level fields such as messages, version and
        // data_call_name. This one has only status and data.
        send(x, 200, "application/json", new JSONObject().put("status", "ok").put("data", d).toString());
    }

    static void peeringdb(HttpExchange x, String path, Map<String, String> q) throws Exception {
        JSONArray out = new JSONArray();
        JSONObject ases = data.getJSONObject("as"), orgs = data.getJSONObject("orgs");
        if (path.equals("/api/net") && q.containsKey("asn")) {
            JSONObject as = ases.optJSONObject(q.get("asn"));
            if (as != null && as.has("org")) out.put(new JSONObject().put("org_id", as.getInt("org")).put("name", shortName(as))
                    .put("info_type", "Cable/DSL/ISP").put("info_scope", "Regional").put("policy_general", "Selective"));
        } else if (path.equals("/api/net") && q.containsKey("org_id")) {
            JSONObject org = orgs.optJSONObject(q.get("org_id"));
            JSONArray nets = org == null ? new JSONArray() : org.getJSONArray("nets");
            for (int i = 0; i < nets.length(); i++)
                out.put(new JSONObject().put("asn", nets.getInt(i)).put("name", shortName(ases.getJSONObject(String.valueOf(nets.getInt(i))))).put("info_type", "NSP"));
        } else if (path.equals("/api/org")) {
            JSONObject org = orgs.optJSONObject(q.getOrDefault("id", ""));
            if (org != null) out.put(new JSONObject().put("name", org.getString("name")));
        } else if (path.equals("/api/netixlan")) {
            JSONObject as = ases.optJSONObject(q.getOrDefault("asn", ""));
            JSONArray ix = as == null ? new JSONArray() : as.optJSONArray("ix");
            for (int i = 0; ix != null && i < ix.length(); i++) out.put(new JSONObject().put("name", ix.getString(i)).put("ix_id", 100 + i));
        }
        // PeeringDB's answer also carries a meta object beside data, which is left out here.
        send(x, 200, "application/json", new JSONObject().put("data", out).toString());
    }

    static JSONObject asOf(String ip) throws Exception {
        JSONObject o = origin(ip);
        JSONObject as = o == null ? null : data.getJSONObject("as").optJSONObject(o.getString("asn"));
        return as == null ? new JSONObject() : as;
    }

    /** "HomeNet Telecom" from "HOMENET-AS - HomeNet Telecom, IQ". */
    static String shortName(JSONObject as) throws Exception {
        String n = as.optString("name", "");
        int d = n.indexOf(" - ");
        return (d > 0 ? n.substring(d + 3) : n).replaceAll(",\\s*[A-Z]{2}$", "");
    }

    /** The longest origin prefix that holds the address: {asn, prefix, cc, registry, date}. */
    static JSONObject origin(String ip) throws Exception {
        long a = v4(ip);
        if (a < 0) return null;
        JSONObject best = null;
        int bestLen = -1;
        JSONArray og = data.getJSONArray("origins");
        for (int i = 0; i < og.length(); i++) {
            JSONArray o = og.getJSONArray(i);
            String[] p = o.getString(0).split("/");
            int len = Integer.parseInt(p[1]);
            long mask = len == 0 ? 0 : (0xFFFFFFFFL << (32 - len)) & 0xFFFFFFFFL;
            if ((a & mask) == (v4(p[0]) & mask) && len > bestLen) {
                bestLen = len;
                best = new JSONObject().put("prefix", o.getString(0)).put("asn", o.getString(1)).put("cc", o.getString(2))
                        .put("registry", o.getString(3)).put("date", o.getString(4));
            }
        }
        return best;
    }

    static long v4(String ip) throws Exception {
        String[] p = ip.split("\\.");
        if (p.length != 4) return -1;
        long a = 0;
        try { for (String s : p) a = (a << 8) | Integer.parseInt(s); } catch (NumberFormatException e) { return -1; }
        return a;
    }

    // ─── DNS: one resolver for UDP 53 and DNS over HTTPS ────────────────────

    /** Answers {type, data} and the rcode (first element's type is -rcode on failure). */
    static List<Object[]> resolve(String name, int type, String server) throws Exception {
        List<Object[]> out = new ArrayList<>();
        String n = name.toLowerCase(Locale.US).replaceAll("\\.$", "");
        JSONObject res = data.getJSONObject("resolvers").optJSONObject(server);
        boolean network = "127.0.1.1".equals(server);
        String egress = res == null ? data.getJSONObject("resolvers").getJSONObject("127.0.2.1").getString("egress") : res.getString("egress");
        if (type == 1) {
            if (n.equals("whoami.akamai.net")) out.add(new Object[]{1, egress});
            else if (n.equals("dnssec-failed.org")) {
                if (res != null && res.getBoolean("validating") || res == null) return rcode(2);
                out.add(new Object[]{1, data.getJSONObject("whois").getString("inetnum").split(" ")[0]});
            } else if (hosts.containsKey(n)) out.add(new Object[]{1, hosts.get(n)});
            else if (!network && data.getJSONObject("doh_only").has(n)) out.add(new Object[]{1, data.getJSONObject("doh_only").getString(n)});
        } else if (type == 16) {
            if (n.equals("o-o.myaddr.l.google.com")) out.add(new Object[]{16, egress});
            else if (n.endsWith(".origin.asn.cymru.com")) {
                String[] p = n.replace(".origin.asn.cymru.com", "").split("\\.");
                JSONObject o = p.length == 4 ? origin(p[3] + "." + p[2] + "." + p[1] + "." + p[0]) : null;
                if (o != null) out.add(new Object[]{16, o.getString("asn") + " | " + o.getString("prefix") + " | " + o.getString("cc")
                        + " | " + o.getString("registry") + " | " + o.getString("date")});
            } else if (n.matches("as\\d+\\.asn\\.cymru\\.com")) {
                String asn = n.replaceAll("^as|\\.asn\\.cymru\\.com$", "");
                JSONObject as = data.getJSONObject("as").optJSONObject(asn);
                if (as != null) out.add(new Object[]{16, asn + " | " + as.getString("cc") + " | ripencc | 2001-01-01 | " + as.getString("name")});
            }
        } else if (type == 12 && n.endsWith(".in-addr.arpa")) {
            String[] p = n.replace(".in-addr.arpa", "").split("\\.");
            String ptr = p.length == 4 ? data.getJSONObject("ptr").optString(p[3] + "." + p[2] + "." + p[1] + "." + p[0], null) : null;
            if (ptr != null) out.add(new Object[]{12, ptr});
        }
        return out.isEmpty() && !knownName(n) ? rcode(3) : out;
    }

    static boolean knownName(String n) throws Exception { return hosts.containsKey(n) || data.getJSONObject("doh_only").has(n); }
    static List<Object[]> rcode(int rc) throws Exception { List<Object[]> l = new ArrayList<>(); l.add(new Object[]{-rc, null}); return l; }

    static byte[] dns(DatagramPacket p, String local) throws Exception {
        byte[] q = p.getData();
        int len = p.getLength(), off = 12;
        StringBuilder name = new StringBuilder();
        while (off < len && q[off] != 0) {
            int l = q[off] & 0xFF;
            if (name.length() > 0) name.append('.');
            name.append(new String(q, off + 1, l, StandardCharsets.US_ASCII));
            off += l + 1;
        }
        int qend = off + 5, type = ((q[off + 1] & 0xFF) << 8) | (q[off + 2] & 0xFF);
        List<Object[]> ans = resolve(name.toString(), type, local);
        int rc = !ans.isEmpty() && (int) ans.get(0)[0] < 0 ? -(int) ans.get(0)[0] : 0;
        if (rc != 0) ans = new ArrayList<>();
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(q, 0, 2);
        // The flag bytes are fixed: RD and RA are always set, whether or not the query asked for
        // recursion. By contrast, RFC 1035 has a server copy RD from the query.
        o.write(0x81); o.write(0x80 | rc);
        o.write(0); o.write(1); o.write(0); o.write(ans.size()); o.write(new byte[4]);
        o.write(q, 12, qend - 12);
        for (Object[] a : ans) {
            o.write(0xC0); o.write(12);
            byte[] rd = rdata((int) a[0], (String) a[1]);
            o.write(0); o.write((int) a[0]); o.write(0); o.write(1);
            o.write(new byte[]{0, 0, 0, 60});
            o.write(rd.length >> 8); o.write(rd.length & 0xFF);
            o.write(rd);
        }
        return o.toByteArray();
    }

    static byte[] rdata(int type, String v) throws Exception {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        if (type == 1) for (String s : v.split("\\.")) o.write(Integer.parseInt(s));
        else if (type == 16) { byte[] b = v.getBytes(StandardCharsets.UTF_8); o.write(b.length); o.write(b); }
        else o.write(labels(v));
        return o.toByteArray();
    }

    static byte[] labels(String name) throws Exception {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (String l : name.split("\\.")) { byte[] b = l.getBytes(StandardCharsets.UTF_8); o.write(b.length); o.write(b); }
        o.write(0);
        return o.toByteArray();
    }

    static void doh(HttpExchange x, Map<String, String> q) throws Exception {
        String t = q.getOrDefault("type", "A");
        // Any type name other than TXT, PTR and AAAA is looked up as A. Cloudflare's JSON API
        // answers the type that was asked for.
        int type = t.equals("TXT") ? 16 : t.equals("PTR") ? 12 : t.equals("AAAA") ? 28 : 1;
        List<Object[]> ans = resolve(q.getOrDefault("name", ""), type, "doh");
        JSONObject o = new JSONObject();
        JSONArray arr = new JSONArray();
        int rc = 0;
        for (Object[] a : ans) {
            if ((int) a[0] < 0) { rc = -(int) a[0]; continue; }
            arr.put(new JSONObject().put("name", q.get("name")).put("type", a[0]).put("TTL", 60)
                    .put("data", (int) a[0] == 16 ? "\"" + a[1] + "\"" : a[1]));
        }
        // Cloudflare's JSON answer also carries the TC, RD, RA, AD and CD flags and a Question
        // array. This one has only Status and, when records exist, Answer.
        o.put("Status", rc);
        if (arr.length() > 0) o.put("Answer", arr);
        send(x, 200, "application/dns-json", o.toString());
    }

    // ─── STUN, the router and the devices on the Wi-Fi ──────────────────────

    /** Binding response: the data file's public address with the port that the request came from. */
    static byte[] stun(DatagramPacket p, String local) throws Exception {
        byte[] q = p.getData();
        if (p.getLength() < 20 || q[0] != 0 || q[1] != 1) return null;
        byte[] r = new byte[32];
        r[0] = 0x01; r[1] = 0x01; r[3] = 12;
        System.arraycopy(q, 4, r, 4, 16);
        r[20] = 0x00; r[21] = 0x20; r[23] = 8; r[25] = 0x01;
        int port = p.getPort() ^ 0x2112;
        // XOR-MAPPED-ADDRESS carries the data file's fixed public_ip, whereas a STUN server
        // reports the address the request was seen from. Only the port is taken from the request.
        long ip = v4(data.getString("public_ip")) ^ 0x2112A442L;
        r[26] = (byte) (port >> 8); r[27] = (byte) port;
        for (int i = 0; i < 4; i++) r[28 + i] = (byte) (ip >> (24 - 8 * i));
        return r;
    }

    static void router(HttpExchange x) throws Exception {
        JSONObject r = data.getJSONObject("router");
        x.getResponseHeaders().set("Server", r.getString("server"));
        String path = x.getRequestURI().getPath();
        if (path.equals("/rootDesc.xml")) {
            send(x, 200, "text/xml", "<?xml version=\"1.0\"?><root><device><deviceType>urn:schemas-upnp-org:device:InternetGatewayDevice:1</deviceType>"
                    + "<friendlyName>" + r.getString("title") + "</friendlyName><manufacturer>" + r.getString("manufacturer")
                    + "</manufacturer><modelName>" + r.getString("model") + "</modelName><modelNumber>1.0</modelNumber>"
                    + "<serviceList><service><serviceType>urn:schemas-upnp-org:service:WANIPConnection:1</serviceType>"
                    + "<controlURL>/ctl/IPConn</controlURL></service></serviceList></device></root>");
        } else if (path.equals("/ctl/IPConn") && String.valueOf(x.getRequestHeaders().getFirst("SOAPAction")).contains("GetExternalIPAddress")) {
            body(x);
            send(x, 200, "text/xml", "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
                    + "<u:GetExternalIPAddressResponse xmlns:u=\"urn:schemas-upnp-org:service:WANIPConnection:1\"><NewExternalIPAddress>"
                    + r.getString("wan_ip") + "</NewExternalIPAddress></u:GetExternalIPAddressResponse></s:Body></s:Envelope>");
        } else {
            send(x, 200, "text/html", "<html><head><title>" + r.getString("title") + "</title></head><body><form>"
                    + "<input type=\"password\" name=\"pwd\"><button>Log In</button></form></body></html>");
        }
    }

    static JSONObject deviceAt(String ip) throws Exception {
        JSONArray devs = data.getJSONArray("devices");
        for (int i = 0; i < devs.length(); i++) if (devs.getJSONObject(i).getString("ip").equals(ip)) return devs.getJSONObject(i);
        return null;
    }

    static void device(HttpExchange x) throws Exception {
        JSONObject d = deviceAt(x.getLocalAddress().getAddress().getHostAddress());
        String path = x.getRequestURI().getPath();
        // A Chromecast's eureka_info returns many fields, such as build and network details. Here
        // it holds only name.
        if (path.equals("/setup/eureka_info")) send(x, 200, "application/json", new JSONObject().put("name", d.getString("name")).toString());
        else if (path.equals("/ssdp/device-desc.xml"))
            send(x, 200, "text/xml", "<root><device><friendlyName>" + d.getString("name") + "</friendlyName><manufacturer>Google Inc.</manufacturer><modelName>"
                    + d.getString("model") + "</modelName></device></root>");
        else send(x, 200, "text/html", "<html><head><title>" + d.getString("name") + "</title></head></html>");
    }

    /** M-SEARCH: every matching device answers from its own address. */
    static byte[] ssdp(DatagramPacket p, String local) throws Exception {
        String req = new String(p.getData(), 0, p.getLength(), StandardCharsets.US_ASCII);
        if (!req.startsWith("M-SEARCH")) return null;
        // Only the exact text "ST: ssdp:all" is matched, although HTTP-style header names are
        // case-insensitive for real SSDP devices.
        boolean all = req.contains("ST: ssdp:all"), igd = req.contains("InternetGatewayDevice");
        List<String[]> who = new ArrayList<>();
        if (all || igd) who.add(new String[]{data.getJSONObject("router").getString("ip"), "80", "/rootDesc.xml",
                "urn:schemas-upnp-org:device:InternetGatewayDevice:1"});
        JSONArray devs = data.getJSONArray("devices");
        for (int i = 0; all && i < devs.length(); i++) {
            JSONObject d = devs.getJSONObject(i);
            if (d.getJSONArray("ports").toString().matches(".*\\b8008\\b.*"))
                who.add(new String[]{d.getString("ip"), "8008", "/ssdp/device-desc.xml", "urn:dial-multiscreen-org:service:dial:1"});
        }
        for (String[] w : who) {
            byte[] r = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nST: " + w[3] + "\r\nUSN: uuid:bench-" + w[0]
                    + "\r\nLOCATION: http://" + w[0] + ":" + w[1] + w[2] + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
            sendFrom(w[0], r, p);
        }
        return null;
    }

    /** Answers a multicast query from the device's own address, as a device on the Wi-Fi does. */
    static void sendFrom(String ip, byte[] r, DatagramPacket query) throws Exception {
        try (DatagramSocket s = new DatagramSocket(new InetSocketAddress(ip, 0))) {
            s.send(new DatagramPacket(r, r.length, query.getSocketAddress()));
        }
    }

    /** mDNS: each device whose service was asked for answers PTR + TXT (fn, md) from its own address. */
    static byte[] mdns(DatagramPacket p, String local) throws Exception {
        String q = new String(p.getData(), 0, p.getLength(), StandardCharsets.ISO_8859_1);
        JSONArray devs = data.getJSONArray("devices");
        for (int i = 0; i < devs.length(); i++) {
            JSONObject d = devs.getJSONObject(i);
            if (!d.has("mdns")) continue;
            String svc = d.getString("mdns"), first = svc.split("\\.")[0];
            // A device answers when the first label of its service appears anywhere in the packet
            // bytes, whatever the query's type or full name. An mDNS responder answers only for
            // names it owns.
            if (!q.contains(first)) continue;
            String inst = d.getString("name") + "." + svc;
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            o.write(new byte[]{0, 0, (byte) 0x84, 0, 0, 0, 0, 2, 0, 0, 0, 0});
            o.write(labels(svc)); o.write(new byte[]{0, 12, 0, 1, 0, 0, 0, 120});
            byte[] ptr = labels(inst);
            o.write(0); o.write(ptr.length); o.write(ptr);
            o.write(labels(inst)); o.write(new byte[]{0, 16, 0, 1, 0, 0, 0, 120});
            byte[] fn = ("fn=" + d.getString("name")).getBytes(StandardCharsets.UTF_8), md = ("md=" + d.getString("model")).getBytes(StandardCharsets.UTF_8);
            int rdlen = fn.length + md.length + 2;
            o.write(rdlen >> 8); o.write(rdlen & 0xFF);
            o.write(fn.length); o.write(fn); o.write(md.length); o.write(md);
            byte[] r = o.toByteArray();
            sendFrom(d.getString("ip"), r, p);
        }
        return null;
    }

    /** NetBIOS node status: the computer's unique workstation name and its workgroup. */
    static byte[] netbios(DatagramPacket p, String local) throws Exception {
        if (p.getLength() < 50) return null;
        String name = deviceAt(local).getString("netbios");
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(p.getData(), 0, 2);
        o.write(new byte[]{(byte) 0x84, 0, 0, 0, 0, 1, 0, 0, 0, 0});
        o.write(p.getData(), 12, 34);
        o.write(new byte[]{0, 0x21, 0, 1, 0, 0, 0, 0});
        // The group name is always WORKGROUP, whatever the device.
        String[][] names = {{name, "0"}, {"WORKGROUP", "1"}};
        int rdlen = 1 + names.length * 18 + 46;
        o.write(rdlen >> 8); o.write(rdlen & 0xFF);
        o.write(names.length);
        for (String[] n : names) {
            o.write(String.format("%-15s", n[0]).getBytes(StandardCharsets.US_ASCII));
            o.write(0x00);
            o.write(n[1].equals("1") ? 0x84 : 0x04); o.write(0x00);
        }
        // The 46-byte statistics block is all zeros, so the unit ID reads as zeros. Windows fills
        // that field with the adapter's MAC address.
        o.write(new byte[46]);
        return o.toByteArray();
    }

    // ─── the AI stand-in ────────────────────────────────────────────────────

    /** No model: answers with the context lines that share the most words with the question. */
    static void ai(HttpExchange x) throws Exception {
        JSONObject req = new JSONObject(body(x));
        String question = req.optString("question"), context = req.optString("context");
        Set<String> words = new LinkedHashSet<>();
        for (String w : question.split("[\\s،,.؟?!«»]+")) if (w.length() > 2) words.add(w.toLowerCase(Locale.ROOT));
        List<String> lines = new ArrayList<>();
        for (String l : context.split("\n")) if (!l.isBlank()) lines.add(l.trim());
        lines.sort((a, b) -> score(b, words) - score(a, words));
        StringBuilder ans = new StringBuilder("سؤالك عن «" + req.optString("screen") + "»: " + question
                + "\n(خادم تجريبي بلا نموذج ذكاء اصطناعي: يعرض أقرب ما في نتائجك إلى سؤالك، من " + lines.size() + " سطرًا.)");
        for (int i = 0; i < Math.min(3, lines.size()); i++) ans.append("\n• ").append(lines.get(i));
        send(x, 200, "application/json", new JSONObject().put("answer", ans.toString()).toString());
    }

    static int score(String line, Set<String> words) {
        int s = 0;
        String l = line.toLowerCase(Locale.ROOT);
        for (String w : words) if (l.contains(w)) s++;
        return s;
    }
}

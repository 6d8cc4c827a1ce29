/*
 * Runs a staged network investigation on its own daemon thread, streams each command echo, result
 * line and progress step to a Listener, and ends with a Report of titled sections. runAll calls
 * the stages in a fixed order, and later stages read fields that earlier ones fill: the public IP
 * and ASN feed the provider chain, the traced hops feed the NAT, VPN and DNS-interception checks,
 * and ispAsns decides what counts as inside the provider's network. TTL probes, hop lookups and
 * DNS sweeps run on one shared pool that is shut down when runAll returns. buildStory then adds
 * the summary, findings, fingerprint comparison and methodology sections.
 */
package com.dravolix.netcheck;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * تتبّع عميق: هوية الاتصال، سلسلة المزوّدين حتى شبكات Tier-1، المسار الفعلي عبر ping -t،
 * DNS، وأماكن خدمة المنصات (الكاش والـCDN).
 * كل سطر نتيجة استعلام حقيقي من الجهاز.
 */
public class DeepTrace implements ScanEngine {

    /**
     * Kind codes passed as the first argument of Listener.line; line() forwards them unchanged, so
     * the listener decides how each kind is rendered.
     */
    public static final int CMD = 0, OK = 1, INFO = 2, WARN = 3, BAD = 4, DIM = 5, HEAD = 6;

    /**
     * Callbacks arrive on the scan thread, not the caller's thread. line and progress are
     * suppressed once cancel() has been called, but done is still invoked at the end of runAll,
     * including after a cancel or an unexpected error.
     */
    public interface Listener {
        /**
         * kind is one of the constants declared above; text is a ready-made display line.
         */
        void line(int kind, String text);
        /**
         * pct runs from 1 to 100 in the order the stages are called, and label names the stage
         * just starting.
         */
        void progress(int pct, String label);
        /**
         * Receives the same Report instance that the stages filled in, possibly partial when
         * stages failed or were skipped.
         */
        void done(Report report);
    }

    /** تقرير منظّم في أقسام، مع تصدير نصّي. */
    public static class Report {
        /**
         * Section order here is the display order. Most stages append as they run, and buildStory
         * inserts the summary at index 0 and the findings at index 1 afterwards.
         */
        public final List<Section> sections = new ArrayList<>();
        /**
         * Set only when the identity consensus finds an address; plainText omits the IP line while
         * it is null.
         */
        public String publicIp;
        /**
         * Formatted by runAll as "yyyy-MM-dd  HH:mm" in the US locale, so the digits stay ASCII
         * whatever the device language is.
         */
        public String when;
        /** عنوان التقرير؛ إن كان null يُستعمل العنوان الافتراضي. */
        public String title;
        /** بيانات إضافية اختيارية. */
        public Object extra;
        /**
         * Produces one line per item as "tag text", each under a "■ " section heading, preceded by
         * a title line and the public IP and followed by a fixed footer.
         */
        public String plainText() {
            StringBuilder sb = new StringBuilder();
            // A null title falls back to the built-in default heading; when is appended as-is, so
            // it prints "null" if it was never set.
            sb.append(title != null ? title : "تقرير مسارات الشركة والكاشات والسيرفرات")
                    .append(" — ").append(when).append('\n');
            // The IP line is omitted entirely when publicIp is null.
            if (publicIp != null) sb.append("IP العام: ").append(publicIp).append('\n');
            for (Section s : sections) {
                sb.append("\n■ ").append(s.title).append('\n');
                // The tag is the item's symbol (✔, ◐, ✖ or ℹ) given when the item was added.
                for (Item it : s.items) sb.append(it.tag).append(' ').append(it.text).append('\n');
            }
            sb.append("\nمختبر الشبكة التجريبي · 07700000000");
            return sb.toString();
        }
    }

    /**
     * Titled list of items; items stays mutable so a section can be filled after it is already
     * listed in the report.
     */
    public static class Section {
        public final String title;
        public final List<Item> items = new ArrayList<>();
        Section(String t) { title = t; }
        /**
         * Returns this so calls can be chained; duplicate items are kept.
         */
        Section add(String tag, String text) { items.add(new Item(tag, text)); return this; }
    }
    /**
     * Immutable pair of a status symbol and its text line.
     */
    public static class Item { public final String tag, text; Item(String g, String t) { tag = g; text = t; } }

    /**
     * Order matters: stageTrace walks these in order, traces keeps that insertion order, and
     * stageNat and stageVpn read only the first stored trace. Only the GOOGLE trace supplies the
     * hops, rtt and transit facts.
     */
    private static final String[] TARGETS = {PublicHosts.GOOGLE, PublicHosts.CLOUDFLARE, PublicHosts.QUAD9};
    /**
     * Upper TTL for each trace; traceOne submits one probe per TTL from 1 to this value, so 18
     * probes per destination.
     */
    private static final int MAX_TTL = 18;

    // كبار حاملي الإنترنت العالمي (tier-1) — ظهور أي منهم في السلسلة = وصلت للمركز.
    private static final Set<String> TIER1 = new HashSet<>(Arrays.asList(
            "3356","1299","174","6762","6453","3257","2914","3320","701","7018","5511","6461","12956","6830"));
    /**
     * Display names keyed by the same AS numbers as TIER1; read only after TIER1.contains
     * succeeds, so the lookup is never null there.
     */
    private static final Map<String,String> TIER1_NAME = new LinkedHashMap<>();
    static { // أسماء شبكات Tier-1 للعرض
        TIER1_NAME.put("3356","Lumen"); TIER1_NAME.put("1299","Arelion (Telia)");
        TIER1_NAME.put("174","Cogent"); TIER1_NAME.put("6762","Sparkle");
        TIER1_NAME.put("6453","Tata"); TIER1_NAME.put("3257","GTT");
        TIER1_NAME.put("2914","NTT"); TIER1_NAME.put("3320","Deutsche Telekom");
        TIER1_NAME.put("701","Verizon"); TIER1_NAME.put("7018","AT&T");
        TIER1_NAME.put("5511","Orange"); TIER1_NAME.put("6461","Zayo");
        TIER1_NAME.put("12956","Telxius"); TIER1_NAME.put("6830","Liberty Global");
    }

    /**
     * The application context, kept so the scan does not hold on to the Context that created it.
     */
    private final Context ctx;
    private final Listener listener;
    /**
     * Volatile because cancel() is called from another thread while the scan thread and pool
     * workers read it.
     */
    private volatile boolean cancelled = false;
    /**
     * Shared by traceOne, enrich, the DNS TTL sweep and DeepExtra.integrity. With 14 threads, the
     * 18 TTL probes of one trace do not all run at once: the last four wait for a free worker.
     */
    private final ExecutorService pool = Executors.newFixedThreadPool(14);
    /**
     * The single report that every stage writes into and that is passed to done.
     */
    private final Report rep = new Report();
    /**
     * Filled by the DeepExtra stages; buildStory turns each entry into an item whose symbol comes
     * from the entry's first character.
     */
    private final List<String> findings = new ArrayList<>();   // خلاصة قابلة للتصدير
    /**
     * Adapter handed to DeepExtra so its output goes through this engine's line() and cmd(), which
     * respect cancellation, and its facts land in the same fingerprint map. The facts field is
     * declared further down, but it is only read when fact() is called, after construction.
     */
    private final DeepExtra.Out xout = new DeepExtra.Out() {
        @Override public void line(int kind, String t) { DeepTrace.this.line(kind, t); }
        @Override public void cmd(String t) { DeepTrace.this.cmd(t); }
        @Override public void fact(String k, String v) { facts.put(k, v); }
    };

    /** بصمة الشبكة للمقارنة عبر الزمن (تُقارن مع آخر فحص ثم تُحفظ). */
    private final Map<String, String> facts = new LinkedHashMap<>();
    /**
     * AS numbers treated as the user's own provider: the origin ASN plus every network of the same
     * PeeringDB organisation. DNS operator naming, the cache verdicts and the Netflix check all
     * test membership here.
     */
    private final Set<String> ispAsns = new LinkedHashSet<>();
    /**
     * Volatile because probe sets it on pool threads; once true, stageTrace stops tracing and
     * stageDns skips the interception sweep.
     */
    private volatile boolean traceUnsupported = false;
    /**
     * Stays at 8.0 only until stageTrace calibrates it, which always happens before any probe
     * runs.
     */
    private double pingBase = 8.0;               // كمون تشغيل ping محلياً (127.0.0.1)، يُطرح من أزمنة ردود From

    // الحالة المُجمّعة بين المراحل
    private String ip, asn, holder, cc, cfLoc, colo;
    /**
     * Announced prefix from the IP-to-ASN lookup, passed on to the registry stage.
     */
    private String prefix;
    /**
     * Keyed by destination in TARGETS order; a destination is stored only if its trace got past
     * the unsupported check.
     */
    private final Map<String, List<Hop>> traces = new LinkedHashMap<>();
    private final List<String> chain = new ArrayList<>();   // أرقام AS من شبكتك صعوداً
    /**
     * Union of IX names found for all non-Tier-1 networks in the chain, kept in discovery order
     * without duplicates.
     */
    private final Set<String> ixNames = new LinkedHashSet<>();
    /**
     * Names of services whose cache answered from inside ispAsns with an announced Akamai node;
     * summarised as the cdn_local fact.
     */
    private final List<String> embeddedCaches = new ArrayList<>();
    /**
     * secIdent is created by stageIdent and appended to by stageAsn; serversSec is created by
     * stageCache and added to the report only at its end if it has items.
     */
    private Section secIdent, serversSec;

    /**
     * Only the application context is kept from c.
     */
    public DeepTrace(Context c, Listener l) { ctx = c.getApplicationContext(); listener = l; }

    /**
     * Only sets the flag: a stage already running finishes its current network call, later stages
     * return at once, and done is still delivered.
     */
    @Override public void cancel() { cancelled = true; }

    /**
     * Each call starts a new thread on this same instance, but the pool is shut down when the
     * first run ends.
     */
    @Override
    public void start() {
        Thread t = new Thread(this::runAll, "deep-trace");
        // A daemon thread does not keep the JVM alive if the app process is otherwise finishing.
        t.setDaemon(true);
        t.start();
    }

    // ─── المحرك ───
    private void runAll() {
        // Timestamp taken at start, so it marks when the scan began, not when it ended.
        rep.when = new SimpleDateFormat("yyyy-MM-dd  HH:mm", Locale.US).format(new Date());
        try {
            line(HEAD, "NETCHECK DEEP-TRACE  //  مختبر الشبكة التجريبي");
            line(DIM, "كل سطر أدناه نتيجة استعلام حقيقي من جهازك. ما لا يُقاس يُكتب «غير متاح».");
            prog(1, "تهيئة");

            // Each stage call carries the progress percent shown when that stage begins;
            // stageIdent itself also reports 8 on success.
            stage(this::stageIdent, "هويتك على الإنترنت", 2);
            // Everything after identity needs the public IPv4 address (stageAsn splits it into
            // octets), so without it the scan ends here with a one-item result section.
            if (ip == null) {
                line(BAD, "لا يوجد اتصال بالإنترنت أو الخدمات محجوبة — توقّف الفحص.");
                Section empty = sec("النتيجة");
                empty.add("✖", "تعذّر معرفة IP العام؛ تحقّق من الاتصال ثم أعد المحاولة.");
                prog(100, "توقّف"); listener.done(rep); return;
            }
            // This order is required: stageChain needs asn, stageNat and stageVpn read traces,
            // stageDns reads traces and traceUnsupported, and stageCache relies on ispAsns and on
            // colo and cfLoc from stageIdent.
            stage(this::stageAsn, "الشبكة والشركة", 10);
            stage(this::stageChain, "سلسلة المزوّدين", 16);
            stage(this::stageRegistry, "سجلات التسجيل وحماية التوجيه", 24);
            stage(this::stageTrace, "تتبّع المسار الفعلي", 32);
            stage(this::stageNat, "NAT وCGNAT وما خلف العنوان", 48);
            stage(this::stageVpn, "VPN وProxy والأنفاق", 54);
            stage(this::stageDns, "DNS", 60);
            stage(this::stageIntegrity, "سلامة الشبكة والتلاعب", 68);
            stage(this::stageCache, "الكاش والـCDN", 82);

            prog(98, "إعداد التقرير");
            // Runs even after a cancel, because stage() only skips work; the summary then reflects
            // whatever state was gathered.
            buildStory();
            line(HEAD, "SCAN COMPLETE  //  عدد الأسطر أعلاه هو سجل الفحص الكامل");
            prog(100, "اكتمل");
            listener.done(rep);
        } catch (Throwable t) {
            line(BAD, "خطأ غير متوقع: " + t);
            listener.done(rep);
        } finally {
            // shutdownNow interrupts any pool tasks still running, so no probe outlives the scan.
            pool.shutdownNow();
        }
    }

    /** مرحلة محمية: خطأ في مرحلة لا يُسقط فحصاً بدأ يعطي نتيجة للمستخدم. */
    private interface Stage { void run() throws Exception; }
    /**
     * Every stage failure is caught here, so one broken data source costs only its own stage; the
     * warning shows just the exception class name.
     */
    private void stage(Stage s, String label, int pct) {
        // A cancelled scan skips the stage entirely, including its progress update and heading.
        if (cancelled) return;
        prog(pct, label + "…");
        line(HEAD, "══ " + label + " ══");
        try { s.run(); } catch (Throwable t) {
            line(WARN, "تعذّرت مرحلة «" + label + "»: " + t.getClass().getSimpleName());
        }
    }

    // ─── الأدوات المساعدة ───
    private void line(int kind, String text) { if (!cancelled) listener.line(kind, text); }
    /**
     * Command echoes are plain lines of kind CMD prefixed with "$ "; they describe the query being
     * made rather than being run as shell commands.
     */
    private void cmd(String c) { line(CMD, "$ " + c); }
    private void prog(int p, String s) { if (!cancelled) listener.progress(p, s); }
    /**
     * Creates a section and appends it to the report immediately, so sections show up in the order
     * the stages create them.
     */
    private Section sec(String title) { Section s = new Section(title); rep.sections.add(s); return s; }

    // ═════════ 1) الهوية ═════════
    private void stageIdent() {
        // Created before any lookup so stageAsn can keep adding to it even when identity items are
        // few.
        secIdent = sec("هويتك على الإنترنت");
        // Maps service name to the address it reported; a service with no parsable answer gets no
        // entry.
        Map<String,String> got = new LinkedHashMap<>();
        cmd("curl -s https://www.cloudflare.com/cdn-cgi/trace");
        String cf = DeepNet.text("https://www.cloudflare.com/cdn-cgi/trace", 5000);
        // colo and cfLoc are kept even when no IP is found and are used later by stageAsn and
        // stageCache.
        String cfIp = DeepNet.match(cf, "ip=([0-9.]+)");
        colo = DeepNet.match(cf, "colo=(\\w+)");
        cfLoc = DeepNet.match(cf, "loc=(\\w+)");
        if (cfIp != null) { got.put("cloudflare", cfIp); line(OK, "ip=" + cfIp + "  colo=" + colo + "  loc=" + cfLoc); }
        else line(WARN, "cloudflare: لا ردّ");

        // Three more services are asked so the public IP can be settled by majority instead of
        // trusting one answer.
        String[][] alt = {{"ipify", "https://api.ipify.org"}, {"icanhazip", "https://ipv4.icanhazip.com"},
                {"ipwho.is", "https://ipwho.is/"}};
        for (String[] a : alt) {
            cmd("curl -s " + a[1]);
            String body = DeepNet.text(a[1], 5000);
            // ipwho.is answers with JSON, so its "ip" field is extracted; the others return plain
            // text and the first dotted IPv4 pattern is taken.
            String v = DeepNet.match(body, a[0].equals("ipwho.is") ? "\"ip\":\\s*\"([0-9.]+)\"" : "([0-9]{1,3}(?:\\.[0-9]{1,3}){3})");
            if (v != null) { got.put(a[0], v); line(OK, v); } else line(WARN, a[0] + ": لا ردّ");
        }
        // With no answers at all, ip stays null and runAll stops the scan.
        if (got.isEmpty()) return;
        // الإجماع
        Map<String,Integer> tally = new LinkedHashMap<>();
        // Counts how many services reported each address. Example: cloudflare, ipify and icanhazip
        // say A and ipwho.is says B gives {A=3, B=1}.
        for (String v : got.values()) tally.put(v, tally.containsKey(v) ? tally.get(v) + 1 : 1);
        String best = null; int bc = 0;
        // Strictly greater keeps the earliest address on a tie, since the map keeps insertion
        // order; with {A=3, B=1} the result is A with bc = 3.
        for (Map.Entry<String,Integer> e : tally.entrySet()) if (e.getValue() > bc) { best = e.getKey(); bc = e.getValue(); }
        ip = best; rep.publicIp = best; facts.put("ip", ip);
        // More than one distinct address is reported as a warning line and a ◐ item, but the
        // majority address is still used.
        if (tally.size() > 1) {
            line(WARN, "خدمات مختلفة رأت عناوين مختلفة: " + tally.keySet() + "  ⇐ مؤشر تعدد خطوط/تجميع عناوين");
            secIdent.add("◐", "الخدمات رأت أكثر من عنوان: " + tally.keySet());
        }
        // ✔ needs at least three agreeing services; two out of two, for example, only gets ◐.
        secIdent.add(bc >= 3 ? "✔" : "◐", "IP العام: " + ip + " (اتفقت " + bc + " من " + got.size() + " خدمات)");
        prog(8, "هويتك");
    }

    // ═════════ 2) الشبكة والشركة ═════════
    private void stageAsn() {
        // The result is used as o[0] = ASN, o[1] = announced prefix and o[2] = registration
        // country.
        String[] o = DeepNet.ipToAsn(ip);
        String[] p = ip.split("\\.");
        String rev = p[3] + "." + p[2] + "." + p[1] + "." + p[0];
        cmd("dig +short TXT " + rev + ".origin.asn.cymru.com");
        // Without an ASN, the chain stage returns at once and the DNS and cache checks can only
        // compare against an empty provider set.
        if (o == null) { line(WARN, "تعذّر معرفة الشبكة (ASN) لعنوانك."); secIdent.add("✖", "تعذّر تحديد الشبكة (ASN) لعنوانك"); return; }
        asn = o[0]; prefix = o[1]; facts.put("asn", "AS" + asn);
        String regCc = o[2];
        ispAsns.add(asn);
        // as[0] is used as the network's country and as[1] as its registered name.
        String[] as = DeepNet.asInfo(asn);
        // cc becomes the country used later for same-country cache verdicts, Netflix locality and
        // the country names on the path.
        cc = cfLoc != null ? cfLoc : as[0];   // الأولوية لموقع Cloudflare، وإلا بلد الشبكة
        facts.put("cc", cc); facts.put("holder", cleanName(as[1], 40));
        line(OK, "AS" + asn + " | " + prefix + " | " + regCc);
        cmd("dig +short TXT AS" + asn + ".asn.cymru.com");
        line(OK, as[1]);
        cmd("curl -s https://stat.ripe.net/data/as-overview/data.json?resource=AS" + asn);
        JSONObject ro = DeepNet.json("https://stat.ripe.net/data/as-overview/data.json?resource=AS" + asn, 6000, 100_000);
        // Any missing piece of the RIPEstat answer leaves holder null, and the identity item falls
        // back to the truncated AS name.
        holder = ro != null && ro.optJSONObject("data") != null ? ro.optJSONObject("data").optString("holder", null) : null;
        if (holder != null) line(OK, "holder: " + holder);

        secIdent.add("✔", "الشبكة: AS" + asn + " — " + (holder != null ? holder : DeepNet.trunc(as[1], 50)));
        secIdent.add("✔", "النطاق المعلن: " + prefix + "  ·  بلد تسجيل النطاق: " + regCc
                + "  ·  بلد الشبكة: " + as[0] + (cfLoc != null ? "  ·  موقعك حسب Cloudflare: " + cfLoc : ""));
        // Compares the prefix's registration country with cc, which may come from Cloudflare's
        // view instead; a difference is only informational.
        if (!regCc.equals(cc))
            secIdent.add("ℹ", "بلد تسجيل النطاق (" + regCc + ") يختلف عن بلدك (" + cc
                    + "): شائع عندما يستأجر المزوّد عناوين من شركة أم أو في دولة أخرى.");

        // PeeringDB: بطاقة الشبكة، والشركة الأم، والشبكات الشقيقة
        cmd("curl -s https://www.peeringdb.com/api/net?asn=" + asn);
        JSONObject pdb = DeepNet.json("https://www.peeringdb.com/api/net?asn=" + asn
                + "&fields=org_id,name,info_type,info_scope,policy_general", 8000, 100_000);
        JSONArray pn = pdb == null ? null : pdb.optJSONArray("data");
        // Without a PeeringDB record there is no organisation to expand, so ispAsns stays just the
        // origin ASN.
        if (pn == null || pn.length() == 0) {
            line(DIM, "PeeringDB: لا سجل لهذه الشبكة — الشركة الأم غير متاحة من هذا المصدر");
            secIdent.add("ℹ", "الشركة الأم: غير متاحة (الشبكة غير مسجّلة في PeeringDB)");
            return;
        }
        JSONObject n = pn.optJSONObject(0);
        // org_id 0 means absent, so sibling networks and the parent name are looked up only for a
        // real id.
        int orgId = n.optInt("org_id", 0);
        String itype = n.optString("info_type", "");
        line(OK, "peeringdb: " + n.optString("name") + "  type=" + (itype.isEmpty()?"غير مصرّح":itype) + "  scope=" + n.optString("info_scope"));
        if (orgId != 0) {
            JSONObject mates = DeepNet.json("https://www.peeringdb.com/api/net?org_id=" + orgId + "&fields=asn,name,info_type", 8000, 100_000);
            JSONObject org = DeepNet.json("https://www.peeringdb.com/api/org?id=" + orgId + "&fields=name", 8000, 50_000);
            String orgName = null;
            // A null or malformed organisation response throws and is swallowed, leaving orgName
            // null and skipping the parent items.
            try { orgName = org.getJSONArray("data").getJSONObject(0).getString("name"); } catch (Exception ignored) {}
            List<String> sibs = new ArrayList<>();
            try {
                JSONArray ma = mates.getJSONArray("data");
                for (int i = 0; i < ma.length(); i++) {
                    // Every network of the organisation joins ispAsns, including the origin ASN
                    // itself, which is simply not listed as a sibling.
                    JSONObject m = ma.getJSONObject(i); String a = String.valueOf(m.getInt("asn"));
                    ispAsns.add(a);
                    if (!a.equals(asn)) sibs.add("AS" + a + " " + m.optString("name"));
                }
            } catch (Exception ignored) {}
            cmd("curl -s https://www.peeringdb.com/api/net?org_id=" + orgId);
            if (orgName != null) { line(OK, "المنظمة (الشركة الأم): " + orgName); facts.put("parent", DeepNet.trunc(orgName, 40)); }
            for (String s : sibs) line(OK, "  شبكة شقيقة: " + s);
            if (orgName != null) {
                secIdent.add("◐", "الشركة الأم (منظمة PeeringDB): " + orgName);
                if (!sibs.isEmpty()) secIdent.add("◐", "شبكات تابعة لنفس المنظمة: " + join(sibs, " · "));
                secIdent.add("ℹ", "بيانات PeeringDB تصريح ذاتي من الشركات — قد تكون ناقصة.");
            }
        }
    }

    // ═════════ 3) سلسلة المزوّدين → الشبكات العالمية ═════════
    private void stageChain() {
        // The chain starts from the origin ASN, so without it the stage adds no section.
        if (asn == null) return;
        Section s = sec("سلسلة الشركات حتى الشبكات العالمية");
        // Prevents climbing back to an AS already in the chain, which would otherwise loop between
        // mutual neighbours.
        Set<String> seen = new HashSet<>();
        String cur = asn;
        // The climb is capped at 8 levels. Besides the cap and cancellation, it stops on a Tier-1
        // network, a failed fetch, a parse error, or when no unseen upstream is listed.
        for (int depth = 0; depth < 8 && !cancelled; depth++) {
            String[] ai = DeepNet.asInfo(cur);
            String nm = ai[1];
            int d = nm.indexOf(" - ");
            // Keeps only the text after the first " - " of the AS description, e.g. "X-AS - X
            // Telecom" gives "X Telecom".
            if (d > 0) nm = nm.substring(d + 3);
            boolean big = TIER1.contains(cur);
            // Each AS is added before the Tier-1 check, so a Tier-1 network ends the chain as its
            // last element.
            chain.add(cur);
            line(big ? OK : INFO, indent(depth) + "AS" + cur + " [" + ai[0] + "] " + DeepNet.trunc(nm, 60)
                    + (big ? "   <== شبكة عالمية كبرى (Tier-1): " + TIER1_NAME.get(cur) : ""));
            seen.add(cur);
            if (big) break;
            // صعود: أقوى مزوّد أعلى من جيران RIPE
            cmd("curl -s https://stat.ripe.net/data/asn-neighbours/data.json?resource=AS" + cur);
            JSONObject nb = DeepNet.json("https://stat.ripe.net/data/asn-neighbours/data.json?resource=AS" + cur, 9000, 3_000_000);
            if (nb == null) { line(WARN, "تعذّر جلب جيران AS" + cur); break; }
            List<int[]> lefts = new ArrayList<>();
            try {
                JSONArray ar = nb.getJSONObject("data").getJSONArray("neighbours");
                for (int i = 0; i < ar.length(); i++) {
                    JSONObject o = ar.getJSONObject(i);
                    // Only neighbours of type "left" are followed; other types are not used for
                    // climbing.
                    if (!"left".equals(o.optString("type"))) continue;
                    int a = o.getInt("asn");
                    if (seen.contains(String.valueOf(a))) continue;
                    // Stores each candidate as {asn, power}, with power 0 when the field is
                    // missing.
                    lefts.add(new int[]{a, o.optInt("power", 0)});
                }
            } catch (Exception e) { break; }
            // Sorts by power, highest first. Example: (100,12), (200,40), (300,3) become 200, 100,
            // 300, so the climb continues at AS200.
            Collections.sort(lefts, (x, y) -> y[1] - x[1]);
            if (lefts.isEmpty()) { line(DIM, indent(depth) + "  (لا مزوّد أعلى ظاهر في بيانات BGP)"); break; }
            StringBuilder up = new StringBuilder(indent(depth) + "  مزوّدون أعلى: ");
            // Up to four upstreams are shown with their power in brackets, but only the first is
            // followed.
            for (int i = 0; i < Math.min(4, lefts.size()); i++)
                up.append("AS").append(lefts.get(i)[0]).append('(').append(lefts.get(i)[1]).append(") ");
            line(DIM, up.toString());
            cur = String.valueOf(lefts.get(0)[0]);
        }
        // سرد السلسلة المصقول
        StringBuilder sb = new StringBuilder();
        // Builds a single multi-line item from user network to top, looking each AS up again and
        // cutting the name at its first comma.
        for (int i = 0; i < chain.size(); i++) {
            String a = chain.get(i);
            String[] ai = DeepNet.asInfo(a);
            String nm = ai[1];
            int d = nm.indexOf(" - ");
            if (d > 0) nm = nm.substring(d + 3);
            sb.append(i == 0 ? "أنت ← " : "").append("AS").append(a).append(" (")
              .append(DeepNet.trunc(nm.replaceAll(",.*$", ""), 28)).append("، ").append(ai[0]).append(")");
            if (i + 1 < chain.size()) sb.append("\n   ← مزوّده الأعلى: ");
        }
        s.add("✔", sb.toString());
        // The Tier-1 message depends only on the last AS in the chain, so a chain cut short by the
        // depth cap or missing data gets the ℹ note.
        String top = chain.isEmpty() ? null : chain.get(chain.size() - 1);
        if (top != null && TIER1.contains(top))
            s.add("✔", "وصلنا إلى شبكة عالمية كبرى (Tier-1): " + TIER1_NAME.get(top) + " — أعلى مستوى في هرم الإنترنت");
        else
            s.add("ℹ", "لم نصل إلى Tier-1 ضمن حدود الفحص (بيانات BGP العامة قد تكون ناقصة)");

        // نقاط تبادل الإنترنت (IX) التي تتصل بها شبكات سلسلتك
        for (String a : chain) if (!cancelled && !TIER1.contains(a)) {
            // Tier-1 networks are skipped here; only the user's network and the intermediate
            // providers are looked up for exchange points.
            JSONObject ix = DeepNet.json("https://www.peeringdb.com/api/netixlan?asn=" + a + "&fields=name,ix_id", 8000, 200_000);
            if (ix == null) continue;
            try {
                JSONArray ar = ix.getJSONArray("data");
                Set<String> nn = new LinkedHashSet<>();
                // Keeps the part of each IX name before the first colon, e.g. "Some-IX: Main LAN"
                // becomes "Some-IX", so several LANs of one exchange collapse into one name.
                for (int j = 0; j < ar.length(); j++) { String nm = ar.getJSONObject(j).optString("name", ""); int c = nm.indexOf(':'); nn.add(c > 0 ? nm.substring(0, c) : nm); }
                if (!nn.isEmpty()) { cmd("curl -s https://www.peeringdb.com/api/netixlan?asn=" + a);
                    line(OK, "AS" + a + " متصل بنقاط التبادل: " + join(new ArrayList<>(nn), ", ")); ixNames.addAll(nn); }
            } catch (Exception ignore) {}
        }
        if (!ixNames.isEmpty())
            s.add("◐", "نقاط تبادل الإنترنت (IX) التي تتصل بها شبكات سلسلتك: " + join(new ArrayList<>(ixNames), " · "));
    }

    // ═════════ 4) مسارات الرحلة الفعلية ═════════
    private void stageTrace() {
        // مُعايرة: كمون تشغيل ping نفسه عبر 127.0.0.1، أدنى قيمة من 3 محاولات.
        double baseline = 1_000_000_000;
        for (int i = 0; i < 3; i++) {
            long t = System.nanoTime();
            run(pingCmd("-c", "1", "-W", "1", "127.0.0.1"), 4000);
            baseline = Math.min(baseline, (System.nanoTime() - t) / 1e6);
        }
        // Subtracts 1 ms, but never goes below 2. Example: a 9.3 ms baseline gives 8.3, and 2.5 ms
        // gives 2.0; probe subtracts this from the timing of "From" replies.
        pingBase = Math.max(2.0, baseline - 1.0);
        for (String dst : TARGETS) {
            if (cancelled) return;
            traceOne(dst);
            // Unsupported TTL probing is a property of the device, so the remaining destinations
            // are not tried.
            if (traceUnsupported) break;   // الجهاز لا يدعم ping -t: لا فائدة من بقية الوجهات
            List<Hop> hs = traces.get(dst);
            // If no hop at all answered for this destination, the others are skipped as well, on
            // the assumption that the same filtering applies.
            if (hs != null && !hasAnyReply(hs)) {
                line(WARN, "لم تردّ أي قفزة (شبكتك تحجب ردود ICMP-TTL) — نتخطى بقية الوجهات.");
                break;
            }
        }

        // The section is created after tracing, so it follows the sections of the earlier stages.
        Section ts = sec("رحلة الاتصال (المسار الفعلي)");
        if (traceUnsupported) {
            ts.add("✖", "تتبّع المسار غير مدعوم على هذا الجهاز (أمر ping لا يقبل ضبط TTL).");
            return;
        }
        // نختار أول مسار فيه عنوان عام
        List<Hop> main = null; String mainDst = null;
        // Picks the first destination in TARGETS order whose trace has at least one public,
        // non-CGNAT hop.
        for (Map.Entry<String, List<Hop>> e : traces.entrySet()) if (hasPublic(e.getValue())) { main = e.getValue(); mainDst = e.getKey(); break; }
        if (main == null) { ts.add("✖", "لم تردّ القفزات (قد تحجب شبكتك ICMP) — لا مسار قابل للعرض."); return; }
        summarizePath(ts, main, mainDst);
    }

    /**
     * True if at least one hop produced an address, whether private or public.
     */
    private boolean hasAnyReply(List<Hop> hs) { for (Hop h : hs) if (h.ip != null) return true; return false; }
    /**
     * priv and cgnat are only set by traceOne's lookup step, which runs before any trace is
     * stored.
     */
    private boolean hasPublic(List<Hop> hs) { for (Hop h : hs) if (h.ip != null && !h.priv && !h.cgnat) return true; return false; }

    /**
     * Probes every TTL in parallel, cuts the list at the first hop that reached the target,
     * re-probes replying hops twice to keep the lowest time, looks up public hops, prints the hop
     * table and stores the result in traces.
     */
    private void traceOne(String dst) {
        cmd("traceroute -m " + MAX_TTL + " " + dst + "   # (ping -c1 -t TTL)");
        List<Future<Hop>> fs = new ArrayList<>();
        for (int ttl = 1; ttl <= MAX_TTL; ttl++) {
            final int t = ttl;
            // Futures are added in TTL order and read back in that order, so raw stays sorted by
            // TTL however the probes finish.
            fs.add(pool.submit(new Callable<Hop>() { @Override public Hop call() { return probe(dst, t); }}));
        }
        List<Hop> raw = new ArrayList<>();
        // A failed probe becomes an empty hop, printed as "*".
        for (Future<Hop> f : fs) try { raw.add(f.get()); } catch (Exception e) { raw.add(new Hop()); }
        // Returns without storing a trace, so stageTrace finds traceUnsupported set and stops.
        if (traceUnsupported) { line(WARN, "ping على هذا الجهاز لا يدعم -t (TTL)"); return; }

        // قطع بعد الوصول، ثم جولة ثانية على القفزات التي ردّت لأخذ أدنى زمن
        List<Hop> hops = new ArrayList<>();
        // Keeps hops up to and including the first one that reached the destination; a trace that
        // never reaches it keeps all 18.
        for (Hop h : raw) { hops.add(h); if (h.reached) break; }
        Map<Integer, Hop> byTtl = new LinkedHashMap<>();
        // Index for matching second-round replies back to the hop with the same TTL.
        for (Hop h : hops) byTtl.put(h.ttl, h);
        List<Future<Hop>> again = new ArrayList<>();
        // Only intermediate hops that answered are probed again, two more times each; unanswered
        // hops and the final hop keep their first result.
        for (final Hop h : hops) if (h.ip != null && !h.reached)
            for (int i = 0; i < 2; i++) {
                again.add(pool.submit(new Callable<Hop>() { @Override public Hop call() { return probe(dst, h.ttl); }}));
            }
        for (Future<Hop> f : again) try {
            Hop h2 = f.get();
            Hop h1 = byTtl.get(h2.ttl);
            if (h1 != null && h2.ip != null && h2.ip.equals(h1.ip) && h2.ms >= 0
                    && (h1.ms < 0 || h2.ms < h1.ms)) h1.ms = h2.ms;
        } catch (Exception ignore) {}
        // إثراء
        List<Future<?>> en = new ArrayList<>();
        for (final Hop h : hops) if (h.ip != null) {
            // Private and CGNAT flags are set for every replying hop; only public hops get the
            // network lookups.
            h.priv = DeepNet.isPrivate(h.ip); h.cgnat = DeepNet.isCgnat(h.ip);
            if (!h.priv && !h.cgnat) en.add(pool.submit((Runnable) () -> enrich(h)));
        }
        // Waits for all lookups, so every hop field is filled before the table is printed and the
        // trace is stored.
        for (Future<?> f : en) try { f.get(); } catch (Exception ignore) {}

        double last = -1;
        for (Hop h : hops) {
            if (h.ip == null) { line(DIM, String.format(Locale.US, "%2d  *", h.ttl)); continue; }
            String who;
            // Private and CGNAT hops show only that label; the AS, reverse name and location parts
            // are for public hops.
            if (h.priv) who = "private";
            else if (h.cgnat) who = "CGNAT 100.64/10";
            else who = (h.asn != null
                    ? "AS" + h.asn + " " + h.cc + " " + DeepNet.trunc(shortName(h.name), 16)
                    : (h.ix ? "IXP" : "AS?"))
                    + (h.rdns != null && !h.rdns.isEmpty() ? "  " + DeepNet.trunc(h.rdns, 34) : "")
                    + (h.hint != null ? "  {" + h.hint + "}" : (h.geo != null ? "  [" + h.geo + "]" : ""));
            // Times are rounded and prefixed with "~", since "From" replies only give an estimated
            // time.
            String ms = h.ms >= 0 ? String.format(Locale.US, "~%dms", Math.round(h.ms)) : "-";
            String flag = "";
            // قفزة زمن ≥20ms دفعة واحدة ≈ وصلة طويلة
            if (h.ms >= 0 && last >= 0 && h.ms - last >= 20)
                flag = "  << long link +" + Math.round(h.ms - last) + "ms";
            if (h.ms >= 0) last = h.ms;
            line(h.reached ? OK : (!flag.isEmpty() ? WARN : INFO),
                    String.format(Locale.US, "%2d  %-15s %7s  %s%s", h.ttl, h.ip, ms, who, flag));
        }
        // Stored after the table is printed, under the destination name.
        traces.put(dst, hops);
    }

    /**
     * One TTL step of a trace: ms is -1 until a time is known, and priv, cgnat, ix and the lookup
     * fields are filled after the probe by traceOne and enrich.
     */
    static final class Hop {
        int ttl; String ip; double ms = -1;
        boolean priv, cgnat, reached, ix;
        String asn, cc, name, rdns, hint, geo;
    }

    /**
     * Runs on pool threads, one per public hop. Each lookup can fail on its own; the location is
     * set only if the RIPEstat answer has a located resource with a usable country.
     */
    private void enrich(Hop h) {
        String[] o = DeepNet.ipToAsn(h.ip);
        // If the address has no ASN, asn, cc and name stay null and the hop prints as "IXP" or
        // "AS?".
        if (o != null) { h.asn = o[0]; h.cc = o[2];
            h.name = DeepNet.asInfo(o[0])[1]; }
        h.rdns = DeepNet.rdns(h.ip);
        h.hint = DeepNet.airportHint(h.rdns);
        // Counts a hop as an exchange point when "ix" is a whole piece of its reverse name bounded
        // by dots, hyphens or the ends; "ae1.ix.example.net" matches, "mix.example.net" does not.
        h.ix = h.rdns != null && h.rdns.toLowerCase(Locale.US).matches(".*(^|[.-])ix([.-]|$).*");
        JSONObject l = DeepNet.json("https://stat.ripe.net/data/geoloc/data.json?resource=" + h.ip, 6000, 100_000);
        try {
            JSONObject loc = l.getJSONObject("data").getJSONArray("located_resources")
                    .getJSONObject(0).getJSONArray("locations").getJSONObject(0);
            String c = loc.optString("country", "");
            String ct = loc.optString("city", "");
            // A country of "?" or an empty one leaves geo null; a city is appended after "/" when
            // present, e.g. "DE/Frankfurt".
            h.geo = (!c.isEmpty() && !c.equals("?") ? c + (!ct.isEmpty() ? "/" + ct : "") : null);
        } catch (Exception ignore) {}
    }

    /** ping واحد بضبط TTL، ويُرجع IP القفزة الحقيقي من ردّ "bytes from" أو "From". */
    private Hop probe(String dst, int ttl) {
        // Runs one ping with the given TTL and times the whole process, because replies from
        // intermediate hops carry no time.
        Hop h = new Hop(); h.ttl = ttl;
        long t = System.nanoTime();
        String out = run(pingCmd("-c", "1", "-W", "2", "-t", String.valueOf(ttl), dst), 6000);
        double ms = (System.nanoTime() - t) / 1e6;
        // A null result means the ping process could not be run at all, which is treated like a
        // ping that does not support TTL.
        if (out == null) { traceUnsupported = true; return h; }
        String low = out.toLowerCase(Locale.US);
        // Usage or option error text in the merged output also marks TTL probing as unsupported
        // for the whole scan.
        if (low.contains("usage") || low.contains("invalid option") || low.contains("unknown option")
                || low.contains("bad option") || low.contains("unrecognized")) { traceUnsupported = true; return h; }
        String ip = DeepNet.match(out, "bytes from ([0-9.]+)");
        if (ip != null) {
            h.ip = ip;
            // A "bytes from" reply is an echo reply; with a time= field it counts as having
            // reached the destination even if the address text differs.
            h.reached = ip.equals(dst) || low.contains("time=");
            String tm = DeepNet.match(out, "time=([0-9.]+)");
            if (tm != null) {
                try { h.ms = Double.parseDouble(tm); } catch (Exception ignore) {}
            }
        } else {
            String f = DeepNet.match(out, "(?m)^\\s*[Ff]rom\\s+([0-9.]+)");
            // A "From" line is an intermediate hop's reply; its time is the process duration minus
            // pingBase, at least 1 ms. Example: 31 ms total with pingBase 8.3 gives 22.7 ms.
            if (f != null) { h.ip = f; h.ms = Math.max(1, ms - pingBase); }
        }
        return h;
    }

    /**
     * Builds the path section from one chosen trace; it counts private hops, follows the AS
     * sequence and countries, finds the biggest delay jump and stores Google-trace facts.
     */
    private void summarizePath(Section ts, List<Hop> hops, String dstUsed) {
        int priv = 0; boolean cgnat = false; Hop firstPub = null;
        for (Hop h : hops) {
            if (h.ip == null) continue;
            if (h.cgnat) cgnat = true;
            // Counts private and CGNAT hops only before the first public hop; later private hops
            // are not counted.
            if (h.priv || h.cgnat) { if (firstPub == null) priv++; }
            else if (firstPub == null) firstPub = h;
        }
        if (priv > 0) ts.add("✔", "قبل أول عنوان عام يوجد " + priv + " قفزات خاصة (10.x/172.16/192.168): شبكتك ثم شبكة المزوّد الداخلية.");
        ts.add(cgnat ? "✔" : "✖", cgnat ? "ظهرت قفزة CGNAT (100.64.0.0/10): المزوّد يستخدم NAT مركزيًا." : "لا قفزة CGNAT (100.64/10) ظاهرة في المسار.");

        // سلسلة الشبكات المار منها (مختزلة، بلا تكرار متتال)
        List<String> path = new ArrayList<>();
        String lastAsn = null; boolean iranHit = false;
        Hop bigJump = null, beforeJump = null; double lastMs = -1; Hop lastMsHop = null;
        for (Hop h : hops) if (h.ip != null) {
            if (h.ms >= 0) {
                if (lastMs >= 0 && h.ms - lastMs >= 20
                        && (bigJump == null || h.ms - lastMs > bigJump.ms - beforeJumpMs(beforeJump))) {
                    bigJump = h;
                    beforeJump = lastMsHop;
                }
                lastMs = h.ms; lastMsHop = h;
            }
            if (h.asn != null) {
                // Marks the path when a hop's registration country, AS name, reverse name suffix
                // or location points to that country.
                boolean ir = "IR".equals(h.cc) || (h.name != null && h.name.toLowerCase(Locale.US).contains("iran"))
                        || (h.rdns != null && h.rdns.endsWith(".ir")) || (h.geo != null && h.geo.startsWith("IR"));
                if (ir) iranHit = true;
                // Only changes of AS are added, so consecutive hops in the same network show once;
                // the location is appended only when it differs from the registration country.
                if (!h.asn.equals(lastAsn)) { path.add("AS" + h.asn + " · " + DeepNet.trunc(shortName(h.name), 22) + " · " + h.cc +
                        (h.geo != null && !h.geo.startsWith(h.cc) ? "→" + h.geo : "")); lastAsn = h.asn; }
            }
        }
        if (!path.isEmpty())
            ts.add("✔", "تسلسل الشبكات على مسارك إلى " + dstUsed + ":\n   " + join(path, "\n   ← "));

        // الدول على المسار حتى شبكة الوجهة
        String[] dstInfo = DeepNet.ipToAsn(dstUsed);
        // The destination's ASN marks where the country list should stop.
        String dstAsn = dstInfo == null ? null : dstInfo[0];
        List<String> geos = new ArrayList<>();
        // When private hops came first, the user's own country leads the list, labelled as the
        // provider's internal network.
        if (priv > 0 && cc != null) geos.add(countryName(cc) + " (شبكة المزوّد الداخلية)");
        String dstName = null;
        for (Hop h : hops) if (h.ip != null && !h.priv && !h.cgnat) {
            // Stops at the first hop inside the destination's network, so that network's countries
            // are not listed as transit.
            if (dstAsn != null && dstAsn.equals(h.asn)) { dstName = cleanName(h.name, 22); break; }   // وصلنا المزوّد الوجهة
            String g = h.geo != null ? h.geo.split("/")[0] : h.cc;
            if (g == null || g.equals("?") || g.isEmpty()) continue;
            String si = countryName(g);
            // Countries appear once in first-seen order; the user's country is not repeated if it
            // already leads the list.
            if (!geos.contains(si) && !(priv > 0 && g.equals(cc))) geos.add(si);
        }
        if (!geos.isEmpty()) {
            String s = join(geos, "  ←  ");
            ts.add("◐", "الدول على مسارك (تقدير من تسجيل الشبكات والجغرافيا):\n   "
                    + (dstName != null ? s + "  ←  شبكة الوجهة (" + dstName + ")" : s));
        }
        // عقد IX على المسار
        List<String> ixs = new ArrayList<>();
        // Lists every hop recognised as an exchange point, in path order.
        for (Hop h : hops) if (h.ix && h.rdns != null && !h.rdns.isEmpty()) ixs.add(DeepNet.trunc(h.rdns, 40));
        if (!ixs.isEmpty()) ts.add("✔", "مرّت بنقطة تبادل إنترنت (IX) على الطريق: " + join(ixs, " · "));

        // آخر قفزة: عدد القفزات والزمن والمسافة القصوى
        Hop dst = hops.get(hops.size() - 1);
        // Only the Google trace feeds the fingerprint, so hops, rtt and transit stay comparable
        // between scans.
        if (dstUsed.equals(PublicHosts.GOOGLE)) {
            if (dst.reached) { facts.put("hops", String.valueOf(dst.ttl)); if (dst.ms >= 0) facts.put("rtt", Math.round(dst.ms) + " ms"); }
            String transitAs = null;
            // Keeps the last AS seen before the destination's network, i.e. the network handing
            // traffic to it.
            for (Hop h : hops) { if (h.asn == null) continue;
                if (dstAsn != null && dstAsn.equals(h.asn)) break;
                transitAs = h.asn; }
            if (transitAs != null) facts.put("transit", "AS" + transitAs);
        }
        if (dst.reached && dst.ms >= 0)
            ts.add("✔", String.format(Locale.US, "عدد القفزات: %d · الزمن إلى %s ≈ %d ms", dst.ttl, dstUsed, Math.round(dst.ms)));
        if (dst.reached && dst.ms > 0) {
            // Round-trip ms times 100 gives the one-way bound at about 200 km per ms. Example: 40
            // ms gives at most about 4000 km.
            long km = Math.round(dst.ms * 100);   // ألياف: ~200كم/ms ذهاباً، والزمن ذهاب وإياب
            ts.add("ℹ", String.format(Locale.US, "قاعدة فيزيائية: زمن %d ms يعني أن الخادم الأخير لا يبعد أكثر من ~%d كم عنك (الضوء في الألياف ≈ 200 كم لكل ms ذهابًا).", Math.round(dst.ms), km));
        }
        // The size of the jump is measured against the hop that had a time just before it, or 0
        // when there was none.
        if (bigJump != null)
            ts.add("◐", "أكبر وصلة طويلة عند القفزة " + bigJump.ttl + " (+" + Math.round(bigJump.ms - beforeJumpMs(beforeJump)) + " ms تقريبًا): غالبًا الخروج من البلد/المدينة عبر كيبل بعيد. (الزمن تقريبي لأن ICMP-TTL لا يعيد زمنًا دقيقًا)");
        ts.add(iranHit ? "✔" : "✖", iranHit ? "المسار يمر بشبكة إيرانية!" : "لا أثر لإيران في المسار المرصود (لا شبكة مسجّلة IR ولا اسم .ir).");
        // أي تلميحات مدن/مطارات من أسماء المسار
        Set<String> cities = new LinkedHashSet<>();
        // A hop with a null reverse name is still passed; the code relies on airportHint giving
        // null for it.
        for (Hop h : hops) { String c = DeepNet.airportHint(h.rdns); if (c != null) cities.add(c); }
        if (!cities.isEmpty()) ts.add("◐", "تلميحات مدن من أسماء الأجهزة: " + join(new ArrayList<>(cities), " · "));
        ts.add("ℹ", "الدولة المسجّلة للشبكة ≠ موقعها الفيزيائي (قد تكون شبكة عراقية مسجّلة في الإمارات). الجغرافيا تقدير.");
    }

    /**
     * Returns "Arabic name (CODE)" for codes in COUNTRY, the code alone for others, and "؟" for
     * null.
     */
    private static String countryName(String cc) {
        if (cc == null) return "؟";
        for (String[] c : COUNTRY) if (c[0].equals(cc)) return c[1] + " (" + cc + ")";
        return cc;
    }
    /**
     * Returns 0 when there was no earlier timed hop.
     */
    private static double beforeJumpMs(Hop h) { return h == null ? 0 : h.ms; }

    // ═════════ 5) DNS: من يستقبل استعلاماتك الحقيقية ═════════
    private void stageDns() {
        // Created before any query, so the section shows even if the stage fails part way.
        Section s = sec("DNS (الأسماء)");
        List<String> sys = systemDns();
        List<String> resolvers = new ArrayList<>();
        // At most two system resolvers are asked, followed by Google and Cloudflare, so a network
        // with one resolver gives three queries.
        for (String d : sys) if (resolvers.size() < 2) resolvers.add(d);
        resolvers.add(PublicHosts.GOOGLE); resolvers.add(PublicHosts.CLOUDFLARE);
        line(INFO, "DNS الشبكة الحالية: " + (sys.isEmpty() ? "غير معروف" : join(sys, ", ")));

        String effectiveAsn = null;
        int asked = 0;
        String googleAsn = null, googleIp = null;
        for (String r : resolvers) {
            if (cancelled) return;
            boolean viaNetwork = asked < sys.size() && asked < 2 && !r.equals(PublicHosts.GOOGLE) && !r.equals(PublicHosts.CLOUDFLARE);
            // whoami: عنوان المحلّل حين يخرج للإنترنت
            cmd("dig @" + r + " whoami.akamai.net A");
            DnsRaw.Ans w = DnsRaw.query(r, "whoami.akamai.net", DnsRaw.A, 0, 3000);
            // تأكيد مستقل: Google يعيد IP مستعلمه عبر TXT
            cmd("dig @" + r + " o-o.myaddr.l.google.com TXT");
            DnsRaw.Ans txt = DnsRaw.query(r, "o-o.myaddr.l.google.com", DnsRaw.TXT, 0, 3000);
            String egress = null;
            // The first A record of whoami is taken as the address the resolver uses to reach
            // authoritative servers.
            if (w.ok && !w.data.isEmpty()) egress = w.data.get(0);
            String txtIp = null;
            if (txt.ok) for (String t : txt.data) {
                // Only a TXT string that is exactly an IPv4 address is used; the first one wins.
                String m = DeepNet.match(t, "^([0-9]{1,3}(?:\\.[0-9]{1,3}){3})$");
                if (m != null) { txtIp = m; break; }
            }
            if (egress == null && txtIp == null) line(WARN, "  لا ردّ من " + r + " (UDP/53 قد يكون محجوبًا)");
            else {
                // The whoami answer is preferred; the TXT answer is used only if whoami gave
                // nothing.
                String reportedIp = egress != null ? egress : txtIp;
                String[] eo = DeepNet.ipToAsn(reportedIp);
                String eAs = eo == null ? "؟" : DeepNet.asLabel(eo[0]);
                line(OK, "  المحلّل يخرج للإنترنت من " + reportedIp + "  (" + eAs + ")  " + (w.ok ? w.ms + "ms" : ""));
                // مزوّد الأسماء الفعلي: من أول محلّل للشبكة نفسها
                if (viaNetwork && effectiveAsn == null && eo != null) effectiveAsn = eo[0];
                // الاستعلام الموجّه إلى 8.8.8.8 يجب أن يصل Google
                if (r.equals(PublicHosts.GOOGLE)) {
                    // For Google the TXT answer is preferred, since that name is served by Google;
                    // its ASN decides whether the query really reached Google.
                    String gIp = txtIp != null ? txtIp : egress;
                    String[] go = gIp == null ? null : DeepNet.ipToAsn(gIp);
                    googleAsn = go == null ? null : go[0];
                    googleIp = gIp;
                }
            }
            // Counted whether or not the resolver answered, so viaNetwork keeps matching the
            // resolver's position in the list.
            asked++;
        }
        if (effectiveAsn != null) {
            String label = DeepNet.asLabel(effectiveAsn);
            // The operator is named as the provider when its ASN is the origin or in ispAsns;
            // otherwise Google, Cloudflare or another party by ASN.
            s.add("✔", "الـDNS الذي تستخدمه شبكتك يُحلّ فعليًا عبر: "
                    + (!effectiveAsn.equals(asn) && !ispAsns.contains(effectiveAsn)
                        ? ("15169".equals(effectiveAsn) ? "Google" : "13335".equals(effectiveAsn) ? "Cloudflare" : "جهة أخرى")
                        : "مزوّد الإنترنت نفسه")
                    + " (" + label + ")");
        } else {
            s.add("ℹ", "تعذّر تحديد هوية الـDNS الفعلي (لا ردّ على استعلامات الكشف).");
        }

        // عنوان TEST-NET لا يجيب أبداً؛ أي ردّ يعني أن جهة على المسار تعترض حزم DNS
        cmd("dig @192.0.2.53 example.com A    # عنوان TEST-NET لا يجوز أن يردّ");
        DnsRaw.Ans probe = DnsRaw.query(PublicHosts.TESTNET, "example.com", DnsRaw.A, 0, 2500);
        line(probe.ok ? WARN : OK, probe.ok
                ? "ردّ! (من " + probe.from + ") ⇐ يوجد اعتراض لحزم DNS"
                : "لا ردّ ⇐ لا اعتراض ظاهر بهذا الاختبار");
        // Only an answer from Google's address that maps to an ASN other than 15169 counts; no
        // answer leaves it false.
        boolean notGoogle = googleAsn != null && !"15169".equals(googleAsn);
        if (googleAsn != null) line(notGoogle ? WARN : OK,
                "استعلامات موجّهة إلى 8.8.8.8 وصلت Google من " + googleIp + " (AS" + googleAsn + ")"
                        + (notGoogle ? "  ⇐ ليس Google: تحويل/اعتراض" : "  ⇐ Google فعلًا"));
        // Either signal is enough: any answer from the TEST-NET address, or a Google answer from
        // another network.
        boolean intercepted = probe.ok || notGoogle;

        // dns_intercept and dns_who join the fingerprint compared at the end of the scan.
        facts.put("dns_intercept", intercepted ? "نعم" : "لا");
        String dnsOperator = effectiveAsn == null ? "غير معروف"
                : (effectiveAsn.equals(asn) || ispAsns.contains(effectiveAsn)) ? "المزوّد"
                : "15169".equals(effectiveAsn) ? "Google"
                : "13335".equals(effectiveAsn) ? "Cloudflare" : "AS" + effectiveAsn;
        facts.put("dns_who", dnsOperator);
        s.add(intercepted ? "✔" : "✖",
                intercepted
                        ? "اعتراض/تحويل DNS: استعلامات DNS الموجّهة لخوادم عامة (8.8.8.8) تُجاب من شبكة أخرى غير Google. (قد يكون للتخزين المؤقت أو الحجب — ليس بالضرورة سوءًا.)"
                        : googleAsn == null ? "تعذّر اختبار الاعتراض (لا ردّ من 8.8.8.8 على UDP/53)." : "لا اعتراض DNS ظاهر: استعلامات 8.8.8.8 وصلت Google فعلًا.");

        // موضع الاعتراض على المسار بقيم TTL متصاعدة
        if (intercepted && !traceUnsupported) {
            cmd("dig @8.8.8.8 example.com   # بقيم TTL = 1..20");
            List<Future<DnsRaw.Ans>> fs = new ArrayList<>();
            // Submits 20 queries at once on the shared pool, one per TTL value, each waiting up to
            // 2000 ms.
            for (int ttl = 1; ttl <= 20; ttl++) {
                final int t = ttl;
                fs.add(pool.submit(new Callable<DnsRaw.Ans>() { @Override public DnsRaw.Ans call() { return DnsRaw.query(PublicHosts.GOOGLE, "example.com", DnsRaw.A, t, 2000); }}));
            }
            int firstOk = -1;
            for (int i = 0; i < fs.size(); i++) try {
                // Futures are checked in TTL order and the first that got an answer wins. Example:
                // failures at 1 and 2 and an answer at 3 give firstOk = 3.
                if (fs.get(i).get().ok) { firstOk = i + 1; break; }
            } catch (Exception ignore) {}
            if (firstOk > 0) {
                line(WARN, "أول ردّ DNS عاد مع TTL=" + firstOk + "  ⇐ المعترض عند القفزة " + firstOk + " أو قبلها");
                // وسم القفزة على المسار إن كان معلوماً
                List<Hop> mt = traces.get(PublicHosts.GOOGLE); String tag = "";
                if (mt != null) for (Hop h : mt) if (h.ttl == firstOk && h.ip != null)
                    tag = " (" + h.ip + (h.asn != null ? " · AS" + h.asn + " " + shortName(h.name) : (h.priv ? " · شبكة خاصة" : "")) + ")";
                s.add("◐", "موضع الاعتراض: عند القفزة رقم " + firstOk + tag + " من مسارك — أي قبل أن تصل حزمتك إلى Google.");
            } else line(DIM, "لم يعد ردّ ضمن TTL≤20 — تعذّر تحديد الموضع");
        }
    }

    /**
     * Returns the active network's IPv4 DNS servers without duplicates and in link order; IPv6
     * servers are dropped, and any error yields an empty list.
     */
    private List<String> systemDns() {
        List<String> out = new ArrayList<>();
        try {
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network n = cm.getActiveNetwork();
            LinkProperties lp = n == null ? null : cm.getLinkProperties(n);
            if (lp != null) for (InetAddress a : lp.getDnsServers()) {
                String s = a.getHostAddress();
                if (DeepNet.isIpv4(s) && !out.contains(s)) out.add(s);
            }
        } catch (Exception ignore) {}
        return out;
    }

    // ═════════ سجلات التسجيل وRPKI وIPv6 ═════════
    private void stageRegistry() {
        // Registry, RPKI and IPv6 checks are delegated with the state gathered so far; prefix and
        // asn may be null if stageAsn failed.
        Section s = sec("سجلات التسجيل وحماية التوجيه (RPKI) وIPv6");
        // Output goes through xout, so it respects cancellation, and findings collect the lines
        // for the summary.
        DeepExtra.registry(xout, s, findings, ip, asn, prefix);
    }

    // ═════════ NAT وCGNAT: هل خلف عنوانك عنوان آخر؟ ═════════
    private void stageNat() {
        // Uses the first stored trace, the Google one when it ran, to count the leading private
        // and CGNAT hops.
        Section s = sec("NAT وCGNAT: هل خلف عنوانك عنوان آخر؟");
        int priv = 0; boolean cgnat = false;
        List<Hop> trace = traces.isEmpty() ? null : traces.values().iterator().next();
        if (trace != null) for (Hop h : trace) {
            if (h.ip == null) continue;
            if (h.cgnat) cgnat = true;
            if (h.priv || h.cgnat) priv++; else break;
        }
        // With no trace stored, priv is 0 and cgnat false when passed on.
        DeepExtra.nat(ctx, xout, s, findings, ip, priv, cgnat);
    }

    // ═════════ VPN وProxy وأنفاق ═════════
    private void stageVpn() {
        // The reverse names of the first trace's hops, plus the reverse name of the public IP, are
        // passed on for tunnel detection.
        Section s = sec("VPN وProxy وأنفاق الشبكة");
        List<String> hops = new ArrayList<>();
        // أسماء القفزات من المسار الأول فقط
        Iterator<List<Hop>> it = traces.values().iterator();
        // Only the first trace is read; hops with a null or empty reverse name are skipped.
        if (it.hasNext()) for (Hop h : it.next()) if (h.rdns != null && !h.rdns.isEmpty()) hops.add(h.rdns);
        String own = DeepNet.rdns(ip);
        if (own != null && !own.isEmpty()) hops.add(own);
        DeepExtra.vpn(ctx, xout, s, findings, ip, hops);
    }

    // ═════════ سلامة الشبكة: تلاعب DNS والمحتوى والتشفير والمنافذ ═════════
    private void stageIntegrity() {
        // Two sections are passed: s for integrity results and cs for DNS steering toward caches.
        Section s = sec("سلامة الشبكة: تلاعب DNS والمحتوى والتشفير والمنافذ");
        Section cs = new Section("توجيه DNS نحو الكاشات (CDN steering)");
        // cs is added here, before the call, so it keeps its place right after s even if the call
        // throws.
        rep.sections.add(cs);
        // systemDns is queried again here, not reused from the DNS stage.
        DeepExtra.integrity(xout, pool, s, cs, findings, systemDns(), cc, ispAsns);
    }

    // ═════════ 6) الكاش والسيرفرات ═════════
    private void stageCache() {
        // Platform checks run in a fixed order below, each appending one verdict to s; Netflix and
        // DeepExtra's cache tests come last.
        Section s = sec("الكاش والـCDN (أين تُخدَّم المنصات؟)");
        // Not listed yet, so it ends up after the cache section and only if some host announced
        // server details.
        serversSec = new Section("السيرفرات (بصمة الخوادم التي تخدمك)");
        // Google: عقدة الخدمة المعيّنة من report_mapping
        cmd("curl -s https://redirector.googlevideo.com/report_mapping");
        String mapping = DeepNet.text("https://redirector.googlevideo.com/report_mapping", 6000);
        // Takes the text after "=>" up to whitespace or "(" as the node name; if none is found the
        // mapping counts as not understood.
        String node = DeepNet.match(mapping, "=>\\s*([^\\s(]+)");
        if (node != null) {
            // Only the first line is shown, cut before "Debug Info" when present and limited to
            // 120 characters.
            String first = mapping.trim().split("\n")[0];
            int dbg = first.indexOf("Debug Info");
            line(OK, DeepNet.trunc(dbg > 0 ? first.substring(0, dbg).trim() : first, 120));
            // A node name that does not start with "google" and looks like letters-digits, a
            // hyphen, then a short letter code, e.g. "abcd12-xyz3", is reported as a
            // provider-specific cache node.
            boolean embedded = !node.startsWith("google") && node.matches("^[a-z0-9]{4,}-[a-z]{2,4}\\d*.*");
            s.add(embedded ? "◐" : "ℹ", embedded
                    ? "Google/YouTube: خرائط Google خصّصت لشبكتك عقدة باسم «" + node + "» (يوحي بعقدة كاش مخصّصة للمزوّد). لم نثبت بثّ فيديو فعلي منها."
                    : "Google/YouTube: عقدة الخدمة المعيّنة لك «" + node + "» (موقع Google عادي).");
        } else { line(DIM, "report_mapping: لا ردّ مفهوم"); s.add("ℹ", "Google/YouTube: تعذّر معرفة عقدة الكاش (غير متاح)."); }
        cacheHost(s, "Google/YouTube (ثابت)", "i.ytimg.com", null);
        // نقطة Cloudflare ثم المنصات بروابط ثابتة
        if (colo != null) { String ah = DeepNet.airportHint(colo);
            line(OK, "Cloudflare PoP: " + colo + (ah != null ? "  (" + ah + ")" : "") + "  loc=" + cfLoc);
            // Shows the part of the hint after its first '='; a hint without '=' is shown whole,
            // because indexOf gives -1 and +1 gives 0.
            s.add("✔", "Cloudflare: نقطة الخدمة " + colo + (ah != null ? " — " + ah.substring(ah.indexOf('=') + 1) : "") + " (الدولة " + cfLoc + ")"); }
        // The last argument names the CDN family: "akamai" allows the near-Akamai verdict, and any
        // non-null value hides the Via header line.
        cacheHost(s, "Apple (Akamai)", "swscan.apple.com", "akamai");
        cacheHost(s, "TikTok", "v16m.tiktokcdn.com", "akamai");
        cacheHost(s, "Akamai", "www.akamai.com", "akamai");
        cacheHost(s, "Facebook/Instagram/WhatsApp (Meta)", "scontent.xx.fbcdn.net", "meta");
        cacheHost(s, "Meta فيديو", "video.xx.fbcdn.net", "meta");
        cacheHost(s, "Amazon CloudFront", "d1.awsstatic.com", "cloudfront");
        cacheHost(s, "Fastly", "www.fastly.com", "fastly");
        cacheHost(s, "Microsoft/Windows Update", "download.windowsupdate.com", null);
        cacheHost(s, "Steam", "steamcdn-a.akamaihd.net", "akamai");
        cacheHost(s, "Twitter/X", "abs.twimg.com", null);
        // دفعة ثانية من المنصات
        cacheHost(s, "Snapchat", "cf-st.sc-cdn.net", null);
        cacheHost(s, "Spotify", "i.scdn.co", null);
        cacheHost(s, "Discord", "cdn.discordapp.com", null);
        cacheHost(s, "Twitch", "static-cdn.jtvnw.net", null);
        cacheHost(s, "GitHub", "raw.githubusercontent.com", null);
        cacheHost(s, "WhatsApp", "static.whatsapp.net", null);
        cacheHost(s, "Instagram", "static.cdninstagram.com", "meta");
        cacheHost(s, "Microsoft CDN", "ajax.aspnetcdn.com", null);
        cacheHost(s, "Apple (صور)", "a1.mzstatic.com", "akamai");
        // نيتفليكس: أقرب OCA من fast.com
        netflix(s);
        // اختبارات كاش إضافية
        DeepExtra.cacheTests(xout, s, findings);
        // Summarises how many services had an Akamai node inside ispAsns, with their names, for
        // the fingerprint.
        facts.put("cdn_local", embeddedCaches.isEmpty() ? "لا شيء"
                : embeddedCaches.size() + " (" + join(embeddedCaches, "،") + ")");
        // Added last so the servers section comes after the cache section and anything DeepExtra
        // added.
        if (!serversSec.items.isEmpty()) rep.sections.add(serversSec);
    }

    /**
     * Resolves the host, looks up its ASN, measures TCP connect time to 443, reads its reverse
     * name and fetches headers, then picks one verdict from an ordered cascade.
     */
    private void cacheHost(Section s, String svc, String host, String kind) {
        if (cancelled) return;
        cmd("curl -sI https://" + host + "/");
        String rip = null;
        try { rip = InetAddress.getByName(host).getHostAddress(); } catch (Exception ignore) {}
        // A name that does not resolve gets an ℹ item and no measurements.
        if (rip == null) { line(WARN, host + ": لم يُحَلّ"); s.add("ℹ", svc + ": غير متاح (لم يُحَلّ الاسم)."); return; }
        String[] o = DeepNet.ipToAsn(rip);
        int rtt = DeepNet.tcpRtt(rip, 443, 3, 2000);
        String rd = DeepNet.rdns(rip);
        DeepNet.Resp r = DeepNet.http("https://" + host + "/", new String[]{"Pragma", "akamai-x-cache-on, akamai-x-get-cache-key"}, 5000, 4000);
        String xc = r.get("x-cache"), server = r.get("server"), region = r.get("x-amz-cf-pop");
        String xserved = r.get("x-served-by"), via = r.get("via"), altsvc = r.get("alt-svc");
        String as = o == null ? "AS؟" : DeepNet.asLabel(o[0]);
        // inside means the address belongs to ispAsns; sameCountry is set only when not inside, so
        // the two never overlap.
        boolean inside = o != null && ispAsns.contains(o[0]);
        boolean sameCountry = cc != null && o != null && cc.equals(o[2]) && !inside;
        line(inside ? OK : INFO, host + " → " + rip + "  " + as + "  " + (rtt >= 0 ? rtt + "ms" : "-")
                + (rd.isEmpty() ? "" : "  " + DeepNet.trunc(rd, 40)));
        if (server != null) line(DIM, "   Server: " + DeepNet.trunc(server, 48) + (r.code > 0 ? "  (HTTP " + r.code + ")" : ""));
        if (xc != null) line(DIM, "   X-Cache: " + DeepNet.trunc(xc, 90));
        if (region != null) line(DIM, "   X-Amz-Cf-Pop: " + region);
        if (xserved != null) line(DIM, "   X-Served-By: " + DeepNet.trunc(xserved, 60));
        // Via is printed only for hosts with no declared CDN family.
        if (via != null && kind == null) line(DIM, "   Via: " + DeepNet.trunc(via, 70));
        if (altsvc != null && altsvc.contains("h3")) line(DIM, "   Alt-Svc: h3 (HTTP/3 مدعوم)");

        // استخلاص عقدة الكاش المعلنة
        String cnFrom = DeepNet.match(xc, "from\\s+(a[0-9\\-]+\\.deploy[^\\s]*akamaitechnologies\\.com)");
        // A server line is added only if at least one identifying header or node was found.
        if (server != null || cnFrom != null || region != null || xserved != null) {
            StringBuilder line = new StringBuilder(svc).append(": ");
            line.append(server == null ? "غير معلن" : server);
            if (cnFrom != null) line.append(" · Akamai مدمج");
            if (region != null) line.append(" · CloudFront ").append(region);
            if (xserved != null) line.append(" · ").append(DeepNet.trunc(xserved, 40));
            if (altsvc != null && altsvc.contains("h3")) line.append(" · HTTP/3");
            serversSec.add(cnFrom != null ? "✔" : "ℹ", line.toString());
        }

        // الحكم: داخل شبكة المزوّد، كاش Akamai قريب، قريب في نفس البلد، أو خارج الشبكة
        String verdict, sym;
        // The first matching branch wins: inside with an Akamai node, then a near or same-country
        // Akamai node for "akamai" hosts, then inside without proof, then near or same country,
        // else outside.
        if (inside && cnFrom != null) { verdict = "كاش Akamai مدمج داخل شبكة مزوّدك/شركته الأم (" + as + ") — " + cnFrom + (rtt >= 0 ? " — " + rtt + "ms" : "");
            sym = "✔"; }
        else if ("akamai".equals(kind) && cnFrom != null && o != null && (sameCountry || (rtt >= 0 && rtt <= 20))) {
            // عقدة Akamai معلنة وقريبة أو في نفس البلد ⇒ كاش مدمج على الأرجح
            verdict = "خادم Akamai قريب جدًا (" + cnFrom + ") — " + (rtt >= 0 ? rtt + "ms" : "") + " ⇒ على الأرجح كاش مدمج في شبكة محلية";
            sym = "✔"; }
        else if (inside) { verdict = "الاسم يُحَلّ إلى عنوان داخل شبكة مزوّدك/شركته الأم (" + as + ")" + (rtt >= 0 ? " — " + rtt + "ms" : "") + " ⇒ غالبًا كاش/مرآة محلية (لم نجد ترويسة تثبت نوعها)";
            sym = "◐"; }
        else if (sameCountry || (rtt >= 0 && rtt <= 12)) {
            verdict = "قريب جدًا (" + (rtt >= 0 ? rtt + "ms" : "?") + ") وفي نفس دولتك على الأرجح — " + as;
            sym = "◐"; }
        else {
            // Cuts the CloudFront POP code at its first digit or hyphen, e.g. "FRA56-P1" becomes
            // "FRA", before looking for a location hint; the reverse name and the last X-Served-By
            // entry are fallbacks.
            String hint = region != null ? DeepNet.airportHint(region.replaceAll("[0-9\\-].*$", "")) : null;
            if (hint == null) hint = DeepNet.airportHint(rd);
            if (hint == null && xserved != null) { String[] pp = xserved.split(","); hint = DeepNet.airportHint(pp[pp.length - 1].trim()); }
            verdict = "خارج شبكتك — " + as + (rtt >= 0 ? "، " + rtt + "ms" : "") + (hint != null ? "، تلميح الموقع: " + hint : "");
            sym = "ℹ";
        }
        // Only the strongest verdict counts toward cdn_local.
        if (inside && cnFrom != null) embeddedCaches.add(svc);
        s.add(sym, svc + ": " + verdict);
    }

    /**
     * Gets a token from fast.com's page script, asks its API for five servers, and marks Netflix
     * local if any server is in ispAsns or reports the user's country.
     */
    private void netflix(Section s) {
        if (cancelled) return;
        cmd("curl -s https://api.fast.com/netflix/speedtest/v2   # أقرب خوادم Netflix OCA");
        try {
            // Finds the page's app script path and then the token inside that script; any step
            // failing leaves token null.
            String js = DeepNet.match(DeepNet.text("https://fast.com/", 6000), "src=\"(/app-[0-9a-f]+\\.js)\"");
            String token = DeepNet.match(js == null ? null : DeepNet.text("https://fast.com" + js, 8000), "token:\"([A-Za-z0-9]+)\"");
            // Every failure, including a null API response or missing targets, ends in the single
            // catch below.
            if (token == null) throw new Exception("no token");
            JSONObject r = DeepNet.json("https://api.fast.com/netflix/speedtest/v2?https=true&token=" + token + "&urlCount=5", 8000, 100_000);
            JSONArray targets = r.getJSONArray("targets");
            Set<String> locs = new LinkedHashSet<>(); boolean mine = false;
            for (int i = 0; i < targets.length(); i++) {
                JSONObject t = targets.getJSONObject(i);
                String host = DeepNet.match(t.getString("url"), "https://([^/]+)");
                JSONObject loc = t.optJSONObject("location");
                String ls = loc == null ? "?" : loc.optString("city") + "/" + loc.optString("country");
                locs.add(ls);
                String ip2 = null; try { ip2 = InetAddress.getByName(host).getHostAddress(); } catch (Exception ignore) {}
                String[] oo = ip2 == null ? null : DeepNet.ipToAsn(ip2);
                line(INFO, "OCA " + DeepNet.trunc(host, 44) + "  " + ls + "  " + (oo == null ? "" : DeepNet.asLabel(oo[0])));
                if (oo != null && ispAsns.contains(oo[0])) mine = true;
                // The server's reported country alone is enough to count as local, even if its
                // address is outside ispAsns.
                if (loc != null && cc != null && cc.equals(loc.optString("country"))) mine = true;
            }
            s.add(mine ? "✔" : "ℹ", mine ? "Netflix: خوادم OCA محلية داخل شبكتك/بلدك."
                    : "Netflix: لا OCA محلي — fast.com عيّن خوادم من: " + join(new ArrayList<>(locs), "، "));
        } catch (Exception e) { line(WARN, "fast.com: غير متاح الآن"); s.add("ℹ", "Netflix: غير متاح (تعذّر الوصول لخدمة fast.com)."); }
    }

    // ═════════ الخلاصة البشرية ═════════
    private void buildStory() {
        // Built after all stages and inserted at index 0, so it heads the report.
        Section s = new Section("الخلاصة");
        StringBuilder sb = new StringBuilder("اتصالك يخرج من شبكة ");
        // Names the origin network first and then each upstream in chain order, cleaned to 30
        // characters.
        sb.append(asn == null ? "غير معروفة" : cleanName(DeepNet.asInfo(asn)[1], 30));
        if (cc != null) sb.append(" (").append(cc).append(")");
        if (chain.size() > 1) {
            List<String> up = new ArrayList<>();
            for (int i = 1; i < chain.size(); i++) up.add(cleanName(DeepNet.asInfo(chain.get(i))[1], 30));
            sb.append(" ← ").append(join(up, " ← "));
        }
        s.add("✔", sb.toString());
        rep.sections.add(0, s);

        // خلاصة قابلة للتصدير: أبرز الاكتشافات
        if (!findings.isEmpty()) {
            Section fs = new Section("أبرز الاكتشافات (ملخّص للعرض)");
            for (String f : findings) {
                // Each finding's first character sets the symbol: ⚠, ✔, or ℹ for anything else;
                // that first character is then dropped from the text.
                String mark = f.startsWith("⚠") ? "⚠" : (f.startsWith("✔") ? "✔" : "ℹ");
                fs.add(mark, f.substring(1).trim());
            }
            // Goes at index 1, right after the summary and before the stage sections.
            rep.sections.add(1, fs);
        }

        // بصمة الشبكة: مقارنة مع الفحص السابق ثم حفظ
        Section fp = NetFingerprint.compare(ctx, facts);
        rep.sections.add(fp);
        // Saves this scan's facts as the baseline for the next comparison, even when stages failed
        // or were cancelled.
        NetFingerprint.save(ctx, facts);

        Section n = new Section("المنهجية والمصادر (للتوثيق العلمي)");
        n.add("ℹ", "IP→ASN: Team Cymru عبر DNS-over-HTTPS · سلسلة المزوّدين والنطاقات المعلنة وWHOIS وRPKI وgeoloc: RIPEstat Data API · الشركة الأم والـIX: PeeringDB · المسار: ICMP-TTL عبر ping · NAT: UPnP-IGD (SSDP+SOAP) وRFC 5389 (STUN) من مقبس UDP واحد · اعتراض DNS: استعلام UDP خام + TTL متصاعد · الكاش: ترويسات X-Cache/Server وCF-Ray وrDNS وقياس TTFB بارد/دافئ · التلاعب: مقارنة HTTP/HTTPS وشهادات TLS وفحص المنافذ.");
        n.add("ℹ", "حدود: الدولة المسجّلة ≠ الموقع الفيزيائي · ICMP-TTL لا يعطي زمن قفزة دقيقًا · ما يقيسه الهاتف هو ما يراه من موقعه فقط · PeeringDB تصريح ذاتي · كل نتيجة موسومة: ✔ مؤكد / ◐ مؤشر / ✖ غير مرصود.");
        rep.sections.add(n);
    }

    // ═════════ أدوات ═════════
    private static String[] pingCmd(String... a) {
        // Builds the ping argument list from the configured prefix followed by the given options.
        String[] r = new String[PING.length + a.length];
        System.arraycopy(PING, 0, r, 0, PING.length);
        System.arraycopy(a, 0, r, PING.length, a.length);
        return r;
    }
    /**
     * Read once; the netcheck.ping property may give a comma-separated command with its own
     * leading arguments, and otherwise the system ping path is used.
     */
    private static final String[] PING = System.getProperty("netcheck.ping", "/system/bin/ping").split(",");

    /**
     * Runs a command with stderr merged into stdout and returns all output, or null if it cannot
     * be started or reading fails.
     */
    private String run(String[] cmd, int timeoutMs) {
        Process p = null;
        try {
            ProcessBuilder pb = new ProcessBuilder(cmd);
            pb.redirectErrorStream(true);
            p = pb.start();
            final Process fp = p;
            // A helper thread destroys the process after timeoutMs, which closes its output and
            // ends the read loop; the text read so far is still returned.
            Thread killer = new Thread(() -> { try { Thread.sleep(timeoutMs); } catch (InterruptedException e) { return; } fp.destroy(); });
            killer.setDaemon(true); killer.start();
            StringBuilder sb = new StringBuilder();
            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                String ln; while ((ln = r.readLine()) != null) sb.append(ln).append('\n');
            }
            // Interrupting the helper ends its sleep so it returns without destroying the finished
            // process.
            p.waitFor(); killer.interrupt();
            return sb.toString();
        } catch (Exception e) { return null; }
        finally { if (p != null) p.destroy(); }
    }

    /**
     * Drops any prefix before " - " and a trailing ", XX" country code, then truncates. Example:
     * "FOO-AS - Foo Telecom, IQ" becomes "Foo Telecom".
     */
    private static String cleanName(String n, int max) {
        return DeepNet.trunc(shortName(n).replaceAll(",\\s*[A-Z]{2}$", ""), max);
    }
    /**
     * Returns an empty string for null, so callers can truncate and concatenate without checks.
     */
    private static String shortName(String nm) {
        if (nm == null) return "";
        int d = nm.indexOf(" - ");
        if (d > 0) nm = nm.substring(d + 3);
        return nm;
    }
    /**
     * Two spaces per level, used to indent the chain climb output.
     */
    private static String indent(int n) { StringBuilder sb = new StringBuilder(); for (int i = 0; i < n; i++) sb.append("  "); return sb.toString(); }
    /**
     * Joins the strings with sep; an empty list gives an empty string.
     */
    private static String join(List<String> xs, String sep) { StringBuilder sb = new StringBuilder(); for (int i = 0; i < xs.size(); i++) { if (i > 0) sb.append(sep); sb.append(xs.get(i)); } return sb.toString(); }
    /**
     * Returns a new list with pre put in front of each element, in the set's iteration order.
     */
    private static List<String> prefixed(String pre, Set<String> xs) { List<String> r = new ArrayList<>(); for (String x : xs) r.add(pre + x); return r; }

    // ═════════ قواميس ═════════
    private static final String[][] COUNTRY = {
            {"IQ","العراق"},{"AE","الإمارات"},{"US","أمريكا"},{"TR","تركيا"},{"DE","ألمانيا"},{"SE","السويد"},
            {"IR","إيران"},{"KW","الكويت"},{"SA","السعودية"},{"JO","الأردن"},{"BG","بلغاريا"},{"NL","هولندا"},
            {"GB","بريطانيا"},{"FR","فرنسا"},{"IT","إيطاليا"},{"AT","النمسا"},{"FI","فنلندا"},{"EG","مصر"},
            {"QA","قطر"},{"BH","البحرين"},{"OM","عُمان"},{"SG","سنغافورة"},{"IN","الهند"},{"RU","روسيا"},
            {"CY","قبرص"},{"GR","اليونان"},{"RO","رومانيا"},{"PL","بولندا"},{"CH","سويسرا"},{"ES","إسبانيا"},
            {"LB","لبنان"},{"SY","سوريا"},{"PK","باكستان"},{"AZ","أذربيجان"},{"GE","جورجيا"},{"AM","أرمينيا"},
            {"UA","أوكرانيا"},{"HK","هونغ كونغ"},{"JP","اليابان"},{"CN","الصين"},{"AU","أستراليا"},{"CA","كندا"}
    };
}

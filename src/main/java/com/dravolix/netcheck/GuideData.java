/*
 * Holds the router setup guide as static in-memory data, one Vendor per router brand, built fresh
 * by all() and looked up by brand through idFor(). Each Vendor carries, in order, the tasks login,
 * reboot, wifi and channel. Each Task holds an ordered list of Steps, and each Step pairs Arabic
 * instruction text with a screen mock and one of two confidence marks. The shared helpers login()
 * and reboot() build the steps common to all brands. Only Reyee routes its mocks through
 * browserMock(), which pins the address to the literal "{GW}" token.
 */
package com.dravolix.netcheck;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * محتوى دليل إعدادات الراوتر لكل علامة: الدخول، إعادة التشغيل، الواي فاي، والقناة.
 */
final class GuideData {

    /** مهمة إرشاد واحدة. */
    static final class Task {
        /**
         * Task id shared across brands: each vendor uses the same four ids "login", "reboot",
         * "wifi" and "channel", so the same task can be matched from one vendor to another by id.
         */
        final String id;
        final String title;
        /**
         * Steps keep insertion order, so the order of step() calls in the chain is the order the
         * user follows.
         */
        final List<Step> steps = new ArrayList<>();
        /** تحذير المهمة (إن وُجد). */
        String warn;

        /**
         * Starts with no steps and a null warn; the chained step() and warn() calls fill it in
         * afterwards.
         */
        Task(String id, String title) { this.id = id; this.title = title; }
        /**
         * Returns this so a whole task can be written as one chain, new
         * Task(...).step(...).step(...).warn(...). A null mock is accepted and stored as is, as in
         * Cudy's "Forget network" step and the text-only reboot steps.
         */
        Task step(String text, MockUiView.Mock mock, String confirm) {
            steps.add(new Step(text, mock, confirm)); return this;
        }
        /**
         * Overwrites any earlier warning rather than appending, so a second warn() call keeps only
         * the last text.
         */
        Task warn(String w) { this.warn = w; return this; }
    }

    /** خطوة: تعليمة + محاكاة شاشة + علامة الثقة. */
    static final class Step {
        /**
         * Instruction shown to the user; it may contain the literal token "{GW}", which this class
         * never replaces.
         */
        final String text;
        final MockUiView.Mock mock;
        /**
         * Confidence mark for the step: either CM or OK as passed by the builders, such as the
         * loginConf argument of login().
         */
        final String conf;

        Step(String text, MockUiView.Mock mock, String conf) {
            this.text = text; this.mock = mock; this.conf = conf;
        }
    }

    /** جهاز/علامة كاملة. */
    static final class Vendor {
        /**
         * Short brand id that all() assigns and idFor() returns, for example "tplink"; the two
         * must stay spelled the same for a lookup to find its vendor.
         */
        final String id;
        final String name;
        /**
         * Filled by each brand builder in the fixed order login, reboot, wifi, channel.
         */
        final List<Task> tasks = new ArrayList<>();
        /**
         * Defaults to empty rather than null, so a vendor whose builder never sets it still yields
         * a usable string; every builder shown does set both source and note.
         */
        String source = "";   // سطر المصدر
        String note = "";     // ملاحظة عامة

        Vendor(String id, String name) { this.id = id; this.name = name; }
    }

    private static final String CM = "◐";   // علامة خطوة غير مؤكدة بالكامل
    private static final String OK = "✔";   // علامة خطوة مؤكدة

    private static final String[] COMMON_BACKUP = null;

    static final String PASSWORD_TIPS = "اختر كلمة مرور 10 أحرف فأكثر، فيها أحرف "
            + "وأرقام، ولا تستعمل اسمك أو رقم هاتفك. وإن كان يوجد خيار الأمان "
            + "فاختر WPA2 أو WPA3.";

    static final String CHANNEL_TIPS = "على 2.4GHz استعمل القنوات 1 أو 6 أو 11 فقط وعرض 20MHz. "
            + "على 5GHz استعمل أقل قناة مزدحمة (مثلًا 36 إلى 48 أو 149 إلى 165) وعرض 80MHz، "
            + "أو 40MHz إذا البيت مزدحم. قناتك الحالية والجيران تراها في تقرير «الواي فاي» بالتطبيق.";

    static final String WIFI_CHANGE_WARN = "بعد الحفظ ينقطع الواي فاي عن كل الأجهزة "
            + "(هواتف، تلفاز، كاميرات) وتحتاج إدخال كلمة المرور الجديدة في كل منها.";

    /**
     * Private constructor: the class is only a holder of static data and builders.
     */
    private GuideData() {}

    /** القائمة الكاملة للعلامات. */
    static List<Vendor> all() {
        // Builds a new list with new Vendor objects on every call, so a caller that mutates a
        // vendor or a task does not affect later calls.
        List<Vendor> out = new ArrayList<>();
        // Display order is fixed here: Reyee, TP-Link, Tenda, Cudy, then Huawei.
        out.add(reyee());
        out.add(tplink());
        out.add(tenda());
        out.add(cudy());
        out.add(huawei());
        return out;
    }

    /** يطابق اسم الجهاز أو الشركة إلى معرّف العلامة، أو null عند عدم التطابق. */
    static String idFor(String model) {
        // A null model returns null straight away, the same answer as an unknown brand.
        if (model == null) return null;
        // Locale.ROOT keeps lower-casing independent of the device language, so "TENDA" becomes
        // "tenda" even on locales with special casing rules.
        String m = model.toLowerCase(Locale.ROOT);
        // Checks run top to bottom and the first substring hit wins; for example "Ruijie Reyee
        // EG105G" returns "reyee" before any later check is tried.
        if (m.contains("ruijie") || m.contains("reyee")) return "reyee";
        // Only the hyphenated and joined spellings match; "TP-LINK Archer C6" gives "tplink",
        // while "TP Link", written with a space, falls through to null.
        if (m.contains("tp-link") || m.contains("tplink")) return "tplink";
        if (m.contains("tenda")) return "tenda";
        if (m.contains("cudy")) return "cudy";
        if (m.contains("huawei")) return "huawei";
        // No brand substring found: callers receive null, which is not an id of any vendor in
        // all().
        return null;
    }

    // =======================================================================
    // Reyee
    // =======================================================================
    private static Vendor reyee() {
        // The id "reyee" must equal the value idFor() returns for Ruijie or Reyee models.
        Vendor v = new Vendor("reyee", "Ruijie Reyee");
        v.source = "المصدر: واجهة Reyee eWeb الفعلية على راوتر EG105G-V3 (رأيناها بالصور)، "
                + "ودليل Ruijie Reyee RG-EW Configuration Manual.";
        v.note = "الأسماء الظاهرة بالإنجليزية في الصفحة. إذا عندك أكثر من نقطة وصول (AP) "
                + "فتخطيط القنوات تلقائي، فلا تغيّره يدويًا إلا لسبب.";

        // Reyee has no fixed address here, so the token itself is passed as the login url; the
        // browser step then shows "{GW}" in both of its sentences.
        String GW = "{GW}";
        // Left-menu entries reused by every Reyee mock; activeTab 1 in the calls below is the
        // second entry, "Workspace".
        String[] menu = {"Gateway", "Workspace", "Devices", "Clients", "System"};

        // --- الدخول ---
        v.tasks.add(login(GW,
                "اكتب كلمة مرور الإدارة التي وضعها المكتب أو من ركّب الشبكة (ليست بالضرورة "
                        + "كلمة الواي فاي). إن لم تعرفها فاسأل المكتب ولا تضغط Reset.",
                browserMock("", menu,
                        1, "Physical Topology", new String[][]{
                                {"Gateway", "EG105G-V3"}, {"AP", "EW3000GX"}}, -1, null, false),
                "تظهر لك الصفحة الرئيسية (Physical Topology): القائمة اليسرى فيها "
                        + "Gateway وWorkspace وDevices وClients وSystem. أغلب الإعدادات تحت Workspace.",
                OK, CM));

        // --- إعادة التشغيل ---
        v.tasks.add(reboot(
                "وإن أردت من الصفحة: Workspace ← قسم Network-Wide ← Reboot ← تأكيد. "
                        + "(الراوتر يقطع الإنترنت قرابة دقيقتين).",
                OK, false));

        // --- تغيير اسم وكلمة مرور الواي فاي ---
        v.tasks.add(new Task("wifi", "تغيير اسم وكلمة مرور الواي فاي")
                .step("ادخل الصفحة (شرح «الدخول») ثم اضغط Workspace من القائمة اليسرى.",
                        browserMock("", menu, 1, "Workspace",
                                new String[][]{{"Wireless", ""}, {"Wired", ""}, {"Network-Wide", ""}},
                                -1, null, false), OK)
                .step("تحت قسم Wireless اضغط Wi-Fi.",
                        browserMock("", menu, 1, "Wireless",
                                new String[][]{{"Wi-Fi", ">"}, {"Radio Settings", ">"}, {"AP Mesh", ">"}},
                                0, null, false), OK)
                .step("غيّر «اسم الشبكة» و«كلمة المرور» ثم اضغط Save. " + PASSWORD_TIPS,
                        browserMock("", menu, 1, "Wi-Fi",
                                new String[][]{{"Wi-Fi Name", "MyNetwork"},
                                        {"Password", "••••••••••"}}, 1, "Save", true), OK)
                .warn(WIFI_CHANGE_WARN));

        // --- تغيير قناة الواي فاي ---
        v.tasks.add(new Task("channel", "تغيير قناة الواي فاي")
                .step("ادخل الصفحة ثم Workspace ← Wireless ← Radio Settings.",
                        browserMock("", menu, 1, "Wireless",
                                new String[][]{{"Wi-Fi", ">"}, {"Radio Settings", ">"}, {"AP Mesh", ">"}},
                                1, null, false), OK)
                .step("اختر نطاق 2.4G أو 5G، وغيّر Channel من Auto إلى قناة محددة، "
                                + "والعرض Channel Width إن لزم. " + CHANNEL_TIPS,
                        browserMock("", menu, 1, "Radio Settings",
                                new String[][]{{"Band", "5G"}, {"Channel", "Auto"}, {"Channel Width", "80MHz"}},
                                1, "Save", false), OK)
                .step("اضغط Save؛ يُطبَّق فورًا حسب دليل Reyee. جرّب بعدها «اصلح لي» في التطبيق "
                                + "لترى هل تحسّن التذبذب.",
                        browserMock("", menu, 1, "Radio Settings",
                                new String[][]{{"Channel", "36"}}, 0, "Save", true), OK)
                .warn("إذا عندك أكثر من نقطة وصول فلا تضع القناة نفسها على كل النقاط: "
                        + "يتزاحمون على نفس الهواء. الأفضل ترك التخطيط التلقائي ما لم تكن هناك مشكلة."));

        // Returns the Reyee vendor with its four tasks: login, reboot (four steps, since a page
        // path is given), wifi (three steps) and channel (three steps).
        return v;
    }

    // =======================================================================
    // TP-Link
    // =======================================================================
    private static Vendor tplink() {
        Vendor v = new Vendor("tplink", "TP-Link");
        v.source = "المصدر: أدلة TP-Link الرسمية (العنوان tplinkwifi.net أو 192.168.0.1، "
                + "ومسار Advanced ← Wireless ← Wireless Settings).";
        v.note = "الواجهة تتغير بين الموديلات (قديمة/جديدة). إذا ما وجدت الاسم نفسه "
                + "فابحث عن خيار بنفس المعنى.";

        // Address shown to the user in the login instruction only; the mocks carry their own URL
        // string.
        String GW = "tplinkwifi.net أو 192.168.0.1";
        // Two top tabs used by the login and wifi mocks; activeTab 0 selects "Basic".
        String[] top = {"Basic", "Advanced"};
        // Advanced-menu tabs for the channel mocks; index 2 selects "Wireless".
        String[] adv = {"Status", "Network", "Wireless", "Guest Network", "System"};

        // --- الدخول ---
        v.tasks.add(login(GW,
                "اكتب كلمة مرور الإدارة (admin password) التي وضعتها عند أول تشغيل. إن "
                        + "نسيتها فلا حل إلا Reset للمصنع فاسأل المكتب أولًا.",
                MockUiView.Mock.browser("http://tplinkwifi.net", top, 0, "Network Map",
                        new String[][]{{"Internet", "Connected"}, {"Wireless", "2.4G | 5G"}},
                        -1, null, false),
                "بعد الدخول يظهر في الأعلى تبويبان: Basic (إعدادات سهلة) وAdvanced (كل الإعدادات).",
                OK, CM));

        // --- إعادة التشغيل ---
        v.tasks.add(reboot(
                "وإن أردت من الصفحة: Advanced ← System ← Reboot (في الواجهات القديمة "
                        + "System Tools ← Reboot) ← Reboot. المسار يختلف حسب الموديل.",
                CM, false));

        // --- تغيير اسم وكلمة مرور الواي فاي ---
        v.tasks.add(new Task("wifi", "تغيير اسم وكلمة مرور الواي فاي")
                .step("ادخل الصفحة ثم افتح تبويب Basic واختر Wireless "
                                + "(أو Advanced ← Wireless ← Wireless Settings).",
                        MockUiView.Mock.browser("http://tplinkwifi.net", top, 0, "Basic",
                                new String[][]{{"Network Map", ""}, {"Internet", ""}, {"Wireless", ">"}},
                                2, null, false), CM)
                .step("غيّر Network Name (SSID) وPassword للنطاقين 2.4GHz و5GHz ثم اضغط Save. "
                                + PASSWORD_TIPS,
                        MockUiView.Mock.browser("http://tplinkwifi.net", top, 0, "Wireless",
                                new String[][]{{"Network Name", "MyNetwork"},
                                        {"Password", "••••••••••"}}, 1, "Save", true), OK)
                .warn(WIFI_CHANGE_WARN));

        // --- تغيير قناة الواي فاي ---
        v.tasks.add(new Task("channel", "تغيير قناة الواي فاي")
                .step("ادخل الصفحة ثم Advanced ← Wireless ← Wireless Settings.",
                        MockUiView.Mock.browser("http://tplinkwifi.net", adv, 2, "Wireless Settings",
                                new String[][]{{"2.4GHz", "On"}, {"5GHz", "On"}}, -1, null, false), OK)
                .step("لكل نطاق غيّر Channel من Auto إلى قناة محددة وChannel Width. " + CHANNEL_TIPS,
                        MockUiView.Mock.browser("http://tplinkwifi.net", adv, 2, "Wireless Settings",
                                new String[][]{{"Channel", "Auto"}, {"Channel Width", "Auto"},
                                        {"Transmit Power", "High"}}, 0, "Save", false), OK)
                .step("اضغط Save ثم جرّب «اصلح لي». يرجع التغيير ويتحسن بالعادة خلال ثوانٍ.",
                        MockUiView.Mock.browser("http://tplinkwifi.net", adv, 2, "Wireless Settings",
                                new String[][]{{"Channel", "36"}}, 0, "Save", true), OK));

        // Returns TP-Link with the same four task ids; its reboot page step is marked CM because
        // the menu path differs between models.
        return v;
    }

    // =======================================================================
    // Tenda
    // =======================================================================
    private static Vendor tenda() {
        // The id "tenda" matches what idFor() returns for any model containing "tenda".
        Vendor v = new Vendor("tenda", "Tenda");
        v.source = "المصدر: أدلة MicroCenter لراوترات Tenda (WLAN Settings ← Basic Settings "
                + "← Channel ← Apply، وSystem Settings ← Reboot لـAC15).";
        v.note = "الواجهات تختلف كثيرًا بين موديلات Tenda (AC وFH وAX). الأسماء أدناه "
                + "الأشهر، وإذا اختلف عندك فابحث عن الخيار بنفس المعنى.";
        // Menu for the login and wifi mocks. The channel mocks pass their own inline array, where
        // index 1 is "WLAN Settings" instead of "Wireless Settings".
        String[] top = {"Internet Settings", "Wireless Settings", "Advanced", "System Settings"};

        // --- الدخول ---
        v.tasks.add(login("tendawifi.com أو 192.168.0.1 (وفي بعض الموديلات 192.168.1.1)",
                "اسم المستخدم وكلمة المرور غالبًا admin / admin، أو كلمة المرور التي "
                        + "وضعتها عند أول إعداد. وفي بعض الإصدارات الجديدة تكون مثل كلمة الواي فاي.",
                MockUiView.Mock.browser("http://tendawifi.com", top, -1, "Status",
                        new String[][]{{"Internet", "Connected"}, {"Wi-Fi", "On"}}, -1, null, false),
                "بعد الدخول تظهر القائمة: Internet Settings وWireless Settings وAdvanced "
                        + "وSystem Settings (حسب الموديل).", OK, CM));

        // --- إعادة التشغيل ---
        v.tasks.add(reboot(
                "وإن أردت من الصفحة: System Settings ← Reboot (في بعض الموديلات: Advanced "
                        + "← Tools ← Reboot أو System Tools ← Reboot) ← Reboot. "
                        + "ينقطع الاتصال قرابة 45 ثانية.", OK, false));

        // --- تغيير اسم وكلمة مرور الواي فاي ---
        v.tasks.add(new Task("wifi", "تغيير اسم وكلمة مرور الواي فاي")
                .step("ادخل الصفحة ثم Wireless Settings ← Wi-Fi Name and Password.",
                        MockUiView.Mock.browser("http://tendawifi.com", top, 1, "Wireless Settings",
                                new String[][]{{"Wi-Fi Name and Password", ">"}, {"Wireless Schedule", ">"}},
                                0, null, false), OK)
                .step("غيّر Wi-Fi Name وWi-Fi Password (8 أحرف على الأقل) ثم Save. وفي بعض "
                                + "الموديلات القديمة المسار: Advanced Settings ← Wireless ← Wireless Security. "
                                + PASSWORD_TIPS,
                        MockUiView.Mock.browser("http://tendawifi.com", top, 1, "Wi-Fi Name and Password",
                                new String[][]{{"Wi-Fi Name", "MyNetwork"},
                                        {"Wi-Fi Password", "••••••••••"}}, 1, "Save", true), OK)
                .warn(WIFI_CHANGE_WARN));

        // --- تغيير قناة الواي فاي ---
        v.tasks.add(new Task("channel", "تغيير قناة الواي فاي")
                .step("ادخل الصفحة ثم WLAN Settings ← Basic Settings (في بعض الموديلات "
                                + "Wireless Settings ← Channel & Bandwidth).",
                        MockUiView.Mock.browser("http://tendawifi.com",
                                new String[]{"Internet Settings", "WLAN Settings", "Advanced", "System Tools"},
                                1, "Basic Settings",
                                new String[][]{{"SSID", "MyNetwork"}, {"Channel", "Auto"}}, 1, null, false), OK)
                .step("اضغط على قائمة Channel واختر القناة المطلوبة (وعرض القناة Bandwidth إن وُجد) "
                                + "ثم اضغط Apply. " + CHANNEL_TIPS,
                        MockUiView.Mock.browser("http://tendawifi.com",
                                new String[]{"Internet Settings", "WLAN Settings", "Advanced", "System Tools"},
                                1, "Basic Settings",
                                new String[][]{{"Channel", "6"}, {"Bandwidth", "20MHz"}}, 0, "Apply", true), OK));

        // Returns Tenda; its channel task has two steps and, unlike its wifi task, no warning.
        return v;
    }

    // =======================================================================
    // Cudy
    // =======================================================================
    private static Vendor cudy() {
        // The id "cudy" matches what idFor() returns for any model containing "cudy".
        Vendor v = new Vendor("cudy", "Cudy");
        v.source = "المصدر: دليل Cudy الرسمي (How to customize wireless settings): General "
                + "Settings ← Wireless، والعنوان cudy.net أو 192.168.10.1.";
        v.note = "في بعض الموديلات العنوان 192.168.1.1. اسم قسم «إعادة التشغيل» لم أؤكده "
                + "من وثائق Cudy فاكتب ما تراه (Reboot أو Restart).";
        // Two tabs; every Cudy mock passes activeTab 0, selecting "General Settings".
        String[] tabs = {"General Settings", "Advanced Settings"};

        // --- الدخول ---
        v.tasks.add(login("cudy.net أو 192.168.10.1",
                "كلمة المرور الافتراضية admin. وفي الإصدار 2.x يطلب منك الجهاز أن "
                        + "تنشئ كلمة مرور جديدة عند أول دخول. إن تغيّرت ولا تتذكرها فاسأل المكتب.",
                MockUiView.Mock.browser("http://cudy.net", tabs, 0, "Status",
                        new String[][]{{"Internet", "Connected"}}, -1, null, false),
                "بعد الدخول تظهر القائمة العامة: General Settings (الإعدادات اليومية) "
                        + "وAdvanced Settings (متقدمة).", OK, OK));

        // --- إعادة التشغيل ---
        v.tasks.add(reboot(
                "وإن أردت من الصفحة: ابحث في Advanced Settings أو System عن Reboot "
                        + "(أو Restart) ← تأكيد. الاسم يختلف حسب الإصدار.", CM, false));

        // --- تغيير اسم وكلمة مرور الواي فاي ---
        v.tasks.add(new Task("wifi", "تغيير اسم وكلمة مرور الواي فاي")
                .step("ادخل الصفحة ثم General Settings ← Wireless.",
                        MockUiView.Mock.browser("http://cudy.net", tabs, 0, "Wireless",
                                new String[][]{{"2.4GHz", "On"}, {"5GHz", "On"}}, -1, null, false), OK)
                .step("غيّر Wireless SSID وPassword ثم Save & Apply. إذا كانت Smart Connect مفعّلة "
                                + "فالنطاقان يأخذان الاسم والكلمة نفسيهما. " + PASSWORD_TIPS,
                        MockUiView.Mock.browser("http://cudy.net", tabs, 0, "Wireless",
                                new String[][]{{"SSID", "MyNetwork"},
                                        {"Password", "••••••••••"}}, 1, "Save & Apply", true), OK)
                .step("بعض الأجهزة لا تعرف الكلمة الجديدة: على الجهاز اختر «نسيان الشبكة» (Forget) "
                        + "ثم اتصل من جديد.", null, OK)
                .warn(WIFI_CHANGE_WARN));

        // --- تغيير قناة الواي فاي ---
        v.tasks.add(new Task("channel", "تغيير قناة الواي فاي")
                .step("ادخل الصفحة ثم General Settings ← Wireless ثم اضغط Advanced (متقدم).",
                        MockUiView.Mock.browser("http://cudy.net", tabs, 0, "Wireless",
                                new String[][]{{"SSID", "MyNetwork"}, {"Advanced", ">"}}, 1, null, false), OK)
                .step("غيّر Channel للنطاقين 2.4GHz و5GHz، وChannel Width (2.4: \u200f20 أو 40MHz، "
                                + "5: \u200f20 أو 40 أو 80MHz). تنصح Cudy بعدم تغيير الافتراضي إلا لضرورة. "
                                + CHANNEL_TIPS,
                        MockUiView.Mock.browser("http://cudy.net", tabs, 0, "Advanced",
                                new String[][]{{"Channel", "Auto"}, {"Channel Width", "80MHz"}},
                                0, "Save & Apply", true), OK)
                .warn("يُغيَّر الـChannel فقط عندما يعمل الراوتر بوضع Wireless Router أو "
                        + "Access Point، وليس WISP."));

        // Returns Cudy. The wifi task has three steps, the last text-only with a null mock, and
        // the channel task carries its own operating-mode warning instead of WIFI_CHANGE_WARN.
        return v;
    }

    // =======================================================================
    // Huawei ONT مُدار من مكتب المزوّد
    // =======================================================================
    private static Vendor huawei() {
        // The display name adds an Arabic qualifier, but the id stays "huawei" so it still matches
        // idFor().
        Vendor v = new Vendor("huawei", "Huawei (ONT من الـOLT)");
        v.source = "المصدر: دليل Huawei لأجهزة EchoLife EG8145V5 "
                + "(Advanced Configuration ← WLAN ← 2.4G Basic Network Settings). "
                + "الموديل عندك قد يكون HG8145V5 أو غيره.";
        v.note = "جهاز Huawei هذا يديره مكتب المزوّد (OLT). كلمة الإدارة والإعدادات "
                + "المتقدمة غالبًا مقفلة، وإعادة الضبط قد تقطع الخدمة. تغيير اسم "
                + "وكلمة الواي فاي هو الآمن عادةً.";
        // Fixed address of this device type, passed to login() for the instruction text.
        String GW = "192.168.100.1";
        // Six-tab menu for the wifi and channel mocks, where activeTab 3 is "WLAN". The login mock
        // passes a shorter four-tab list instead.
        String[] top = {"Status", "WAN", "LAN", "WLAN", "Security", "System Tools"};

        // --- الدخول ---
        v.tasks.add(login(GW,
                "المستخدم وكلمة المرور تحددها شركة الإنترنت وتختلف بين المشتركين "
                        + "(أحيانًا مكتوبة على ملصق الجهاز). إن لم تعمل فاسأل المكتب ولا "
                        + "تحاول التخمين.",
                MockUiView.Mock.browser("http://192.168.100.1", new String[]{"Status", "WAN", "LAN", "WLAN"},
                        0, "Device Information",
                        new String[][]{{"Model", "HG8145V5"}, {"PON", "Registered"}}, -1, null, false),
                "بعد الدخول: إعدادات الواي فاي تحت قسم WLAN ضمن Advanced Configuration "
                        + "(حسب الإصدار).", OK, CM));

        // --- إعادة التشغيل ---
        v.tasks.add(reboot(null, OK, true));

        // --- تغيير اسم وكلمة مرور الواي فاي ---
        Task wifi = new Task("wifi", "تغيير اسم وكلمة مرور الواي فاي");
        // Chaining on the local variable adds the steps in place; the task is registered only
        // afterwards by v.tasks.add(wifi), which has the same effect as the inline form used for
        // the other brands.
        wifi.step("ادخل الصفحة ثم Advanced Configuration ← WLAN ← 2.4G Basic Network Settings "
                        + "(للنطاق 5GHz: 5G Basic Network Settings).",
                MockUiView.Mock.browser("http://192.168.100.1", top, 3, "2.4G Basic Network Settings",
                        new String[][]{{"Enable WLAN", "On"}, {"SSID", "MyNetwork"}}, -1, null, false), OK)
                .step("غيّر SSID Name وWPA PreSharedKey (كلمة المرور) ثم اضغط Apply. "
                        + "كرّر للنطاق 5G إن أردت. " + PASSWORD_TIPS,
                MockUiView.Mock.browser("http://192.168.100.1", top, 3, "2.4G Basic Network Settings",
                        new String[][]{{"SSID Name", "MyNetwork"},
                                {"WPA PreSharedKey", "••••••••••"}}, 1, "Apply", true),
                OK)
                .warn(WIFI_CHANGE_WARN);
        // Registration after construction keeps the task order login, reboot, wifi, channel, the
        // same as for the other brands.
        v.tasks.add(wifi);

        // --- تغيير قناة الواي فاي ---
        Task channel = new Task("channel", "تغيير قناة الواي فاي");
        // Both channel steps are marked CM, and the second has a null mock, so only the first step
        // shows a screen.
        channel.step("ادخل الصفحة ثم Advanced Configuration ← WLAN ← 2.4G Basic Network Settings. "
                        + "ابحث عن حقل Channel وChannel Width في الصفحة نفسها.",
                MockUiView.Mock.browser("http://192.168.100.1", top, 3, "2.4G Basic Network Settings",
                        new String[][]{{"Channel", "Automatic"}, {"Channel Width", "20/40 MHz"}}, 0, "Apply", false), CM)
                .step("اختر قناة ثابتة ثم Apply. " + CHANNEL_TIPS, null, CM)
                .warn("بعض الشركات تُخفي حقل القناة أو تقفله على المشترك. إن لم يظهر عندك "
                        + "فأرسل لنا التقرير ونغيّرها من جهتنا.");
        // Added last, keeping channel as the fourth task.
        v.tasks.add(channel);

        // Returns Huawei; its reboot task was built with fiber set to true and no page path, so it
        // has three steps and the longer Reset warning.
        return v;
    }

    // ----------------------- بناة مشتركة -----------------------

    private static Task login(String url, String before, MockUiView.Mock loginMock,
                              String after, String conf, String loginConf) {
        // Builds four steps in a fixed order: join the router network (always OK), type the
        // address (conf), enter the password on a fresh login-form mock (loginConf), and see the
        // home page on the brand's own mock (conf). For example, Cudy passes OK, OK and gets four
        // OK marks; the other four brands pass OK, CM, so only the password step is CM.
        return new Task("login", "الدخول لصفحة الراوتر")
                .step("اتصل بواي فاي الراوتر (أو بكابل). يجب أن تكون على شبكة الراوتر "
                        + "نفسه ليظهر لك.", MockUiView.Mock.simple(MockUiView.PHONE, "", "Wi-Fi"), OK)
                .step("افتح المتصفح (Chrome أو غيره) واكتب في شريط العنوان: " + url + "، ثم Enter. "
                        + "وأسهل وأضمن: العنوان الذي قرأه التطبيق من شبكتك: {GW}.",
                        MockUiView.Mock.browser("http://{GW}", new String[0], -1, "",
                                new String[0][], -1, null, false), conf)
                .step(before, loginMock(), loginConf)
                .step(after, loginMock, conf);
    }

    /**
     * Builds the reboot task shared by all brands. divergence is an optional brand-specific page
     * path, check is its confidence mark, and fiber switches the LED label and the Reset warning
     * to the fiber-line wording.
     */
    private static Task reboot(String divergence, String check, boolean fiber) {
        // The first two steps are the same for every brand; only the LED mock label depends on
        // fiber.
        Task t = new Task("reboot", "إعادة تشغيل الراوتر")
                .step("اسحب كابل الكهرباء من الراوتر (أو اطفئه بزر Power) وانتظر 30 "
                        + "ثانية كاملة. لا تستعجل: الانتظار يفرّغ ذاكرة الجهاز.",
                        MockUiView.Mock.simple(MockUiView.POWER, "", "Unplug 30 s"), OK)
                .step("أعد الكابل وانتظر من دقيقتين إلى 3 دقائق حتى تثبت الأضواء. الطبيعي: "
                        + "Power ثابت، وضوء الإنترنت (WAN أو PON) ثابت، وWiFi يضيء.",
                        MockUiView.Mock.simple(MockUiView.LED, "",
                                fiber ? "LOS أحمر = الألياف غير مستقبَلة" : "LED"), OK);
        // With a null divergence the task has three steps, otherwise four; check is only used for
        // this optional step, so Huawei's OK argument has no effect.
        if (divergence != null) {
            t.step(divergence, null, check);
        }
        // The closing step and the warning are always added last, after the optional step; the
        // warning appends the service-loss clause only when fiber is true.
        t.step("بعد الإقلاع افتح أي موقع. إذا رجعت المشكلة بعد دقائق فهي ليست من التعليق "
                        + "البسيط: أرسل تقرير «اصلح لي» للمكتب.", null, OK)
                .warn("لا تضغط زر Reset (الثقب الصغير) أبدًا للإعادة العادية؛ يمسح كل الإعدادات"
                        + (fiber ? " وقد يقطع الخدمة عنك حتى يعيد المكتب ضبط الجهاز." : "."));
        // Returns the task ready for v.tasks.add; callers do not add further steps.
        return t;
    }

    /**
     * Makes a new mock on each call and then sets its fields, so the changes made here never reach
     * a mock used by another task or vendor.
     */
    private static MockUiView.Mock loginMock() {
        // The empty third argument is overridden for display by the title and button set below.
        MockUiView.Mock m = MockUiView.Mock.simple(MockUiView.LOGIN, "http://{GW}", "");
        // These field writes require title, button and buttonHl to be mutable fields of
        // MockUiView.Mock.
        m.title = "Log In";
        m.button = "Log In";
        m.buttonHl = true;
        return m;
    }

    /** محاكاة صفحة الراوتر على عنوان {GW}؛ وسيط url لا يُستعمل. */
    private static MockUiView.Mock browserMock(String url, String[] tabs, int activeTab,
                                               String head, String[][] rows, int hlRow,
                                               String button, boolean hlButton) {
        return MockUiView.Mock.browser("http://{GW}", tabs, activeTab, head,
                rows, hlRow, button, hlButton);
    }
}

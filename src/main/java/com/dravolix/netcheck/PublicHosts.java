package com.dravolix.netcheck;

/**
 * العناوين العامة الثابتة التي يقيس بها التطبيق، في مكان واحد. كل عنوان يُقرأ من إعداد
 * netcheck.* إن وُجد (منصة الاختبار المحلية توجّهها إلى هذا الجهاز)، وإلا فالعنوان الحقيقي.
 */
final class PublicHosts {
    static final String CLOUDFLARE = System.getProperty("netcheck.cloudflare", "1.1.1.1");
    static final String GOOGLE = System.getProperty("netcheck.google", "8.8.8.8");
    static final String QUAD9 = System.getProperty("netcheck.quad9", "9.9.9.9");
    /** عنوان TEST-NET لا يجوز أن يردّ. */
    static final String TESTNET = System.getProperty("netcheck.testnet", "192.0.2.53");
    static final String SSDP = System.getProperty("netcheck.ssdp", "239.255.255.250");
    static final String MDNS = System.getProperty("netcheck.mdns", "224.0.0.251");

    private PublicHosts() {}
}

package com.dravolix.netcheck;

/** محرك فحص تقوده شاشة IntelScreen: يبث أسطره عبر DeepTrace.Listener. */
interface ScanEngine {
    void start();
    void cancel();

    /** ينشئ محركًا جديدًا لكل تشغيل. */
    interface Factory {
        ScanEngine create(DeepTrace.Listener listener);
    }
}

package com.xiaomi.appuniverse.util;

/**
 * Every beginSection must be paired with endSection on the same thread.
 */
public class Trace {

    /**
     * Writes a trace message to indicate that a given section of code has begun.
     *
     * @param sectionName A unique name for the code section. This text will be displayed on
     *                    trace viewers
     *                    and other tools for analyzing traces of app performance.
     */
    public static void beginSection(String sectionName) {
        android.os.Trace.beginSection(sectionName);
    }

    /**
     * Writes a trace message to indicate that a given section of code has ended.
     */
    public static void endSection() {
        android.os.Trace.endSection();
    }

}

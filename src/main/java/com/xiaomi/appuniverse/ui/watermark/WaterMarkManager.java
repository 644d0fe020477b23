package com.xiaomi.appuniverse.ui.watermark;

/**
 * The app-wide watermark: its style and default text, set once when the app starts. Pages show it
 * through a WaterMarkView only while a text is set.
 */
public class WaterMarkManager {
    private static volatile WaterMarkInfo sInfo = WaterMarkInfo.create().generate();
    private static volatile String[] sText = new String[0];

    public static void setInfo(WaterMarkInfo info) {
        if (info != null) {
            sInfo = info;
        }
    }

    public static WaterMarkInfo getInfo() {
        return sInfo;
    }

    /**
     * One string per line; no text hides the watermark.
     */
    public static void setText(String... text) {
        sText = text == null ? new String[0] : text.clone();
    }

    public static String[] getText() {
        return sText.clone();
    }

    public static boolean hasText() {
        for (String line : sText) {
            if (line != null && !line.isEmpty()) {
                return true;
            }
        }
        return false;
    }
}

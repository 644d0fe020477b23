/*
 * Holds one tab's badge state: per-channel dot flags and per-channel counts in concurrent maps,
 * which can be merged from another instance and summarized into a dot decision and a number.
 */
package com.xiaomi.appuniverse.data;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TabIndicatorData {
    public static final String CHANNEL_COMMENT = "comment";
    public static final String CHANNEL_UPDATE = "update";
    public final Map<String, Boolean> dotMap = new ConcurrentHashMap();
    public final Map<String, Integer> numberMap = new ConcurrentHashMap();
    public final String tabTag;

    public TabIndicatorData(String tabTag) {
        this.tabTag = tabTag;
    }

    /**
     * Only positive counts add up, e.g. update 3 and comment -1 give 3; an empty map gives 0.
     */
    public int getNumberSum() {
        int i = 0;
        for (Integer intValue : this.numberMap.values()) {
            int intValue2 = intValue.intValue();
            if (intValue2 > 0) {
                i += intValue2;
            }
        }
        return i;
    }

    public void merge(TabIndicatorData tabIndicatorData) {
        // Entries from the other instance overwrite same-channel entries here, and channels absent
        // there are kept.
        this.dotMap.putAll(tabIndicatorData.dotMap);
        this.numberMap.putAll(tabIndicatorData.numberMap);
    }

    public boolean shouldShowDot() {
        for (Boolean booleanValue : this.dotMap.values()) {
            if (booleanValue.booleanValue()) {
                return true;
            }
        }
        return false;
    }
}

/*
 * Holds fail-over rules that map a download engine type to the engine type a download may switch
 * to. put adds or replaces a rule, and a lookup returns -1 when the type has no rule.
 */
package com.xiaomi.appuniverse.business_core.downloadinstall.data;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class FailOverRules implements Serializable {
    private final Map<Integer, Integer> failOverRuleMap;

    public FailOverRules() {
        failOverRuleMap = new HashMap<>();
    }

    //检查是否存在转移下载的规则。
    public boolean canDownloadEscape(int type) { return failOverRuleMap.containsKey(type); }

    public void clear(){
        failOverRuleMap.clear();
    }

    //得到支持转移下载的引擎类型，如果无则返回-1。
    public int getDownloadEscapeEngineType(int type) {
        if (canDownloadEscape(type)) {
            Integer r = failOverRuleMap.get(type);
            // The null check keeps unboxing from throwing if a null value is stored.
            if (r != null) return r;
        }
        return -1;
    }

    public void put(int downloadEngineType, int escapeEngineType) {
        failOverRuleMap.put(downloadEngineType, escapeEngineType);
    }

}

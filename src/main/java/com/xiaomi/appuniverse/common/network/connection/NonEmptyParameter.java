/*
 * Copies another Parameter but drops every entry whose value is null or empty. The copy keeps the
 * sorted key order, because add stores into this instance's own TreeMap-backed map.
 */
package com.xiaomi.appuniverse.common.network.connection;

import android.text.TextUtils;

import java.util.Map;
import java.util.Set;

public class NonEmptyParameter extends Parameter {
    public NonEmptyParameter(Parameter parameter) {
        if (!parameter.isEmpty()) {
            Map params = parameter.getParams();
            for (String key : (Set<String>) params.keySet()) {
                String value = (String) params.get(key);
                if (!TextUtils.isEmpty(value)) {
                    add(key, value);
                }
            }
        }
    }
}

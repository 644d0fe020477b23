// Stand-in for the system analytics SDK (com.xiaomi.analytics): an ad event with its monitor URLs and content.
package com.xiaomi.analytics;

import org.json.JSONObject;

import java.util.Iterator;
import java.util.List;

public class AdAction extends Action {
    public AdAction(String event) {
        addParam("e", event);
    }

    public AdAction addAdMonitor(List<String> urls) {
        if (urls != null && !urls.isEmpty()) {
            addParam("_ad_monitor_", new org.json.JSONArray(urls));
        }
        return this;
    }

    /** Copies each field of content into the event; null adds nothing. */
    public AdAction addContent(JSONObject content) {
        if (content != null) {
            for (Iterator<String> keys = content.keys(); keys.hasNext(); ) {
                String key = keys.next();
                addParam(key, content.opt(key));
            }
        }
        return this;
    }

    public AdAction setCategory(String category) {
        addParam("_category_", category);
        return this;
    }
}

/*
 * Builds a bubble from JSON with an optional icon URL, a required map of language to text, and a
 * color. Any parse error makes createFrom return null. getText picks the text for the current page
 * language and falls back to defaultText when that text is empty.
 */
package com.xiaomi.appuniverse.model;

import com.xiaomi.appuniverse.util.ColorUtils;
import com.xiaomi.appuniverse.util.ExceptionUtils;
import com.xiaomi.appuniverse.util.TextUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class BubbleInfo {
    /**
     * Color kept when the JSON gives none.
     */
    public static final int COLOR_INVALID = 0xffffff;

    public String iconUrl;
    public String defaultText;
    public Map<String, String> textMap = new HashMap<>();
    public int color = COLOR_INVALID;

    public static BubbleInfo createFrom(JSONObject json) {

        if (json == null) {
            return null;
        }

        try {
            BubbleInfo info = new BubbleInfo();
            String icon = json.optString("iconUrl");
            if (!TextUtils.isEmpty(icon)) {
                info.iconUrl = icon;
            }

            // getJSONObject throws when "text" is missing or not an object, so the whole bubble is
            // rejected.
            JSONObject textJson = json.getJSONObject("text");
            Iterator<String> it = textJson.keys();
            for (; it.hasNext(); ) {
                String lang = it.next();
                info.textMap.put(lang, textJson.getString(lang));
            }

            String color = json.optString("color");
            if (color != null) {
                info.color = ColorUtils.stringToColorInt(color);
            }

            return info;
        } catch (Exception e) {
            // Hands the error to ExceptionUtils; if that does not throw, the method returns null
            // below.
            ExceptionUtils.throwExceptionIfDebug("Exception when parsing BubbleInfo", e);
        }
        return null;
    }

    /**
     * An empty or missing entry for the language falls back to defaultText. The result is null or
     * empty when neither holds text.
     */
    public String getText() {
        String lang = PageConfig.getLang();
        String text = textMap.get(lang);
        if (TextUtils.isEmpty(text) && !TextUtils.isEmpty(defaultText)) {
            text = defaultText;
        }
        return text;
    }
}

package com.xiaomi.appuniverse.data;

import com.xiaomi.appuniverse.util.Client;
import com.xiaomi.appuniverse.util.CollectionUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON object whose get/opt look up a build-type-prefixed variant of each key.
 */
public class OverlayedJSONObject extends JSONObject {
    private static List<String> sPrefixList = CollectionUtils.newArrayList(new String[0]);

    static {
        // key prefixes by build type; the last existing key in this order is used
        sPrefixList.add("");
        if (Client.getMiuiBuildType() == Client.BUILD_TYPE_ALPHA){
            sPrefixList.add("alpha-");
            sPrefixList.add("alpha-dev-");
        } else if (Client.getMiuiBuildType() == Client.BUILD_TYPE_DEV){
            sPrefixList.add("dev-");
            sPrefixList.add("alpha-dev-");
        } else if (Client.getMiuiBuildType() == Client.BUILD_TYPE_STABLE){
            sPrefixList.add("stable-");
        }
    }

    @Override
    public Object get(String key) throws JSONException {
        return super.get(getOverlayedName(key));
    }

    @Override
    public Object opt(String key) {
        return super.opt(getOverlayedName(key));
    }

    /**
     * Later matches override earlier ones, and "" comes first, so a plain key is used only when
     * no variant for this build exists. On an alpha build, "alpha-dev-x" beats "alpha-x".
     */
    private String getOverlayedName(String name) {
        String result = name;
        for (String prefix : sPrefixList) {
            String tmp = prefix + name;
            if (has(tmp)) {
                result = tmp;
            }
        }
        // If no variant exists, the name comes back unchanged, so get() throws and opt() returns
        // null as usual.
        return result;
    }

    public OverlayedJSONObject(String json) throws JSONException {
        super(json);
    }

    public OverlayedJSONObject() {
        super();
    }
}

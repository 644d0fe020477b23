// Stand-in for the system analytics SDK (com.xiaomi.analytics): one event's parameters.
package com.xiaomi.analytics;

import org.json.JSONException;
import org.json.JSONObject;

public class Action {
    protected final JSONObject mContent = new JSONObject();

    public Action addParam(String key, Object value) {
        try {
            mContent.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException("bad value for " + key, e);
        }
        return this;
    }

    /** The parameters as JSON text. */
    @Override
    public String toString() {
        return mContent.toString();
    }
}

// Stand-in for the settings backup SDK (com.xiaomi.settingsdk): the settings of one backup, by key.
package com.xiaomi.settingsdk.backup.data;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class DataPackage {
    private final Map<String, SettingItem<?>> mItems = new LinkedHashMap<>();

    public void addKeyJson(String key, JSONObject value) {
        mItems.put(key, new KeyJsonSettingItem(key, value));
    }

    /** The setting stored under key, or null. */
    public SettingItem<?> get(String key) {
        return mItems.get(key);
    }

    /** The JSON settings as one object, key to value. */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (SettingItem<?> item : mItems.values()) {
            json.put(item.getKey(), item.getValue());
        }
        return json;
    }

    public static DataPackage fromJson(JSONObject json) {
        DataPackage dataPackage = new DataPackage();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject value = json.optJSONObject(key);
            if (value != null) {
                dataPackage.addKeyJson(key, value);
            }
        }
        return dataPackage;
    }
}

// Stand-in for the settings backup SDK (com.xiaomi.settingsdk): a setting whose value is a JSON object.
package com.xiaomi.settingsdk.backup.data;

import org.json.JSONObject;

public class KeyJsonSettingItem extends SettingItem<JSONObject> {
    private final JSONObject mValue;

    public KeyJsonSettingItem(String key, JSONObject value) {
        super(key);
        mValue = value;
    }

    @Override
    public JSONObject getValue() {
        return mValue;
    }
}

// Stand-in for the settings backup SDK (com.xiaomi.settingsdk): one backed-up setting, by key.
package com.xiaomi.settingsdk.backup.data;

public abstract class SettingItem<T> {
    private final String mKey;

    protected SettingItem(String key) {
        mKey = key;
    }

    public String getKey() {
        return mKey;
    }

    public abstract T getValue();
}

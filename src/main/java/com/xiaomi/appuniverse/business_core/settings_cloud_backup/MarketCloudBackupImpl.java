/*
 * Backs up and restores a fixed set of boolean app preferences as one JSON object stored under a
 * single key in a settings backup package. getMarketSettingJson reads each listed key into the
 * object. onBackupSettings adds that object to the package. onRestoreSettings reads it back and
 * hands it to restoreMarketSetting, which writes only the keys present. JSON errors on either path
 * are logged rather than thrown.
 */
package com.xiaomi.appuniverse.business_core.settings_cloud_backup;

import android.content.Context;

import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.PrefUtils;
import com.xiaomi.appuniverse.util.SettingsUtils;
import com.xiaomi.settingsdk.backup.ICloudBackup;
import com.xiaomi.settingsdk.backup.data.DataPackage;
import com.xiaomi.settingsdk.backup.data.KeyJsonSettingItem;
import com.xiaomi.settingsdk.backup.data.SettingItem;

import org.json.JSONException;
import org.json.JSONObject;

public class MarketCloudBackupImpl implements ICloudBackup {

    private static final String TAG = "CloudBackupImpl";
    /**
     * The key under which the whole settings object is stored. Backup and restore must use the
     * same key, or restore finds nothing.
     */
    private static final String MARKET_SETTING = "json_key_market_setting";

    /**
     * Adding a key here includes it in both backup and restore. Each entry must be a boolean
     * preference.
     */
    public static final String[] keyList =
            {
                    "user_agreement_remind_again",
                    "pref_key_update_notification",
                    "pref_key_auto_update_via_wifi",
                    "pref_key_pre_download_game_obb",
                    "pref_key_delete_package",
                    "pref_key_update_app_related_recommend",
                    "pref_key_notification_new_user_help",
                    "pref_key_receive_push_message",
                    "pref_key_comment_reply",
                    "pref_key_comment_like"
            };

    private JSONObject getMarketSettingJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();

        for(String key: keyList){
            // An unset preference is recorded as true, because true is the default passed to the
            // read.
            jsonObject.put(key,PrefUtils.getBoolean(key,true));
        }

        return jsonObject;
    }

    private void restoreMarketSetting(JSONObject setting) throws JSONException {
        for(String key: keyList){
            // Keys missing from the backup, such as keys added to keyList after the backup was
            // made, are skipped and keep their current value.
            if(setting.has(key)){
                SettingsUtils.updatePreference(key, setting.getBoolean(key));
            }
        }
    }

    @Override
    public int getCurrentVersion(Context context) {
        // Restore never checks oldVerCode against this value.
        return 1;
    }

    @Override
    public void onBackupSettings(Context context, DataPackage dataPackage) {
        try {
            dataPackage.addKeyJson(MARKET_SETTING, getMarketSettingJson());
        } catch (JSONException e) {
            Log.e(TAG, "JSONException when backup Market setting", e);
        }
    }

    @Override
    public void onRestoreSettings(Context context, DataPackage dataPackage, int oldVerCode) {
        SettingItem kv;
        if (dataPackage != null) {
            kv = dataPackage.get(MARKET_SETTING);
            // instanceof is false for null, so a backup without this entry restores nothing.
            if (kv instanceof KeyJsonSettingItem) {
                JSONObject value = ((KeyJsonSettingItem)kv).getValue();
                try {
                    restoreMarketSetting(value);
                } catch (JSONException e) {
                    Log.e(TAG, "JSONException when restore Market setting", e);
                }
            }
        }
    }
}

/*
 * Remembers the latest update failure for each app ID, with the local and server versions and
 * times at that moment, in a table and an in-memory cache keyed by app ID.
 */
package com.xiaomi.appuniverse.model;

import com.litesuits.orm.db.enums.AssignType;
import com.xiaomi.appuniverse.common.db.Db;
import com.xiaomi.appuniverse.data.LocalAppManager;
import com.xiaomi.appuniverse.util.CollectionUtils;

import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.PrimaryKey;
import com.litesuits.orm.db.annotation.Table;

import java.util.Map;

@Table("update_fail_history")
public class UpdateFailRecord extends DatabaseModel {
    private static final String TAG = "UpdateFailInfo";
    private static final Map<String, UpdateFailRecord> sCache = CollectionUtils.newConconrrentHashMap();
    /**
     * Volatile so the unlocked first check in checkOrLoadFromDB sees the write made under the
     * lock, along with the filled cache.
     */
    private static volatile boolean sLoadFromDB;
    @Column("app_id")
    @PrimaryKey(AssignType.BY_MYSELF)
    public String appId;
    @Column("error")
    public int errorCode;
    @Column("fail_time")
    public long failTime;
    @Column("local_update_time")
    public long localUpdateTime;
    @Column("local_version")
    public int localVersion;
    @Column("package_name")
    public String packageName;
    @Column("server_update_time")
    public long serverUpdateTime;
    @Column("server_version")
    public int serverVersion;

    /**
     * Double-checked loading: only the first caller reads the table, and the flag is set after the
     * cache is filled, so later callers skip the lock.
     */
    private static void checkOrLoadFromDB() {
        if (!sLoadFromDB) {
            synchronized (UpdateFailRecord.class) {
                if (!sLoadFromDB) {
                    for (UpdateFailRecord updateFailRecord : Db.MAIN.queryAll(UpdateFailRecord.class)) {
                        sCache.put(updateFailRecord.appId, updateFailRecord);
                    }
                    sLoadFromDB = true;
                }
            }
        }
    }

    public static UpdateFailRecord get(String appId) {
        checkOrLoadFromDB();
        return sCache.get(appId);
    }

    /**
     * Returns null without recording anything when the app's AppInfo or its installed copy is
     * missing. An existing cached object is updated in place, so earlier holders see the new
     * values, and save writes it to the table.
     */
    public static UpdateFailRecord update(String appId, int errorCode) {
        AppInfo appInfo = AppInfo.get(appId);
        if (appInfo == null) {
            return null;
        }
        LocalAppInfo localAppInfo = LocalAppManager.getManager().getLocalAppInfo(appInfo.packageName, true);
        if (localAppInfo == null) {
            return null;
        }
        UpdateFailRecord updateFailRecord = sCache.get(appId);
        if (updateFailRecord == null) {
            updateFailRecord = new UpdateFailRecord();
            sCache.put(appId, updateFailRecord);
        }
        updateFailRecord.appId = appId;
        updateFailRecord.packageName = appInfo.packageName;
        updateFailRecord.localVersion = localAppInfo.versionCode;
        updateFailRecord.localUpdateTime = localAppInfo.lastUpdateTime;
        updateFailRecord.serverVersion = appInfo.versionCode;
        updateFailRecord.serverUpdateTime = appInfo.updateTime;
        updateFailRecord.errorCode = errorCode;
        // Wall-clock time of this call in milliseconds.
        updateFailRecord.failTime = System.currentTimeMillis();
        updateFailRecord.save();
        return updateFailRecord;
    }
}

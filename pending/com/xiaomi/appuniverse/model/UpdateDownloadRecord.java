package com.xiaomi.appuniverse.model;

import com.xiaomi.appuniverse.common.db.Db;

import j.i.a.b.d.c;
import j.i.a.b.d.k_2;

import java.util.ArrayList;
import java.util.List;

@k_2("update_history")
public class UpdateDownloadRecord extends AutoIncrementDatabaseModel {
    /**
     * This must match the update_time column name, because both getters sort by it.
     */
    private static final String KEY_UPDATE_TIME = "update_time";
    @c("app_id")
    public String appId;
    @c("change_log")
    public String changeLog;
    @c
    public String developer;
    @c("developer")
    public String developerId;
    @c("display_name")
    public String displayName;
    @c
    public String icon;
    @c("is_auto_download")
    public boolean isAutoDownloadApps = false;
    @c("is_auto_update")
    public boolean isAutoUpdate = false;
    @c("is_update")
    public boolean isUpdate = false;
    @c("need_report")
    public boolean needReport;
    @c("package_name")
    public String packageName;
    @c
    public long size;
    @c("update_time")
    public long updateTime;
    @c("version_code")
    public int versionCode;
    @c("version_name")
    public String versionName;

    /**
     * Both getters read every row ordered by update_time and filter in memory. A record with both
     * isUpdate and isAutoDownloadApps set appears in both lists.
     */
    public static List<UpdateDownloadRecord> getAllUpdates() {
        List<UpdateDownloadRecord> queryAllInOrder = Db.MAIN.queryAllInOrder(UpdateDownloadRecord.class, KEY_UPDATE_TIME, true);
        List<UpdateDownloadRecord> arrayList = new ArrayList();
        for (UpdateDownloadRecord updateDownloadRecord : queryAllInOrder) {
            if (updateDownloadRecord.isUpdate) {
                arrayList.add(updateDownloadRecord);
            }
        }
        return arrayList;
    }

    public static List<UpdateDownloadRecord> getAllAutoDownloadApps() {
        List<UpdateDownloadRecord> queryAllInOrder = Db.MAIN.queryAllInOrder(UpdateDownloadRecord.class, KEY_UPDATE_TIME, true);
        List<UpdateDownloadRecord> arrayList = new ArrayList();
        for (UpdateDownloadRecord updateDownloadRecord : queryAllInOrder) {
            if (updateDownloadRecord.isAutoDownloadApps) {
                arrayList.add(updateDownloadRecord);
            }
        }
        return arrayList;
    }
}

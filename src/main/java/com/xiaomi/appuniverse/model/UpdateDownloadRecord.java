/*
 * Stores one download or update event per row of the update_history table, and reads all rows back
 * ordered on update_time, keeping those with a given flag set.
 */
package com.xiaomi.appuniverse.model;

import com.xiaomi.appuniverse.common.db.Db;

import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.Table;

import java.util.ArrayList;
import java.util.List;

/**
 * The three flags default to false, so a record appears in a list below only when whoever writes
 * it sets the matching flag.
 */
@Table("update_history")
public class UpdateDownloadRecord extends AutoIncrementDatabaseModel {
    /**
     * Must equal the column name of updateTime, since it is passed as the sort column of the
     * ordered query.
     */
    private static final String KEY_UPDATE_TIME = "update_time";
    @Column("app_id")
    public String appId;
    @Column("change_log")
    public String changeLog;
    @Column
    public String developer;
    @Column("developer_id")
    public String developerId;
    @Column("display_name")
    public String displayName;
    @Column
    public String icon;
    @Column("is_auto_download")
    public boolean isAutoDownloadApps = false;
    @Column("is_auto_update")
    public boolean isAutoUpdate = false;
    @Column("is_update")
    public boolean isUpdate = false;
    @Column("need_report")
    public boolean needReport;
    @Column("package_name")
    public String packageName;
    @Column
    public long size;
    @Column("update_time")
    public long updateTime;
    @Column("version_code")
    public int versionCode;
    @Column("version_name")
    public String versionName;

    /**
     * Loads every row and filters in memory, keeping records with isUpdate set while preserving
     * the query's order.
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

    /**
     * Same query as getAllUpdates, keeping records with isAutoDownloadApps set instead.
     */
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

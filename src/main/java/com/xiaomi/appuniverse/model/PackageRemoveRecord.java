/*
 * Maps a row of the package_remove_history table to an uninstalled package's record and reads the
 * table while pruning expired rows. getAll fetches every row ordered by update_time, deletes each
 * expired row from the database and from the fetched list, and returns what remains.
 */
package com.xiaomi.appuniverse.model;

import com.xiaomi.appuniverse.common.db.Db;

import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.Table;

import java.util.Iterator;
import java.util.List;

@Table("package_remove_history")
public class PackageRemoveRecord extends AutoIncrementDatabaseModel {
    /**
     * Kept as constants so the column annotations and the order-by key in getAll use the same
     * names.
     */
    private static final String KEY_UNINSTALL_TIME = "uninstall_time";
    private static final String KEY_UPDATE_TIME = "update_time";
    @Column("app_id")
    public String appId;
    
    @Column("package_name")
    public String packageName;
    @Column(KEY_UNINSTALL_TIME)
    public long uninstallTime;
    @Column(KEY_UPDATE_TIME)
    public long updateTime;
    @Column("version_code")
    public int versionCode;
    @Column("version_name")
    public String versionName;

    public static List<PackageRemoveRecord> getAll() {
        // updateTime is time since boot (see AutoDownloadManager.trySavePackageRemoveToDB) and
        // restarts at a reboot, so the age is taken from uninstallTime, stored as wall-clock time.
        long now = System.currentTimeMillis();
        List<PackageRemoveRecord> queryAllInOrder = Db.MAIN.queryAllInOrder(PackageRemoveRecord.class, KEY_UPDATE_TIME, true);
        Iterator it = queryAllInOrder.iterator();
        while (it.hasNext()) {
            PackageRemoveRecord packageRemoveRecord = (PackageRemoveRecord) it.next();
            // Records older than 30 days are purged
            if (now - packageRemoveRecord.uninstallTime > 2592000000L) {
                Db.MAIN.delete(packageRemoveRecord);
                // Removing through the iterator avoids the ConcurrentModificationException that
                // List.remove inside this loop would raise, and keeps the returned list matching
                // the table.
                it.remove();
            }
        }
        return queryAllInOrder;
    }
}

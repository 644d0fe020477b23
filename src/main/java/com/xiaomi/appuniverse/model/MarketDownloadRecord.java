/*
 * Keeps the download state of each package (progress, status, a dp string and a resume flag) in a
 * table keyed by package name. A concurrent map mirrors the table and is filled from it once, on
 * first access. get, remove and cache all trigger that load. cache makes this object the only
 * record for its package and saves it. update writes to the table without touching the map, so a
 * record changed later is kept on disk by calling update again.
 */
package com.xiaomi.appuniverse.model;

import com.litesuits.orm.db.enums.AssignType;
import com.xiaomi.appuniverse.common.db.Db;
import com.xiaomi.appuniverse.util.CollectionUtils;

import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.PrimaryKey;
import com.litesuits.orm.db.annotation.Table;

import java.util.Map;

@Table("market_download_record")
public class MarketDownloadRecord extends DatabaseModel {
    /**
     * Concurrent map of package name to record. It is guarded by the one-time load, not by
     * locking.
     */
    private static Map<String, MarketDownloadRecord> sCache = CollectionUtils.newConconrrentHashMap();
    /**
     * Volatile, so the unlocked first check in checkOrLoadFromDB sees a finished load.
     */
    private static volatile boolean sLoadFromDB;
    @Column("download_progress")
    private int downloadProgress;
    @Column("download_status")
    private int downloadStatus;
    @Column("market_download_dp")
    private String marketDownloadDp;
    @Column("package_name")
    @PrimaryKey(AssignType.BY_MYSELF)
    private String mPackageName;
    /**
     * Public flag that defaults to true for every new record; nothing in this class reads or sets
     * it.
     */
    public boolean needResumeDownload = true;

    /**
     * Double-checked load. The flag is set only after every row is in the map.
     */
    private static void checkOrLoadFromDB() {
        if (!sLoadFromDB) {
            synchronized (MarketDownloadRecord.class) {
                if (!sLoadFromDB) {
                    for (MarketDownloadRecord marketDownloadRecord : Db.MAIN.queryAll(MarketDownloadRecord.class)) {
                        sCache.put(marketDownloadRecord.getPackageName(), marketDownloadRecord);
                    }
                    sLoadFromDB = true;
                }
            }
        }
    }

    public static MarketDownloadRecord get(String packageName) {
        checkOrLoadFromDB();
        return sCache.get(packageName);
    }

    /**
     * Deletes the row only when the package was cached; unknown packages are ignored.
     */
    public static void remove(String packageName) {
        checkOrLoadFromDB();
        MarketDownloadRecord marketDownloadRecord = sCache.remove(packageName);
        if (marketDownloadRecord != null) {
            marketDownloadRecord.delete();
        }
    }

    /**
     * Replaces the previous record for this package. The old row is deleted and this object is put
     * in the map, then saved. If the old record is this same object, its row is deleted and
     * written again.
     */
    public void cache() {
        checkOrLoadFromDB();
        MarketDownloadRecord marketDownloadRecord = sCache.remove(this.mPackageName);
        if (marketDownloadRecord != null) {
            marketDownloadRecord.delete();
        }
        sCache.put(this.mPackageName, this);
        update();
    }

    /**
     * Shallow copy through Object.clone. If the class chain does not support cloning, it prints
     * the stack trace and returns null.
     */
    @Override
    public MarketDownloadRecord clone() {
        try {
            return (MarketDownloadRecord) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            return null;
        }
    }

    public int getDownloadProgress() {
        return this.downloadProgress;
    }

    public int getDownloadStatus() {
        return this.downloadStatus;
    }

    public String getMarketDownloadDp() {
        return this.marketDownloadDp;
    }

    public String getPackageName() {
        return this.mPackageName;
    }

    public void setDownloadProgress(int downloadProgress) {
        this.downloadProgress = downloadProgress;
    }

    public void setDownloadStatus(int downloadStatus) {
        this.downloadStatus = downloadStatus;
    }

    public void setMarketDownloadDp(String marketDownloadDp) {
        this.marketDownloadDp = marketDownloadDp;
    }

    public void setPackageName(String packageName) {
        this.mPackageName = packageName;
    }

    /**
     * Saves to the table only; the map keeps whichever object cache() last stored.
     */
    public void update() {
        Db.MAIN.save(this);
    }
}
